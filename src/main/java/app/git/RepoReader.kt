/*
 * Reads file contents, sizes, picture previews, history, diffs and conflict sides for a
 * RepoState.Repo. Each git command runs through RepoStatusReader.runGitSafely, so I/O errors and
 * timeouts come back as failed output rather than exceptions. Commands that read file content pass
 * contentRunner, while log, diff and the sizers use the reader's default runner. A failed content
 * read becomes null, and a failed history or diff read becomes a Result.failure built by
 * toFailure. The only state kept between calls is showCache, which only readFileSides uses.
 */
package app.git

import app.git.GitProject.LogEntry
import ge.devtool.app.git.GitTrust
import ge.devtool.app.storage.AppLogger
import ge.devtool.app.util.ProcessOutput
import java.io.File
import java.io.IOException

/** Reads git history and fetches file diffs. */
class RepoReader(
    private val runner: RepoStatusReader,
    /**
     * Passed to [runner] for commands that read file content from the repository:
     * the HEAD version in [readFileSides], `show` in [readFileAt] and
     * one of the readers of [GitConflictReader].
     */
    private val contentRunner: TrustedGitRunner,
    private val diffFunction: (File, List<String>) -> ByteProcessOutput,
    private val gitTrust: GitTrust,
) {
    /**
     * Used only by readFileSides, which hands it the content-runner git call on each lookup.
     */
    private val showCache = ShowCache()

    /**
     * Reads a changed file's text at HEAD and in the working tree.
     * Returns null when the original side is missing for a change that affects
     * content, or when the working-tree file can't be read.
     */
    fun readFileSides(repo: RepoState.Repo, change: GitFileChange): GitProject.FileSides? {
        // repo.root is a path string; both the show lookup and the working-tree read resolve
        // against it.
        val dir = File(repo.root)
        // A null head skips the HEAD read, leaving the original side null.
        val head = repo.status.head
        // Untracked files have no version at HEAD.
        val originalText = if (head != null && change.change != GitFileChange.ChangeKind.Untracked) showCache.showAt(dir, head, change.origPath ?: change.path) { wd, args -> runner.runGitSafely(wd, args, contentRunner) } else null
        // Outside an unborn branch, a content change without an original side is not shown.
        if (originalText == null && !repo.status.unborn && change.affectsContent) return null
        // An unreadable working-tree file is logged and yields no result.
        return try {
            // A deleted path or a non-regular file gives a null modified side rather than an
            // exception.
            val modifiedText = File(dir, change.path).takeIf { it.isFile }?.readText()
            // Example: an edited tracked file yields both texts; a deleted file yields only
            // originalText, since it is no longer a regular file.
            GitProject.FileSides(originalText, modifiedText)
        } catch (e: IOException) {
            AppLogger.w("GitProject", "Couldn't read ${change.path}", e)
            // Returning null here makes an unreadable file look the same to callers as a missing
            // original side.
            null
        }
    }

    /** The old and new sizes of one change, measured by [GitObjectSizer.measureSizes]. */
    fun readIndexDiff(repo: RepoState.Repo, change: GitFileChange): BinarySizes =
        GitObjectSizer.measureSizes(File(repo.root), change, repo.status.unborn, runner::runGitSafely)

    /** The old and new sizes of one change, measured by [GitObjectSizer.measureChange]. */
    fun readWorkingDiff(repo: RepoState.Repo, change: GitFileChange): BinarySizes? =
        GitObjectSizer.measureChange(File(repo.root), change, repo.status.unborn, runner::runGitSafely)

    /**
     * Both versions of a changed file, loaded by [GitPictureLoader];
     * null when the repository isn't trusted.
     */
    fun readPreview(repo: RepoState.Repo, change: GitFileChange): BytePair? {
        // An untrusted root returns before the loader, so [diffFunction] never runs for it.
        val dir = File(repo.root).takeIf { gitTrust.isTrustedPath(it) } ?: return null
        // The loader receives the unborn flag and diffFunction; the trust check above is the only
        // gate this method adds.
        return GitPictureLoader.loadFileVersions(dir, change, repo.status.unborn, diffFunction)
    }

    // ── History and diff ────────────────────────────────────────────

    fun readLog(repo: RepoState.Repo, path: String?, count: Int): Result<List<LogEntry>> {
        // An unborn branch has no commits, so git log isn't run.
        if (repo.status.unborn) return Result.success(emptyList())
        // Without a path, the project prefix; an empty prefix means the whole tree.
        val pathScope = path ?: repo.projectPrefix.ifEmpty { "." }
        // `--name-status` lists only the touched paths. RS/US (%x1e/%x1f) separate
        // the entries and their fields.
        val output = runner.runGitSafely(
            File(repo.root),
            listOf(
                "log", "-n", "$count",
                "--date=format:%Y-%m-%d %H:%M", "--format=%x1e%h%x1f%ad%x1f%an%x1f%s",
                "--name-status", "--", pathScope,
            )
        )
        // Example failure: "Couldn't read the history: " followed by git's summary, or by the exit
        // code when the summary is blank.
        return if (output.isSuccess) Result.success(GitOutputParser.parseLog(output.stdout))
        else toFailure("Couldn't read the history", output)
    }

    /** A file's text at the given revision, or null when git can't show it. */
    fun readFileAt(repo: RepoState.Repo, rev: String, path: String): String? {
        // The rev:path form asks git for the content at that revision, e.g. "HEAD:src/a.kt"; it
        // runs through contentRunner like the HEAD read.
        val output =
            runner.runGitSafely(File(repo.root), listOf("show", "$rev:$path"), contentRunner)
        // On a non-zero exit, such as a path absent at [rev], stderr is dropped and null is
        // returned.
        return if (output.isSuccess) output.stdout else null
    }

    /**
     * The uncommitted diff against HEAD. On an unborn branch, the staged diff
     * followed by the working-tree diff. Long output is cut at 60000 characters.
     */
    fun getDiff(repo: RepoState.Repo, path: String?): Result<String> {
        // An unborn branch has no HEAD to diff against.
        val cachedFirst = repo.status.unborn
        // Without a path, the project prefix; an empty prefix means the whole tree.
        val pathScope = path ?: repo.projectPrefix.ifEmpty { "." }
        // These flags keep the output git's own patch text instead of what a configured external
        // diff tool or textconv filter would print.
        val argument = listOf("--no-ext-diff", "--no-textconv")
        // The "--" separator makes git read pathScope as a path even when it matches a revision
        // name.
        val pathArg = listOf("--", pathScope)
        // Example outside an unborn branch: one command, diff --no-ext-diff --no-textconv HEAD --
        // app/. On an unborn branch the staged and working-tree commands run in that order, and
        // their output joins in that order.
        val commands = if (cachedFirst) listOf(
            listOf("diff") + argument + "--cached" + pathArg,
            listOf("diff") + argument + pathArg,
        ) else listOf(listOf("diff") + argument + "HEAD" + pathArg)
        // Every command runs before any result is checked, so on an unborn branch the working-tree
        // diff runs even when the staged diff fails.
        val outputs = commands.map { runner.runGitSafely(File(repo.root), it) }
        // Only the first failing output is reported.
        val failed = outputs.firstOrNull { !it.isSuccess }
        // A failure discards any output the other command produced.
        if (failed != null) return toFailure("Couldn't read the diff", failed)
        // Blank outputs are dropped so an empty staged or working-tree diff adds no stray newline.
        // When both are empty the result is a successful empty string.
        val text = outputs.map { it.stdout }.filter { it.isNotBlank() }.joinToString("\n")
        // A 70000-character diff keeps its first 60000 characters plus the marker line, so the
        // result is slightly longer than the limit.
        return Result.success(if (text.length <= 60_000) text
        else text.take(60_000) + "\n\u2026 (diff cut at 60000 characters)")
    }

    /** Reads [path] through [GitConflictReader]. */
    fun readConflictSides(repo: RepoState.Repo, path: String) = GitConflictReader(
        File(repo.root),
        { wd, args -> runner.runGitSafely(wd, args) },
        { wd, args -> runner.runGitSafely(wd, args, contentRunner) },
    ).readConflicts(path)

    /**
     * Generic in T so any Result type can share it; the message travels inside an IOException.
     */
    private fun <T> toFailure(description: String, output: ProcessOutput): Result<T> {
        // summarize condenses the output into one message; a blank result triggers the exit-code
        // wording below.
        val cause = GitProject.summarize(output)
        // When the summary is blank, the exit code stands in, e.g. "Couldn't read the diff: git
        // exited with 128".
        return Result.failure(IOException("$description: ${cause.ifBlank { "git exited with ${output.exitCode}" }}"))
    }
}
