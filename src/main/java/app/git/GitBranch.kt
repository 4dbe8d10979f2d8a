package app.git

/**
 * Data class: equality compares all six fields, including lastCommitEpochSec.
 */
data class GitBranch(
    val name: String,
    val isRemote: Boolean,
    val upstream: String?,
    val ahead: Int,
    val behind: Int,
    val lastCommitEpochSec: Long,
)
