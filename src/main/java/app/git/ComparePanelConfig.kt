/*
 * Settings for a history-comparison dialog: captions, empty-list text, suspending loaders for
 * entries and their diff text, and an optional open callback.
 */
package app.git

class ComparePanelConfig(
    val dialogTitle: String,
    val filePath: String,
    val leftCaption: String,
    val rightCaption: String,
    val emptyMessage: String,
    val loadItems: (suspend () -> List<HistoryEntry>),
    val loadDiff: (suspend (HistoryEntry) -> Pair<String, String>),
    val onOpen: ((HistoryEntry) -> Unit)? = null,
)
