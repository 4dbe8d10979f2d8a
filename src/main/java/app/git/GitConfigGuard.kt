/*
 * Builds the `-c` arguments that git commands are run with: a fixed set of hardening settings,
 * plus per-repository overrides that blank or replace local and worktree config keys which name a
 * program to run. readRepoConfigArgs lists the repository config with the fixed settings already
 * applied. It passes the NUL-separated listing to parseConfigOverrides, which maps each key
 * through commandsForConfig. It returns null to refuse the repository when the listing fails, when
 * an LFS extension or transfer key is present, or when an overridable key contains '='. The hooks
 * directory is resolved once and shared by every call.
 */
package app.git

import ge.devtool.app.storage.AppLogger
import ge.devtool.app.storage.AppPaths
import ge.devtool.app.util.ProcessOutput
import ge.devtool.app.util.ProcessRunner
import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Repository Git config is untrusted input. Keep Git config visibility but strip
 * command-execution sinks.
 */
object GitConfigGuard {

    /**
     * Creates the directory and limits it to the owner where POSIX permissions exist. It returns
     * the directory only if it ends up empty. Any exception is logged and gives null, so the
     * caller falls back to a temporary directory.
     */
    private fun prepareEmptyDir(directory: File): File? {
        return runCatching {
            Files.createDirectories(directory.toPath())
            if (directory.toPath().fileSystem.supportedFileAttributeViews().contains("posix")) {
                Files.setPosixFilePermissions(
                    directory.toPath(),
                    PosixFilePermissions.fromString("rwx------"),
                )
            }
            // A non-empty directory is rejected, because core.hooksPath must point at a folder
            // with no hooks in it.
            directory.takeIf { it.isDirectory && it.list()?.isEmpty() == true }
        }.onFailure { throwable ->
            AppLogger.w("GitConfigGuard", "Couldn't prepare ${directory.path}: ${throwable.javaClass.simpleName}")
        }.getOrNull()
    }

