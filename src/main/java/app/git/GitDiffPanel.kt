/*
 * Renders a full-size column that hosts caller-supplied diff content, takes keyboard focus
 * whenever a different change is shown, and closes on Escape. The modifier chain attaches the
 * focus requester before `focusable`, so the requested focus lands on the panel itself.
 */
package app.git

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput

import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.uiId

/**
 * Full-size diff panel.
 *
 * - Requests keyboard focus whenever [change] changes.
 * - Keeps a pointer input handler awaiting events over the whole panel.
 * - The Escape handler runs on `onPreviewKeyEvent` so it fires regardless of
 *   which descendant holds focus.
 */
@Composable
fun GitDiffPanel(
    change: GitFileChange,
    onClose: () -> Unit,
    modifier: Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    val focusRequester = remember { FocusRequester() }
    // Keyed on `change`, so recomposing with the same change does not pull focus back from a
    // descendant.
    LaunchedEffect(change) { focusRequester.requestFocus() }

    Column(
        modifier = modifier
            .uiId("git.diff")
            .fillMaxSize()
            .background(ConductorChromeTokens.bg0)
            .pointerInput(Unit) {
                awaitPointerEventScope {
                    // Events are awaited but never consumed, and the loop ends only when the
                    // pointer input coroutine is cancelled.
                    while (true) awaitPointerEvent()
                }
            }
            .focusRequester(focusRequester)
            .focusable()
            .onPreviewKeyEvent {
                // Only KeyDown matches, so the Escape release is not handled and `onClose` runs
                // once per down event.
                if (it.type == KeyEventType.KeyDown && it.key == Key.Escape) {
                    onClose()
                    // Returning true consumes the event, so focused descendants never receive this
                    // Escape.
                    true
                } else {
                    // Other keys return false and continue to the focused descendant.
                    false
                }
            },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        content = content,
    )
}
