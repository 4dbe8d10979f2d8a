/*
 * Starts a command through ProcessBuilder, waits for it against a single deadline and returns its
 * exit code with the captured output. run and runBytes both go through execute. execute filters
 * the environment, closes stdin and gives stdout and stderr each to a StreamReader thread. The
 * process and both readers must all finish before the deadline; otherwise the process is killed
 * and a CommandTimeoutException is thrown. run then decodes stdout as UTF-8, while runBytes
 * returns it as bytes.
 */
package ge.devtool.app.util

import app.git.ByteProcessOutput
import app.git.CommandTimeoutException
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.time.Duration

/**
 * Runs an external command to completion with a time limit. The environment is the inherited
 * one without the variables [run]'s `blocked` refuses, plus `envExtra`; stdin is closed, and
 * stdout and stderr are drained on their own threads so a chatty process can't fill a pipe and stall.
 */
object ProcessRunner {

    /**
     * Runs [command] and returns its output as text.
     *
     * [binary] says how the caller reads the output (raw content rather than messages); stdout
     * and stderr are decoded as UTF-8 either way.
     *
     * @throws CommandTimeoutException when the process is still running after [timeout]; it is
     *   destroyed first.
     * @throws IOException when the process can't be started.
     */
    fun run(
        command: List<String>,
        timeout: Duration,
        envExtra: Map<String, String>,
        binary: Boolean = false,
        blocked: (String) -> Boolean,
    ): ProcessOutput {
        val result = execute(command, timeout, envExtra, blocked)
        return ProcessOutput(result.exitCode, result.bytes.toString(Charsets.UTF_8), result.stderr)
    }

    /** Same as [run], with stdout kept as bytes. */
    fun runBytes(
        command: List<String>,
        timeout: Duration,
        envExtra: Map<String, String>,
        blocked: (String) -> Boolean,
    ): ByteProcessOutput = execute(command, timeout, envExtra, blocked)

    private fun execute(
        command: List<String>,
        timeout: Duration,
        envExtra: Map<String, String>,
        blocked: (String) -> Boolean,
    ): ByteProcessOutput {
        val builder = ProcessBuilder(command)
        val env = builder.environment()
        env.keys.removeIf { blocked(it) }
        // envExtra is applied after the filter, so a variable it names is set even when blocked
        // refuses that name.
        env.putAll(envExtra)
        // A start failure throws before the try, so there is no process left to destroy.
        val process = builder.start()
        var finished = false
        try {
            // With stdin closed, a command that reads input gets end of input at once instead of
            // waiting until the deadline.
            process.outputStream.close()
            val stdout = StreamReader(process.inputStream, "stdout")
            val stderr = StreamReader(process.errorStream, "stderr")
            // All three waits share this deadline, so the total wait stays close to timeout. For
            // example, with 10 s and a process that exits after 8 s, the readers have about 2 s
            // left.
            val deadline = System.nanoTime() + timeout.inWholeNanoseconds
            // The readers are waited for too: a pipe still held open past the deadline counts as
            // a timeout as well.
            if (!process.waitFor(remainingNanos(deadline), TimeUnit.NANOSECONDS) ||
                !stdout.join(deadline) || !stderr.join(deadline)
            ) {
                throw CommandTimeoutException("${describe(command)} didn't finish within $timeout")
            }
            finished = true
            // exitValue doesn't throw here because waitFor returned true. bytes() rethrows any
            // IOException a reader hit.
            return ByteProcessOutput(process.exitValue(), stdout.bytes(), stderr.bytes().toString(Charsets.UTF_8))
        } finally {
            // Runs on the timeout and on any other exception in the try, so a failed call forcibly
            // ends its process.
            if (!finished) process.destroyForcibly()
        }
    }

    /** The first few arguments of [command], enough to tell which run it was. */
    private fun describe(command: List<String>): String =
        command.take(4).joinToString(" ") + if (command.size > 4) " …" else ""

    /**
     * Clamped at 0, so once the deadline has passed, waitFor only checks whether the process has
     * already exited.
     */
    private fun remainingNanos(deadline: Long): Long = maxOf(0L, deadline - System.nanoTime())

    /** Copies one output stream of the process into memory on a daemon thread. */
    private class StreamReader(stream: InputStream, name: String) {
        private val buffer = ByteArrayOutputStream()
        // Volatile because the reader thread sets it and the calling thread reads it in bytes().
        @Volatile private var failure: IOException? = null
        // The thread starts as soon as the reader is built. It is a daemon, so a reader stuck on
        // an open pipe doesn't keep the JVM from exiting.
        private val worker = thread(isDaemon = true, name = "process-$name") {
            try {
                stream.use { it.copyTo(buffer) }
            } catch (e: IOException) {
                failure = e
            }
        }

        /** Waits for the stream to end; false if it is still open at [deadline]. */
        fun join(deadline: Long): Boolean {
            val millis = TimeUnit.NANOSECONDS.toMillis(remainingNanos(deadline))
            // Thread.join(0) would wait without limit, so when the deadline has already passed the
            // join waits at most 1 ms.
            worker.join(maxOf(1L, millis))
            return !worker.isAlive
        }

        fun bytes(): ByteArray {
            failure?.let { throw it }
            return buffer.toByteArray()
        }
    }
}
