package app.git

import kotlinx.coroutines.sync.withLock

import java.io.File

/**
 * Runs [block] for [key] on [repo], holding the repository's fetch lock while doing so
 * when [lockFetch] is set.
 */
internal class MaybeLockedRun(
    private val lockFetch: Boolean,
    private val repo: GitProject2,
    private val key: String,
    private val block: (File) -> TrustResult,
) {
    /**
     * With lockFetch set, runLockedOf starts only after fetchLock is acquired, waiting for any
     * other holder first.
     */
    suspend operator fun invoke(): TrustResult =
        if (lockFetch) repo.fetchLock.withLock { GitProject2.runLockedOf(repo, key, block) }
        else GitProject2.runLockedOf(repo, key, block)
}
