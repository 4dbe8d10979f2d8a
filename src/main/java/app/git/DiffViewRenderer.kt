/*
 * Turns a LineDiff into flat lists of display rows for a side-by-side layout or a single-column
 * layout, then draws those rows as fixed-height Compose rows. The two builder functions walk the
 * segments in order and keep separate old and new line counters. Each builder tags the first row
 * of every change with the segment's index and may append a trailing note about a missing final
 * newline. The composables colour each cell by its DiffKind, show line numbers, and place an undo
 * button in the gutter when the caller passes a handler. They prefer the annotated text from
 * currentHighlights when it returns a value for the row's line number.
 */
package app.git

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ge.devtool.app.git.DiffSegment
import ge.devtool.app.git.LineDiff
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.ConductorIcons
import ge.devtool.app.ui.chrome.Icon
import ge.devtool.app.ui.chrome.VDivider
import ge.devtool.app.ui.fonts.AppFonts

/**
 * Width of the undo gutter, used by both split and unified rows, so the undo button (20dp wide)
 * sits in the same column in either layout.
 */
val gutterWidth = 28.dp
private val lineNumberWidth = 40.dp

/** Pair each removed line with the added line at the same position. */
fun toSplitRows(diff: LineDiff): List<IndexedItem> {
    val rows = mutableListOf<IndexedItem>()
    // Line numbers are 1-based and advance only on a side that actually shows a line, so padding
    // rows take no number.
    var oldNo = 1; var newNo = 1
    diff.segments.forEachIndexed { ci, seg ->
        when (seg) {
            is DiffSegment.Same -> for (l in seg.lines) {
                rows += SideRow(oldNo++, l, DiffKind.Same, newNo++, l, DiffKind.Same, null); }
            is DiffSegment.Change -> {
                // A change with lines on both sides is tinted Changed on both sides, while a pure
                // insertion or deletion is tinted Added or Removed against an Empty side.
                val mod = seg.old.isNotEmpty() && seg.new.isNotEmpty()
                // The longer side sets the row count. For example, 3 old lines against 1 new line
                // give 3 rows: row 0 pairs both lines, and rows 1–2 have a null new number and an
                // Empty new tone, while the old side stays Changed.
                val n = maxOf(seg.old.size, seg.new.size)
                for (k in 0 until n) {
                    val o = seg.old.getOrNull(k); val nw = seg.new.getOrNull(k)
                    rows += SideRow(
                        o?.let { oldNo++ }, o,
                        when { o == null -> DiffKind.Empty; mod -> DiffKind.Changed; else -> DiffKind.Removed },
                        nw?.let { newNo++ }, nw,
                        when { nw == null -> DiffKind.Empty; mod -> DiffKind.Changed; else -> DiffKind.Added },
                        if (k == 0) ci else null)
                }
            }
        }
    }
    // The elvis operator returns early with the rows unchanged when there is no note; otherwise
    // the note is appended as the last row.
    rows += noNewlineNote(diff) ?: return rows
    return rows
}

/** All removed lines, then all added lines, per change. */
fun toUnifiedRows(diff: LineDiff): List<IndexedItem> {
    val rows = mutableListOf<IndexedItem>()
    var oldNo = 1; var newNo = 1
    diff.segments.forEachIndexed { ci, seg ->
        when (seg) {
            is DiffSegment.Same -> for (l in seg.lines) {
                rows += UniRow(oldNo++, newNo++, l, DiffKind.Same, null); }
            is DiffSegment.Change -> {
                seg.old.forEachIndexed { k, l -> rows += UniRow(oldNo++, null, l, DiffKind.Removed, if (k == 0) ci else null) }
                seg.new.forEachIndexed { k, l -> rows += UniRow(null, newNo++, l, DiffKind.Added, if (k == 0 && seg.old.isEmpty()) ci else null) }
            }
        }
    }
    rows += noNewlineNote(diff) ?: return rows
    return rows
}

private fun noNewlineNote(diff: LineDiff): NoteRow? {
    if (!diff.endingsDiffer) return null
    // The note is skipped when every segment is a one-sided change, that is, a whole-file
    // insertion or deletion; `all` is also true for an empty segment list.
    if (diff.segments.all { it is DiffSegment.Change && (it.old.isEmpty() || it.new.isEmpty()) }) return null
    // If the working copy ends with a newline, then because the endings differ, the committed side
    // must be the one lacking it.
    return NoteRow(if (diff.workingEndsWithNewline) "The last commit has no newline at the end of the file."
    else "Your version has no newline at the end of the file.")
}

@Composable
@ReadOnlyComposable
private fun kindColor(kind: DiffKind, strong: Boolean): Color {
    // The strong alpha (0.26) is used in the line-number column and the light alpha (0.14) across
    // the row body, so the number strip reads darker than the line it labels.
    return when (kind) {
        DiffKind.Removed -> ConductorChromeTokens.fail.copy(alpha = if (strong) 0.26f else 0.14f)
        DiffKind.Added -> ConductorChromeTokens.pass.copy(alpha = if (strong) 0.26f else 0.14f)
        DiffKind.Changed -> ConductorChromeTokens.info.copy(alpha = if (strong) 0.26f else 0.14f)
        DiffKind.Empty -> ConductorChromeTokens.bg1
        DiffKind.Same -> Color.Transparent
    }
}

