/*
 * Pairs an optional file change with its label, depth and checkbox flag.
 */
package app.git

internal data class ChangeRow(
    val file: GitFileChange?,
    val label: ChangedFileLabel,
    val depth: Int = 0,
    val checkbox: Boolean = true,
)
