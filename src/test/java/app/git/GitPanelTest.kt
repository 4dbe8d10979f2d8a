/*
 * Drives the GitPanel composable against real repositories built by TestRepos, then checks what
 * the panel shows and what git and the files on disk hold afterwards. Every test goes through
 * panel, which composes the panel, runs the steps and then closes the project and dismisses all
 * notices. AppNotifications keeps its notices in shared state, so without that cleanup they would
 * leak into the next test. The panel reads git in the background, so each step waits with await or
 * waitUntil instead of asserting at once.
 */
package app.git

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import app.git.TestRepos.git
import app.git.TestRepos.repo
import app.git.TestRepos.tempDir
import app.git.TestRepos.trusted
import app.git.TestRepos.write
import ge.devtool.app.storage.AppNotifications
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

@OptIn(ExperimentalTestApi::class)
class GitPanelTest {
    /** Shows the panel on [project], runs [block], then closes the project and clears the notices. */
    private fun panel(project: GitProject, block: ComposeUiTest.() -> Unit) = runComposeUiTest {
        setContent { GitPanel(project) }
        try {
            block()
        } finally {
            project.close()
            AppNotifications.notices.value.forEach(AppNotifications::dismiss)
        }
    }

    /**
     * Matches a node's whole text, not a part of it, so shows("a") finds the row for a.txt, whose
     * label drops the extension, and not every text that contains the letter.
     */
    private fun ComposeUiTest.shows(text: String) = onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun ComposeUiTest.await(text: String) = waitUntil(timeoutMillis = 10_000) { shows(text) }

    @Test
    fun `an untrusted repository shows Not trusted, and its files once trusted`() {
        val dir = repo("a.txt" to "one\n")
        write(dir, "a.txt" to "two\n", "new.txt" to "new\n")
        panel(GitProject(dir)) {
            // Before trustRepo the panel lists no files, so the row labelled a must be absent.
            await("Not trusted")
            assertTrue(!shows("a"))
            await("Trust")
            onNodeWithText("Trust").performClick()
            await("a")
            listOf("main", "CHANGES", "new", "NOT TRACKED").forEach { onNodeWithText(it).assertExists() }
        }
    }

    @Test
    fun `a folder that is no repository becomes one under the name typed in`() {
        val dir = tempDir()
        write(dir, "x.txt" to "x\n")
        val noIdentity = "Repository created, but Git doesn't know who you are yet, so nothing is committed."
        panel(GitProject(dir)) {
            await("Not in Git")
            onNodeWithTag("git.create.name").performTextClearance()
            onNodeWithTag("git.create.name").performTextInput("Demo")
            onNodeWithText("Create repository").performClick()
            // tempDir sets no committer, so whether git can commit depends on the machine's global
            // identity; either message is accepted.
            waitUntil(timeoutMillis = 10_000) { shows("Repository created") || shows(noIdentity) }
            assertTrue(File(dir, ".git").isDirectory)
            // Only with an identity is there a commit, and its subject carries the name typed into
            // the field.
            if (shows("Repository created")) {
                await("main")
                assertEquals("Add Dev Scenario project Demo\n", git(dir, "log", "--format=%s"))
            }
        }
    }

    @Test
    fun `ticking rows and Select all sets what Commit takes, and Commit commits it`() {
        val dir = repo("a.txt" to "a\n", "b.txt" to "b\n")
        write(dir, "a.txt" to "a2\n", "b.txt" to "b2\n", "new.txt" to "n\n")
        panel(runBlocking { trusted(dir) }) {
            // Only the two modified tracked files start ticked; the untracked new.txt does not.
            await("Commit 2")
            onNodeWithContentDescription("Select new").performClick()
            await("Commit 3")
            onNodeWithText("Select all").performClick()
            // A bare Commit means nothing is ticked: with all three ticked, the Select all label
            // clears the selection, and the Select all checkbox then ticks all three again.
            await("Commit")
            onNodeWithContentDescription("Select all").performClick()
            await("Commit 3")
            onNodeWithTag("git.commit.message").performTextInput("Three")
            onNodeWithText("Commit 3").performClick()
            await("Committed 3 files")
            onNodeWithTag("git.notice").assertExists()
            // Committed rows leave the list once the panel rereads the status, and porcelain
            // output is then empty.
            waitUntil(timeoutMillis = 10_000) { !shows("a") && !shows("new") }
            assertEquals("", git(dir, "status", "--porcelain"))
        }
    }

