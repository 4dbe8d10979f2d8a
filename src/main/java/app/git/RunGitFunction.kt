package app.git

import ge.devtool.app.util.ProcessOutput

import java.io.File

/** `(File, List<String>) -> ProcessOutput` bound to [GitProject.Companion]'s `runChecked`. */
internal class RunGitFunction(private val companion: GitProject.Companion) :
    (File, List<String>) -> ProcessOutput {
    /**
     * Forwards both arguments unchanged to the companion's runChecked.
     */
    override fun invoke(workDir: File, gitArgs: List<String>) = companion.runChecked(workDir, gitArgs)
}
