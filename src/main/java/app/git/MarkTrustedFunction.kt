package app.git

import ge.devtool.app.git.GitTrust

import java.io.File

/** `(File) -> Boolean` bound to [trust]'s [GitTrust.markTrusted]. */
internal class MarkTrustedFunction(private val trust: GitTrust) : (File) -> Boolean {
    /**
     * Forwards the file unchanged to the trust's markTrusted.
     */
    override fun invoke(repoFolder: File) = trust.markTrusted(repoFolder)
}
