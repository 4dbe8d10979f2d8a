package app.git

import ge.devtool.app.util.ProcessOutput

import java.io.File

/** `(File, List<String>) -> ProcessOutput` bound to [GitProject2.Companion]'s `runGit`. */
internal class RunGitFunction(private val companion: GitProject2.Companion) :
    (File, List<String>) -> ProcessOutput {
    /**
     * Forwards both arguments unchanged to the companion's runGit.
     */
    override fun invoke(p1: File, p2: List<String>) = companion.runGit(p1, p2)
}
