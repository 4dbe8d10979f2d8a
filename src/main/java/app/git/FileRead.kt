/*
 * Pairs a file's loaded sides with a staleness message for one change.
 */
package app.git

internal data class FileRead(val sides: GitProject.FileSides?, val stale: String?) {
    /**
     * Usable only if nothing is stale, both sides loaded, and the change is not a conflict.
     */
    fun isUsable(change: GitFileChange) = stale == null && sides?.base != null && sides.working != null && change.change != GitFileChange.ChangeKind.Conflict
}
