/*
 * Defers push() until invoked and returns its SyncResult unchanged.
 */
package app.git

internal class PushCall(private val repo: GitProject) : suspend () -> SyncResult {
    override suspend fun invoke(): SyncResult = repo.push()
}
