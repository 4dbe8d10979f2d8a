package app.git

/** A row in unified mode: one line of text with its old and new numbers and its tone. */
data class UniRow(
    val oldNo: Int?,
    val newNo: Int?,
    val text: String,
    val tone: DiffKind,
    override val index: Int?,
) : IndexedItem {
    /**
     * The string shows index under the name undoSegment, as SideRow does.
     */
    override fun toString(): String =
        "UniRow(oldNo=$oldNo, newNo=$newNo, text=$text, tone=$tone, undoSegment=$index)"
}
