/*
 * Unit-checks the rules the git layer applies around running git. These cover porcelain v2 status
 * parsing, the trust store with TrustedGitRunner, config overrides and the environment filter,
 * default ticking of changed files, and the grouping of mock files into rows. Most cases call
 * parsers or helpers directly with hand-built input; only the trust test uses real repositories
 * and the shared GitTrust instance.
 */
package app.git

import app.git.GitFileChange.ChangeKind
import app.git.TestRepos.repo
import app.git.TestRepos.tempDir
import app.git.TestRepos.trusted
import ge.devtool.app.git.GitTrust
import ge.devtool.app.util.ProcessOutput
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.test.fail
import kotlinx.coroutines.runBlocking

class StartRulesTest {
    @Test
    fun `porcelain v2 status gives the branch, counts and every kind of record`() {
        val oid = "0123456789abcdef0123456789abcdef01234567"
        // Records are NUL-separated, as in git status --porcelain=v2 -z; a rename's old path
        // follows as a record of its own, so from.txt stands alone.
        val raw = listOf(
            "# branch.oid $oid", "# branch.head main", "# branch.upstream origin/main", "# branch.ab +3 -1",
            "1 .M N... 100644 100644 100644 $oid $oid dir/a b.txt",
            "1 A. N... 000000 100644 100644 $oid $oid new.txt",
            "1 .D N... 100644 100644 000000 $oid $oid gone.txt",
            "2 R. N... 100644 100644 100644 $oid $oid R100 to.txt", "from.txt",
            "u UU N... 100644 100644 100644 100644 $oid $oid $oid both.txt",
            "? loose file.txt", "! ignored.txt",
        ).joinToString("\u0000", postfix = "\u0000")
        val files = listOf(
            GitFileChange("dir/a b.txt", ChangeKind.Modified), GitFileChange("new.txt", ChangeKind.Added),
            GitFileChange("gone.txt", ChangeKind.Deleted), GitFileChange("to.txt", ChangeKind.Renamed, "from.txt"),
            GitFileChange("both.txt", ChangeKind.Conflict), GitFileChange("loose file.txt", ChangeKind.Untracked),
        )
        // .M maps to Modified, A. to Added, .D to Deleted, 2 to Renamed with the old path, u to
        // Conflict and ? to Untracked, and ! is dropped. branch.ab +3 -1 gives ahead 3 and behind
        // 1, and the short hash is the first seven characters of the oid.
        assertEquals(GitStatus("main", "0123456", "origin/main", 3, 1, files, oid), GitOutputParser.parseStatus(raw))

        // A branch with no commit reports (initial) as its oid, which leaves both hashes null.
        val initial = GitOutputParser.parseStatus("# branch.oid (initial)\u0000# branch.head main\u0000")
        assertTrue(initial.unborn)
        assertEquals(GitStatus("main", null, null, 0, 0, emptyList(), null), initial)
    }

    @Test
    fun `the store trusts what it is asked to, a symlinked git dir or a copied trusted folder is not trusted and runs no git`() = runBlocking {
        val dir = repo("a.txt" to "a\n")
        trusted(dir).close()
        // refuse fails the test if its lambda is ever called, so exit code 125 from it shows the
        // check stopped before running anything; pass returns a fixed output.
        val refuse = TrustedGitRunner(GitTrust.getInstance()) { _, _ -> fail("git ran in an untrusted folder") }
        val pass = TrustedGitRunner(GitTrust.getInstance()) { _, _ -> ProcessOutput(0, "ran", "") }
        assertEquals("ran", pass(dir, listOf("status")).stdout)
        val other = repo("b.txt" to "b\n").also { GitTrust.getInstance().trustRepo(it) }
        assertTrue(GitProject(other).isTrusted())

        // A copy of a marked folder has the same files but is reported as not trusted.
        val copy = tempDir().also { dir.copyRecursively(it, overwrite = true) }
        val copied = GitProject(copy)
        assertFalse(copied.isTrusted())
        assertIs<RepoState.Untrusted>(copied.state.value)
        assertEquals(125, refuse(copy, listOf("status")).exitCode)

        val link = tempDir()
        Files.createSymbolicLink(File(link, ".git").toPath(), File(dir, ".git").toPath())
        // With .git as a symbolic link, the store refuses to mark the folder, and trustRepo leaves
        // the state Untrusted with a problem set.
        assertFalse(GitTrust.getInstance().markTrusted(link))
        val linked = GitProject(link).also { it.trustRepo() }
        assertNotNull(assertIs<RepoState.Untrusted>(linked.state.value).problem)
        assertEquals(125, refuse(link, listOf("status")).exitCode)
    }

