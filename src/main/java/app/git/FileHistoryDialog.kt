/*
 * Shows a modal history browser with entries loaded through the config on the left and the
 * selected entry's diff on the right. HistoryDialog owns the entry list and the selection, and
 * both reset whenever config changes. Once loading finishes, the first entry is selected. Picking
 * a row in EntryList replaces the selection, which rekeys DiffPane so it fetches that entry's two
 * texts through config.loadDiff and builds the diff rows on a background dispatcher. Escape, a
 * backdrop tap, the close button and Revert (after it calls config.onOpen) all end in onDismiss.
 */
package app.git

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.ConductorIcons
import ge.devtool.app.ui.chrome.HDivider
import ge.devtool.app.ui.chrome.VDivider
import ge.devtool.app.ui.chrome.uiId
import ge.devtool.app.ui.fonts.AppFonts

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// History dialog: entry list on the left, the selected entry's diff on the right.
// The host supplies the entries and how each entry's diff is loaded; this is UI only.

@Composable
fun HistoryDialog(config: ComparePanelConfig, onDismiss: () -> Unit) {
    // Keyed on config, so a new config drops the old list and selection and shows "Reading…" until
    // the new load completes.
    var entries by remember(config) { mutableStateOf<List<HistoryEntry>?>(null) }
    var selected by remember(config) { mutableStateOf<HistoryEntry?>(null) }
    // Restarts, and so cancels any load still running, when config changes. An empty result leaves
    // selected null, which keeps the diff pane blank.
    LaunchedEffect(config) {
        val loaded = config.loadItems()
        entries = loaded
        selected = entries?.firstOrNull()
    }
    // Focus the dialog itself so key events reach its preview handler.
    val dialogFocus = remember { FocusRequester() }
    Dialog(
        onDismissRequest = onDismiss,
        // Full-window, so the platform's default dialog width doesn't apply.
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // runCatching stops a failed focus request from crashing the dialog. In that case Escape
        // simply won't reach the handler until something focuses the box.
        LaunchedEffect(Unit) { runCatching { dialogFocus.requestFocus() } }
        // The dimmer fills the window; the card is inset so the app peeks around it.
        Box(
            Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.45f))
                .pointerInput(Unit) { detectTapGestures { onDismiss() } }
                .focusRequester(dialogFocus).focusable()
                .onPreviewKeyEvent { if (it.key == Key.Escape && it.type == KeyEventType.KeyDown) { onDismiss(); true } else false },
            Alignment.Center,
        ) {
            // The padding comes before clip and background, so the 48dp inset lies outside the
            // card and the dimmer shows around it.
            Column(
                Modifier.uiId("editor.fileHistory").padding(48.dp).fillMaxSize()
                    .clip(RoundedCornerShape(8.dp)).background(ConductorChromeTokens.bg0)
                    .border(1.dp, ConductorChromeTokens.borderStrong, RoundedCornerShape(8.dp))
                    // Consume taps inside the card so they don't reach the backdrop's dismiss handler.
                    .pointerInput(Unit) { detectTapGestures {} },
            ) {
                // The header receives the current selection so that Revert acts on whichever entry
                // is shown.
                EntryHeader(config, selected, onDismiss)
                HDivider()
                Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    // Selecting a row only swaps the state here. DiffPane's keyed state and effect
                    // then reload for the new entry.
                    EntryList(entries, selected, config.emptyMessage) { selected = it }
                    VDivider()
                    // weight(1f) gives the diff every pixel left after the 280dp list and the
                    // divider. Nothing is drawn while no entry is selected.
                    Column(Modifier.weight(1f).fillMaxHeight()) { selected?.let { DiffPane(config, it) } }
                }
            }
        }
    }
}

@Composable
private fun EntryHeader(config: ComparePanelConfig, entry: HistoryEntry?, onDismiss: () -> Unit) {
    // Fixed 40dp bar; the 8dp spacing separates the title, Revert and Close.
    Row(
        Modifier.fillMaxWidth().height(40.dp).background(ConductorChromeTokens.bg1).padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) lets the title take the free width, pushing the buttons to the end and
        // ellipsizing long titles.
        Text(config.dialogTitle, color = ConductorChromeTokens.text, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
            overflow = TextOverflow.Ellipsis, maxLines = 1, modifier = Modifier.weight(1f))
        // Revert appears only when the config provides onOpen and an entry is selected.
        config.onOpen?.let { open ->
            entry?.let { PillButton("Revert", selected = false, enabled = true) { openAndDismiss(open, it, onDismiss) } }
        }
        IconButton(ConductorIcons.Close, "Close", onDismiss)
    }
}

/**
 * open runs before onDismiss, so the host handles the entry while the dialog is still composed.
 */
private fun openAndDismiss(open: (HistoryEntry) -> Unit, entry: HistoryEntry, onDismiss: () -> Unit) {
    open(entry)
    onDismiss()
}

