package app.git

import ge.devtool.app.util.ProcessOutput
import java.io.File

/**
 * Remembers the last result of `git show <rev>:<path>`. One entry is kept; misses
 * (`null`) are not remembered.
 */
class ShowCache {

    private var lastKey: Triple<String, String, String>? = null
    private var lastValue: String? = null

    /**
     * Returns the content of [path] at revision [rev], read through [git] in [dir]. Asking again
     * for the same directory, revision and path gives the remembered result. Returns `null`
     * when `git show` failed.
     */
    fun showAt(
        dir: File,
        rev: String,
        path: String,
        git: (File, List<String>) -> ProcessOutput,
    ): String? {
        return getOrCompute(dir.path, rev, path) { showRev, showPath ->
            git(dir, listOf("show", "$showRev:$showPath")).takeIf { it.isSuccess }?.stdout
        }
    }

    @Synchronized
    fun getOrCompute(
        dirPath: String,
        rev: String,
        path: String,
        compute: (String, String) -> String?,
    ): String? {
        val cacheKey = Triple(dirPath, rev, path)
        // lastKey is set only together with a non-null lastValue, so a cache hit never returns
        // null.
        if (cacheKey == lastKey) return lastValue
        // A null result returns early and keeps the previous entry, so the next identical request
        // runs git again.
        val computed = compute(rev, path) ?: return null
        lastKey = cacheKey
        lastValue = computed
        return computed
    }
}
