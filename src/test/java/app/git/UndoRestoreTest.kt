/*
 * Exercises undoing changes through RestoreActions.undoWithRestore and the Restore it offers, on
 * real repositories. It also checks which files resolveFile opens and how GitDecorations maps file
 * changes onto project items. Undo reports both a SyncResult and a notice in the shared
 * AppNotifications. restoreFrom finds that notice and runs its Restore, and tests that don't
 * restore dismiss their notice so it can't trip the single lookup in a later test.
 */
package app.git

import app.git.GitFileChange.ChangeKind.Conflict
import app.git.GitFileChange.ChangeKind.Deleted
import app.git.GitFileChange.ChangeKind.Modified
import app.git.TestRepos.git
import app.git.TestRepos.repo
import app.git.TestRepos.trusted
import app.git.TestRepos.write
import ge.devtool.app.storage.AppNotifications
import ge.devtool.app.storage.AppPaths
import java.io.File
import java.io.RandomAccessFile
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** Takes the notice titled [title], runs its Restore and waits for "Restored". */
internal suspend fun restoreFrom(title: String) {
    // single throws unless exactly one notice has this title, which is why the other tests dismiss
    // theirs.
    val notice = AppNotifications.notices.value.single { it.message == title }
    AppNotifications.dismiss(notice)
    assertEquals("Restore", notice.action!!.label)
    notice.action.run()
    // Polls every 20 ms; withTimeout fails the test if Restored hasn't appeared within ten
    // seconds.
    val done = withTimeout(10_000) {
        while (AppNotifications.notices.value.none { it.message == "Restored" }) delay(20)
        AppNotifications.notices.value.first { it.message == "Restored" }
    }
    AppNotifications.dismiss(done)
}

class UndoRestoreTest {
    private fun repoState(project: GitProject) = assertIs<RepoState.Repo>(project.state.value)

    private fun sized(dir: File, path: String, length: Long) =
        RandomAccessFile(File(dir, path), "rw").use { it.setLength(length) }

    @Test
    fun `undoing a modified, an added, an untracked and a deleted file, then Restore brings all back`() = runBlocking {
        val dir = repo("m.txt" to "m\n", "d.txt" to "d\n")
        // This gives one change of each kind: m.txt modified, a.txt staged as added, u.txt
        // untracked and d.txt deleted.
        write(dir, "m.txt" to "edit\n", "a.txt" to "a\n", "u.txt" to "u\n")
        git(dir, "add", "a.txt")
        File(dir, "d.txt").delete()
        val project = trusted(dir)
        val changes = repoState(project).status.files
        assertEquals(4, changes.size)

        assertEquals(SyncResult.Success("Undid changes in 4 files"), RestoreActions.undoWithRestore(project, changes))
        assertEquals("m\n", File(dir, "m.txt").readText())
        assertEquals("d\n", File(dir, "d.txt").readText())
        assertFalse(File(dir, "a.txt").exists() || File(dir, "u.txt").exists())
        assertEquals(emptyList(), repoState(project).status.files)

        restoreFrom("Undid changes in 4 files")
        assertEquals(listOf("edit\n", "a\n", "u\n"), listOf("m.txt", "a.txt", "u.txt").map { File(dir, it).readText() })
        // Restore brings back the state from before the undo, so d.txt is deleted again.
        assertFalse(File(dir, "d.txt").exists())
    }

