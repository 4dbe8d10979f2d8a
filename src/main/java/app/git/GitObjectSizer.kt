package app.git

import ge.devtool.app.util.ProcessOutput
import java.io.File
import java.io.IOException

/**
 * Reads a binary file's size on both sides of a change: the blob in `HEAD` for the old version and
 * the file on disk for the new one, without parsing the content itself.
 */
object GitObjectSizer {

    /**
     * The old and new size, without checking whether the file is binary.
     */
    fun measureSizes(
        workTree: File,
        change: GitFileChange,
        unbornBranch: Boolean,
        gitRunner: (File, List<String>) -> ProcessOutput,
    ): BinarySizes {
        // The HEAD blob is read only for tracked files with unbornBranch false; otherwise base
        // stays null while working is still measured.
        val headBlob = if (hasHeadBlob(change, unbornBranch)) readHeadBlobSize(workTree, change, gitRunner) else null
        val workingFile = File(workTree, change.path).takeIf { it.isFile }
        return BinarySizes(base = headBlob?.size, working = workingFile?.length())
    }

    /**
     * The old and new size when the file is binary; `null` for a text file.
     * The `HEAD` version isn't read for untracked files, nor when [unbornBranch] is set.
     */
    fun measureChange(
        workTree: File,
        change: GitFileChange,
        unbornBranch: Boolean,
        gitRunner: (File, List<String>) -> ProcessOutput,
    ): BinarySizes? {
        val canReadHead = hasHeadBlob(change, unbornBranch)
        val headBlob = if (canReadHead) readHeadBlobSize(workTree, change, gitRunner) else null
        val workFile = File(workTree, change.path).takeIf { it.isFile }  // the file on disk

        // Binary means an LFS pointer in `HEAD`, a known binary extension, a zero
        // byte at the start of the file on disk, or a binary line in `git diff --numstat`.
        val isBinary = headBlob?.exact == true ||
            isBinaryExtension(change.path) ||
            (workFile?.containsNul() == true) ||
            (canReadHead && isBinaryNumstat(gitRunner(workTree,
                listOf("diff", "--no-ext-diff", "--no-textconv", "--numstat", "HEAD", "--",
                    change.path))))
        // A text file yields null even when both sizes were already read.
        return if (isBinary) BinarySizes(base = headBlob?.size, working = workFile?.length())
        else null
    }

    /** The size of the blob in `HEAD`; [exact] means the size was taken from an LFS pointer. */
    private class BlobSize(val size: Long, val exact: Boolean)

    /**
     * True only for a tracked file when unbornBranch is false, since an untracked file has no
     * HEAD blob to read.
     */
    private fun hasHeadBlob(change: GitFileChange, unbornBranch: Boolean): Boolean =
        change.change != GitFileChange.ChangeKind.Untracked && !unbornBranch

    private fun readHeadBlobSize(
        workTree: File,
        change: GitFileChange,
        gitRunner: (File, List<String>) -> ProcessOutput,
    ): BlobSize? {
        // A renamed file's HEAD version sits under its old path, so origPath wins when it is
        // present.
        val path = change.origPath ?: change.path
        val spec = "HEAD:$path"
        val raw = gitRunner(workTree, listOf("cat-file", "-s", spec))
            .takeIf { it.isSuccess }?.stdout?.trim()?.toLongOrNull() ?: return null
        // A blob over 1024 bytes doesn't count as an LFS pointer, and its body isn't read.
        if (raw > 1024L) return BlobSize(raw, exact = false)
        // A small blob may turn out to be an LFS pointer: then the size is the size of the
        // object, as written in the pointer.
        val body = gitRunner(workTree, listOf("cat-file", "blob", spec))
            .takeIf { it.isSuccess }?.stdout
        val real = body?.let(::parseLfsSize)
        // When real is null the blob is kept as plain with its raw size and exact false. A pointer
        // declaring size 12345 gives BlobSize(12345, exact = true).
        return BlobSize(real ?: raw, exact = real != null)
    }

    /** The object size from an LFS pointer, or `null` when [body] is not an LFS pointer. */
    fun parseLfsSize(body: String): Long? {
        val lines = body.lines()
        // The first line must match after trimming. Any other first line, including the one from
        // an empty body, means this is not a pointer.
        if (lines.firstOrNull()?.trim() != "version https://git-lfs.github.com/spec/v1") return null
        return lines.firstOrNull { it.startsWith("size ") }?.removePrefix("size ")?.trim()?.toLongOrNull()
    }

    /**
     * Whether the file is binary by its extension, one of [BINARY_EXTENSIONS] (ignoring case).
     */
    fun isBinaryExtension(path: String): Boolean {
        // The dot is searched only in the last path segment. "a/b.tar.GZ" gives "gz", while
        // "Makefile" and "dir.d/file" give "" and never match.
        val ext = path.substringAfterLast('/').substringAfterLast('.', "").lowercase()
        return ext in BINARY_EXTENSIONS
    }

    /**
     * A `git diff --numstat` line for a binary file reads `-	-	path`.
     */
    fun isBinaryNumstat(output: ProcessOutput): Boolean =
        output.isSuccess && output.stdout.lineSequence().any { it.startsWith("-\t-\t") }

    /** A zero in the first 8000 bytes: the nearest we have to how git decides a file is binary. */
    fun File.containsNul(): Boolean = try {
        // readNBytes stops at end of file, so shorter files are checked whole. An empty file has
        // no zero byte.
        inputStream().use { stream ->
            stream.readNBytes(8000).any { it.toInt() == 0 }
        }
    } catch (_: IOException) {
        // An unreadable file does not count as binary here. The other checks still decide.
        false
    }

    private val BINARY_EXTENSIONS = setOf(
        "pdf", "mp4", "mov", "m4v", "webm", "mkv", "avi", "mp3", "m4a", "wav", "aac", "ogg", "flac",
        "zip", "jar", "apk", "aab", "ipa", "gz", "tgz", "7z", "rar", "xz", "bz2", "dmg",
        "so", "dylib", "dll", "exe",
        "ttf", "otf", "woff", "woff2",
        "sqlite", "heic", "tif", "tiff", "ico", "psd",
        "docx", "xlsx", "pptx",
    )
}
