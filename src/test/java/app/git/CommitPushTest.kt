/*
 * Runs commit, amend, push, pull and branch operations against real repositories built by
 * TestRepos. Each test checks both the SyncResult an operation returns and what git itself reports
 * afterwards. A test builds a repository, often gives it a bare remote, opens it through trusted,
 * runs the operation and closes the project. noticesOf captures the notifications an operation
 * posts by diffing the shared AppNotifications list before and after. It then dismisses them, so
 * later tests start without them.
 */
package app.git

import app.git.GitFileChange.ChangeKind
import app.git.TestRepos.clone
import app.git.TestRepos.git
import app.git.TestRepos.repo
import app.git.TestRepos.tempDir
import app.git.TestRepos.trusted
import app.git.TestRepos.withRemote
import app.git.TestRepos.write
import ge.devtool.app.storage.AppNotifications
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class CommitPushTest {
    /**
     * Throws ClassCastException when the current state is not a repository.
     */
    private fun GitProject.repo() = state.value as RepoState.Repo

    /**
     * %s prints only the subject line of the commit named by rev.
     */
    private fun subject(dir: File, rev: String = "HEAD") = git(dir, "log", "-1", "--format=%s", rev).trim()

    /** The notices [block] posts, dismissed once read. */
    private suspend fun noticesOf(block: suspend () -> Unit): List<Notification> {
        val before = AppNotifications.notices.value.toSet()
        block()
        // The difference is taken by equality, so a notice equal to one already present before
        // block is not reported. onEach dismisses each reported notice and still returns the list.
        return (AppNotifications.notices.value - before).onEach(AppNotifications::dismiss)
    }

    /** A clone of [dir]'s remote that moves its main on with a different [text] for a.txt. */
    private fun moveRemote(bare: File, text: String) = clone(bare).also {
        // Commits the new a.txt as Theirs and pushes it, so the repository the remote was made
        // from falls behind.
        write(it, "a.txt" to text)
        git(it, "commit", "-qam", "Theirs")
        git(it, "push", "-q")
    }

    @Test
    fun `committing two of three selected files pushes them and leaves the third changed`() = runBlocking {
        val dir = repo("a.txt" to "a\n", "b.txt" to "b\n", "c.txt" to "c\n")
        val bare = withRemote(dir)
        write(dir, "a.txt" to "a2\n", "b.txt" to "b2\n", "c.txt" to "c2\n")
        val project = trusted(dir)
        val state = CommitMessageState().apply { message = "Two" }
        // Only a.txt and b.txt are passed, so c.txt must stay out of the commit even though it was
        // edited too.
        val notices = noticesOf { runCommit(project, listOf("a.txt", "b.txt"), state, pushAfter = true) }

        assertEquals(listOf("Committed 2 files", "Pushed to origin/main"), notices.map { it.message })
        assertEquals("", state.message)
        assertEquals(listOf(GitFileChange("c.txt", ChangeKind.Modified)), project.repo().status.files)
        assertEquals("Two", subject(bare, "main"))
        // --format= drops the commit header, leaving only the names of the files the new commit
        // touched.
        assertEquals("a.txt\nb.txt", git(dir, "show", "--format=", "--name-only").trim())
        project.close()
    }

    @Test
    fun `amend replaces the last commit, and a blank message keeps its message`() = runBlocking {
        val dir = repo("a.txt" to "a\n")
        write(dir, "a.txt" to "a2\n")
        val project = trusted(dir)
        // Each amend replaces the repository's only commit, so the count checked below stays 1
        // after two amends.
        assertEquals(SyncResult.Success("Committed 1 file"), project.commit(listOf("a.txt"), "Fixed", amend = true))
        write(dir, "a.txt" to "a3\n")
        // A blank message is accepted with amend and keeps the previous message, Fixed.
        assertIs<SyncResult.Success>(project.commit(listOf("a.txt"), " ", amend = true))

        assertEquals("1", git(dir, "rev-list", "--count", "HEAD").trim())
        assertEquals("Fixed", subject(dir))
        assertEquals("a3\n", git(dir, "show", "HEAD:a.txt"))
        project.close()
    }

    @Test
    fun `a deletion already staged commits with a modified file`() = runBlocking {
        val dir = repo("app.kt" to "a\n", "old.txt" to "o\n")
        write(dir, "app.kt" to "a2\n")
        // git rm deletes the file and stages the deletion before the project is opened.
        git(dir, "rm", "-q", "old.txt")
        val project = trusted(dir)
        assertEquals(SyncResult.Success("Committed 2 files"), project.commit(listOf("app.kt", "old.txt"), "Second", false))
        // M and D show that the modified file and the staged deletion went into the same commit.
        // The empty porcelain status below shows nothing was left over.
        assertEquals("M\tapp.kt\nD\told.txt", git(dir, "show", "--format=", "--name-status").trim())
        assertEquals("", git(dir, "status", "--porcelain"))
        project.close()
    }

    @Test
    fun `a merge stopped by a conflict commits once the file is resolved`() = runBlocking {
        val dir = repo("a.txt" to "a\n")
        git(dir, "switch", "-qc", "side")
        write(dir, "a.txt" to "side\n")
        git(dir, "commit", "-qam", "Side")
        git(dir, "switch", "-q", "main")
        write(dir, "a.txt" to "main\n")
        git(dir, "commit", "-qam", "Main")
        // The merge has to stop on the conflict in a.txt, which leaves the repository mid-merge.
        assertTrue(runCatching { git(dir, "merge", "side") }.isFailure)
        val project = trusted(dir)
        assertTrue(project.repo().merging)
        // With a file still in conflict, the merge commit is refused even though no files are
        // passed.
        assertEquals(
            SyncResult.Message("Some files are still in conflict. Resolve them first."),
            project.commit(emptyList(), "Merge side", amend = false),
        )

        write(dir, "a.txt" to "both\n")
        git(dir, "add", "a.txt")
        // The state is refreshed explicitly because the conflict was resolved by running git
        // directly.
        project.refreshState()
        assertEquals(SyncResult.Success("Merge committed"), project.commit(emptyList(), "Merge side", amend = false))
        assertFalse(project.repo().merging)
        // A merge commit's line holds its own hash and its two parents, so it splits into 3 words.
        assertEquals(3, git(dir, "rev-list", "--parents", "-n1", "HEAD").trim().split(' ').size)
        project.close()
    }

    @Test
    fun `the first push sets the upstream`() = runBlocking {
        val dir = repo("a.txt" to "a\n")
        // The bare remote is empty, so the push creates main there and must also record
        // origin/main as the upstream.
        val bare = tempDir().also { git(it, "init", "-q", "--bare", "-b", "main") }
        git(dir, "remote", "add", "origin", bare.path)
        val project = trusted(dir)
        assertEquals(SyncResult.Success("Pushed to origin/main"), PushCall(project)())
        assertEquals("origin/main", project.repo().status.upstream)
        assertEquals("First", subject(bare, "main"))
        project.close()
    }

    @Test
    fun `a push after the remote moved is rejected and says so`() = runBlocking {
        val dir = repo("a.txt" to "a\n")
        moveRemote(withRemote(dir), "theirs\n")
        write(dir, "b.txt" to "b\n")
        git(dir, "add", "b.txt")
        git(dir, "commit", "-qm", "Ours")
        val project = trusted(dir)
        // Ours and Theirs have the same parent, so the push is not a fast-forward and the remote
        // rejects it.
        val result = assertIs<SyncResult.Rejected>(project.push())
        val notice = noticesOf { RestoreActions.showResult(result) }.single()
        // The notice is titled from the rejection, has WARN kind and carries the result's message
        // as its detail.
        assertEquals(Notification("Push rejected", NoticeKind.WARN, result.message), notice)
        project.close()
    }

    @Test
    fun `an update that stops on a conflict lists the file`() = runBlocking {
        val dir = repo("a.txt" to "a\n")
        moveRemote(withRemote(dir), "theirs\n")
        write(dir, "a.txt" to "ours\n")
        git(dir, "commit", "-qam", "Ours")
        val project = trusted(dir)
        // Both sides rewrote a.txt, so the update stops with a.txt as its only conflict.
        val result = PullCall(project)()
        assertEquals(SyncResult.Conflicts(listOf("a.txt")), result)
        val notice = noticesOf { RestoreActions.showResult(result) }.single()
        assertEquals("Update stopped on 1 conflict", notice.message)
        // The detail starts with the conflicting file's name on its own line.
        assertTrue(notice.detail!!.startsWith("a.txt\n"))
        assertEquals(ChangeKind.Conflict, project.repo().status.files.single().change)
        project.close()
    }

    @Test
    fun `switching to a remote branch makes a tracking branch, and a new branch can be created`() = runBlocking {
        val dir = repo("a.txt" to "a\n")
        withRemote(dir)
        // Pushing main under another name gives the remote a feature branch that the local
        // repository doesn't have.
        git(dir, "push", "-q", "origin", "main:feature")
        val project = trusted(dir)
        val remote = project.repo().branches.single { it.isRemote && it.name == "origin/feature" }
        assertEquals(SyncResult.Success("On feature"), SwitchBranchCall(project, remote)())
        assertEquals("feature", project.repo().status.branch)
        assertEquals("origin/feature", project.repo().status.upstream)

        // The spaces around the name are trimmed before the branch is made.
        assertEquals(SyncResult.Success("On topic"), CreateBranchCall(project, " topic ")())
        assertEquals("topic", project.repo().status.branch)
        project.close()
    }

    @Test
    fun `the commit button's label and when it is enabled`() {
        val a = GitFileChange("a.txt", ChangeKind.Modified)
        val status = GitStatus("main", "0123456", null, 0, 0, listOf(a), "0123456")
        val plain = RepoState.Repo("/r", "", status)
        val merging = plain.copy(merging = true)
        // The label counts the selected files. Amend switches it to Amend, and an ongoing merge
        // overrides amend.
        assertEquals("Commit 2", CommitLabels.commitLabel(plain, isAmend = false, count = 2))
        assertEquals("Amend", CommitLabels.commitLabel(plain, isAmend = true, count = 2))
        assertEquals("Commit merge", CommitLabels.commitLabel(merging, isAmend = true, count = 2))

        fun enabled(message: String, amend: Boolean, selected: List<GitFileChange>, repo: RepoState.Repo = plain,
                    all: List<GitFileChange> = listOf(a)) =
            CommitLabels.canCommit(false, selected, all, CommitMessageState().also {
                it.message = message
                it.amend = amend
            }, repo)
        // Together these cases set the rules. A message is needed unless amending, and a selection
        // is needed unless amending or merging. Any conflict in the full file list blocks the
        // commit.
        assertTrue(enabled("Fix", false, listOf(a)))
        assertFalse(enabled(" ", false, listOf(a)))
        assertTrue(enabled("", true, listOf(a)))
        assertFalse(enabled("Fix", false, emptyList()))
        assertTrue(enabled("", true, emptyList()))
        assertTrue(enabled("Merge", false, emptyList(), merging))
        // c.txt is in conflict in all, so the commit is blocked even though a.txt is selected and
        // a message is written.
        assertFalse(enabled("Fix", false, listOf(a), all = listOf(a, GitFileChange("c.txt", ChangeKind.Conflict))))
    }

    @Test
    fun `a commit refuses a blank message, no selection, and an unknown author`() = runBlocking {
        val dir = repo("a.txt" to "a\n")
        write(dir, "a.txt" to "a2\n")
        // The machine's own identity may be set globally, so an empty local name stands for "unknown".
        git(dir, "config", "user.name", "")
        // useConfigOnly stops git from guessing an identity from the machine, so the empty name
        // leaves the author unknown.
        git(dir, "config", "user.useConfigOnly", "true")
        val project = trusted(dir)
        assertEquals(SyncResult.Message("Write a commit message first."), project.commit(listOf("a.txt"), " ", false))
        assertEquals(SyncResult.Message("Select the files to commit."), project.commit(emptyList(), "Fix", false))
        val unknown = assertIs<SyncResult.Message>(project.commit(listOf("a.txt"), "Fix", false))
        assertEquals("Git doesn't know who you are yet.", unknown.message)
        // There is still one commit, so none of the three refused calls wrote anything.
        assertEquals("1", git(dir, "rev-list", "--count", "HEAD").trim())
        project.close()
    }
}
