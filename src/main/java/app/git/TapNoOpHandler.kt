/*
 * Tap handler with no state, declared as an object so every use shares one instance.
 */
package app.git

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

// Consumes taps without reacting to them.
private object TapNoOpHandler : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Tap detection keeps running until the pointer-input coroutine is cancelled.
        detectTapGestures(onTap = {
        })
    }
}
