/*
 * Moves keyboard focus to one requester from a coroutine, such as a launched effect.
 */
package app.git

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

private class FocusRequestAction(private val requester: FocusRequester) {
    suspend fun runFocusRequest(scope: CoroutineScope) {
        requester.requestFocus()
    }
}
