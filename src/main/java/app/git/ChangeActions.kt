/*
 * Groups one file-selection state and optional key with callbacks for discarding, opening and
 * selecting changes.
 */
package app.git

class ChangeActions(
    val item: FileSelectionState,
    val key: String?,
    val onDiscard: (GitFileChange) -> Unit,
    val onOpen: (String) -> Unit,
    val onSelect: (GitFileChange) -> Unit,
)
