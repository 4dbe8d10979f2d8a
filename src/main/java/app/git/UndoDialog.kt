/*
 * Builds the confirmation dialog for undoing file changes and the coroutines that carry the undo
 * out. The dialog measures in the background whether the changes fit the backup limit and words
 * its title and body from the kind of change. On confirm it re-measures before handing the list to
 * launchUndo. launchUndo and undoFile run in RestoreActions.scope and report through
 * RestoreActions. undoFile offers a restore that replays undoHunk with its two texts swapped.
 */
package app.git

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import app.git.GitFileChange.ChangeKind
import ge.devtool.app.ui.chrome.ConfirmDialog
import ge.devtool.app.ui.chrome.uiId
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// the stem of a path: "js/module/boss.js" → "boss" (what the dialog calls the file)
internal fun String.fileStem(): String = substringAfterLast('/').substringBefore('.')

// what the primary verb is called — "Bring back" when restoring a deletion rather
// than reverting an edit
internal fun GitFileChange.actionLabel(): String = if (change == ChangeKind.Deleted) "Bring back" else "Undo changes"

// "core.js (deleted)" / "boss.js (brought back)" / "index.html (back to the last commit)"
private fun GitFileChange.describe(): String {
    val verb = when (change) {
        // Undoing a file the last commit never had means deleting it.
        ChangeKind.Untracked, ChangeKind.Added -> "deleted"
        ChangeKind.Deleted -> "brought back"
        else -> "back to the last commit"
    }
    // "js/module/boss.js" deleted gives "boss (brought back)".
    return "${path.fileStem()} ($verb)"
}

/**
 * Runs a set of undos as one action and reports the result when it did not succeed.
 */
private fun GitProject.launchUndo(changes: List<GitFileChange>): Job =
    RestoreActions.scope.launch {
        // this@launchUndo names the GitProject, because inside launch this is the coroutine scope.
        val done = RestoreActions.undoWithRestore(this@launchUndo, changes)
        // An Ok result stays silent here.
        if (done !is SyncResult.Success) RestoreActions.showResult(done)
    }

// The single-file form. [restoredTracked] says whether undoing this file lands it back on the
// committed tree, which decides what the notification claims.
internal fun GitProject.undoFile(file: String, restored: String, removed: String, restoredTracked: Boolean): Job =
    RestoreActions.scope.launch {
        // On success the restore action calls undoHunk with restored and removed swapped,
        // reversing this edit; e.g. restoredTracked for "js/a.js" shows "a matches the last commit
        // again".
        when (val done = undoHunk(file, removed, restored)) {
            is SyncResult.Success -> RestoreActions.offerRestore(
                if (restoredTracked) "${file.fileStem()} matches the last commit again" else "Undid 1 change",
            ) { undoHunk(file, restored, removed) }
            else -> RestoreActions.showResult(done)
        }
    }

/**
 * The confirmation that stands between a click and work disappearing. Whether the work fits
 * the backup limit is measured again right before anything is undone.
 */
@Composable
internal fun UndoConfirmDialog(
    project: GitProject,
    changes: List<GitFileChange>,
    onDismiss: () -> Unit,
) {
    // null = still measuring. Measuring runs off the thread drawing this dialog.
    val fits = remember(changes) { mutableStateOf<Boolean?>(null) }
    // A new change list gets a fresh null state and starts a new measurement.
    LaunchedEffect(changes) { fits.value = project.fitsBackupLimit(changes) }

    // Keyed on changes, so a new list also clears the busy flag.
    val working = remember(changes) { mutableStateOf(false) }
    // This scope is cancelled when the dialog leaves composition, which is why the undo itself
    // runs in another scope.
    val scope = rememberCoroutineScope()
    // singleOrNull is null for zero or several changes, so both cases use the multi-file wording.
    val single = changes.singleOrNull()
    val (title, body, action) = when {
        // Example body: "core (deleted), boss (brought back)." since describe uses each file's
        // stem.
        single == null -> Triple(
            "Undo changes in ${changes.size} files?",
            changes.joinToString(", ") { it.describe() } + ".",
            "Undo changes",
        )
        single.change == ChangeKind.Untracked -> Triple(
            "Delete ${single.path.fileStem()}?",
            "It has never been committed, so the file is deleted.",
            "Delete",
        )
        single.change == ChangeKind.Added -> Triple(
            "Remove ${single.path.fileStem()}?",
            "It's new since the last commit, so undoing deletes the file.",
            "Undo changes",
        )
        single.change == ChangeKind.Deleted -> Triple(
            "Bring back ${single.path.fileStem()}?",
            "It comes back exactly as it was in the last commit.",
            "Bring back",
        )
        else -> Triple(
            "Undo changes to ${single.path.fileStem()}?",
            "It goes back to the last commit. Your edits since then are removed.",
            "Undo changes",
        )
    }
    // destructive is true for every multi-file list, because single is null there, and false only
    // for a single deleted file.
    ConfirmDialog(
        title = title,
        message = body + when (fits.value) {
            true -> " You can restore it from the notification right after."
            // while the size is being measured, say nothing — do not claim a guarantee that
            // has not been checked
            null -> ""
            // false appends RestoreActions' size-limit message instead of the restore promise.
            false -> " ${RestoreActions.sizeLimitMessage}."
        },
        confirmLabel = action,
        dismissLabel = "Cancel",
        onConfirm = {
            // The size check runs off the UI thread; the button stops answering while it does.
            if (!working.value) {
                // Set before launching, so a second click during the re-check cannot start a
                // second undo.
                working.value = true
                scope.launch {
                    // Taken before re-measuring, so the comparison is against what the user
                    // actually read.
                    val current = fits.value
                    // May be null, like the first measurement; a null on either side lets the undo
                    // go ahead.
                    val refreshed = project.fitsBackupLimit(changes)
                    // Example: the dialog showed true and the re-check says false. fits becomes
                    // false and the button answers again; a second click that gets false again
                    // runs the undo.
                    when {
                        // The answer shown may be stale if changes landed behind the open dialog:
                        // re-measure, and let the user see what that says before undoing.
                        current != null && refreshed != null && refreshed != current -> {
                            fits.value = refreshed
                            // Only this branch clears working; the other branch closes the dialog
                            // instead.
                            working.value = false
                        }
                        else -> {
                            // Runs in RestoreActions.scope rather than this dialog's scope, so
                            // closing the dialog right after does not cancel the undo.
                            project.launchUndo(changes)
                            // The dialog closes once the undo is launched, without waiting for its
                            // result.
                            onDismiss()
                        }
                    }
                }
            }
        },
        onDismiss = onDismiss,
        destructive = single?.change != ChangeKind.Deleted,
        modifier = Modifier.uiId("git.undo"),
    )
}
