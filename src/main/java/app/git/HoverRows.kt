/*
 * Gives any row a right-click context menu. A press with the secondary button stores the press
 * position, which both opens the menu and tells the content to stay highlighted. The menu is
 * anchored at that position, and its entries are rebuilt from the items lambda. Dismissing the
 * menu or choosing an entry clears the position, which removes the menu. MenuEntry models the
 * entries as enabled or disabled actions and dividers.
 */
package app.git

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MenuDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.HDivider
import ge.devtool.app.ui.chrome.Icon
import ge.devtool.app.ui.chrome.IconDef
import kotlin.math.roundToInt

/** One entry of a context menu: an action, or a line between groups of actions. */
sealed interface MenuEntry {

    /** An action; a disabled one is listed greyed out and can't be chosen. */
    class MenuItem(
        val label: String,
        val icon: IconDef? = null,
        val enabled: Boolean = true,
        val onClick: () -> Unit,
    ) : MenuEntry

    /** A line between groups of actions. */
    data object MenuDivider : MenuEntry
}

/**
 * Draws [content] with a context menu that a right click opens where the pointer is. [items] is
 * read while the menu is open, so the entries follow the current state; [content] gets whether the
 * menu is open, to keep its row highlighted meanwhile.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun HoverRows(
    items: () -> List<MenuEntry>,
    content: @Composable (menuOpen: Boolean) -> Unit,
) {
    // Where the menu was opened, relative to this box; null while it is closed.
    var menuAt by remember { mutableStateOf<Offset?>(null) }
    Box(
        Modifier.onPointerEvent(PointerEventType.Press) {
            // Only a press with the secondary button down counts; a press with no pointer change
            // leaves the menu as it was.
            if (it.buttons.isSecondaryPressed) menuAt = it.changes.firstOrNull()?.position ?: return@onPointerEvent
        },
    ) {
        content(menuAt != null)
        // While the menu is closed, only the content is drawn.
        val at = menuAt ?: return@Box
        // A zero-size anchor at the pointer, so the menu opens below the click, not below the row.
        Box(Modifier.offset { IntOffset(at.x.roundToInt(), at.y.roundToInt()) }) {
            // The menu is always expanded because this block exists only while it is open; it
            // closes when menuAt is cleared.
            DropdownMenu(
                expanded = true,
                onDismissRequest = { menuAt = null },
                containerColor = ConductorChromeTokens.bg1,
            ) {
                // items() is called on each composition of the menu, so the entries reflect the
                // state at that moment.
                for (entry in items()) {
                    when (entry) {
                        is MenuEntry.MenuDivider -> HDivider()
                        is MenuEntry.MenuItem -> DropdownMenuItem(
                            text = { Text(entry.label, fontSize = 12.sp, maxLines = 1) },
                            // Choosing an entry closes the menu.
                            onClick = { menuAt = null; entry.onClick() },
                            leadingIcon = entry.icon?.let { icon ->
                                @Composable {
                                    // Disabled entries get the faint tint on their icon too,
                                    // matching the disabled text colour.
                                    val tint = if (entry.enabled) ConductorChromeTokens.textDim else ConductorChromeTokens.textFaint
                                    Icon(icon, null, 12.dp, tint)
                                }
                            },
                            enabled = entry.enabled,
                            colors = MenuDefaults.itemColors(
                                textColor = ConductorChromeTokens.text,
                                disabledTextColor = ConductorChromeTokens.textFaint,
                            ),
                        )
                    }
                }
            }
        }
    }
}
