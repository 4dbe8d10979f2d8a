/*
 * Renders the working-tree changes as a scrolling column with a select-all row, then a read-only
 * conflicts section, then tracked changes grouped by directory, then untracked files.
 * changesColumn splits the incoming files by change kind. Each section turns files into ChangeRow
 * values, and TreeEntry sends rows that carry a file to ChangeEntry and the rest to DirectoryRow.
 * Every interaction goes through the shared ChangeActions object. Its item selection drives the
 * checkboxes, its key marks the active row, and onSelect, onOpen and onDiscard are fired from
 * clicks and the context menu. Labels are shown relative to root by stripping that prefix, while
 * selection and the active-row check use the full path.
 */
package app.git

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.ConductorIcons
import ge.devtool.app.ui.chrome.Icon
import ge.devtool.app.ui.chrome.iconSlotSize
import ge.devtool.app.ui.fonts.AppFonts

/**
 * Declared on ColumnScope so the inner Column can take weight(1f), filling the remaining height
 * and scrolling inside it. The three section filters together cover every file exactly once:
 * Conflict files go to CONFLICTS, Untracked files go to NOT TRACKED, and every other kind goes to
 * CHANGES.
 */
@Composable
fun ColumnScope.changesColumn(
    files: List<GitFileChange>,
    root: String,
    actions: ChangeActions,
    mockGroups: Map<String, List<String>> = emptyMap(),
) {
    // Recomputed only when files or root change; mockGroups is not a key, so a new mockGroups map alone
    // leaves these marked paths as they were.
    val markedPaths = remember(files, root) {
        // Only the key set of the rule responses is kept, and it is handed to buildRows for both
        // the tracked and the untracked sections.
        MockMatcher.ruleResponses(files, root).keys
    }
    Column(
        modifier = Modifier
            .weight(1f)
            .verticalScroll(rememberScrollState())
            .padding(vertical = 4.dp),
    ) {
        // With an empty list, a hint replaces the select-all row, and every later section filters
        // to an empty list and renders nothing.
        if (files.isEmpty()) {
            Text(
                "No changes. Edits to units, scenarios, chains, profiles " +
                    "and translations show up here.",
                modifier = Modifier.padding(12.dp),
                color = ConductorChromeTokens.textFaint,
                fontSize = 11.5.sp,
            )
        } else {
            // The set holds full, unstripped paths, which are the same keys each row checkbox
            // toggles through change.path, so select-all and the per-row boxes share one
            // selection.
            val paths = files.map { it.path }.toSet()
            // selectionState returns a tri-state Boolean? for the whole set, and the number shown
            // beside it is files.size.
            selectAllRow(actions.item.selectionState(paths), files.size) {
                actions.item.toggleAll(paths)
            }
        }

        // ── Conflicts section (read-only, no checkboxes) ─────
        val conflicted = files.filter { it.change == GitFileChange.ChangeKind.Conflict }
        if (conflicted.isNotEmpty()) {
            SectionHeader("CONFLICTS", conflicted.size, ConductorChromeTokens.fail)
            Text(
                "Resolve them in the Terminal tab or ask the assistant, then commit.",
                modifier = Modifier.padding(start = 12.dp, end = 12.dp, bottom = 4.dp),
                color = ConductorChromeTokens.textMuted,
                fontSize = 11.sp,
            )
            // Conflict rows are built directly instead of through buildRows, with checkbox =
            // false, so StageCheckbox leaves a blank slot and the label is parsed from the
            // root-relative path.
            conflicted.forEach { change ->
                ChangeEntry(
                    ChangeRow(change, ChangedFileLabel.parse(change.path.removePrefix(root)), checkbox = false),
                    root,
                    actions,
                )
            }
        }

        // Everything neither untracked nor conflicted lands here, for example a Deleted file.
        val changes = files.filter {
            it.change != GitFileChange.ChangeKind.Untracked &&
                it.change != GitFileChange.ChangeKind.Conflict
        }
        if (changes.isNotEmpty()) {
            SectionHeader("CHANGES", changes.size, ConductorChromeTokens.textDim)
            // Grouped by directory: a directory title, then its rows.
            CommitLabels.groupByDirectory(changes, root).forEach { (directory, group) ->
                SectionTitle(directory)
                // Within each directory group, buildRows may produce rows without a file, and
                // TreeEntry renders those as directory rows.
                MockMatcher.buildRows(group, root, mockGroups, markedPaths).forEach { row ->
                    TreeEntry(row, root, actions)
                }
            }
        }
        val untracked = files.filter {
            it.change == GitFileChange.ChangeKind.Untracked
        }
        if (untracked.isNotEmpty()) {
            SectionHeader("NOT TRACKED", untracked.size, ConductorChromeTokens.textDim)
            // Untracked files are not split by directory first; the whole list goes to buildRows
            // in one call.
            MockMatcher.buildRows(untracked, root, mockGroups, markedPaths).forEach { row ->
                TreeEntry(row, root, actions)
            }
        }
    }
}

