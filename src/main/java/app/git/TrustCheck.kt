/*
 * If the repository is trusted, calls onTrusted; otherwise sets the flag to true.
 */
package app.git

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class TrustCheck(
    private val repo: GitProject,
    private val onTrusted: (() -> Unit) -> Unit,
    private val flag: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (repo.isTrusted()) onTrusted(::doNothing) else setFlag(flag, true)
    }

    /**
     * Empty callback handed to onTrusted.
     */
    private fun doNothing() {}
}