@Composable
private fun DiffPane(config: ComparePanelConfig, entry: HistoryEntry) {
    // Keyed on entry, so switching entries clears the previous diff at once instead of showing
    // stale rows under the new selection.
    var old by remember(entry) { mutableStateOf<Pair<String, String>?>(null) }
    var lines by remember(entry) { mutableStateOf<List<IndexedItem>?>(null) }
    LaunchedEffect(entry) {
        val loaded = config.loadDiff(entry)
        // The diff runs on Dispatchers.Default so large files don't block the UI thread. Because
        // withContext is cancellable, switching entries abandons work still in progress.
        val rows = withContext(Dispatchers.Default) { DiffComputer(loaded).collectDiff(this) }
        // Both values stay null until loading and diffing have finished, so a failure in either
        // step leaves the pane on "Reading…".
        lines = rows; old = loaded
    }
    // The delegated state is copied to locals because Kotlin can't smart-cast delegated
    // properties, and the null checks below need to narrow these values.
    val currentLines = lines; val currentOld = old
    Row(
        Modifier.fillMaxWidth().height(24.dp).background(ConductorChromeTokens.bg1),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The two captions share the width equally, mirroring the left and right halves of split
        // rows.
        MutedLabel(config.leftCaption, Modifier.weight(1f))
        VDivider()
        // Gutter-wide spacer between the two path labels.
        Spacer(Modifier.size(gutterWidth, 0.dp))
        VDivider()
        MutedLabel(config.rightCaption, Modifier.weight(1f))
    }
    HDivider()
    // null means the diff is still being read; an empty list means the two texts produced no rows;
    // anything else is rendered.
    when {
        currentLines == null -> MessageText("Reading…")
        currentLines.isEmpty() -> MessageText("No differences.")
        else -> highlightedText(config.filePath, currentOld?.first, currentOld?.second) {
            TrackedPanel(Modifier.fillMaxSize()) {
                LazyColumn(Modifier.fillMaxSize()) {
                    // Rows are indexed rather than keyed. Each row is drawn by its type: unified
                    // line, side-by-side pair, or section note.
                    items(currentLines.size) { index ->
                        when (val row = currentLines[index]) {
                            is UniRow -> UnifiedRow(row, null)
                            is SideRow -> SplitRow(row, null)
                            is NoteRow -> SectionHeader(row.text)
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun EntryList(
    entries: List<HistoryEntry>?,
    selected: HistoryEntry?,
    emptyText: String,
    onSelect: (HistoryEntry) -> Unit,
) {
    // A fixed 280dp width keeps the list steady while the diff pane takes the rest.
    Box(Modifier.width(280.dp).fillMaxHeight().background(ConductorChromeTokens.bg1), Alignment.TopStart) {
        when {
            entries == null -> MessageText("Reading…")
            entries.isEmpty() -> MessageText(emptyText)
            else -> LazyColumn(Modifier.fillMaxSize()) {
                // Keys come from id, so ids must be unique within the list, since LazyColumn
                // rejects duplicate keys. The highlight is decided by equality with the selected
                // entry.
                items(entries, key = { it.id }, contentType = { null }) { entry ->
                    EntryItem(entry, entry == selected) { onSelect(entry) }
                }
            }
        }
    }
}

@Composable
internal fun EntryItem(entry: HistoryEntry, selected: Boolean, onClick: () -> Unit) {
    // Selection is shown as an 18% indigo tint. clickable comes before padding, so the padded area
    // also responds to clicks.
    Column(
        Modifier.fillMaxWidth()
            .background(if (selected) ConductorChromeTokens.indigo.copy(alpha = 0.18f) else Color.Transparent)
            .clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Label and path are each limited to one ellipsized line, so every row keeps the same
        // height.
        Text(entry.label, color = ConductorChromeTokens.text, fontSize = 12.sp, overflow = TextOverflow.Ellipsis,
            maxLines = 1)
        Text(entry.path, color = ConductorChromeTokens.textMuted, fontSize = 10.5.sp,
            fontFamily = AppFonts.mono, overflow = TextOverflow.Ellipsis, maxLines = 1)
    }
}

/**
 * The standard muted notice used for the loading, empty and no-difference states.
 */
@Composable
private fun MessageText(s: String) =
    Text(s, color = ConductorChromeTokens.textMuted, fontSize = 11.5.sp, modifier = Modifier.padding(12.dp))

/**
 * The padding is added to the caller's modifier, so the weight passed in still applies.
 */
@Composable
private fun MutedLabel(s: String, modifier: Modifier) =
    Text(s, color = ConductorChromeTokens.textMuted, fontSize = 10.5.sp,
        maxLines = 1, modifier = modifier.padding(horizontal = 12.dp))
