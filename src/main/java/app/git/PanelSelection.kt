/*
 * Limits text selection in a two-column diff view to the half under the pointer. TrackedPanel
 * wraps its content in one SelectionContainer, records which half the pointer last moved over, and
 * publishes that side through a composition local. SidePanel, placed inside it, leaves its content
 * selectable when its side matches or either side is null, and disables selection otherwise.
 */
package app.git

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.areAnyPressed
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.layout.onSizeChanged

/**
 * Stays null outside any TrackedPanel, so SidePanel then leaves every side selectable.
 */
private val LocalPageSide = compositionLocalOf<DiffSide?> { null }

@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun TrackedPanel(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // Holds New until the first unpressed pointer move.
    var side by remember { mutableStateOf(DiffSide.New) }
    var width by remember { mutableIntStateOf(0) }

    Box(
        modifier = modifier
            .onSizeChanged { width = it.width }
            .onPointerEvent(PointerEventType.Move) {
                // Keep the current side while a button is held (e.g. during a drag selection)
                if (it.buttons.areAnyPressed) return@onPointerEvent
                val change = it.changes.firstOrNull() ?: return@onPointerEvent
                // With width 800, x 399 picks Old and x 400 picks New; before the first size
                // change, width 0 gives New.
                side = if (change.position.x < width / 2f) DiffSide.Old else DiffSide.New
            },
    ) {
        CompositionLocalProvider(LocalPageSide provides side) {
            SelectionContainer(content = content)
        }
    }
}

@Composable
fun SidePanel(
    side: DiffSide?,
    content: @Composable () -> Unit,
) {
    val current = LocalPageSide.current
    // Content passed a null side is never disabled here.
    if (side == null || current == null || side == current) content()
    else DisableSelection(content)
}

@Composable
fun SelectionDisabled(content: @Composable () -> Unit) {
    DisableSelection(content)
}
