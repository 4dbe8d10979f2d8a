package ge.devtool.app.git

import app.git.GitTrustStore

import ge.devtool.app.storage.AppPaths

import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.attribute.BasicFileAttributes

/** Decides which Git repositories are trusted. */
interface GitTrust {
    fun isTrustedRepo(root: File): Boolean

    fun markTrusted(file: File): Boolean

    fun isTrustedPath(path: File): Boolean {
        // A path with no .git entry at or above it counts as trusted.
        val root = repoRoot(path) ?: return true
        // A root whose .git marker fails these checks is never trusted, even if stored.
        return repoProblem(root) == null && isTrustedRepo(root)
    }

    fun trustRepo(root: File)

    companion object {
        // Built on the first getInstance call; lazy synchronizes by default.
        private val store =
            lazy {
                GitTrustStore(AppPaths.dataDir)
            }

        /** The shared trust store. */
        fun getInstance(): GitTrust = store.value

        /** The nearest directory at or above [path] that has a .git entry. */
        fun repoRoot(path: File): File? =
            generateSequence(path.canonicalOrAbsolutePath()) { it.parentOrNull() }
                .firstOrNull { root -> Files.exists(File(root, ".git").toPath(), LinkOption.NOFOLLOW_LINKS) }

        // Keeps the upward walk going when canonical resolution fails.
        private fun java.io.File.canonicalOrAbsolutePath(): java.io.File =
            try {
                canonicalFile
            } catch (_: IOException) {
                absoluteFile
            }

        /** Returns why [root] is no Git repository, or null when it is one. */
        internal fun repoProblem(root: File): String? {
            val markerPath = File(root, ".git").toPath()
            val attrs =
                runCatching {
                    // NOFOLLOW_LINKS reports a symlinked .git as a link, which is rejected below;
                    // an unreadable marker gives null.
                    Files.readAttributes(
                        markerPath,
                        BasicFileAttributes::class.java,
                        LinkOption.NOFOLLOW_LINKS,
                    )
                }.getOrNull()
            val marker = markerPath.toFile()
            val valid =
                when {
                    attrs == null || attrs.isSymbolicLink -> false
                    attrs.isDirectory -> File(marker, "HEAD").isFile && File(marker, "objects").isDirectory && File(marker, "refs").isDirectory
                    attrs.isRegularFile ->
                        runCatching {
                            // An empty file gives null from readLine, so it is rejected.
                            marker.bufferedReader().use { reader -> reader.readLine() }?.startsWith("gitdir:") ?: false
                        }.getOrDefault(false)
                    else -> false
                }
            return if (valid) null else "${marker.path} isn't a Git repository."
        }

        /** The first of [file] and its parents that is a symbolic link, or null when none is. */
        fun unsafeChainSegment(file: File): File? =
            generateSequence(file.absoluteFile) { it.parentOrNull() }.firstOrNull { Files.isSymbolicLink(it.toPath()) }

        // Null at the filesystem root ends the upward walk.
        private fun File.parentOrNull(): File? = parentFile
    }
}
