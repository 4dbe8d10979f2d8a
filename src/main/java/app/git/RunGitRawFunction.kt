package app.git

import ge.devtool.app.util.ProcessOutput

import java.io.File

/** `(File, List<String>) -> ProcessOutput` bound to [GitProject2.Companion]'s `runGitRaw`. */
internal class RunGitRawFunction(private val companion: GitProject2.Companion) :
    (File, List<String>) -> ProcessOutput {
    /**
     * Forwards both arguments unchanged to the companion's runGitRaw.
     */
    override fun invoke(p1: File, p2: List<String>) = companion.runGitRaw(p1, p2)
}