    private fun createTempHooksDir(): File {
        // The owner-only permission is applied as the temp directory is created, not afterwards.
        val attrs = if (java.nio.file.FileSystems.getDefault().supportedFileAttributeViews().contains("posix")) {
            arrayOf(PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rwx------")))
        } else {
            emptyArray()
        }
        val directory = Files.createTempDirectory("git-no-hooks", *attrs).toFile()
        // deleteOnExit removes the directory only if it is still empty at exit.
        directory.deleteOnExit()
        return directory
    }

    /**
     * Computed on the first safeConfigArgs call and reused for the rest of the process.
     */
    private val hooksDir: File by lazy {
        prepareEmptyDir(AppPaths.dataDir.resolve("git-no-hooks")) ?: createTempHooksDir()
    }

    fun safeConfigArgs(): List<String> = listOf(
        "-c", "core.fsmonitor=false",
        "-c", "core.hooksPath=${hooksDir.path}",
        "-c", "protocol.ext.allow=never",
        "-c", "safe.bareRepository=explicit",
        "-c", "fetch.recurseSubmodules=false",
        "-c", "submodule.recurse=false",
        "-c", "diff.ignoreSubmodules=all",
    )

    /**
     * Reads the effective repo config and returns `safeConfigArgs` plus the overrides, or `null` to
     * refuse (failed listing or a setting that can't be overridden). The listing command is injectable.
     */
    fun readRepoConfigArgs(
        dir: File,
        runConfigOnly: (List<String>) -> ProcessOutput = { projectConfigOnlyRunner(dir, it) },
    ): List<String>? {
        val base = safeConfigArgs()
        // The base settings also apply to this listing run. `--includes` follows included files,
        // and `--show-scope` adds the scope field that parseConfigOverrides filters on.
        val listed = runConfigOnly(base + listOf("-C", dir.path, "config", "--includes", "--null", "--list", "--show-scope"))
        if (!listed.isSuccess) {
            AppLogger.w("GitConfigGuard", "Couldn't list the Git config in a project folder; not running git there")
            return null
        }
        val overrides = parseConfigOverrides(listed.stdout) ?: return null
        return base + overrides
    }

    private fun projectConfigOnlyRunner(dir: File, args: List<String>): ProcessOutput =
        ProcessRunner.run(
            listOf("git") + args,
            timeout = 10.toDuration(DurationUnit.SECONDS),
            envExtra = GitCommandRunner.envFor(dir),
            blocked = GitCommandRunner::isBlockedVar,
        )

    /** `git config --null --list --show-scope`: records of `SCOPE NUL key NL value NUL`; original key case kept. */
    fun parseConfigOverrides(stdout: String): List<String>? {
        val result = LinkedHashSet<String>()
        val fields = stdout.split('\u0000')
        // Fields come in (scope, record) pairs, and the trailing NUL leaves an empty last field
        // that `size - 1` excludes. For example, "local\0core.askpass\nx\0" splits into three
        // fields, so only index 0 is visited.
        for (index in 0 until fields.size - 1 step 2) {
            // Settings from other scopes, such as global or system, are left untouched.
            if (fields[index] !in repoScopes) continue
            val record = fields[index + 1]
            // A record with no newline makes the whole record the key, with an empty value.
            val key = record.substringBefore('\n')
            val commands = key.commandsForConfig(record.substringAfter('\n', ""))
            if (lfsExtensionConfigPattern.matches(key.lowercase())) return null
            // `-c` splits at the first '=', so such a key can't be overridden.
            if (commands != null && '=' in key) return null
            // The LinkedHashSet drops repeated overrides and keeps first-seen order, e.g.
            // core.gitproxy set twice yields one protocol.git.allow=never.
            commands?.let(result::addAll)
        }
        if (result.isNotEmpty()) {
            AppLogger.i("GitConfigGuard", "Overriding ${result.size} command settings in a repository's config")
        }
        // For example, ["core.askpass="] becomes ["-c", "core.askpass="].
        return result.flatMap { listOf("-c", it) }
    }

    private fun String.commandsForConfig(value: String): List<String>? {
        val rawKey = this
        // Matching uses the lowercased key, while the emitted override keeps the key's own case.
        val key = lowercase()
        return when {
            filterConfigPattern.matches(key) -> {
                // An lfs filter whose value is one of the known git-lfs commands is kept. Any
                // other filter is blanked and marked not required, e.g. filter.foo.smudge gives
                // "filter.foo.smudge=" and "filter.foo.required=false".
                if (filterConfigPattern.find(key)!!.groupValues[1] == "lfs" && value in lfsFilterCommands) null
                else listOf("$rawKey=", "${rawKey.substringBeforeLast('.')}.required=false")
            }
            commandConfigPatterns.any { it.matches(key) } -> listOf("$rawKey=")
            key in gpgProgramOverrides -> listOf("$rawKey=${gpgProgramOverrides.getValue(key)}")
            key == "core.sshcommand" -> listOf("$rawKey=ssh")
            key == "core.gitproxy" -> listOf("protocol.git.allow=never") // cut off the transport instead of the proxy command
            // A custom upload or receive pack program only matters for local transports, so the
            // file protocol is disallowed.
            remotePackDirectionPattern.matches(key) -> listOf("protocol.file.allow=never")
            else -> null
        }
    }

    // Signing program settings are reset to plain program names.
    private val gpgProgramOverrides = mapOf(
        "gpg.program" to "gpg",
        "gpg.openpgp.program" to "gpg",
        "gpg.x509.program" to "gpgsm",
        "gpg.ssh.program" to "ssh-keygen",
    )
    private val repoScopes = setOf("local", "worktree")
    /**
     * Exact values only; any other argument makes the lfs filter be overridden.
     */
    private val lfsFilterCommands = setOf(
        "git-lfs clean -- %f",
        "git-lfs smudge -- %f",
        "git-lfs smudge --skip -- %f",
        "git-lfs filter-process",
        "git-lfs filter-process --skip",
    )

    private val commandConfigPatterns: List<Regex> = listOf(
        Regex("""^diff\..*\.(command|textconv)$"""),
        Regex("""^diff\.external$"""),
        Regex("""^merge\..*\.driver$"""),
        Regex("""^credential\.(.*\.)?helper$"""), // bare credential.helper plus per-URL helpers
        Regex("""^core\.(askpass|alternaterefscommand)$"""),
        Regex("""^remote\..*\.vcs$"""),
        Regex("""^gpg\.ssh\.defaultkeycommand$"""),
    )
    private val filterConfigPattern = Regex("""^filter\.(.*)\.(clean|smudge|process)$""")

    private val lfsExtensionConfigPattern = Regex("""^lfs\.(extension|customtransfer)\..*|^lfs\.standalonetransferagent$""")

    private val remotePackDirectionPattern = Regex("""^remote\..*\.(uploadpack|receivepack)$""")
}
