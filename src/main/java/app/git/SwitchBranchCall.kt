package app.git

/**
 * Defers switchBranch(branch) until invoked and returns its SyncResult unchanged.
 */
internal class SwitchBranchCall(
    private val repo: GitProject,
    private val branch: GitBranch,
) : suspend () -> SyncResult {
    override suspend fun invoke(): SyncResult = repo.switchBranch(branch)
}
