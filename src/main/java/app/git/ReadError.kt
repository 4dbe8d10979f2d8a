package app.git

/** The [RepoState.Repo.readError] or [RepoState.Unreadable.reason]; null for any other state. */
fun readErrorOf(repoState: RepoState): String? = when (repoState) {
    is RepoState.Repo -> repoState.readError
    is RepoState.Unreadable -> repoState.reason
    else -> null
}
