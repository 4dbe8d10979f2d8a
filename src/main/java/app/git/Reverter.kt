/*
 * Declares the suspend operations that undo file changes with backups and put those backups back.
 */
package app.git

/** Undoes changes to files after backing them up, and brings such a backup back. */
interface Reverter {
    /** A file's contents as they were before an undo. */
    typealias UndoItem = GitProject.FileBackup

    /** Undoes [changes]; [onBackup] gets their backups, or null when they are too large to keep. */
    suspend fun discardChanges(changes: List<GitFileChange>, onBackup: (List<UndoItem>?) -> Unit): SyncResult

    /**
     * Takes the backups handed to discardChanges' onBackup.
     */
    suspend fun restoreBackup(backups: List<UndoItem>): SyncResult
}
