/*
 * Builds split side-by-side rows from a line diff of a pair of texts.
 */
package app.git

import ge.devtool.app.git.LineDiff
import kotlinx.coroutines.CoroutineScope

internal class DiffComputer(val pair: Pair<String, String>) {
    suspend fun collectDiff(scope: CoroutineScope) =
        toSplitRows(LineDiff.ofStrings(pair.first, pair.second))
}
