/*
 * Creates repositories, bare remotes and clones by running the git program in temporary folders.
 * repo is the usual starting point, and withRemote and clone build on a repository for remote
 * setups.
 */
package app.git

import java.io.File
import java.nio.file.Files

/** Real git repositories in temporary folders, for the tests. */
object TestRepos {
    /** Runs git in [dir] and returns its output; fails the test when git fails. */
    fun git(dir: File, vararg args: String): String {
        // Because stderr is merged into stdout, the failure message carries git's own error text.
        val process = ProcessBuilder(listOf("git", *args)).directory(dir).redirectErrorStream(true).start()
        // Reading all of the output before waitFor keeps git from stalling on a full pipe.
        val out = process.inputStream.bufferedReader().readText()
        check(process.waitFor() == 0) { "git ${args.joinToString(" ")}: $out" }
        return out
    }

    fun tempDir(): File = Files.createTempDirectory("git-panel").toFile()

    /** Sets a committer for [dir], so that the tests don't depend on the machine's global config. */
    fun identify(dir: File) {
        git(dir, "config", "user.name", "Test")
        git(dir, "config", "user.email", "test@example.com")
    }

    /** Writes [files] (path to text) below [dir]. */
    fun write(dir: File, vararg files: Pair<String, String>) = files.forEach { (path, text) ->
        File(dir, path).apply { parentFile.mkdirs() }.writeText(text)
    }

    /** A repository on main with one commit of [files]. */
    fun repo(vararg files: Pair<String, String>): File {
        val dir = tempDir()
        // -b main fixes the branch name the tests look for, whatever the machine's default is.
        git(dir, "init", "-q", "-b", "main")
        identify(dir)
        write(dir, *files)
        git(dir, "add", "-A")
        // History tests look for this subject, First.
        git(dir, "commit", "-q", "-m", "First")
        return dir
    }

    /** A bare repository holding [dir]'s main, set as its origin and upstream. */
    fun withRemote(dir: File): File {
        val bare = tempDir()
        git(bare, "init", "-q", "--bare", "-b", "main")
        git(dir, "remote", "add", "origin", bare.path)
        // -u records origin/main as the upstream.
        git(dir, "push", "-q", "-u", "origin", "main")
        return bare
    }

    /** A clone of [bare] with its own committer. */
    fun clone(bare: File): File {
        val dir = tempDir()
        git(dir, "clone", "-q", bare.path, ".")
        identify(dir)
        return dir
    }

    /** A GitProject on [dir], trusted, with its state read. */
    suspend fun trusted(dir: File): GitProject = GitProject(dir).also { it.trustRepo() }
}
