/*
 * Draws one history entry in a lazy list and marks it selected when its sha matches the selected
 * entry's sha.
 */
package app.git

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class LazyItemContent(
    private val entries: List<HistoryEntry>,
    private val selected: HistoryEntry?,
    private val onEntryClick: (HistoryEntry) -> Unit
) {
    @Composable
    fun ItemContent(scope: LazyItemScope, index: Int) {
        // An index outside the entries list throws here.
        val entry = entries[index]
        EntryItem(entry, entry.sha == selected?.sha) { onEntryClick(entry) }
    }
}
