package app.git

/**
 * Defers createRepository(name, path) until invoked and returns its TrustResult unchanged.
 */
internal class CreateRepositoryCall(
    private val repo: GitProject2,
    private val name: String,
    private val path: String,
) : suspend () -> TrustResult {
    override suspend fun invoke(): TrustResult = repo.createRepository(name, path)
}
