/*
 * Lists the outcomes a git operation can report.
 */
package app.git

/** Outcome of a git operation. */
sealed interface SyncResult {
    /**
     * An empty message is the default when a success has nothing to say.
     */
    data class Success(val message: String = "") : SyncResult

    /**
     * [detail] defaults to empty, so a failure can carry only a message.
     */
    data class Message(val message: String, val detail: String = "") : SyncResult

    data class Rejected(val message: String) : SyncResult

    /** The operation ran into conflicting [files]. */
    data class Conflicts(val files: List<String>) : SyncResult
}
