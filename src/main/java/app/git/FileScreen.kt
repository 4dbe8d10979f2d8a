/*
 * Shows one changed file in the Git panel as a conflict view, an image comparison or a text diff.
 * The text diff path rereads the file in a loop and computes a line diff of its two sides off the
 * main thread. It lays that diff out as split or unified rows and lets each change be undone
 * alone, or the whole file through a confirmation dialog. A history dialog lists the file's recent
 * commits and can write any of them over the working file. The conflict view reads base, ours,
 * theirs and the working text once, and offers one action for each side that exists.
 */
package app.git

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.git.GitFileChange.ChangeKind
import ge.devtool.app.git.LineDiff
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.ConductorIcons
import ge.devtool.app.ui.chrome.HDivider
import ge.devtool.app.ui.chrome.VDivider
import ge.devtool.app.ui.fonts.AppFonts
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The screen of one changed file: its conflict, its pictures, or its text diff. */
@Composable
internal fun FileScreen(project: GitProject, change: GitFileChange, prefix: String, onClose: () -> Unit) {
    // The order matters: a conflicted image gets the conflict screen, not the picture comparison.
    when {
        change.change == ChangeKind.Conflict -> ConflictScreen(project, change, prefix, onClose)
        GitPictureLoader.isImageFile(change.path) -> CommitCompareScreen(project, change, prefix, onClose, Modifier)
        else -> TextDiffScreen(project, change, prefix, onClose)
    }
}

/** One read of a changed file: binary [sizes], or its sides and their [diff]. */
private data class DiffLoad(val read: FileRead, val sizes: BinarySizes?, val diff: LineDiff?)

/** Reads [change] now and every 1.5 s after, so edits made outside the window show up. */
@Composable
private fun rememberDiffLoad(project: GitProject, change: GitFileChange): DiffLoad? =
    produceState<DiffLoad?>(null, change) {
        while (true) {
            // A non-null result means the file is treated as binary and only its sizes are shown;
            // its sides are then not read at all.
            val sizes = project.loadWorkingDiff(change)
            val sides = if (sizes == null) project.loadFileSides(change) else null
            // This carries a message for the failure pane only when neither the sizes nor the
            // sides could be read.
            val stale = if (sizes == null && sides == null) "Couldn't read ${change.path}." else null
            // The line diff is computed on the Default dispatcher; a binary or unreadable file
            // gets no diff.
            val diff = sides?.let { withContext(Dispatchers.Default) { ComputeDiff(it)(this) } }
            // DiffLoad is a data class, so the state is written only when the new read compares
            // unequal to the one shown, and an unchanged file doesn't replace its state every
            // round.
            DiffLoad(FileRead(sides, stale), sizes, diff).let { if (it != value) value = it }
            // The loop runs until its coroutine is cancelled, which happens when change differs or
            // the screen leaves composition.
            delay(1_500)
        }
    }.value

@Composable
private fun TextDiffScreen(project: GitProject, change: GitFileChange, prefix: String, onClose: () -> Unit) {
    var split by remember { mutableStateOf(true) }
    var confirming by remember { mutableStateOf(false) }
    var history by remember { mutableStateOf(false) }
    // The jump position starts again at 0 whenever another change is shown.
    val current = remember(change) { mutableIntStateOf(0) }
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    val load = rememberDiffLoad(project, change)
    // Rows are rebuilt only when the diff or the split setting changes; with no diff yet, the list
    // is empty.
    val rows = remember(load?.diff, split) { load?.diff?.let { if (split) toSplitRows(it) else toUnifiedRows(it) }.orEmpty() }
    // Only rows with a non-null index are jump targets; Previous and Next ask for the current
    // position minus or plus one.
    val jump = JumpHandler(rows.indices.filter { rows[it].index != null }, scope, current, listState)

    GitDiffPanel(change, onClose, Modifier) {
        FileHeader(change, subtitle = change.path.removePrefix(prefix), null) {
            DiffToolbar(
                change, split, { split = !split }, { confirming = true }, onClose,
                onPrevious = { jump(current.intValue - 1) },
                onNext = { jump(current.intValue + 1) },
                onHistory = { history = true },
            )
        }
        HDivider()
        // Sizes from the working read mark a binary file, which is shown inline; anything else is
        // handled as text.
        val part = load?.sizes?.let { TextPart.Inline(it) } ?: TextPart.Text
        val sides = load?.read?.sides
        // The branches are tried in order: still reading, binary, read failed, then the diff
        // itself.
        when {
            load == null -> CenteredMessage("Reading…")
            part is TextPart.Inline -> SizesPane(part.chunk)
            sides == null || load.diff == null -> {
                FailedStatus.readFailedContent()
                load.read.stale?.let { StatusMessage(it) }
            }
            else -> {
                val diff = load.diff
                // A change of a file that has both sides undoes alone; otherwise the whole file is offered.
                val content = ItemsIndexedContent(rows) { segment ->
                    if (load.read.isUsable(change)) {
                        {
                            // The diff with just this segment reverted is written over the working
                            // text; the last argument says whether the result equals the base
                            // text.
                            val reverted = diff.revertChange(segment).newText()
                            project.undoFile(change.path, sides.working!!, reverted, reverted == sides.base)
                        }
                    } else {
                        { confirming = true }
                    }
                }
                highlightedText(change.path, sides.base, sides.working) {
                    TrackedPanel(Modifier.fillMaxSize()) {
                        LazyColumn(Modifier.fillMaxSize(), state = listState) {
                            // Items are laid out by index into the same rows list that the content
                            // and the contentType lookup were built from.
                            items(rows.size, contentType = IndexLookup(rows)) { content.renderItem(this, it) }
                        }
                    }
                }
            }
        }
    }
    // Both dialogs sit outside the panel and clear their own flag when dismissed; the undo dialog
    // covers the whole file.
    if (confirming) UndoConfirmDialog(project, listOf(change)) { confirming = false }
    if (history) HistoryDialog(historyOf(project, change)) { history = false }
}

