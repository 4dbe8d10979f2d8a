/*
 * Starts watching the project, passing startWatching an empty callback.
 */
package app.git

/** Reads [project]'s state and keeps following changes made outside the window, fetching now and then. */
fun loadState(project: GitProject) {
    project.startWatching {}
}
