package app.git

/**
 * onOpen defaults to null; both loaders suspend and need a coroutine.
 */
class ComparePanelConfig(
    val leftLabel: String,
    val rightLabel: String,
    val leftPath: String,
    val rightPath: String,
    val key: String,
    val loadItems: (suspend () -> List<HistoryEntry>),
    val loadDiff: (suspend (HistoryEntry) -> Pair<String, String>),
    val onOpen: ((HistoryEntry) -> Unit)? = null,
)
