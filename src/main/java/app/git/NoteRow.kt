package app.git

/**
 * A text note in the change list; it has no index.
 */
internal data class NoteRow(val text: String) : IndexedItem {
    /**
     * Always null, so a note never stands for an indexed position.
     */
    override val index: Int? get() = null
}
