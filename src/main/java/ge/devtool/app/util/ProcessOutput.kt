package ge.devtool.app.util

/** What a finished process left behind: its exit code and its decoded stdout and stderr. */
data class ProcessOutput(val exitCode: Int, val stdout: String, val stderr: String) {

    /** True when the process exited with code 0. */
    val isSuccess: Boolean get() = exitCode == 0

    /** stdout followed by stderr, for checks that don't care which stream said it. */
    val combinedOutput: String get() = stdout + stderr
}
