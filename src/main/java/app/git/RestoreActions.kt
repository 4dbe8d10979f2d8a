package app.git

import ge.devtool.app.storage.AppNotifications
import ge.devtool.app.storage.supervisedScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Shows the results of git operations as notices, and offers to restore what an undo removed. */
object RestoreActions {
    val scope = supervisedScope(Dispatchers.IO)

    val sizeLimitMessage = "Over 64 MB, so there's no Restore"

    /** Turns a SyncResult into a notification; conflicts are listed one per line. */
    fun showResult(result: SyncResult) {
        when (result) {
            is SyncResult.Success ->
                if (result.message.isNotBlank()) AppNotifications.success(result.message)
            is SyncResult.Message ->
                AppNotifications.error(result.message, result.detail.ifBlank { null })
            is SyncResult.Rejected ->
                AppNotifications.warn("Push rejected", result.message)
            is SyncResult.Conflicts -> {
                // One file gives "1 conflict", three give "3 conflicts".
                val count = result.files.size
                AppNotifications.warn(
                    "Update stopped on $count conflict${if (count == 1) "" else "s"}",
                    result.files.joinToString("\n") +
                        "\n\nResolve them (Terminal or the assistant), then commit.",
                )
            }
        }
    }

    /**
     * Runs an undo through [reverter]. When it hands back backups, a notification offers
     * to restore them; when it reports that the backups were too large, a successful
     * result gets the size notice appended.
     */
    suspend fun undoWithRestore(reverter: Reverter, items: List<GitFileChange>): SyncResult {
        // Tracks whether the callback ran at all. A call with null (backups too large) differs from no
        // call (nothing to restore), which returns the result unchanged.
        var backupsReported = false
        var backups: List<Reverter.UndoItem>? = null
        val result = reverter.discardChanges(items) {
            backupsReported = true
            backups = it
        }
        if (!backupsReported) return result
        // Null backups get the size notice only on success; any other result is returned as is.
        val itemBackups = backups ?: run {
            (result as? SyncResult.Success)?.let { success ->
                val message = "${success.message}. $sizeLimitMessage"
                AppNotifications.success(message)
                return SyncResult.Success(message)
            }
            return result
        }
        // A partial undo still offers Restore, under a fallback title.
        val title = (result as? SyncResult.Success)?.message ?: "Undo stopped part way"
        offerRestore(title) { reverter.restoreBackup(itemBackups) }
        return result
    }

    /** Posts a notification whose Restore action runs [restore] in the background. */
    fun offerRestore(title: String, restore: suspend () -> SyncResult) {
        AppNotifications.post(
            Notification(
                message = title,
                kind = NoticeKind.SUCCESS,
                action = NotificationAction("Restore") { launchRestore(restore) },
            ),
        )
    }

    private fun launchRestore(restore: suspend () -> SyncResult) {
        scope.launch {
            // Success shows "Restored"; any other outcome goes through showResult.
            when (val restored = restore()) {
                is SyncResult.Success -> AppNotifications.info("Restored")
                else -> showResult(restored)
            }
        }
    }
}
