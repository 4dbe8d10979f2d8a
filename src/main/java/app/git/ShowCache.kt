package app.git

import ge.devtool.app.util.ProcessOutput
import java.io.File

/**
 * Запоминает последний результат `git show <rev>:<path>`. Хранится одна запись; промахи
 * (`null`) не запоминаются.
 */
class ShowCache {

    private var lastKey: Triple<String, String, String>? = null
    private var lastValue: String? = null

    /**
     * Возвращает содержимое [path] в ревизии [rev], читая его через [git] в [dir]. Повторный
     * запрос того же каталога, ревизии и пути отдаёт запомненный результат. Возвращает `null`,
     * если `git show` завершился с ошибкой.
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
