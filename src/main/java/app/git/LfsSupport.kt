package app.git

import ge.devtool.app.util.ProcessOutput
import java.io.File

/** Uploads the LFS objects of a repository with `git lfs push`. */
object LfsSupport {
    /**
     * Pushes the LFS objects of HEAD to [remote]. Returns the failed output,
     * or null on success, when the repository doesn't use LFS, or when
     * `git lfs version` fails.
     */
    fun pushLfsObjects(
        dir: File,
        remote: String,
        run: (File, List<String>) -> ProcessOutput,
    ): ProcessOutput? {
        // The file check comes first, so a repository without LFS attributes never starts git.
        if (!hasLfsAttributes(dir)) return null
        // The attributes alone don't mean git-lfs is installed.
        if (!run(dir, listOf("lfs", "version")).isSuccess) return null
        // Only the objects reachable from HEAD are pushed.
        val output = run(dir, listOf("lfs", "push", remote, "HEAD"))
        // Success also maps to null, so callers can't tell a push from a skip.
        return output.takeUnless { it.isSuccess }
    }

    /** True when `.gitattributes` is a readable file that configures the `filter=lfs` driver. */
    private fun hasLfsAttributes(dir: File): Boolean =
        File(dir, ".gitattributes").let { it.isFile && runCatching { it.readText().contains("filter=lfs") }.getOrDefault(false) }
}
