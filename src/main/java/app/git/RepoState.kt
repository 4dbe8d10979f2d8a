package app.git

/**
 * Git state of a project directory. "No git" and "not a repo" are explicit states rather than an
 * empty status.
 */
sealed interface RepoState {
    data object Unknown : RepoState

    /** No git available. */
    data object NoGit : RepoState

    data object NotARepo : RepoState

    /** A repo exists at [root] but is not trusted; [problem] optionally describes why. */
    data class Untrusted(val root: String, val problem: String?) : RepoState

    /** The repo exists but couldn't be read ([root], [reason]). */
    data class Unreadable(val root: String, val reason: String) : RepoState

    /**
     * [merging] and [readError] default to false and null, so a plain repo needs only root, prefix
     * and status.
     */
    data class Repo(
        val root: String,
        val projectPrefix: String,
        val status: GitStatus,
        val branches: List<GitBranch> = emptyList(),
        val remotes: List<String> = emptyList(),
        val merging: Boolean = false,
        val readError: String? = null,
    ) : RepoState
}
