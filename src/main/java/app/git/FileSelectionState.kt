package app.git

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.git.GitFileChange.ChangeKind

/**
 * Selection model for the changed-file list.
 *
 * [labelsProvider] maps changed-file paths to a label. A labelled path counts
 * as selected exactly when its label is in the selection.
 */
@Stable
class FileSelectionState(
    initialFiles: List<GitFileChange>,
    private val labelsProvider: (List<GitFileChange>) -> Map<String, String>,
) {
    // path -> label; refreshed on every [refresh].
    private var labels = labelsProvider(initialFiles)

    /**
     * Untracked files start unselected; every other initial file starts selected.
     */
    private var selected by mutableStateOf(
        expandLabels(
            initialFiles.filter { it.change != ChangeKind.Untracked }
                .map { it.path }.toSet(),
        ),
    )

    // Paths the selection has accounted for already, so newly appearing
    // files only become selected the first time they show.
    private var knownPaths by mutableStateOf(
        initialFiles.map { it.path }.toSet(),
    )

    val selectedPaths: Set<String> get() = selected

    /**
     * Apply [newFiles] from the data source: newly appearing tracked files
     * become selected, paths that are no longer present are deselected.
     */
    fun refresh(newFiles: List<GitFileChange>) {
        val currentPaths = newFiles.map { it.path }.toSet()
        val newlySelected = newFiles
            .filter { it.path !in knownPaths && it.change != ChangeKind.Untracked }
            .map { it.path }
        // Labels are rebuilt before expanding, so the new files' labels apply.
        labels = labelsProvider(newFiles)
        // Intersecting with currentPaths drops files that disappeared.
        selected = expandLabels((selected.intersect(currentPaths) + newlySelected))
        // A path that vanishes and later returns counts as new again.
        knownPaths = currentPaths
    }

    fun isSelected(path: String): Boolean = path in selected

    fun toggle(path: String) {
        selected = expandLabels(if (path in selected) selected - path else selected + path)
    }

    /**
     * Drops the labelled paths from [paths] and adds back every path whose
     * label is among the rest, so the files of a label are selected together.
     */
    private fun expandLabels(paths: Set<String>): Set<String> {
        // These are the unlabelled entries, which may include label names themselves.
        val presentLabels = paths - labels.keys
        return presentLabels + labels.filterValues { it in presentLabels }.keys
    }

    /** Checkbox state for a group header covering [paths]: on, indeterminate, or off. */
    fun selectionState(paths: Set<String>): Boolean? = when {
        // An empty paths set is contained in anything, so it reports true.
        selected.containsAll(paths) -> true
        selected.any { it in paths } -> null
        else -> false
    }

    fun toggleAll(paths: Set<String>) {
        // This clears or replaces the whole selection, not only the given paths.
        selected = expandLabels(if (selected.containsAll(paths)) emptySet() else paths)
    }
}
