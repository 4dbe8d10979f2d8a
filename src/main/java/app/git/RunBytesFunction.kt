package app.git

import java.io.File

/** `(File, List<String>) -> ByteProcessOutput` bound to [runner]'s `runBytes`. */
internal class RunBytesFunction(private val runner: GitCommandRunner) :
    (File, List<String>) -> ByteProcessOutput {
    /**
     * Forwards both arguments unchanged to the runner's runBytes.
     */
    override fun invoke(p1: File, p2: List<String>) = runner.runBytes(p1, p2)
}
