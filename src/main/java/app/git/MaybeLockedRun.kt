package app.git

import kotlinx.coroutines.sync.withLock

import java.io.File

/**
 * Runs [block] for [key] on [repo], holding the repository's fetch lock while doing so
 * when [lockFetch] is set.
 */
internal class MaybeLockedRun(
    private val lockFetch: Boolean,
    private val repo: GitProject,
    private val key: String,
    private val block: (File) -> SyncResult,
) {
    /**
     * With lockFetch set, runLockedOf starts only after fetchLock is acquired, waiting for any
     * other holder first.
     */
    suspend operator fun invoke(): SyncResult =
        if (lockFetch) repo.fetchLock.withLock { repo.runLocked(key, block) }
        else repo.runLocked(key, block)
}
