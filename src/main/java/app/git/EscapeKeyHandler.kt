/*
 * Key handler that runs a callback when Escape is pressed. Returning true marks the event as
 * handled, so it can be passed wherever Compose expects a KeyEvent-to-Boolean callback.
 */
package app.git

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

private class EscapeKeyHandler(private val onEscape: () -> Unit) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent) = handleKey(keyEvent)

    fun handleKey(event: KeyEvent): Boolean {
        // Only KeyDown counts, so one press fires once rather than again on key release.
        val isEscape = event.type == KeyEventType.KeyDown && event.key == Key.Escape
        if (isEscape) onEscape()
        return isEscape
    }
}
