/*
 * Wraps one Git working directory for the UI: it publishes the repository's state and a progress
 * label as StateFlows, runs git for commits, pushes, pulls, branch switches, undo and conflict
 * resolution, and serves diff and history reads. Every mutating command goes through runOperation
 * and runLocked, which take the main mutex, show a label, run against the repository root and then
 * reload state in a finally block. Network operations also take fetchLock first, the lock the
 * periodic background fetch tries, so the two never overlap. Reads use the last published
 * RepoState and return null or a failure when it is not a repository.
 */
package app.git

import ge.devtool.app.git.GitTrust
import ge.devtool.app.storage.AppLogger
import ge.devtool.app.storage.supervisedScope
import ge.devtool.app.util.ProcessOutput
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlin.time.Duration.Companion.minutes

/**
 * A single Git repository and everything the UI needs to drive it: refreshing state,
 * running sync operations, reading diffs, listing history, and watching the working
 * directory for changes.
 */
class GitProject(
    val dir: File,

    private val scope: CoroutineScope = supervisedScope(Dispatchers.IO),

    runner: (File, List<String>) -> ProcessOutput = Companion::runChecked,

    fallbackRunner: (File, List<String>) -> ProcessOutput = Companion::runUnchecked,

    diffRunner: (File, List<String>) -> ByteProcessOutput = { base, args ->
        GitCommandRunner.runBytes(base, args)
    },

    private val trust: GitTrust = GitTrust.getInstance(),
) : Reverter {
    // Both runners are wrapped with the same trust object. Inside the initializers the constructor
    // parameters shadow these properties, which is why the readers below are built from
    // this.runner and this.fallbackRunner.
    private val runner = TrustedGitRunner(trust, runner)

    private val fallbackRunner = TrustedGitRunner(trust, fallbackRunner)

    // The statusReader uses the checked runner, while the reader's reads go through the fallback
    // runner.
    private val statusReader = RepoStatusReader(dir, this.runner, trust)

    private val reader = RepoReader(statusReader, this.fallbackRunner, diffRunner, trust)

    // Starts as Unknown, so until the first refreshState every repoOrNull-based read returns null
    // or a "Not a Git repository." failure.
    private val _state = MutableStateFlow<RepoState>(RepoState.Unknown)

    val state: StateFlow<RepoState> = _state.asStateFlow()

    private val _message = MutableStateFlow<String?>(null)

    val message: StateFlow<String?> = _message.asStateFlow()

    // Serialises state reloads and operations, so a reload never interleaves with a running
    // command. When both locks are needed, fetchLock is always taken first and then this one, as
    // in runOperation.
    private val lock = Mutex()

    // Held by push and update and tried by fetchInBackground; fetchInBackground gives it up before
    // refreshState takes the main lock, so the lock order stays consistent.
    internal val fetchLock = Mutex()

    // Non-null once watching has started, which makes a second startWatching call a no-op.
    private var watchJob: Job? = null

    // Polls the repository every 1.5 seconds instead of using file events. With a 5-minute fetch
    // interval and a 1500 ms delay, a background fetch happens about every 200 iterations, or less
    // often when refreshes take time.
    fun startWatching(onChange: () -> Unit) {
        if (watchJob != null) return
        watchJob = scope.launch {
            // The fingerprints are taken before the first refresh, so a change made while that
            // refresh runs still differs on the first tick and triggers another refresh.
            var lastFingerprint = GitFingerprint.repoFingerprint(dir)
            var lastWorktree = GitFingerprint.worktreeFingerprint(dir)
            refreshState()
            var lastCheck = System.currentTimeMillis()
            var fingerprint = lastFingerprint
            var worktree = lastWorktree
            while (isActive) {
                delay(1500L)
                worktree = GitFingerprint.worktreeFingerprint(dir)
                fingerprint = GitFingerprint.repoFingerprint(dir)

                // The callback runs only for working-tree changes; a change only to the repository
                // fingerprint, such as a new commit or ref, just refreshes state.
                if (worktree != lastWorktree) {
                    try {
                        onChange()
                    } catch (e: Throwable) {
                        // Catching here keeps a failing callback from ending the loop, so watching
                        // continues after the error is logged.
                        AppLogger.e("GitProject", "Reload after a file change failed", e)
                    }
                }
                // A state that carries a read error is reloaded on every tick even with no change,
                // so a temporary read failure clears itself once git can read the repository
                // again.
                if (worktree != lastWorktree || fingerprint != lastFingerprint ||
                    readErrorOf(_state.value) != null
                ) {
                    refreshState()
                }
                lastWorktree = worktree
                lastFingerprint = fingerprint
                // Fetch from the remotes now and then, even when nothing changed locally.
                if (System.currentTimeMillis() - lastCheck > FETCH_INTERVAL.inWholeMilliseconds) {
                    lastCheck = System.currentTimeMillis()
                    fetchInBackground()
                }
            }
        }
    }

    fun close() {
        // Cancelling the scope stops the watch loop and anything else launched on it; the object
        // is not meant to be reused afterwards.
        scope.cancel()
    }

    suspend fun isTrusted(): Boolean = runIfTrusted { trust.isTrustedRepo(it) }

    suspend fun trustRepo(): Boolean = runIfTrusted {
        trust.markTrusted(it)
        true
    }

    // Returns false without calling check when dir is not inside a repository. State is refreshed
    // in both cases, because trust changes what the status reader may read.
    private suspend fun runIfTrusted(check: (File) -> Boolean): Boolean {
        val result = withContext(Dispatchers.IO) {
            val root = GitTrust.repoRoot(dir) ?: return@withContext false
            check(root)
        }
        refreshState()
        return result
    }

    // Runs on the IO dispatcher under the main lock, so it waits for any running operation to
    // finish before it reloads.
    suspend fun refreshState() {
        withContext(Dispatchers.IO) {
            ThreadChecks.requireBackground()
            lock.withLock {
                _state.value = reloadState()
            }
        }
    }

    suspend fun commit(paths: List<String>, summary: String, amend: Boolean): SyncResult =
        runOperation("Committing…") { commitStaged(paths, summary, amend, it) }

    suspend fun push(): SyncResult = runOperation("Pushing…", true) { pushBranch(it) }

    suspend fun update(): SyncResult = runOperation("Updating…", true) { pullBranch(it) }

    suspend fun switchBranch(branch: GitBranch): SyncResult =
        runOperation("Switching branch…") { checkoutBranch(branch, it) }

    suspend fun createBranch(name: String): SyncResult =
        runOperation("Creating branch…") { createAndSwitch(name, it) }

    // Takes the main lock itself rather than going through runOperation, because it works on dir
    // before any repository state exists. The finally block clears the label and reloads state on
    // every return path, including the early ones.
    suspend fun createRepository(name: String, remoteUrl: String?): SyncResult =
        withContext(Dispatchers.IO) {
            lock.withLock {
                _message.value = "Creating repository…"
                try {
                    // Runs in dir directly; the new branch is named main, which the later push -u
                    // origin main relies on.
                    val initialized = runner(dir, listOf("init", "-b", "main"))
                    if (!initialized.isSuccess) {
                        return@withContext errorOf("git init failed", initialized)
                    }
                    if (!trust.markTrusted(dir)) {
                        AppLogger.w("GitProject", "Couldn't record trust for the new repository")
                    }
                    val ignore = File(dir, ".gitignore")
                    // An existing .gitignore is left untouched; a new one is written only when
                    // none exists.
                    if (!ignore.exists()) ignore.writeText(".DS_Store\n*.unreadable\n*.tmp\n")

                    runner(dir, listOf("add", "-A"))
                    val initialCommit = runner(
                        dir, listOf("commit", "-m", "Add Dev Scenario project $name")
                    )
                    // A missing Git identity is reported as a message rather than an error,
                    // because the repository itself was created.
                    if (!initialCommit.isSuccess &&
                        initialCommit.combinedOutput.contains("Please tell me who you are")
                    ) {
                        return@withContext SyncResult.Message(
                            "Repository created, but Git doesn't know who you are yet, so nothing is committed.",
                            """
                            In the Terminal tab run:
                              git config --global user.name "Your Name"
                              git config --global user.email you@example.com
                            """.trimIndent(),
                        )
                    }

                    // A blank or null URL skips adding a remote; a given URL is trimmed before git
                    // remote add.
                    if (!remoteUrl.isNullOrBlank()) {
                        runner(dir, listOf("remote", "add", "origin", remoteUrl.trim()))
                        val push = runner(dir, listOf("push", "-u", "origin", "main"))
                        if (!push.isSuccess) {
                            return@withContext errorOf(
                                "Repository created and committed, but the push failed", push
                            )
                        }
                    }
                    SyncResult.Success("Repository created")
                } finally {
                    _message.value = null
                    _state.value = reloadState()
                }
            }
        }

    suspend fun loadFileSides(change: GitFileChange): FileSides? = withContext(Dispatchers.IO) {
        ThreadChecks.requireBackground()
        // Null when the last state is not a repository, so callers see null both for "no repo" and
        // for whatever the reader returns as null.
        repoOrNull()?.let { reader.readFileSides(it, change) }
    }

    suspend fun loadPreview(change: GitFileChange): BytePair? = withContext(Dispatchers.IO) {
        repoOrNull()?.let { reader.readPreview(it, change) }
    }

    suspend fun loadWorkingDiff(change: GitFileChange): BinarySizes? = withContext(Dispatchers.IO) {
        repoOrNull()?.let { reader.readWorkingDiff(it, change) }
    }

    suspend fun loadIndexDiff(change: GitFileChange): BinarySizes? = withContext(Dispatchers.IO) {
        repoOrNull()?.let { reader.readIndexDiff(it, change) }
    }

    // Null when there is no repository state or the path is not a regular file, for example a
    // deleted file or a directory.
    fun resolveFile(change: GitFileChange): File? {
        val repo = repoOrNull() ?: return null

        val file = File(repo.root, change.path)
        return if (file.isFile) file else null
    }

    /** Whether the files behind [changes] are small enough to back up; null outside a repository. */
    suspend fun fitsBackupLimit(changes: List<GitFileChange>): Boolean? = withContext(Dispatchers.IO) {
        repoOrNull()?.let { FileBackup.fitsLimit(File(it.root), pathsOf(changes)) }
    }

    // Conflict entries are left out, and a rename adds both its new and old path, so both sides
    // are backed up and undone. For example, a rename a.txt→b.txt gives [b.txt, a.txt]; distinct
    // drops a path that appears twice across entries.
    private fun pathsOf(changes: List<GitFileChange>): List<String> = changes
        .filter { it.change != GitFileChange.ChangeKind.Conflict }
        .flatMap { listOfNotNull(it.path, it.origPath) }
        .distinct()

    override suspend fun discardChanges(
        changes: List<GitFileChange>,
        onBackup: (List<FileBackup>?) -> Unit,
    ): SyncResult = runOperation("Undoing…") { revertChanges(changes, onBackup, it) }

    // Null means the undo may go ahead. A non-Repo state, including Unknown, yields a message with
    // the Unreadable reason or an empty detail, and a Repo with a readError yields that error.
    // revertChanges relies on this to cast the state to Repo afterwards.
    private fun unreadableRepo(): SyncResult.Message? {
        val repo = _state.value as? RepoState.Repo
            ?: return SyncResult.Message(
                "Couldn't read the repository, so nothing was undone.",
                readErrorOf(_state.value) ?: "",
            )
        return repo.readError?.let {
            SyncResult.Message("Couldn't read the repository, so nothing was undone.", it)
        }
    }

    override suspend fun restoreBackup(backups: List<FileBackup>): SyncResult =
        runOperation("Restoring…") { writeBackup(backups, it) }

    suspend fun undoHunk(path: String, replacement: String, expected: String): SyncResult =
        runOperation("Undoing…") { replaceContent(path, expected, replacement, it) }

    // canonicalFile resolves ".." and symlinks before comparing. The trailing separator keeps a
    // sibling such as "repo2" from matching "repo", and it also rejects the root itself, since "."
    // resolves to exactly the repository path.
    private fun isInsideRepo(repo: File, path: String): Boolean =
        File(repo, path).canonicalFile.path.startsWith(repo.canonicalFile.path + File.separator)

    // "src/Main.kt" gives "Main", "a/archive.tar.gz" gives "archive", and ".gitignore" gives an
    // empty string.
    private fun fileStem(path: String): String =
        path.substringAfterLast('/').substringBefore('.')

    suspend fun loadLog(path: String, limit: Int): Result<List<LogEntry>> =
        withContext(Dispatchers.IO) {
            val repo = repoOrNull()
            if (repo != null) reader.readLog(repo, path, limit) else notARepository()
        }

    suspend fun loadFileAt(revision: String, path: String): String? = withContext(Dispatchers.IO) {
        repoOrNull()?.let { reader.readFileAt(it, revision, path) }
    }

    suspend fun loadCommitDiff(hash: String): Result<String> = withContext(Dispatchers.IO) {
        ThreadChecks.requireBackground()
        val repo = repoOrNull()
        if (repo != null) reader.getDiff(repo, hash) else notARepository()
    }

    suspend fun loadConflictSides(path: String): Result<ConflictSides?> =
        withContext(Dispatchers.IO) {
            val repo = repoOrNull()
            if (repo != null) reader.readConflictSides(repo, path) else notARepository()
        }

    suspend fun resolveConflict(path: String, content: String): SyncResult =
        runOperation("Resolving…") { writeResolution(content, path, it) }

    suspend fun abortMerge(): SyncResult = runOperation("Aborting merge…") { runMergeAbort(it) }

    // statusReader gets the previous state to build the new one. Each caller here holds the main
    // lock when it calls this.
    private fun reloadState(): RepoState = statusReader.refresh(_state.value)

    private fun repoOrNull(): RepoState.Repo? = _state.value as? RepoState.Repo

    suspend fun fetchInBackground() {
        val repo = repoOrNull() ?: return
        // tryLock skips the fetch instead of waiting when a push, an update or another fetch holds
        // the lock. A repository with no remotes never fetches.
        if (repo.remotes.isEmpty() || !fetchLock.tryLock()) return
        val output = try {
            // Exceptions from the runner become a null output, so they are neither logged nor
            // rethrown; only an unsuccessful git exit is logged.
            runCatching {
                runner(File(repo.root), listOf("fetch", "--quiet", "--prune"))
            }.getOrNull()
        } finally {
            fetchLock.unlock()
        }
        if (output != null && !output.isSuccess) {
            AppLogger.i("GitProject", "Background fetch failed: " + output.stderr.trim().take(200))
        }
        // Runs after the fetch lock is released, because the refresh takes the main lock and the
        // lock order must stay fetchLock then lock.
        refreshState()
    }

    /** Network operations also hold the fetch lock so they don't overlap a background fetch. */
    private suspend fun runOperation(
        label: String,
        network: Boolean = false,
        operation: (File) -> SyncResult,
    ): SyncResult = withContext(Dispatchers.IO) {
        // For push and update the whole operation runs with both locks held, so no background
        // fetch can change remote refs midway.
        if (network) {
            fetchLock.withLock { runLocked(label, operation) }
        } else {
            runLocked(label, operation)
        }
    }

    // The operation runs against the repository root when it is known and falls back to dir
    // otherwise. The operation itself is blocking and runs while the main lock is held.
    internal suspend fun runLocked(label: String, operation: (File) -> SyncResult): SyncResult {
        ThreadChecks.requireBackground()
        return lock.withLock {
            val root = repoOrNull()?.let { File(it.root) } ?: dir
            _message.value = label
            // Only IOException and CommandTimeoutException become messages. Any other exception
            // propagates, but the finally block still clears the label and reloads state.
            try {
                operation(root)
            } catch (e: IOException) {
                SyncResult.Message("Couldn't run git", e.message ?: "")
            } catch (e: CommandTimeoutException) {
                SyncResult.Message("Git took too long", e.message ?: "")
            } finally {
                _message.value = null
                _state.value = reloadState()
            }
        }
    }

    // Used when amending with a blank summary, so the amended commit keeps the previous message.
    private fun describeLastCommit(repo: File): String =
        runner(repo, listOf("log", "-1", "--format=%B")).stdout.trim()

    private fun errorOf(text: String, output: ProcessOutput): SyncResult.Message =
        SyncResult.Message(text, summarize(output))

    private fun <T> notARepository(): Result<T> =
        Result.failure(IOException("Not a Git repository."))

    // Staging and committing use the same runner and root, and the merge state is read from the
    // last published RepoState, not from git directly.
    private fun commitStaged(
        paths: List<String>,
        summary: String,
        amend: Boolean,
        root: File,
    ): SyncResult {
        val merging = repoOrNull()?.merging ?: false
        // A blank summary is accepted only for an amend, which reuses the last message. An empty
        // selection is accepted for an amend or while merging.
        if (summary.isBlank() && !amend) {
            return SyncResult.Message("Write a commit message first.")
        }
        if (paths.isEmpty() && !amend && !merging) {
            return SyncResult.Message("Select the files to commit.")
        }
        if (paths.isNotEmpty()) {
            // "--remove" also stages deletions of the named paths, and leaves a deletion that is
            // already staged as it is, where "add" refuses a path in neither the tree nor the index.
            val staged = runner(root, listOf("update-index", "--add", "--remove", "--") + paths)
            if (!staged.isSuccess) return errorOf("Couldn't stage the files", staged)
        }
        // Checks for paths still marked unmerged after staging, so a merge commit is refused while
        // any conflict remains.
        if (merging) {
            val unmerged = GitOutputParser.splitNul(
                runner(root, listOf("diff", "--name-only", "--diff-filter=U", "-z")).stdout
            )
            if (unmerged.isNotEmpty()) {
                return SyncResult.Message("Some files are still in conflict. Resolve them first.")
            }
        }
        // A merge commit takes everything staged, so no paths are named.
        val pathArgs = if (merging) emptyList() else listOf("--") + paths
        val text = summary.ifBlank { describeLastCommit(root) }
        // Naming paths after "--" commits only those paths, leaving other staged changes in the
        // index.
        val args = listOf("commit", "-m", text) +
            (if (amend) listOf("--amend") else emptyList()) + pathArgs
        val output = runner(root, args)
        return when {
            output.isSuccess && merging -> SyncResult.Success("Merge committed")
            // The count is paths.size, the number of paths named, not what git reports.
            output.isSuccess -> SyncResult.Success(
                "Committed " + paths.size + " " + (if (paths.size == 1) "file" else "files")
            )
            output.combinedOutput.contains("Please tell me who you are") -> SyncResult.Message(
                "Git doesn't know who you are yet.",
                "In the Terminal tab run:\n  git config --global user.name \"Your Name\"\n  git config --global user.email you@example.com",
            )
            else -> errorOf("Commit failed", output)
        }
    }

    // Fails with a message when no state or no remote exists. The push remote is origin when
    // present, otherwise the first remote listed.
    private fun pushBranch(root: File): SyncResult {
        val repo = repoOrNull() ?: return SyncResult.Message("Not a Git repository.")
        val remote = repo.remotes.firstOrNull { it == "origin" }
            ?: repo.remotes.firstOrNull()
            ?: return SyncResult.Message(
                "This repository has no remote yet.",
                "Add one in the Terminal tab: git remote add origin <url>",
            )
        val upstream = repo.status.upstream
        // With upstream "upstream/main" and a remote named "upstream", LFS objects go to
        // "upstream". The "/" in the test keeps a remote named "up" from matching.
        val lfsRemote = if (upstream != null) {
            repo.remotes.firstOrNull { upstream.startsWith("$it/") } ?: remote
        } else {
            remote
        }
        // The LFS upload runs first, so a failed upload stops before any ref is pushed.
        LfsSupport.pushLfsObjects(root, lfsRemote, runner)?.let {
            return errorOf("Git LFS couldn't upload the large files", it)
        }
        // A branch without an upstream is pushed to HEAD with -u, which sets the upstream for
        // later plain pushes.
        val output = if (repo.status.upstream == null) {
            runner(root, listOf("push", "-u", remote, "HEAD"))
        } else {
            runner(root, listOf("push"))
        }
        return if (output.isSuccess) {
            SyncResult.Success("Pushed to " + (repo.status.upstream ?: remote + "/" + repo.status.branch))
        } else if (GitOutputParser.isPushRejected(output.stderr)) {
            SyncResult.Rejected(
                "The remote has commits this branch doesn't have. Update the project, then push."
            )
        } else {
            errorOf("Push failed", output)
        }
    }

    // Refuses a branch with no upstream, because pull would have nothing to merge from.
    private fun pullBranch(root: File): SyncResult {
        val repo = repoOrNull() ?: return SyncResult.Message("Not a Git repository.")
        if (repo.status.upstream == null) {
            return SyncResult.Message("This branch isn't on a remote yet; push it first.")
        }
        // --no-rebase merges, and --no-edit keeps git from opening an editor for the merge
        // message.
        val output = runner(root, listOf("pull", "--no-rebase", "--no-edit"))
        // Unmerged paths are checked whatever the pull's exit status, because a conflicted pull
        // fails yet leaves files to resolve. That is why conflicts come before success and failure
        // in the when below.
        val conflicts = GitOutputParser.splitNul(
            runner(root, listOf("diff", "--name-only", "--diff-filter=U", "-z")).stdout
        )
        return when {
            conflicts.isNotEmpty() -> SyncResult.Conflicts(conflicts)
            output.isSuccess -> SyncResult.Success(
                if (output.stdout.contains("Already up to date")) "Already up to date" else "Project updated"
            )
            else -> errorOf("Update failed", output)
        }
    }

    private fun checkoutBranch(branch: GitBranch, root: File): SyncResult {
        val repo = repoOrNull()
        // Only the text before the first "/" is dropped: "origin/feature/x" gives "feature/x". The
        // value is used only for remote branches.
        val localName = branch.name.substringAfter('/')
        val output = if (!branch.isRemote) {
            runner(root, listOf("switch", branch.name))
        } else if (repo?.branches?.any { !it.isRemote && it.name == localName } == true) {
            // A local branch already tracks this remote one.
            runner(root, listOf("switch", localName))
        } else {
            // --track creates a local branch named after the remote one, set to follow it.
            runner(root, listOf("switch", "--track", branch.name))
        }
        return if (output.isSuccess) {
            SyncResult.Success("On " + (if (branch.isRemote) localName else branch.name))
        } else {
            errorOf("Couldn't switch branch", output)
        }
    }

    private fun createAndSwitch(name: String, root: File): SyncResult {
        // The name is trimmed both for git and for the success message, so surrounding spaces
        // never reach the branch name.
        val output = runner(root, listOf("switch", "-c", name.trim()))
        return if (output.isSuccess) {
            SyncResult.Success("On " + name.trim())
        } else {
            errorOf("Couldn't create the branch", output)
        }
    }

    private fun revertChanges(
        changes: List<GitFileChange>,
        onBackup: (List<FileBackup>?) -> Unit,
        root: File,
    ): SyncResult {
        // The order matters: check readability, drop conflicts, reject the whole batch if any path
        // leaves the repository, capture the backup, then undo. No file is touched before every
        // path has been checked.
        unreadableRepo()?.let { return it }
        val repo = _state.value as RepoState.Repo
        val undoable = changes.filter { it.change != GitFileChange.ChangeKind.Conflict }
        if (undoable.isEmpty()) {
            return SyncResult.Message("Conflicts can't be undone here. Resolve them, or abort the merge.")
        }
        val paths = pathsOf(undoable)
        for (path in paths) {
            if (!isInsideRepo(root, path)) {
                return SyncResult.Message("That path is outside the repository.")
            }
        }
        // Null when the files together exceed the size limit; the undo still runs, and the
        // callback then receives null.
        val backup = FileBackup.capture(root, paths)
        // GitUndo gets both the checked and the fallback runner, whether the branch has no commits
        // yet, and a callback that delivers the captured backup. A null result from undoChanges
        // means success.
        val failure = GitUndo(
            root,
            { base, args -> runner(base, args) },
            { base, args -> fallbackRunner(base, args) },
        ).undoChanges(paths, repo.status.unborn) { onBackup(backup) }
        // The count is of change entries, so a rename counts once even though it contributes two
        // paths.
        return failure ?: SyncResult.Success(
            if (undoable.size == 1) {
                "Undid changes to " + fileStem(undoable.single().path)
            } else {
                "Undid changes in " + undoable.size + " files"
            }
        )
    }

    private fun writeBackup(backups: List<FileBackup>, root: File): SyncResult {
        for (backup in backups) {
            // A path outside the repository is skipped rather than failing, and the result is
            // still Success.
            if (!isInsideRepo(root, backup.path)) continue
            val file = File(root, backup.path)
            val bytes = backup.bytes
            // Null bytes mean the file did not exist when the backup was taken, so restoring
            // deletes it.
            if (bytes == null) {
                file.delete()
                continue
            }
            // Parent directories are recreated because the undo may have removed a file together
            // with its directory.
            file.parentFile?.mkdirs()
            file.writeBytes(bytes)
        }
        return SyncResult.Success("Restored")
    }

    // Replaces a whole file only when its text still equals what the diff was computed from. A
    // missing file reads as null, never equals expected, and is refused.
    private fun replaceContent(path: String, expected: String, replacement: String, root: File): SyncResult {
        unreadableRepo()?.let { return it }
        if (!isInsideRepo(root, path)) {
            return SyncResult.Message("That path is outside the repository.")
        }
        val file = File(root, path)
        val current = if (file.isFile) file.readText() else null
        if (current != expected) {
            return SyncResult.Message(fileStem(path) + " changed since this diff was read, so nothing was undone.")
        }
        file.writeText(replacement)
        return SyncResult.Success()
    }

    private fun writeResolution(content: String, path: String, root: File): SyncResult {
        // Matches a line that starts with exactly seven of <, = or >, followed by a space or the
        // end of the line. "=======" matches, but "========" does not, because the eighth "=" is
        // neither a space nor the line end.
        if (CONFLICT_MARKER.containsMatchIn(content)) {
            return SyncResult.Message("The content still has conflict markers.")
        }
        if (!isInsideRepo(root, path)) {
            return SyncResult.Message("That path is outside the repository.")
        }
        File(root, path).writeText(content)
        // git add on a conflicted path is what marks it resolved in the index.
        val output = runner(root, listOf("add", "--", path))
        return if (output.isSuccess) {
            SyncResult.Success("Resolved $path")
        } else {
            errorOf("Couldn't mark it resolved", output)
        }
    }

    private fun runMergeAbort(root: File): SyncResult {
        val output = runner(root, listOf("merge", "--abort"))
        return if (output.isSuccess) {
            SyncResult.Success("Merge aborted")
        } else {
            errorOf("Couldn't abort the merge", output)
        }
    }

    /** A file's contents saved before undoing changes; [bytes] is null when the file didn't exist. */
    class FileBackup(val path: String, val bytes: ByteArray?) {
        companion object {
            /** Whether the files together are at most 64 MiB. */
            fun fitsLimit(root: File, paths: List<String>): Boolean {
                var total = 0L
                for (path in paths) {
                    val file = File(root, path)
                    total += if (file.isFile) file.length() else 0L
                }
                return total <= 64L * 1024 * 1024
            }

            /**
             * All or nothing: over the limit the result is null rather than a partial list.
             */
            fun capture(root: File, paths: List<String>): List<FileBackup>? =
                if (fitsLimit(root, paths)) {
                    paths.map { path ->
                        val file = File(root, path)
                        FileBackup(path, if (file.isFile) file.readBytes() else null)
                    }
                } else {
                    null
                }
        }
    }

    companion object {
        /**
         * MULTILINE makes ^ and $ match at each line, so markers anywhere in the content are
         * found.
         */
        private val CONFLICT_MARKER = Regex("^(<{7}|={7}|>{7})( |\$)", RegexOption.MULTILINE)

        private val FETCH_INTERVAL = 5.minutes

        /** The first lines of stderr, or of stdout when stderr is empty. */
        fun summarize(output: ProcessOutput): String =
            output.stderr.trim()
                .ifBlank { output.stdout.trim() }
                .lines()
                .take(12)
                .joinToString("\n")

        /**
         * runChecked and runUnchecked differ only in the boolean passed to GitCommandRunner.run;
         * the checked one is the default runner and the unchecked one is the default fallback
         * runner.
         */
        fun runChecked(dir: File, args: List<String>): ProcessOutput =
            GitCommandRunner.run(dir, args, true)

        fun runUnchecked(dir: File, args: List<String>): ProcessOutput =
            GitCommandRunner.run(dir, args, false)
    }

    data class ConflictSides(
        val base: String?,
        val ours: String?,
        val theirs: String?,
        val working: String,
    )

    data class FileSides(val base: String?, val working: String?)

    data class LogEntry(
        val hash: String,
        val date: String,
        val author: String,
        val subject: String,
        val files: List<String>,
    )
}
