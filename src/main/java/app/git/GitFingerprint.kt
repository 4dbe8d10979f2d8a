package app.git

import ge.devtool.app.git.GitTrust

import java.io.File

/**
 * Cheap change fingerprints of a repository's git state and of a worktree, built from
 * file paths, sizes and modification times.
 */
object GitFingerprint {

    /** Files directly in the git dir whose changes move [repoFingerprint]. */
    private val trackedGitFiles = listOf("HEAD", "index", "FETCH_HEAD", "ORIG_HEAD", "MERGE_HEAD")

    /**
     * Fingerprint of the git dir of the repository containing [file]: the tracked files,
     * the common dir's `packed-refs` and every file under `refs/`.
     */
    fun repoFingerprint(file: File): Long {
        // No repository root gives 0 without touching the disk.
        val root = GitTrust.repoRoot(file) ?: return 0L
        val gitDir = GitTrustMarker.findGitDir(root)
            ?: return File(root, ".git").lastModified()
        val commonDir = resolveCommonDir(gitDir)
        var hash = gitDir.path.hashCode().toLong()
        for (tracked in trackedGitFiles.map { File(gitDir, it) } + File(commonDir, "packed-refs")) {
            // Missing files add -1, so deleting one still changes the hash.
            hash = hash * 31 + if (tracked.exists()) tracked.lastModified() + tracked.length() else -1L
        }
        // distinct avoids walking refs twice when the common dir is the git dir itself.
        for (dir in listOf(gitDir, commonDir).distinct()) {
            File(dir, "refs").walkTopDown().filter { it.isFile }.forEach { ref ->
                hash = hash * 31 + ref.lastModified() + ref.path.hashCode()
            }
        }
        return hash
    }

    /** Fingerprint of every file under [dir], skipping nested `.git` directories. */
    fun worktreeFingerprint(dir: File): Long {
        if (!dir.isDirectory) return 0L
        var hash = 17L
        dir.walkTopDown()
            .onEnter { it == dir || it.name != ".git" }
            .filter { it.isFile }
            .forEach { hash = hash * 31 + it.path.hashCode() + it.lastModified() + it.length() }
        return hash
    }

    /** The directory named by [gitDir]'s `commondir` file, or [gitDir] itself without one. */
    private fun resolveCommonDir(gitDir: File): File {
        val commonDir = File(gitDir, "commondir").takeIf { it.isFile }
            ?.let { commondirFile ->
                runCatching { commondirFile.bufferedReader().use { it.readLine() } }
                    .getOrNull()
                    ?.trim()
            }
            .orEmpty()
        // A missing, unreadable or blank commondir file falls back to gitDir.
        if (commonDir.isEmpty()) return gitDir
        val path = File(commonDir)
        // Relative paths resolve against gitDir, e.g. "../.." from /r/.git/worktrees/x normalizes
        // to /r/.git.
        return (if (path.isAbsolute) path else gitDir.resolve(commonDir)).normalize()
    }
}