/** A binary file's size at the last commit and now. */
@Composable
private fun SizesPane(sizes: BinarySizes) {
    Row(Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.spacedBy(24.dp)) {
        // A missing size on either side shows as "none"; other sizes are grouped by thousands, so
        // 1234567 becomes "1,234,567 bytes" in an English locale.
        listOf("Last commit" to sizes.base, "Your version" to sizes.working).forEach { (label, size) ->
            Column {
                Caption(label, Modifier)
                Text(
                    size?.let { "%,d bytes".format(it) } ?: "none",
                    color = ConductorChromeTokens.text, fontSize = 12.sp, fontFamily = AppFonts.mono,
                    modifier = Modifier.padding(horizontal = 12.dp),
                )
            }
        }
    }
}

/** The file's commits, each compared with the file as it is now; Revert makes the file that commit's version. */
private fun historyOf(project: GitProject, change: GitFileChange) = ComparePanelConfig(
    dialogTitle = "History of " + change.path.substringAfterLast('/'),
    filePath = change.path,
    leftCaption = "At the commit",
    rightCaption = "Your version",
    emptyMessage = "This file has no history yet.",
    loadItems = {
        project.loadLog(change.path, 100).getOrDefault(emptyList()).map {
            // At most 100 commits are listed, and a failed log read lists none; the hash serves as
            // both the key and the commit to read, and the hash, date and author line fills path.
            HistoryEntry(it.hash, it.subject, "${it.hash} · ${it.date} · ${it.author}", it.hash)
        }
    },
    loadDiff = { entry -> sidesAt(project, change, entry) },
    onOpen = { entry ->
        RestoreActions.scope.launch {
            // The commit's text replaces the current one; the last argument says whether that text
            // equals the file at HEAD.
            val (old, working) = sidesAt(project, change, entry)
            project.undoFile(change.path, working, old, old == project.loadFileAt("HEAD", change.path))
        }
    },
)

/** [change]'s text at [entry]'s commit, and as it is now. */
private suspend fun sidesAt(project: GitProject, change: GitFileChange, entry: HistoryEntry) =
    project.loadFileAt(entry.sha, change.path).orEmpty() to
        withContext(Dispatchers.IO) { project.resolveFile(change)?.readText().orEmpty() }

/** A conflicted file's base, ours and theirs, with the ways to resolve it or abort the merge. */
@Composable
private fun ConflictScreen(project: GitProject, change: GitFileChange, prefix: String, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    // This is read once per change, unlike the text diff's polling loop: null while reading, a
    // success holding null when there is no conflict, or a failure.
    val read by produceState<Result<GitProject.ConflictSides?>?>(null, change) {
        value = project.loadConflictSides(change.path)
    }
    // Each resolve action runs in this screen's scope, and its SyncResult goes to
    // RestoreActions.showResult.
    val run = { action: suspend () -> SyncResult -> scope.launch { RestoreActions.showResult(action()) } }
    GitDiffPanel(change, onClose, Modifier) {
        FileHeader(change, subtitle = change.path.removePrefix(prefix), "In conflict") {
            IconButton(ConductorIcons.Close, "Close", onClose)
        }
        HDivider()
        val sides = read?.getOrNull()
        when {
            read == null -> CenteredMessage("Reading…")
            // A failure shows its exception message; a failure without a message, or no conflict,
            // shows the fallback text.
            sides == null -> CenteredMessage(read?.exceptionOrNull()?.message ?: "There's no conflict to resolve here.")
            else -> {
                Row(Modifier.padding(12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Keep ours and Keep theirs appear only when that side exists, and they write
                    // that side's text as the resolution.
                    sides.ours?.let { PillButton("Keep ours", selected = false, enabled = true) { run { project.resolveConflict(change.path, it) } } }
                    sides.theirs?.let { PillButton("Keep theirs", selected = false, enabled = true) { run { project.resolveConflict(change.path, it) } } }
                    PillButton("Keep my version", selected = false, enabled = true) {
                        // This prefers the file as it is on disk now, and falls back to the
                        // working text read with the conflict when the file can't be resolved.
                        run { project.resolveConflict(change.path, project.resolveFile(change)?.readText() ?: sides.working) }
                    }
                    PillButton("Abort merge", selected = false, enabled = true) { run { project.abortMerge() } }
                }
                HDivider()
                Row(Modifier.fillMaxSize()) {
                    // The four columns share the width equally and each scrolls on its own; a null
                    // side reads "(not in this side)".
                    listOf("Base" to sides.base, "Ours" to sides.ours, "Theirs" to sides.theirs, "Your version" to sides.working)
                        .forEachIndexed { i, (label, text) ->
                            if (i > 0) VDivider()
                            Column(Modifier.weight(1f).fillMaxHeight()) {
                                Caption(label, Modifier.padding(vertical = 4.dp))
                                Text(
                                    text ?: "(not in this side)",
                                    color = ConductorChromeTokens.text, fontSize = 12.sp, fontFamily = AppFonts.mono,
                                    modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp),
                                )
                            }
                        }
                }
            }
        }
    }
}
