package app.git

/**
 * Defers createBranch(name) until invoked and returns its SyncResult unchanged.
 */
internal class CreateBranchCall(
    private val repo: GitProject,
    private val name: String,
) : suspend () -> SyncResult {
    override suspend fun invoke(): SyncResult = repo.createBranch(name)
}
