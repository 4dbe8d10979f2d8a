/*
 * Calls trustRepo on the held repository when invoked, ignoring the scope argument.
 */
package app.git

import kotlinx.coroutines.CoroutineScope

internal class TrustRepoAction(private val repo: GitProject) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        repo.trustRepo()
    }
}
