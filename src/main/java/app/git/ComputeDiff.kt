/*
 * Builds a LineDiff from a file's base and working text when invoked; the scope is unused.
 */
package app.git

import ge.devtool.app.git.LineDiff
import kotlinx.coroutines.CoroutineScope

internal class ComputeDiff(
    private val sides: GitProject.FileSides,
) : suspend (CoroutineScope) -> LineDiff {
    override suspend fun invoke(scope: CoroutineScope): LineDiff =
        LineDiff.ofStrings(sides.base, sides.working)
}
