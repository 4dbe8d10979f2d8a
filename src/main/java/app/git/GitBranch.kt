package app.git

/**
 * Data class: equality compares all six fields, including committedAt.
 */
data class GitBranch(
    val name: String,
    val remote: Boolean,
    val upstream: String?,
    val ahead: Int,
    val behind: Int,
    val committedAt: Long,
)
