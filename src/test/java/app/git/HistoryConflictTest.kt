/*
 * Covers reading a file's history and working through a merge conflict on real repositories, plus
 * the parser and the checks underneath. The history and conflict tests build commits with commit
 * and then call GitProject's loadLog, loadFileAt, loadConflictSides, resolveConflict and
 * abortMerge. The parser test feeds GitOutputParser.parseLog a hand-built record. The last test
 * checks what resolveConflict refuses before it writes anything.
 */
package app.git

import app.git.GitFileChange.ChangeKind.Conflict
import app.git.TestRepos.git
import app.git.TestRepos.repo
import app.git.TestRepos.trusted
import app.git.TestRepos.write
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class HistoryConflictTest {
    /**
     * The -a flag only stages files git already tracks, so any file given here must be in an
     * earlier commit.
     */
    private fun commit(dir: File, message: String, vararg files: Pair<String, String>) {
        write(dir, *files)
        git(dir, "commit", "-qam", message)
    }

    @Test
    fun `a file's history lists its commits newest first and shows the oldest text`() = runBlocking {
        val dir = repo("f.txt" to "one\n", "g.txt" to "g\n")
        commit(dir, "Second", "f.txt" to "two\n")
        commit(dir, "Other file", "g.txt" to "G\n")
        commit(dir, "Third", "f.txt" to "three\n")
        val project = trusted(dir)
        val log = project.loadLog("f.txt", 10).getOrThrow()
        // The Other file commit touches only g.txt, so the log of f.txt has three entries, newest
        // first, matching git's own short hashes.
        assertEquals(git(dir, "log", "--format=%h", "--", "f.txt").lines().filter { it.isNotEmpty() }, log.map { it.hash })
        assertEquals(listOf("Third", "Second", "First"), log.map { it.subject })
        assertEquals(listOf(listOf("M f.txt"), listOf("M f.txt"), listOf("A f.txt")), log.map { it.files })
        assertTrue(log.all { it.author == "Test" && it.date.matches(Regex("""\d{4}-\d\d-\d\d \d\d:\d\d""")) })
        assertEquals("one\n", project.loadFileAt(log.last().hash, "f.txt"))
        // A limit of 2 keeps the two newest entries.
        assertEquals(listOf("Third", "Second"), project.loadLog("f.txt", 2).getOrThrow().map { it.subject })
    }

    @Test
    fun `a conflicted file shows base, ours and theirs, resolves with a side, and the merge aborts`() = runBlocking {
        val dir = repo("c.txt" to "base\n")
        git(dir, "switch", "-q", "-c", "other")
        commit(dir, "Theirs", "c.txt" to "theirs\n")
        git(dir, "switch", "-q", "main")
        commit(dir, "Ours", "c.txt" to "ours\n")
        // git merge exits non-zero on the conflict, which makes TestRepos.git throw.
        assertTrue(runCatching { git(dir, "merge", "other") }.isFailure)
        val project = trusted(dir)
        assertEquals(listOf(GitFileChange("c.txt", Conflict)), assertIs<RepoState.Repo>(project.state.value).status.files)

        val sides = project.loadConflictSides("c.txt").getOrThrow()!!
        assertEquals(listOf("base\n", "ours\n", "theirs\n"), listOf(sides.base, sides.ours, sides.theirs))
        assertTrue(sides.working.startsWith("<<<<<<< HEAD\nours\n"))

        // Resolving with ours stages the file, so the merge is still in progress but has no
        // conflicts left.
        assertEquals(SyncResult.Success("Resolved c.txt"), project.resolveConflict("c.txt", sides.ours!!))
        val resolved = assertIs<RepoState.Repo>(project.state.value)
        assertTrue(resolved.merging && resolved.status.files.none { it.change == Conflict })
        assertEquals("ours\n", File(dir, "c.txt").readText())

        assertEquals(SyncResult.Success("Merge aborted"), project.abortMerge())
        assertFalse(assertIs<RepoState.Repo>(project.state.value).merging)
    }

    @Test
    fun `the log parser reads renames, keeps separators in subjects and skips short records`() {
        val raw = "\u001eabc1234\u001f2024-01-02 03:04\u001fAnn\u001fa\u001fb\n\nR100\told.txt\tnew.txt\nD\tx.txt\n" +
            "\u001eshort\u001fonly\n"
        assertEquals(
            listOf(GitProject.LogEntry("abc1234", "2024-01-02 03:04", "Ann", "a\u001fb", listOf("R old.txt → new.txt", "D x.txt"))),
            GitOutputParser.parseLog(raw),
        )
    }

    @Test
    fun `a resolution with conflict markers or outside the repository is refused`() = runBlocking {
        val dir = repo("c.txt" to "c\n")
        val project = trusted(dir)
        val markers = SyncResult.Message("The content still has conflict markers.")
        assertEquals(markers, project.resolveConflict("c.txt", "x\n<<<<<<< HEAD\ny\n"))
        assertEquals(markers, project.resolveConflict("c.txt", "x\n=======\ny\n"))
        assertEquals("c\n", File(dir, "c.txt").readText())
        // This path resolves to a file beside the repository folder, and nothing may be created
        // there.
        val outside = "../${dir.name}-x.txt"
        assertEquals(SyncResult.Message("That path is outside the repository."), project.resolveConflict(outside, "x\n"))
        assertFalse(File(dir, outside).exists())
        // Only whole marker lines count: a line of eight = signs, as under a heading, is accepted
        // and written.
        assertEquals(SyncResult.Success("Resolved c.txt"), project.resolveConflict("c.txt", "Title\n========\n"))
    }
}
