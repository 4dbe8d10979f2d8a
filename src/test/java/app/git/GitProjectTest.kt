/*
 * Checks GitProject on a real repository: before trustRepo its state stays Untrusted, and
 * trustRepo returns true and reads the status into a Repo state.
 */
package app.git

import app.git.GitFileChange.ChangeKind
import app.git.TestRepos.repo
import app.git.TestRepos.write
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class GitProjectTest {
    @Test
    fun `a trusted repository shows its branch, a modified file and an untracked file`() = runBlocking {
        val dir = repo("a.txt" to "one\n")
        write(dir, "a.txt" to "two\n", "new.txt" to "new\n")
        val project = GitProject(dir)
        project.refreshState()
        assertIs<RepoState.Untrusted>(project.state.value)

        assertTrue(project.trustRepo())
        val repo = assertIs<RepoState.Repo>(project.state.value)
        // The root is reported as a canonical path, so the temp folder is canonicalised before the
        // comparison.
        assertEquals(File(repo.root), dir.canonicalFile)
        assertEquals("main", repo.status.branch)
        assertEquals(
            listOf(GitFileChange("a.txt", ChangeKind.Modified), GitFileChange("new.txt", ChangeKind.Untracked)),
            repo.status.files,
        )
        project.close()
    }
}
