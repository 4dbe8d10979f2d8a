package app.git

import app.git.GitFileChange.ChangeKind
import ge.devtool.app.storage.AppLogger
import java.io.File
import java.io.IOException

/** Image detection and before/after byte loading for changed files. */
object GitPictureLoader {

    /** File extensions treated as images. */
    private val IMAGE_EXTENSIONS = setOf("png", "jpg", "jpeg", "gif", "bmp", "webp")

    /** Whether the path has an image extension (case-insensitive). */
    fun isImageFile(path: String): Boolean =
        path.substringAfterLast('.', "").lowercase() in IMAGE_EXTENSIONS

    /**
     * Before/after bytes for one change. `before` = the blob HEAD has, read via
     * `git cat-file --filters HEAD:<orig>`; `after` = the working file, or null if
     * it isn't a regular file.
     *
     * Returns null when the HEAD version is missing for a content-affecting change,
     * or when the working file can't be read.
     */
    fun loadFileVersions(
        repo: File,
        change: GitFileChange,
        unbornBranch: Boolean,
        run: (File, List<String>) -> ByteProcessOutput,
    ): BytePair? {
        // An untracked file, or a change where unbornBranch is true, never reads a HEAD
        // version.
        val before: ByteArray? = if (change.change != ChangeKind.Untracked && !unbornBranch) {
            try {
                // Uses the original path so a renamed file is read under its old name.
                val orig = change.origPath ?: change.path
                val shown = run(repo, listOf("cat-file", "--filters", "HEAD:$orig"))
                // A nonzero exit gives null bytes rather than an error.
                shown.takeIf { it.exitCode == 0 }?.bytes
            } catch (e: IOException) {
                AppLogger.w("GitPictures", "Couldn't read the last commit of ${change.path}", e)
                null
            } catch (e: CommandTimeoutException) {
                AppLogger.w("GitPictures", "Reading the last commit of ${change.path} timed out", e)
                null
            }
        } else {
            null
        }
        // A content-affecting change without a readable HEAD version has nothing to compare.
        if (before == null && !unbornBranch && change.affectsContent) return null
        return try {
            // A directory or a missing file gives null for the current bytes.
            val current = File(repo, change.path).takeIf { it.isFile }?.readBytes()
            BytePair(before, current)
        } catch (_: IOException) {
            null
        }
    }
}
