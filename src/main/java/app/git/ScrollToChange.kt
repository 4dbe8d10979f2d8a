/*
 * Moves the current-change marker and animates the diff list to that change.
 */
package app.git

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Makes change [idx] the current one and scrolls the diff list to it. [indices] holds each
 * change's position in the list; an [idx] outside it is ignored.
 */
fun scrollToChangeIndex(
    indices: List<Int>,
    scope: CoroutineScope,
    state: MutableIntState,
    listState: LazyListState,
    idx: Int,
) {
    if (idx !in indices.indices) return
    state.intValue = idx
    // The index updates at once; the scroll suspends, so it runs as a coroutine in scope.
    scope.launch { listState.animateScrollToItem(indices[idx]) }
}
