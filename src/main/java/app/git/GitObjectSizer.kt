package app.git

import ge.devtool.app.util.ProcessOutput
import java.io.File
import java.io.IOException

/**
 * Чтение размера бинарника по обе стороны изменения: blob из `HEAD` для старой версии и
 * файл на диске для новой, без разбора самого содержимого.
 */
object GitObjectSizer {

    /**
     * Старый и новый размер без проверки, бинарный ли файл.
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
     * Старый и новый размер, если файл бинарный; для текстового файла — `null`.
     * `HEAD`-версия не читается для неотслеживаемых файлов и при установленном [unbornBranch].
     */
    fun measureChange(
        workTree: File,
        change: GitFileChange,
        unbornBranch: Boolean,
        gitRunner: (File, List<String>) -> ProcessOutput,
    ): BinarySizes? {
        val canReadHead = hasHeadBlob(change, unbornBranch)
        val headBlob = if (canReadHead) readHeadBlobSize(workTree, change, gitRunner) else null
        val workFile = File(workTree, change.path).takeIf { it.isFile }  // буфер на диске

        // Бинарным считается LFS-указатель в `HEAD`, известное бинарное расширение, нулевой
        // байт в начале файла на диске или бинарная строка в `git diff --numstat`.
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

    /** Размер блоба в `HEAD`; [exact] — размер взят из LFS-указателя. */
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
        // Блоб больше 1024 байт LFS-указателем не считается, его тело не читается.
        if (raw > 1024L) return BlobSize(raw, exact = false)
        // Маленький блоб может оказаться LFS-указателем: тогда размером считается размер
        // объекта, записанный в указателе.
        val body = gitRunner(workTree, listOf("cat-file", "blob", spec))
            .takeIf { it.isSuccess }?.stdout
        val real = body?.let(::parseLfsSize)
        // When real is null the blob is kept as plain with its raw size and exact false. A pointer
        // declaring size 12345 gives BlobSize(12345, exact = true).
        return BlobSize(real ?: raw, exact = real != null)
    }

    /** Размер объекта из LFS-указателя или `null`, если [body] — не LFS-указатель. */
    fun parseLfsSize(body: String): Long? {
        val lines = body.lines()
        // The first line must match after trimming. Any other first line, including the one from
        // an empty body, means this is not a pointer.
        if (lines.firstOrNull()?.trim() != "version https://git-lfs.github.com/spec/v1") return null
        return lines.firstOrNull { it.startsWith("size ") }?.removePrefix("size ")?.trim()?.toLongOrNull()
    }

    /**
     * Бинарный ли файл по расширению из [BINARY_EXTENSIONS] (без учёта регистра).
     */
    fun isBinaryExtension(path: String): Boolean {
        // The dot is searched only in the last path segment. "a/b.tar.GZ" gives "gz", while
        // "Makefile" and "dir.d/file" give "" and never match.
        val ext = path.substringAfterLast('/').substringAfterLast('.', "").lowercase()
        return ext in BINARY_EXTENSIONS
    }

    /**
     * Строка `git diff --numstat` для бинарного файла выглядит как `-	-	путь`.
     */
    fun isBinaryNumstat(output: ProcessOutput): Boolean =
        output.isSuccess && output.stdout.lineSequence().any { it.startsWith("-\t-\t") }

    /** Ноль в первых 8000 байтах — доступный нам эквивалент того, как git решает, бинарник ли это. */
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
