package app.git

/** Runs a commit (and optional push) on [repo], reporting each result. */
suspend fun runCommit(
    repo: GitProject,
    paths: List<String>,
    state: CommitMessageState,
    pushAfter: Boolean,
) {
    val result = repo.commit(paths, state.message, state.amend)
    RestoreActions.showResult(result)
    // A failed commit keeps the message and never pushes.
    if (result !is SyncResult.Success) return
    state.clear()
    if (pushAfter) {
        // Push runs only after a successful commit.
        RestoreActions.showResult(repo.push())
    }
}
