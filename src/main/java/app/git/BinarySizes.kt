package app.git

/**
 * A binary file's old and new size: [base] is the blob in `HEAD` (null when it wasn't read or
 * couldn't be read), [working] is the file on disk (null when there is no file).
 */
data class BinarySizes(val base: Long?, val working: Long?)
