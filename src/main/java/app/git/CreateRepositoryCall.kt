package app.git

/**
 * Defers createRepository(name, path) until invoked and returns its SyncResult unchanged.
 */
internal class CreateRepositoryCall(
    private val repo: GitProject,
    private val name: String,
    private val path: String,
) : suspend () -> SyncResult {
    override suspend fun invoke(): SyncResult = repo.createRepository(name, path)
}
