package app.git

/**
 * Wraps push() so it can be passed around and run later.
 */
internal class PushCall(private val repo: GitProject2) : suspend () -> TrustResult {
    override suspend fun invoke(): TrustResult = repo.push()
}
