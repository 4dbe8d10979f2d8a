/*
 * Locates the app's data folder and the per-repository wire map files inside it.
 */
package ge.devtool.app.storage

import java.io.File

/** Where the app keeps its files. */
object AppPaths {

    /** The `devtool.dataDir` system property when set, else `~/.devtool`; created on first use. */
    val dataDir: File by lazy {
        val dir = System.getProperty("devtool.dataDir")?.let(::File)
            ?: File(System.getProperty("user.home"), ".devtool")
        // Runs once, inside lazy, when dataDir is first read.
        dir.mkdirs()
        dir
    }

    /** The JSON wire map of the repository known as [repoKey]. */
    fun wireMapFile(repoKey: String): File = dataDir.resolve("wire").resolve("$repoKey.json")
}
