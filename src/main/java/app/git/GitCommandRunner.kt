package app.git

import ge.devtool.app.git.GitTrust
import ge.devtool.app.util.ProcessOutput
import ge.devtool.app.util.ProcessRunner
import java.io.File
import kotlin.time.Duration.Companion.seconds

/**
 * The one place that starts `git` through [ProcessRunner], so that the environment, the timeout and
 * the check of the repository's settings are the same for every call.
 */
object GitCommandRunner {

    /**
     * The same limit applies to every run and runBytes call.
     */
    private val timeout = 60.seconds

    /** The environment of every run: `GIT_TERMINAL_PROMPT=0` keeps git from waiting for input from
     *  the terminal; `GIT_OPTIONAL_LOCKS=0` turns off optional locks;
     *  `GIT_PAGER=cat` turns off the pager; `LC_ALL=C` fixes the language of the output;
     *  `GIT_LITERAL_PATHSPECS=1` makes git take paths literally.
     */
    private val baseEnv = mapOf(
        "GIT_TERMINAL_PROMPT" to "0",
        "GIT_OPTIONAL_LOCKS" to "0",
        "GIT_PAGER" to "cat",
        "LC_ALL" to "C",
        "GIT_LITERAL_PATHSPECS" to "1",
    )

    /**
     * Variables through which git moves the location of the repository, the working tree,
     * the index and the objects; they must not pass into a run's environment.
     */
    private val blockedNames = setOf(
        "GIT_DIR", "GIT_WORK_TREE", "GIT_COMMON_DIR", "GIT_INDEX_FILE",
        "GIT_OBJECT_DIRECTORY", "GIT_ALTERNATE_OBJECT_DIRECTORIES",
        "GIT_CEILING_DIRECTORIES", "GIT_DISCOVERY_ACROSS_FILESYSTEM",
    )

    fun isBlockedVar(name: String): Boolean {
        val n = name.uppercase()
        // The match ignores case. The prefix check covers GIT_CONFIG itself and every name that
        // starts with it, such as GIT_CONFIG_COUNT.
        return n in blockedNames || n.startsWith("GIT_CONFIG")
    }

    /**
     * [baseEnv] plus `GIT_CEILING_DIRECTORIES` set to the parent of the repository root, so that git
     * doesn't look for a repository above the project's root.
     */
    fun envFor(dir: File): Map<String, String> {
        // If no repository root is found, no ceiling is set and only baseEnv is used.
        val root = GitTrust.repoRoot(dir)?.parentFile
        return if (root == null) baseEnv
        else baseEnv + ("GIT_CEILING_DIRECTORIES" to root.path)
    }

    /** Runs git in [workTree]; when the repository's settings can't be used safely,
     *  git isn't started and exit code 126 is returned. */
    fun run(
        workTree: File,
        args: List<String>,
        binary: Boolean,
    ): ProcessOutput {
        // Git is never started on this path. The exit code 126 and the stderr message are produced
        // here.
        val command = prefix(workTree, args)
            ?: return ProcessOutput(126, "",
                "This repository's Git settings can't be used safely, so Dev Scenario runs no Git in it.")
        return ProcessRunner.run(command, timeout = timeout, envExtra = envFor(workTree), binary = binary,
            blocked = ::isBlockedVar)
    }

    /** The same as [run], but the output is returned as bytes. */
    fun runBytes(
        workTree: File,
        args: List<String>,
    ): ByteProcessOutput {
        val command = prefix(workTree, args)
            ?: return ByteProcessOutput(126, ByteArray(0),
                "This repository's Git settings can't be used safely, so Dev Scenario runs no Git in it.")
        return ProcessRunner.runBytes(command, timeout, envFor(workTree), ::isBlockedVar)
    }

    /** The command line `git <repository settings arguments> -C <workTree> <args>`; `null`
     *  when [GitConfigGuard] gave no settings arguments. */
    fun prefix(
        workTree: File,
        args: List<String>,
    ): List<String>? {
        // The config args come before -C, so git reads them as global options.
        val configArgs = GitConfigGuard.readRepoConfigArgs(workTree) ?: return null
        // For workTree /r and args [status] this gives git, the config args, -C /r, then status.
        return listOf("git") + configArgs + listOf("-C", workTree.path) + args
    }
}
