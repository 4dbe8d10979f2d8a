package app.git

data class GitFileChange(val path: String, val change: ChangeKind, val origPath: String? = null) {
    /**
     * Labels are single characters, one for each kind of change.
     */
    enum class ChangeKind(val label: String) {
        Modified("M"),
        Added("A"),
        Deleted("D"),
        Renamed("R"),
        Untracked("?"),
        Conflict("C"),
    }

    /** Whether the change is a modification, deletion or rename of an existing file. */
    val affectsContent: Boolean
        get() = change == ChangeKind.Modified || change == ChangeKind.Deleted || change == ChangeKind.Renamed
}
