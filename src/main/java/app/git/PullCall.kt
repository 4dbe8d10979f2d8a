package app.git

/**
 * Wraps update() so it can be passed around and run later.
 */
internal class PullCall(private val repo: GitProject) : suspend () -> SyncResult {
    override suspend fun invoke(): SyncResult = repo.update()
}