    @Test
    fun `the project view decorates items from the wire map with their files' status`() = runBlocking {
        val dir = repo("a.yaml" to "a\n", "b.yaml" to "b\n", "c.yaml" to "c\n")
        write(dir, "a.yaml" to "A\n", "c.yaml" to "C\n")
        File(dir, "b.yaml").delete()
        val key = "h4-" + dir.name
        val map = AppPaths.wireMapFile(key).apply { parentFile.mkdirs() }
        // The key includes the folder name, so each run reads its own map file; the file is
        // removed right after it is read.
        map.writeText("""{"mapping":{"unit:a.yaml":"A","scenario:b.yaml":"B"}}""")
        val byKey = GitDecorations.fromChanges(trusted(dir).state.value, key).byKey
        map.delete()
        // unit: entries come out as flow: items and scenario: entries as pipeline: items, each
        // carrying its file's change. c.yaml is changed but absent from the map, so it gets no
        // entry.
        assertEquals(mapOf("flow:A" to Modified, "pipeline:B" to Deleted), byKey)
    }

    @Test
    fun `a changed file opens and a deleted one does not`() = runBlocking {
        val dir = repo("a.txt" to "a\n", "b.txt" to "b\n")
        write(dir, "a.txt" to "A\n")
        File(dir, "b.txt").delete()
        val project = trusted(dir)
        assertEquals(File(dir, "a.txt").canonicalFile, project.resolveFile(GitFileChange("a.txt", Modified))?.canonicalFile)
        // A deleted file has nothing on disk to open, so resolveFile returns null.
        assertNull(project.resolveFile(GitFileChange("b.txt", Deleted)))
    }

    @Test
    fun `undo refuses conflicts and paths outside the repository`() = runBlocking {
        val dir = repo("a.txt" to "a\n")
        val project = trusted(dir)
        assertEquals(
            SyncResult.Message("Conflicts can't be undone here. Resolve them, or abort the merge."),
            RestoreActions.undoWithRestore(project, listOf(GitFileChange("a.txt", Conflict))),
        )
        assertEquals(
            SyncResult.Message("That path is outside the repository."),
            RestoreActions.undoWithRestore(project, listOf(GitFileChange("../x", Modified))),
        )
    }

    @Test
    fun `undo on a branch with no commit yet deletes the new file`() = runBlocking {
        val dir = TestRepos.tempDir()
        git(dir, "init", "-q", "-b", "main")
        write(dir, "new.txt" to "n\n", "keep.txt" to "k\n")
        git(dir, "add", "-A")
        val project = trusted(dir)
        // Without a commit there is no earlier version to go back to, so undoing an added file
        // deletes it while keep.txt stays staged.
        val result = RestoreActions.undoWithRestore(project, listOf(GitFileChange("new.txt", GitFileChange.ChangeKind.Added)))
        // A single file is named by its label without extension, whereas several files give a
        // count, as in the first test.
        assertEquals(SyncResult.Success("Undid changes to new"), result)
        assertFalse(File(dir, "new.txt").exists())
        assertEquals(listOf(GitFileChange("keep.txt", GitFileChange.ChangeKind.Added)), repoState(project).status.files)
        AppNotifications.dismiss(AppNotifications.notices.value.single { it.message == "Undid changes to new" })
    }

    @Test
    fun `64 MiB fits the backup, one byte more undoes without Restore`() = runBlocking {
        val dir = repo("a.txt" to "a\n")
        val limit = 64L * 1024 * 1024
        sized(dir, "big.bin", limit)
        // 64 MiB is the largest size fitsLimit accepts; one byte more is refused.
        assertTrue(GitProject.FileBackup.fitsLimit(dir, listOf("big.bin")))
        sized(dir, "big.bin", limit + 1)
        assertFalse(GitProject.FileBackup.fitsLimit(dir, listOf("big.bin")))

        val project = trusted(dir)
        val title = "Undid changes to big. Over 64 MB, so there's no Restore"
        // Over the limit the undo still happens, but its notice carries no action.
        assertEquals(
            SyncResult.Success(title),
            RestoreActions.undoWithRestore(project, listOf(GitFileChange("big.bin", GitFileChange.ChangeKind.Untracked))),
        )
        assertFalse(File(dir, "big.bin").exists())
        val notice = AppNotifications.notices.value.single { it.message == title }
        assertNull(notice.action)
        AppNotifications.dismiss(notice)
    }
}
