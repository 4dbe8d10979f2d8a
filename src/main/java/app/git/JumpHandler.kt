package app.git

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.CoroutineScope

// Jumps to the change with the given index in the diff list.
internal class JumpHandler(
    private val indices: List<Int>,
    private val scope: CoroutineScope,
    private val state: MutableIntState,
    private val listState: LazyListState,
) : (Int) -> Unit {
    /**
     * Adapts scrollToChangeIndex to an (Int) -> Unit so callers pass only the change index.
     */
    override fun invoke(idx: Int) {
        scrollToChangeIndex(indices, scope, state, listState, idx)
    }
}
