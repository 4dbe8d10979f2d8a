package app.git

/**
 * Thrown when a command runs past its time limit; the process has been destroyed by then.
 * Deliberately not an IOException, so callers can tell a slow command from one that couldn't start.
 */
class CommandTimeoutException(message: String) : Exception(message)
