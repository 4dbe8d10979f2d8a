package app.git

import java.io.File

/** `(File, List<String>) -> ByteProcessOutput` bound to [runner]'s `runBytes`. */
internal class RunBytesFunction(private val runner: GitCommandRunner) :
    (File, List<String>) -> ByteProcessOutput {
    /**
     * Forwards both arguments unchanged to the runner's runBytes.
     */
    override fun invoke(workDir: File, gitArgs: List<String>) = runner.runBytes(workDir, gitArgs)
}
