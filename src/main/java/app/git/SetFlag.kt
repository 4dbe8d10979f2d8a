/*
 * Assigns a value to a Compose Boolean state holder.
 */
package app.git

import androidx.compose.runtime.MutableState

/** Sets [state] to [value]. */
fun setFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
