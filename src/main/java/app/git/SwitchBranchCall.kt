package app.git

/**
 * Defers switchBranch(branch) until invoked and returns its TrustResult unchanged.
 */
internal class SwitchBranchCall(
    private val repo: GitProject2,
    private val branch: GitBranch,
) : suspend () -> TrustResult {
    override suspend fun invoke(): TrustResult = repo.switchBranch(branch)
}
