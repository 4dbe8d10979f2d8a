package app.git

/** Outcome of a git operation. */
sealed interface TrustResult {
    data class Ok(val message: String = "") : TrustResult

    /**
     * [detail] defaults to empty, so a failure can carry only a message.
     */
    data class Failed(val message: String, val detail: String = "") : TrustResult

    data class Rejected(val message: String) : TrustResult

    /** The operation ran into conflicting [files]. */
    data class Conflicts(val files: List<String>) : TrustResult
}
