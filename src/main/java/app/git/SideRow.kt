package app.git

/** A row in side-by-side mode, with an old and a new side. */
data class SideRow(
    val oldNo: Int?,
    val oldText: String?,
    val oldTone: DiffKind,
    val newNo: Int?,
    val newText: String?,
    val newTone: DiffKind,
    override val index: Int?,
) : IndexedItem {
    /**
     * The string shows index under the name undoSegment; null sides print as null.
     */
    override fun toString(): String =
        "SideRow(oldNo=$oldNo, old=$oldText, oldTone=$oldTone, newNo=$newNo, new=$newText, newTone=$newTone, undoSegment=$index)"
}
