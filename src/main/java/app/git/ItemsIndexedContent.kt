package app.git

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

// Row content for the diff list: draws each row according to its kind.
class ItemsIndexedContent(
    private val items: List<IndexedItem>,
    private val onIndex: (Int) -> () -> Unit,
) {
    @Composable
    fun renderItem(scope: LazyItemScope, index: Int) {
        val m = items[index]
        // Only rows with a non-null index are clickable; onIndex builds the handler on every
        // render.
        val click: (() -> Unit)? = m.index?.let { onIndex(it) }
        when (m) {
            is SideRow -> SplitRow(m, click)
            is UniRow -> UnifiedRow(m, click)
            is NoteRow -> SectionHeader(m.text)
        }
    }
}