    @Test
    fun `a file written outside the window appears in it`() {
        val dir = repo("a.txt" to "a\n")
        panel(runBlocking { trusted(dir) }) {
            await("main")
            // Written after the panel is already showing, so the row can only appear if the panel
            // notices the change by itself.
            write(dir, "later.txt" to "l\n")
            await("later")
            onNodeWithText("NOT TRACKED").assertExists()
        }
    }

    @Test
    fun `History's Revert makes the file an older commit's version, and Restore brings the edit back`() {
        val dir = repo("src/app.kt" to "one\n")
        // Gives the file three versions: one in First, two in the Second commit at HEAD, and three
        // as an uncommitted edit.
        write(dir, "src/app.kt" to "two\n")
        git(dir, "commit", "-qam", "Second")
        write(dir, "src/app.kt" to "three\n")
        panel(runBlocking { trusted(dir) }) {
            await("app")
            onNodeWithText("app").performClick()
            await("History")
            onNodeWithText("History").performClick()
            await("First")
            onNodeWithText("First").performClick()
            onNodeWithText("Revert").performClick()
            // Revert writes First's text, which is HEAD~1 here, over the working file; Restore
            // then brings back the uncommitted three.
            waitUntil(timeoutMillis = 10_000) { File(dir, "src/app.kt").readText() == git(dir, "show", "HEAD~1:src/app.kt") }
            await("Restore")
            onNodeWithText("Restore").performClick()
            waitUntil(timeoutMillis = 10_000) { File(dir, "src/app.kt").readText() == "three\n" }
        }
    }

    @Test
    fun `a repository that can't be read any more says why, and reads again once it can`() {
        val dir = repo("a.txt" to "a\n")
        val reason = "This repository's Git settings can't be used safely, so Dev Scenario runs no Git in it."
        panel(runBlocking { trusted(dir) }) {
            await("main")
            // An lfs.extension setting makes GitConfigGuard refuse the configuration. The next
            // refresh, set off by writing later.txt, therefore ends in the Can't read state
            // instead of listing the file.
            git(dir, "config", "lfs.extension.x.clean", "cmd")
            write(dir, "later.txt" to "l\n")
            await(reason)
            onNodeWithText("Can't read").assertExists()
            assertTrue(!shows("later"))
            // Once the setting is removed, the following refresh lists later.txt again without any
            // click.
            git(dir, "config", "--remove-section", "lfs.extension.x")
            await("later")
            assertTrue(!shows("Can't read"))
        }
    }

    @Test
    fun `a file's diff shows split and unified, undoes one change with Restore, and Project lists no items`() {
        val base = "keep\nold line\n"
        val dir = repo("f.txt" to base)
        write(dir, "f.txt" to "keep\nnew line\n")
        panel(runBlocking { trusted(dir) }) {
            await("f")
            onNodeWithText("f").performClick()
            await("new line")
            onNodeWithTag("git.diff").assertExists()
            onNodeWithText("old line").assertExists()
            // The split view shows old and new lines side by side without markers; only the
            // unified view has a + marker node.
            assertTrue(!shows("+ "))
            onNodeWithText("Unified").performClick()
            await("+ ")
            // Undoing the only change puts the file back to its committed text and leaves a
            // Restore offer.
            onNodeWithContentDescription("Undo this change").performClick()
            waitUntil(timeoutMillis = 10_000) { File(dir, "f.txt").readText() == base }
            await("f matches the last commit again")
            onNodeWithText("Restore").assertExists()
            await("Project")
            onNodeWithText("Project").performClick()
            await("No flows, pipelines or chains have changed files.")
        }
    }
}
