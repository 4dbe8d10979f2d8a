/*
 * Prints log lines to standard error, one line per call.
 */
package ge.devtool.app.storage

/** Writes one line per message to stderr: level, tag, message and the throwable, if any. */
object AppLogger {

    fun i(tag: String, message: String) = log("I", tag, message, null)

    fun w(tag: String, message: String, t: Throwable? = null) = log("W", tag, message, t)

    fun e(tag: String, message: String, t: Throwable? = null) = log("E", tag, message, t)

    /**
     * Example: w("GitProject", "Couldn't read a", e) prints "W/GitProject: Couldn't read a
     * (java.io.IOException: …)".
     */
    private fun log(level: String, tag: String, message: String, t: Throwable?) {
        // A throwable's message may span lines; it is folded so each entry stays one line.
        System.err.println("$level/$tag: $message" + (t?.let { " (${it.toString().replace('\n', ' ')})" } ?: ""))
    }
}