@Composable
fun SplitRow(row: SideRow, onUndo: (() -> Unit)?) {
    // Every diff row is 20dp high; CodeText keeps to one unwrapped line so long text cannot grow a
    // row.
    Row(Modifier.fillMaxWidth().height(20.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        val hl = currentHighlights
        SplitCell(row.oldNo, hl?.leftLineAt(row.oldNo) ?: row.oldText?.let { AnnotatedString(it) },
            row.oldTone, DiffSide.Old, Modifier.weight(1f))
        VDivider()
        // gutter
        Box(Modifier.width(gutterWidth).fillMaxHeight().background(ConductorChromeTokens.bg1), contentAlignment = Alignment.Center) {
            // Without a handler the gutter still takes its width, keeping both halves aligned with
            // rows that do have an undo button.
            if (onUndo != null) SelectionDisabled { UndoButton(onUndo) }
        }
        VDivider()
        SplitCell(row.newNo, hl?.rightLineAt(row.newNo) ?: row.newText?.let { AnnotatedString(it) },
            row.newTone, DiffSide.New, Modifier.weight(1f))
    }
}

@Composable
fun UnifiedRow(row: UniRow, onUndo: (() -> Unit)?) {
    Row(
        Modifier.fillMaxWidth().height(20.dp).background(kindColor(row.tone, false)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        LineNumberCell(row.oldNo, row.tone)
        LineNumberCell(row.newNo, row.tone)
        Box(Modifier.width(gutterWidth), contentAlignment = Alignment.Center) {
            if (onUndo != null) UndoButton(onUndo)
        }
        // Only Removed and Added get a marker; every other tone gets a blank of the same width, so
        // the code column lines up.
        val sign = when (row.tone) {
            DiffKind.Removed -> "-"; DiffKind.Added -> "+"; else -> " "
        }
        SelectionDisabled { CodeText(AnnotatedString("$sign "), Modifier) }
        val hl = currentHighlights
        // The row's new number selects the right-hand highlighted line; removed rows have no new
        // number, so they fall back to the left-hand line by old number. If neither yields text,
        // the raw line text is used.
        val text = hl?.let { if (row.newNo != null) it.rightLineAt(row.newNo) else it.leftLineAt(row.oldNo) }
            ?: AnnotatedString(row.text)
        CodeText(text, Modifier.weight(1f))
    }
}

@Composable
private fun SplitCell(lineNo: Int?, text: AnnotatedString?, tone: DiffKind, side: DiffSide, modifier: Modifier) {
    Row(
        modifier.fillMaxHeight().background(kindColor(tone, false)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        LineNumberCell(lineNo, tone)
        Box(
            Modifier.weight(1f).padding(start = 8.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // A padding row with no text still renders an empty CodeText, so the cell keeps its
            // background and height.
            SidePanel(side) { CodeText(text ?: AnnotatedString(""), Modifier) }
        }
    }
}

@Composable
private fun LineNumberCell(lineNo: Int?, tone: DiffKind) {
    Box(
        Modifier.width(lineNumberWidth).fillMaxHeight().background(kindColor(tone, strong = true)).padding(end = 8.dp),
        contentAlignment = Alignment.CenterEnd,
    ) {
        SelectionDisabled {
            Text(
                text = lineNo?.toString() ?: "",
                color = ConductorChromeTokens.textFaint,
                fontSize = 10.5.sp, fontFamily = AppFonts.mono,
                maxLines = 1,
            )
        }
    }
}

@Composable
fun SectionHeader(text: String) {
    Text(
        text, Modifier.fillMaxWidth().background(ConductorChromeTokens.bg1).padding(horizontal = 12.dp, vertical = 3.dp),
        color = ConductorChromeTokens.textMuted, fontSize = 11.sp,
    )
}

@Composable
private fun CodeText(text: AnnotatedString, modifier: Modifier) {
    // Text is clipped at the cell edge rather than wrapped or ellipsized, so content past the
    // visible width is cut off.
    Text(
        text = text,
        modifier = modifier,
        color = ConductorChromeTokens.text,
        fontSize = 12.sp, fontFamily = AppFonts.mono,
        overflow = TextOverflow.Clip, softWrap = false, maxLines = 1,
    )
}

@Composable
private fun UndoButton(onClick: () -> Unit) {
    // The interaction source is remembered so hover tracking survives recomposition; the same
    // source feeds both hoverable and the hover state that picks the colours.
    val src = remember { MutableInteractionSource() }
    val hovered by src.collectIsHoveredAsState()
    Box(
        Modifier.size(20.dp, 18.dp)
            .clip(RoundedCornerShape(4.dp))
            .background(if (hovered) ConductorChromeTokens.indigoDim else ConductorChromeTokens.bg3)
            .hoverable(src).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The tint switches with the hover background so the icon stays readable on the hover
        // colour.
        Icon(ConductorIcons.undo(), size = 11.dp,
             tint = if (hovered) Color.White else ConductorChromeTokens.text, contentDescription = "Undo this change")
    }
}
