/*
 * Checks the line diff and the undo of single changes on real repositories. It covers the split
 * and unified rows built from a LineDiff, undo followed by restore, and the refusal of a stale
 * diff. It also covers the bytes loaded for pictures and binary files, and LineDiff's own
 * segmenting and reverting. diff reads the committed and working sides of f.txt through a trusted
 * project and diffs them as text.
 */
package app.git

import app.git.DiffKind.Added
import app.git.DiffKind.Changed
import app.git.DiffKind.Empty
import app.git.DiffKind.Removed
import app.git.DiffKind.Same
import app.git.GitFileChange.ChangeKind.Modified
import app.git.TestRepos.git
import app.git.TestRepos.repo
import app.git.TestRepos.trusted
import app.git.TestRepos.write
import ge.devtool.app.git.DiffSegment
import ge.devtool.app.git.LineDiff
import java.io.File
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking

class DiffUndoTest {
    private val base = "keep\no1\no2\nmid\ngone\nend\n"
    /**
     * Unlike base, this text has no trailing newline, which produces the newline note row at the
     * end of both views.
     */
    private val edited = "keep\nn1\nn2\nmid\nend\nadded"

    private suspend fun diff(dir: File): LineDiff {
        val sides = trusted(dir).loadFileSides(GitFileChange("f.txt", Modified))!!
        return LineDiff.ofStrings(sides.base, sides.working)
    }

    @Test
    fun `a diff shows its rows split and unified with numbers, tones, one index per change and the newline note`() = runBlocking {
        val dir = repo("f.txt" to base)
        write(dir, "f.txt" to edited)
        val diff = diff(dir)
        val note = NoteRow("Your version has no newline at the end of the file.")
        // Change indices are segment positions: keep is 0, o1–o2 to n1–n2 is 1, mid is 2, gone is
        // 3, end is 4 and added is 5. Only the first row of each change carries its index.
        assertEquals(
            listOf(
                SideRow(1, "keep", Same, 1, "keep", Same, null),
                SideRow(2, "o1", Changed, 2, "n1", Changed, 1),
                SideRow(3, "o2", Changed, 3, "n2", Changed, null),
                SideRow(4, "mid", Same, 4, "mid", Same, null),
                SideRow(5, "gone", Removed, null, null, Empty, 3),
                SideRow(6, "end", Same, 5, "end", Same, null),
                SideRow(null, null, Empty, 6, "added", Added, 5),
                note,
            ),
            toSplitRows(diff),
        )
        // Unified rows list a change's old lines as Removed before its new lines as Added, with
        // the index on the first removed line.
        assertEquals(
            listOf(
                UniRow(1, 1, "keep", Same, null),
                UniRow(2, null, "o1", Removed, 1),
                UniRow(3, null, "o2", Removed, null),
                UniRow(null, 2, "n1", Added, null),
                UniRow(null, 3, "n2", Added, null),
                UniRow(4, 4, "mid", Same, null),
                UniRow(5, null, "gone", Removed, 3),
                UniRow(6, 5, "end", Same, null),
                UniRow(null, 6, "added", Added, 5),
                note,
            ),
            toUnifiedRows(diff),
        )
    }

    @Test
    fun `undoing one change writes the file and Restore brings the edit back`() = runBlocking {
        val dir = repo("f.txt" to base)
        write(dir, "f.txt" to edited)
        val project = trusted(dir)
        // Reverting change 1 brings back o1 and o2 and keeps the other edits. join waits for the
        // write before the file is read.
        project.undoFile("f.txt", edited, diff(dir).revertChange(1).newText(), false).join()
        assertEquals("keep\no1\no2\nmid\nend\nadded", File(dir, "f.txt").readText())
        restoreFrom("Undid 1 change")
        assertEquals(edited, File(dir, "f.txt").readText())
    }

    @Test
    fun `a diff read before the file changed again undoes nothing`() = runBlocking {
        val dir = repo("f.txt" to base)
        write(dir, "f.txt" to edited)
        // The expected text passed is base, but the file now holds edited. The mismatch refuses
        // the undo and leaves the file unchanged.
        val result = trusted(dir).undoHunk("f.txt", base, "stale\n")
        assertEquals(SyncResult.Message("f changed since this diff was read, so nothing was undone."), result)
        assertEquals(edited, File(dir, "f.txt").readText())
    }

    @Test
    fun `a changed picture gives its last-commit and working bytes`() = runBlocking {
        val old = byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10, 0, -1, 1)
        // The working file is the committed bytes plus two more, so the two sides of the pair
        // differ only in their last two bytes.
        val new = old + byteArrayOf(0, -2)
        val dir = repo("p.png" to "")
        File(dir, "p.png").writeBytes(old)
        git(dir, "commit", "-qam", "Picture")
        File(dir, "p.png").writeBytes(new)
        val pair = trusted(dir).loadPreview(GitFileChange("p.png", Modified))!!
        assertContentEquals(old, pair.first)
        assertContentEquals(new, pair.second)
    }

    @Test
    fun `binary files show their sizes - an LFS pointer, NUL bytes - and a text file none`() = runBlocking {
        val pointer = "version https://git-lfs.github.com/spec/v1\noid sha256:${"a".repeat(64)}\nsize 12345\n"
        val dir = repo("big.psx" to pointer, "nul.dat" to "a\u0000b", "t.txt" to "one\n")
        write(dir, "big.psx" to "real bytes", "nul.dat" to "a\u0000bc", "t.txt" to "two\n")
        val project = trusted(dir)
        // The old size is read from the pointer's size line, 12345, and the new size is the
        // working file's 10 bytes. The NUL file goes from 3 bytes to 4.
        assertEquals(BinarySizes(12345, 10), project.loadWorkingDiff(GitFileChange("big.psx", Modified)))
        assertEquals(BinarySizes(3, 4), project.loadWorkingDiff(GitFileChange("nul.dat", Modified)))
        assertNull(project.loadWorkingDiff(GitFileChange("t.txt", Modified)))
    }

    @Test
    fun `the line diff keeps shared ends apart and reverting one change keeps the others`() {
        // The first a pairs with the shared start, so the removed line is the second one.
        assertEquals(
            listOf(DiffSegment.Same(listOf("a")), DiffSegment.Change(listOf("a"), listOf())),
            LineDiff.of(listOf("a", "a"), listOf("a")).segments,
        )
        assertEquals(
            listOf(DiffSegment.Same(listOf("x")), DiffSegment.Change(listOf("a"), listOf("b")), DiffSegment.Same(listOf("x"))),
            LineDiff.of(listOf("x", "a", "x"), listOf("x", "b", "x")).segments,
        )
        // The segments here are: 0 changes a to A, 1 keeps b, and 2 changes c and its newline to
        // C.
        val diff = LineDiff.ofStrings("a\nb\nc\n", "A\nb\nC")
        assertEquals("a\nb\nC", diff.revertChange(0).newText())
        assertEquals("A\nb\nc\n", diff.revertChange(2).newText())
        // Index 1 is a Same segment, so reverting it changes nothing.
        assertEquals("A\nb\nC", diff.revertChange(1).newText())
        // Reverting the added b line also drops its newline, which leaves just a.
        assertEquals("a", LineDiff.ofStrings("a", "a\nb\n").revertChange(1).newText())
    }
}