/** Indent per tree level. */
private val indentStep = 16.dp

/** Tri-state "Select all" row; the whole row and its checkbox both toggle every file. */
@Composable
private fun selectAllRow(
    state: Boolean?,
    count: Int,
    onToggle: () -> Unit,
) {
    // clickable comes before padding, so the click area spans the full 26dp row, including the
    // 12dp side insets.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(26.dp)
            .clickable(onClick = onToggle)
            .padding(start = 12.dp, end = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The checkbox gets the same onToggle as the row, so clicking either one toggles the
        // selection once.
        ChromeNullableCheckbox(state, "Select all", onToggle)
        Text(
            "Select all",
            modifier = Modifier.weight(1f),
            color = ConductorChromeTokens.textDim,
            fontSize = 12.sp,
        )
        Text(
            "$count",
            color = ConductorChromeTokens.textMuted,
            fontSize = 11.sp,
            fontFamily = AppFonts.mono,
        )
    }
}

/** SECTION ROW: bold colored label + mono count. */
@Composable
private fun SectionHeader(title: String, count: Int, color: Color) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 12.dp, top = 8.dp, end = 12.dp, bottom = 2.dp),
    ) {
        Text(
            title,
            color = color,
            fontSize = 10.5.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.8.sp,
        )
        // The weighted spacer pushes the count to the right edge whatever the title's length.
        Spacer(Modifier.weight(1f))
        Text("$count", color = ConductorChromeTokens.textMuted, fontSize = 11.sp, fontFamily = AppFonts.mono)
    }
}

