/*
 * Builds a name and location for a changed path: mock files are labelled by kind, others by file
 * name before its first dot, with the directories after the first segment as location, so
 * a/b/c/x.kt gives x and b/c.
 */
package app.git

internal data class ChangedFileLabel(
    val name: String,
    val where: String,
) { companion object {
    /** Parse a repo-relative path into a [ChangedFileLabel]. */
    fun parse(path: String): ChangedFileLabel {
        MockFile.parse(path)?.let { return fromMock(it) }
        // other paths: file name without extension as name.
        return ChangedFileLabel(
            name = path.substringAfterLast('/').substringBefore('.'),
            where = path.substringAfter('/', "").substringBeforeLast('/', ""),
        )
    }

    fun fromMock(mock: MockFile): ChangedFileLabel {
        val name = mock.name
        val where = when (mock.kind) {
            // Number 1 reads plainly; others append it, as mock response 2.
            MockFile.Kind.Response -> if (mock.number == 1) "mock response"
            else "mock response ${mock.number}"

            MockFile.Kind.Rule -> "mock rule"
            MockFile.Kind.Group -> "mock group"
        }
        return ChangedFileLabel(name, where)
    }

    fun responseLabel(mock: MockFile): ChangedFileLabel {
        return ChangedFileLabel(if (mock.number == 1) "Response" else "Response ${mock.number}", "")
    }
}
}
