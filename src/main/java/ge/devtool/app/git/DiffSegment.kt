package ge.devtool.app.git

/** A segment of a diff: unchanged lines, or the old and new lines of a change. */
sealed interface DiffSegment {
    /**
     * Lines present on both sides.
     */
    data class Same(val lines: List<String>) : DiffSegment
    /**
     * Old and new may differ in length.
     */
    data class Change(val old: List<String>, val new: List<String>) : DiffSegment
}
