package app.git

/**
 * Defers createBranch(name) until invoked and returns its TrustResult unchanged.
 */
internal class CreateBranchCall(
    private val repo: GitProject2,
    private val name: String,
) : suspend () -> TrustResult {
    override suspend fun invoke(): TrustResult = repo.createBranch(name)
}
