package app.git

import ge.devtool.app.util.ProcessOutput
import java.io.File

/**
 * Undoes uncommitted changes to the given paths of a repository.
 */
class GitUndo(
  private val repoDir: File,
  private val runGit: (File, List<String>) -> ProcessOutput,
  private val runTree: (File, List<String>) -> ProcessOutput,
) {
  /**
   * Returned as a failure with exit code 1 when status reports the branch as "(unknown)".
   */
  companion object {
    @JvmStatic
    val unreadableHead = ProcessOutput(1, "", "HEAD's branch can't be read.")
  }

  /**
   * Returns null on success, otherwise the first failure met.
   */
  fun undoChanges(paths: List<String>, useStatus: Boolean, onUndone: () -> Unit): SyncResult.Message? {
    val tracked = readTrackedPaths(paths, useStatus)
    if (!tracked.isSuccess) {
      // This failure comes before any change, so the repository is left as it was.
      return SyncResult.Message("Couldn't read the repository, so nothing was undone.", GitProject.summarize(tracked))
    }
    val trackedSet = GitOutputParser.splitNul(tracked.stdout).toSet()
    // A path counts as tracked when HEAD's tree lists it or anything below it.
    val trackedPaths = paths.filter { trackedSet.contains(it) || trackedSet.any { name -> name.startsWith("$it/") } }
    // Revert tracked paths (index and worktree) to their content at HEAD.
    if (trackedPaths.isNotEmpty()) {
      // Fires before the restore starts, so it has already run even if the restore then fails.
      onUndone()
      val restored = runGit(repoDir, listOf("restore", "--source=HEAD", "--staged", "--worktree", "--") + trackedPaths)
      if (!restored.isSuccess) {
        return SyncResult.Message("Couldn't undo the changes", GitProject.summarize(restored))
      }
    }
    // Everything left is untracked: drop it from the index and delete it.
    // `--ignore-unmatch` keeps `rm --cached` from failing when nothing is staged.
    val untrackedPaths = paths - trackedPaths.toSet()
    if (untrackedPaths.isEmpty()) return null
    val unstaged = runGit(repoDir, listOf("rm", "--cached", "--quiet", "--ignore-unmatch", "--") + untrackedPaths)
    if (!unstaged.isSuccess) {
      return SyncResult.Message("Couldn't undo the changes", GitProject.summarize(unstaged))
    }
    // The callback runs once, before the first change made to the repository.
    if (trackedPaths.isEmpty()) onUndone()
    // Delete the untracked files directly and report any that remain.
    val stillPresent = untrackedPaths.filter { !File(repoDir, it).delete() && File(repoDir, it).exists() }
    if (stillPresent.isNotEmpty()) {
      return SyncResult.Message("Couldn't delete ${stillPresent.joinToString()}")
    }
    return null
  }

  // Lists which of [paths] HEAD's tree tracks, NUL-separated. Without a commit,
  // nothing is tracked; that only succeeds when [useStatus] is set and the
  // branch can be read, otherwise a failure is returned.
  private fun readTrackedPaths(paths: List<String>, useStatus: Boolean): ProcessOutput {
    val head = runGit(repoDir, listOf("rev-parse", "--verify", "HEAD^{commit}"))
    if (head.isSuccess) {
      return runTree(repoDir, listOf("ls-tree", "-z", "--name-only", "HEAD", "--") + paths)
    }
    if (!useStatus) return head
    val status = runGit(repoDir, listOf("status", "--porcelain=v2", "--branch", "-z", "--", "."))
    if (!status.isSuccess) return status
    if (GitOutputParser.parseStatus(status.stdout).branch == "(unknown)") return unreadableHead
    // This is success with empty output: with no commit yet, every path is treated as untracked.
    return ProcessOutput(0, "", "")
  }
}
