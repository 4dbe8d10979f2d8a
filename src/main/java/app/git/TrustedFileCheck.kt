package app.git

import ge.devtool.app.git.GitTrust

import java.io.File

/** `(File) -> Boolean` bound to [trust]'s [GitTrust.isTrustedFile]. */
internal class TrustedFileCheck(private val trust: GitTrust) : (File) -> Boolean {
    /**
     * Forwards the file unchanged to the trust's isTrustedFile.
     */
    override fun invoke(repoFolder: File) = trust.isTrustedFile(repoFolder)
}