/** DIRECTORY row: dim single-line title of a group; nothing for an empty one. */
@Composable
private fun SectionTitle(text: String) {
    // A group whose directory string is empty composes nothing here, and its rows follow the
    // section header directly.
    if (text.isEmpty()) return
    Text(
        text,
        modifier = Modifier.padding(start = 20.dp, top = 4.dp, end = 0.dp, bottom = 2.dp),
        color = ConductorChromeTokens.textDim,
        fontSize = 12.sp,
        fontWeight = FontWeight.Medium,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

/**
 * Staging checkbox of a file row. Rows without a checkbox keep the slot
 * as a blank spacer so filenames line up.
 */
@Composable
private fun StageCheckbox(
    row: ChangeRow,
    change: GitFileChange,
    path: String,
    selection: FileSelectionState,
) {
    // Rows built with checkbox = false, such as conflict rows, take this branch.
    if (!row.checkbox) {
        // Width stays reserved so filenames line up with or without a box.
        Spacer(Modifier.size(iconSlotSize()))
        return
    }
    // Builds the accessibility label, e.g. "name (where)", or just the name when there is no
    // location.
    val accessibleName = ChangedFileLabel.parse(path).let {
        if (it.where.isEmpty()) it.name else "${it.name} (${it.where})"
    }
    // isSelected and toggle use the full change.path, while the accessible name comes from the
    // relative path passed in as path.
    ChromeNullableCheckbox(
        selection.isSelected(change.path),
        "Select $accessibleName",
    ) { selection.toggle(change.path) }
}

/** One tree node of the changes panel: a file row, or a directory row when it has no file. */
@Composable
private fun TreeEntry(
    row: ChangeRow,
    root: String,
    actions: ChangeActions,
) {
    if (row.file != null) {
        ChangeEntry(row, root, actions)
    } else {
        DirectoryRow(row)
    }
}

/**
 * Non-interactive row for a tree node without a file. It uses the same 26dp height and indent
 * formula as file rows, so depth 2 starts at 26 + 16 × 2 = 58dp, and a blank icon slot keeps names
 * aligned with checkboxed rows.
 */
@Composable
private fun DirectoryRow(row: ChangeRow) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(26.dp)
            .padding(start = 26.dp + indentStep * row.depth, end = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Spacer(Modifier.size(iconSlotSize()))
        Text(
            row.label.name,
            modifier = Modifier.weight(1f),
            color = ConductorChromeTokens.textDim,
            fontSize = 12.5.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // Unlike a file row's location, this text has no weight or ellipsis, so it keeps its
        // natural width and the weighted name shrinks first.
        Text(
            row.label.where,
            color = ConductorChromeTokens.textFaint,
            fontSize = 10.5.sp,
            fontFamily = AppFonts.mono,
            maxLines = 1,
        )
    }
}

/**
 * Draws one file row inside HoverRows, which supplies the context-menu entries and tells the
 * content whether that menu is open. A row without a file returns before composing anything.
 */
@Composable
private fun ChangeEntry(
    row: ChangeRow,
    root: String,
    actions: ChangeActions,
) {
    val change = row.file ?: return
    // The root-relative path feeds the staging checkbox label and the Open menu action.
    val relative = change.path.removePrefix(root)
    val label = row.label
    val title = label.name
    val location = label.where
    // Remembered so the same source, and with it the hover state, survives recomposition.
    val interactionSource = remember { MutableInteractionSource() }
    val isHovered by interactionSource.collectIsHoveredAsState()
    // Conflicts get no discard action.
    val revertable = change.change != GitFileChange.ChangeKind.Conflict
    HoverRows(
        items = { changeMenuItems(change, actions, relative, revertable) },
    ) { menuOpen ->
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(26.dp)
                // Active row: indigo tint; hovered row or open menu: bg3.
                .background(
                    when {
                        // The active-row check compares full paths and comes first in the when, so
                        // a hovered active row stays indigo.
                        change.path == actions.key ->
                            ConductorChromeTokens.PillBg.indigo
                        // menuOpen keeps the highlight while the context menu is showing, even
                        // after the pointer leaves the row.
                        isHovered || menuOpen -> ConductorChromeTokens.bg3
                        else -> Color.Transparent
                    },
                )
                .hoverable(interactionSource)
                .clickable { actions.onSelect(change) }
                .padding(start = 26.dp + indentStep * row.depth, end = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(7.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Shows the staging checkbox, or an equal-width blank slot when the row has none.
            StageCheckbox(row, change, relative, actions.item)
            Text(
                title,
                modifier = Modifier.weight(1f),
                color = statusColor(change.change),
                fontSize = 12.5.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // With no location, the title holds the only weight-1 slot and takes the free width;
            // otherwise title and location split it evenly.
            if (location.isNotEmpty()) {
                Text(
                    location,
                    modifier = Modifier.weight(1f),
                    color = ConductorChromeTokens.textFaint,
                    fontSize = 10.5.sp,
                    fontFamily = AppFonts.mono,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // A weight of 0.01 claims only a sliver of the leftover width next to the weight-1
            // texts.
            Spacer(Modifier.weight(0.01f))
            // Hover swaps the status letter for the discard button in the same slot.
            if (isHovered && revertable) {
                // The same action label is used for the menu's discard item, so the button and the
                // menu read alike.
                val discardLabel = change.actionLabel()
                // The clip confines the 20dp click target and its indication to 4dp rounded
                // corners.
                Box(
                    modifier = Modifier
                        .size(20.dp)
                        .clip(RoundedCornerShape(4.dp))
                        .clickable { actions.onDiscard(change) },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        ConductorIcons.discard,
                        size = 11.dp,
                        tint = ConductorChromeTokens.textDim,
                        contentDescription = discardLabel,
                    )
                }
            } else {
                // The status label uses the same statusColor as the title, so a row reads in one
                // color when not hovered.
                Text(
                    change.change.label,
                    color = statusColor(change.change),
                    fontSize = 11.sp,
                    fontFamily = AppFonts.mono,
                )
            }
        }
    }
}

/** Context menu of a file row: diff, open (not for deletions) and, when revertable, discard. */
private fun changeMenuItems(
    change: GitFileChange,
    actions: ChangeActions,
    path: String,
    revertable: Boolean,
): List<MenuEntry> =
    listOfNotNull(
        MenuEntry.MenuItem("Show diff", icon = ConductorIcons.diff) { actions.onSelect(change) },
        if (change.change != GitFileChange.ChangeKind.Deleted) {
            // Open receives the root-relative path, not change.path. For a Deleted file this
            // branch yields null and listOfNotNull drops it, while the discard item is still
            // listed when revertable but disabled.
            MenuEntry.MenuItem("Open", icon = ConductorIcons.open) { actions.onOpen(path) }
        } else null,
        MenuEntry.MenuDivider.takeIf { revertable },
        MenuEntry.MenuItem(
            change.actionLabel(),
            icon = ConductorIcons.discard,
            enabled = change.change != GitFileChange.ChangeKind.Deleted,
        ) { actions.onDiscard(change) }.takeIf { revertable },
    )
