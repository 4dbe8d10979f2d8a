/*
 * Pointer-input handler that calls the dismiss callback on every tap inside the area it is
 * attached to.
 */
package app.git

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

private class TapDismissHandler(private val onDismiss: () -> Unit) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Suspends for as long as pointer input is active and handles each tap in turn.
        detectTapGestures(onTap = {
            onDismiss()
        })
    }
}