    @Test
    fun `repository config that runs commands is overridden, lfs extensions refuse, location variables are blocked`() {
        // Each record is the scope, a NUL, then the key and value joined by a newline, then a NUL.
        fun records(vararg pairs: Pair<String, String>) =
            pairs.joinToString("") { (scope, record) -> "$scope\u0000$record\u0000" }
        val listed = records(
            "local" to "core.sshCommand\nevil", "local" to "diff.x.textconv\ncat",
            "worktree" to "filter.x.smudge\nrm -rf .", "global" to "diff.y.textconv\ncat", "local" to "user.name\nT",
        )
        // Local and worktree keys that name commands get a -c override: core.sshCommand becomes
        // ssh, textconv and smudge become empty, and the filter also gets required=false. The
        // global diff.y.textconv and user.name produce nothing.
        assertEquals(
            listOf("-c", "core.sshCommand=ssh", "-c", "diff.x.textconv=", "-c", "filter.x.smudge=", "-c", "filter.x.required=false"),
            GitConfigGuard.parseConfigOverrides(listed),
        )
        // An lfs.extension key yields null instead of a list, which the panel shows as Can't read.
        assertNull(GitConfigGuard.parseConfigOverrides(records("local" to "lfs.extension.x.clean\ncmd")))

        assertTrue(GitCommandRunner.isBlockedVar("GIT_DIR"))
        // The check ignores case.
        assertTrue(GitCommandRunner.isBlockedVar("git_config_count"))
        assertFalse(GitCommandRunner.isBlockedVar("GIT_AUTHOR_NAME"))
    }

    @Test
    fun `refresh selects new tracked files, not untracked ones, drops vanished ones, and a response follows its rule`() {
        val rule = GitFileChange("mocks/rules/r.mock.json", ChangeKind.Modified)
        val selection = FileSelectionState(
            listOf(rule, GitFileChange("a.txt", ChangeKind.Modified), GitFileChange("u.txt", ChangeKind.Untracked)),
        ) { MockMatcher.ruleResponses(it, "") }
        // Tracked changes start ticked; untracked ones do not.
        assertEquals(setOf(rule.path, "a.txt"), selection.selectedPaths)

        val response = GitFileChange("mocks/rules/r.body.json", ChangeKind.Untracked)
        selection.refresh(
            listOf(rule, response, GitFileChange("b.txt", ChangeKind.Added), GitFileChange("v.txt", ChangeKind.Untracked)),
        )
        // a.txt has vanished, the new Added b.txt is ticked, the untracked v.txt is not, and the
        // untracked response is ticked because its rule is.
        assertEquals(setOf(rule.path, response.path, "b.txt"), selection.selectedPaths)
        selection.toggle(rule.path)
        // Unticking the rule unticks its response along with it.
        assertEquals(setOf("b.txt"), selection.selectedPaths)
    }

    @Test
    fun `mock files collapse into their group, rule first with numbered responses below, other paths stay plain, rows in paths get no checkbox`() {
        val main = GitFileChange("src/app/Main.kt", ChangeKind.Modified)
        val rule = GitFileChange("mocks/rules/login.mock.json", ChangeKind.Modified)
        val body = GitFileChange("mocks/rules/login.body.json", ChangeKind.Modified)
        val body2 = GitFileChange("mocks/rules/login.body.2.json", ChangeKind.Modified)
        val group = GitFileChange("mocks/groups/auth.group.json", ChangeKind.Modified)
        // The fourth argument lists the paths whose rows get no checkbox. The mixed input comes
        // out as the plain path first, then the group, its rule at level 1 and the rule's
        // responses at level 2.
        val rows = MockMatcher.buildRows(
            listOf(main, body2, group, rule, body), "", mapOf("auth" to listOf("login")), setOf(main.path, body.path, body2.path),
        )
        assertEquals(
            listOf(
                ChangeRow(main, ChangedFileLabel("Main", "app"), checkbox = false),
                ChangeRow(group, ChangedFileLabel("auth", "mock group")),
                ChangeRow(rule, ChangedFileLabel("login", "mock rule"), 1),
                ChangeRow(body, ChangedFileLabel("Response", ""), 2, checkbox = false),
                ChangeRow(body2, ChangedFileLabel("Response 2", ""), 2, checkbox = false),
            ),
            rows,
        )
        val plain = MockMatcher.buildRows(listOf(main), "", emptyMap(), setOf(main.path))
        assertEquals(listOf(ChangeRow(main, ChangedFileLabel("Main", "app"), checkbox = false)), plain)
        assertEquals(MockFile(MockFile.Kind.Response, "x", 12), MockFile.parse("mocks/rules/x.body.12.json"))
        // A response index of 1 is rejected while 12 is kept, and a .txt file under groups is no
        // mock file.
        assertNull(MockFile.parse("mocks/rules/x.body.1.json"))
        assertNull(MockFile.parse("mocks/groups/notes.txt"))
    }
}
