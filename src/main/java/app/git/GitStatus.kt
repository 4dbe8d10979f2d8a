package app.git

/** Snapshot of a project's working tree. */
data class GitStatus(
    val branch: String?,
    val head: String?,
    val upstream: String?,
    val ahead: Int,
    val behind: Int,
    val files: List<GitFileChange>,
    val commit: String?,
) {
    /**
     * No commit yet ("(initial)"), judged only by a null [head]; [branch] is not consulted.
     */
    val unborn: Boolean get() = head == null
}
