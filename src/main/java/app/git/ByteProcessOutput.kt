package app.git

/** Output of a finished process whose stdout is kept as raw [bytes]; [stderr] is decoded text. */
class ByteProcessOutput(val exitCode: Int, val bytes: ByteArray, val stderr: String)
