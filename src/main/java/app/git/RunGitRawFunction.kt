package app.git

import ge.devtool.app.util.ProcessOutput

import java.io.File

/** `(File, List<String>) -> ProcessOutput` bound to [GitProject.Companion]'s `runUnchecked`. */
internal class RunGitRawFunction(private val companion: GitProject.Companion) :
    (File, List<String>) -> ProcessOutput {
    /**
     * Forwards both arguments unchanged to the companion's runUnchecked.
     */
    override fun invoke(workDir: File, gitArgs: List<String>) = companion.runUnchecked(workDir, gitArgs)
}
