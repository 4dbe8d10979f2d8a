package app.git

import ge.devtool.app.storage.AppLogger
import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.StandardOpenOption
import java.util.UUID

/**
 * Reads and writes the trust marker `<gitdir>/devscenario-trust-id`, a UUID stored in the repo's
 * git dir. Symlinked `.git` entries and markers are never followed.
 */
object GitTrustMarker {
    /** The repo's `.git` dir, parsing `gitdir:` files (worktrees/submodules), or null. */
    fun findGitDir(projectDir: File): File? {
        val dotGit = File(projectDir, ".git")
        val gitDir: File? = when {
            // NOFOLLOW: never resolve a symlinked `.git`.
            Files.isDirectory(dotGit.toPath(), LinkOption.NOFOLLOW_LINKS) -> dotGit
            // Worktree/submodule: a FILE whose first line is "gitdir: <path>".
            Files.isRegularFile(dotGit.toPath(), LinkOption.NOFOLLOW_LINKS) -> runCatching {
                // Only the first line counts. Text without the prefix is used as is, and a missing
                // line becomes empty, which resolves to projectDir.
                val first = dotGit.inputStream().bufferedReader(Charsets.UTF_8).use { it.readLine() }
                    ?.removePrefix("gitdir:")?.trim().orEmpty()
                // A relative gitdir such as "../.git/worktrees/x" resolves against projectDir, not
                // the process working directory.
                File(first).let { abs -> if (abs.isAbsolute) abs else File(projectDir, first) }
            }.getOrNull()
            else -> null
        }
        // A gitdir is only usable if it's a real repo (HEAD present).
        return gitDir?.takeIf { File(it, "HEAD").isFile }
    }

    // A canonical UUID string is 36 chars: 8-4-4-4-12 hex.
    fun isValidUuid(s: String): Boolean =
        runCatching { UUID.fromString(s) }.isSuccess && s.length == 36

    /**
     * The repo's valid trust id, or null. A marker that is not a regular file (e.g. a symlink) is
     * never followed.
     */
    fun readTrustId(projectDir: File): String? {
        val marker = File(findGitDir(projectDir) ?: return null, "devscenario-trust-id")
        return if (!Files.isRegularFile(marker.toPath(), LinkOption.NOFOLLOW_LINKS)) null
        else runCatching { marker.readText().trim() }.getOrNull()?.takeIf { isValidUuid(it) }
    }

    /**
     * The repo's existing trust id if [ensure] accepts it, else a freshly written one. Null if the
     * marker can't be written or doesn't read back as the written value.
     */
    fun getOrCreateTrustId(projectDir: File, ensure: (String) -> Boolean): String? {
        // An existing id that [ensure] rejects is replaced with a new one, not reused.
        readTrustId(projectDir)?.takeIf(ensure)?.let { return it }

        // Resolved again because readTrustId returns only the id, not the directory it read from.
        val gitDir = findGitDir(projectDir) ?: return null
        val marker = File(gitDir, "devscenario-trust-id")
        // Any I/O failure, including CREATE_NEW finding a file already there, logs only the
        // exception class and yields null.
        return runCatching {
            // Replace the existing marker, then CREATE_NEW+WRITE so we never follow a symlink
            // swapped in between the delete and this write.
            Files.deleteIfExists(marker.toPath())
            val minted = UUID.randomUUID().toString()
            Files.write(
                marker.toPath(),
                "$minted\n".toByteArray(Charsets.UTF_8),
                StandardOpenOption.CREATE_NEW,
                StandardOpenOption.WRITE,
            )
            // Confirm the marker now reads back as the minted value.
            minted.takeIf { readTrustId(projectDir) == it }
        }.onFailure { t ->
            AppLogger.w("GitTrustMarker", "Couldn't write the trust id: ${t.javaClass.simpleName}")
        }.getOrNull()
    }
}
