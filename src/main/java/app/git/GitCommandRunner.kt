package app.git

import ge.devtool.app.git.GitTrust
import ge.devtool.app.util.ProcessOutput
import ge.devtool.app.util.ProcessRunner
import java.io.File
import kotlin.time.Duration.Companion.seconds

/**
 * Единственная точка запуска `git` через [ProcessRunner] — чтобы окружение, таймаут и
 * проверка настроек репозитория были одинаковы для всех вызовов.
 */
object GitCommandRunner {

    /**
     * The same limit applies to every run and runBytes call.
     */
    private val timeout = 60.seconds

    /** Окружение каждого запуска: `GIT_TERMINAL_PROMPT=0` не даёт git ждать ввода с
     *  терминала; `GIT_OPTIONAL_LOCKS=0` отключает необязательные блокировки;
     *  `GIT_PAGER=cat` отключает пейджер; `LC_ALL=C` фиксирует язык вывода;
     *  `GIT_LITERAL_PATHSPECS=1` заставляет git понимать пути буквально.
     */
    private val baseEnv = mapOf(
        "GIT_TERMINAL_PROMPT" to "0",
        "GIT_OPTIONAL_LOCKS" to "0",
        "GIT_PAGER" to "cat",
        "LC_ALL" to "C",
        "GIT_LITERAL_PATHSPECS" to "1",
    )

    /**
     * Переменные, которыми git переопределяет расположение репозитория, рабочего дерева,
     * индекса и объектов — их нельзя пропускать в окружение запуска.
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
     * [baseEnv] плюс `GIT_CEILING_DIRECTORIES` на родителя корня репозитория, чтобы git
     * не искал репозиторий выше корня проекта.
     */
    fun envFor(dir: File): Map<String, String> {
        // If no repository root is found, no ceiling is set and only baseEnv is used.
        val root = GitTrust.repoRoot(dir)?.parentFile
        return if (root == null) baseEnv
        else baseEnv + ("GIT_CEILING_DIRECTORIES" to root.path)
    }

    /** Запускает git в [workTree]; если настройки репозитория нельзя использовать безопасно,
     *  git не запускается и возвращается код 126. */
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

    /** То же, что [run], но вывод возвращается байтами. */
    fun runBytes(
        workTree: File,
        args: List<String>,
    ): ByteProcessOutput {
        val command = prefix(workTree, args)
            ?: return ByteProcessOutput(126, ByteArray(0),
                "This repository's Git settings can't be used safely, so Dev Scenario runs no Git in it.")
        return ProcessRunner.runBytes(command, timeout, envFor(workTree), ::isBlockedVar)
    }

    /** Командная строка `git <аргументы настроек репозитория> -C <workTree> <args>`; `null`,
     *  если [GitConfigGuard] не дал аргументов настроек. */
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
