/*
 * Turns one folder into a RepoState on each refresh call, in a fixed order. It checks the folder,
 * then the trust of the enclosing repository, then runs rev-parse to find the top level and git
 * directory, then status, branch refs and remotes. Any git failure goes through errorState, which
 * keeps the earlier Repo with a readError when the root is unchanged. lastError carries over
 * between calls, so a repeated failure is logged once. runGitSafely is public, and RepoReader uses
 * it with the same error handling.
 */
package app.git

import ge.devtool.app.git.GitTrust
import ge.devtool.app.storage.AppLogger
import ge.devtool.app.util.ProcessOutput

import java.io.File
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean

/** Reads the state of the git repository that contains [repoDir]. */
class RepoStatusReader(
    private val repoDir: File,
    private val runner: TrustedGitRunner,
    private val trust: GitTrust,
    private val warnedUnavailable: AtomicBoolean = FlagHolder.getFlag(),
) {

    /**
     * Last read error that was logged, or `null`. The same error is logged only once,
     * until it changes or a read succeeds.
     */
    private var lastError: String? = null

    /**
     * previous is the state from the last refresh and is only read, to keep its data on failure.
     */
    fun refresh(previous: RepoState): RepoState {
        // A missing path or a plain file never reaches git.
        if (!repoDir.isDirectory) return RepoState.NotARepo
        val root = GitTrust.repoRoot(repoDir)
        // With no root found, the trust check is skipped and git's own result decides.
        if (root != null) {
            val problem = GitTrust.repoProblem(root)
            // An untrusted root returns before any git command, so git never runs in it.
            if (problem != null || !trust.isTrustedRepo(root)) {
                // problem is null when the root has no problem but isn't trusted.
                return RepoState.Untrusted(root.path, problem)
            }
        }
        val out = try {
            // rev-parse prints the top-level folder on the first line and the git directory on the
            // second.
            runner(repoDir, listOf("rev-parse",
                "--show-toplevel", "--absolute-git-dir"))
        } catch (e: IOException) {
            // The flag is shared by default, so this warning is logged once across all instances
            // using it.
            if (warnedUnavailable.compareAndSet(false, true)) {
                AppLogger.w(TAG, "git isn't available", e)
            }
            // NoGit is returned without touching lastError.
            return RepoState.NoGit
        } catch (e: CommandTimeoutException) {
            // A timeout is not fatal here; it becomes a failed output handled by the error path
            // below.
            toFailedOutput(e)
        }
        // A failed run with no known root is reported as NotARepo rather than Unreadable.
        if (!out.isSuccess) return errorState(root ?: return RepoState.NotARepo,
            out, previous)
        // The two padding entries keep indexes 0 and 1 valid even when git prints fewer lines.
        val lines = out.stdout.lines().map { it.trim() } + listOf("", "")
        // Canonicalizing the top level lets readRepoState compare it with the canonical repoDir.
        return readRepoState(File(lines[0]).canonicalFile, File(lines[1]), previous)
    }

    /**
     * Each step returns at its first failure, so later commands don't run, and lastError is
     * cleared only after all three commands succeed.
     */
    private fun readRepoState(
        root: File,
        gitDir: File,
        previous: RepoState,
    ): RepoState {
        // Relative path with a trailing slash, e.g. "app/src/" for root/app/src. It is empty at
        // the root or when repoDir lies outside root.
        val subdirPrefix = repoDir.canonicalFile.relativeToOrNull(root)
            ?.invariantSeparatorsPath.orEmpty()
            .let { if (it.isEmpty()) "" else "$it/" }
        // The `.` pathspec limits the status to the opened directory.
        val status = runGitSafely(repoDir,
            listOf("status", "--porcelain=v2",
                "--branch", "-z", "--untracked-files=all",
                "--", "."))
        if (!status.isSuccess) return errorState(root, status, previous)
        val parsedStatus = GitOutputParser.parseStatus(status.stdout)
        // A "(unknown)" branch means HEAD couldn't be read, so this is reported as an error.
        if (parsedStatus.branch == "(unknown)") {
            // GitUndo.unreadableHead is passed as the failed output, so its summary becomes the
            // error message.
            return errorState(root, GitUndo.unreadableHead, previous)
        }
        // Branches and remotes are read for the whole repository.
        val branches = runGitSafely(root, listOf("for-each-ref",
            "--format=" + "%(refname)%09%(upstream:short)%09%(upstream:track,nobracket)" +
                    "%09%(committerdate:unix)",
            "refs/heads", "refs/remotes"))
        if (!branches.isSuccess) return errorState(root, branches, previous)
        val remotes = runGitSafely(root, listOf("remote"))
        if (!remotes.isSuccess) return errorState(root, remotes, previous)
        // Clearing this makes the next failure log again, even with the same message.
        lastError = null
        // The last argument is true while MERGE_HEAD exists in the git directory, and the remotes
        // keep each non-blank line of git remote.
        return RepoState.Repo(root.path, subdirPrefix, parsedStatus,
            GitOutputParser.parseBranches(branches.stdout),
            remotes.stdout.lines().filter { it.isNotBlank() },
            File(gitDir, "MERGE_HEAD").exists())
    }

    /**
     * Logs the failure in [out] once per distinct message and returns [previous] with
     * [RepoState.Repo.readError] attached when it is the same repository, otherwise
     * [RepoState.Unreadable].
     */
    private fun errorState(root: File, out: ProcessOutput, previous: RepoState): RepoState {
        // A blank summary falls back to the exit code, e.g. "git exited with 128".
        val errorMessage = GitProject.summarize(out).ifBlank { "git exited with " + out.exitCode }
        // Example: two refreshes failing with the same message log one warning; a different
        // message logs again.
        if (errorMessage != lastError) {
            AppLogger.w(TAG, "Couldn't read the repository at " + root.path + ": " + errorMessage)
        }
        // Set even when unchanged, so the next identical failure stays quiet.
        lastError = errorMessage
        // Earlier state is reused only for the same root path; its other fields stay as they were.
        val snap = (previous as? RepoState.Repo)?.takeIf { it.root == root.path }
        // A Repo for another root, or any non-Repo state, gives Unreadable instead.
        return snap?.copy(readError = errorMessage)
            ?: RepoState.Unreadable(root.path, errorMessage)
    }

    /**
     * Runs git with [source], turning an I/O failure or a timeout into a failed
     * [ProcessOutput]. Any other failure propagates unchanged.
     */
    fun runGitSafely(
        dir: File,
        args: List<String>,
        source: TrustedGitRunner = runner,
    ): ProcessOutput = try {
        // Exceptions other than these two propagate to the caller.
        source(dir, args)
    } catch (e: IOException) {
        // The exception message becomes stderr with exit code -1, so callers see an ordinary
        // failed output.
        toFailedOutput(e)
    } catch (e: CommandTimeoutException) {
        toFailedOutput(e)
    }

    /** `ProcessOutput(exitCode = -1, stdout = "", stderr = message)` for a git run that failed to complete. */
    private fun toFailedOutput(e: Exception) = ProcessOutput(-1, "", e.message.orEmpty())

    private companion object {
        // The same tag that RepoReader uses for its warnings.
        const val TAG = "GitProject"
    }
}
