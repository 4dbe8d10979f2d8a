package app.git

/**
 * One commit in a file's history: [id] keys it in the list, [label] and [path] are shown, and
 * [sha] names the commit the file is read at.
 */
data class HistoryEntry(val id: String, val label: String, val path: String, val sha: String)
