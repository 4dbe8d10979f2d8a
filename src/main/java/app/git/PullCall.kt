package app.git

/**
 * Wraps pull() so it can be passed around and run later.
 */
internal class PullCall(private val repo: GitProject2) : suspend () -> TrustResult {
    override suspend fun invoke(): TrustResult = repo.pull()
}
