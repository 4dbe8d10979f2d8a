package app.git

import kotlin.comparisons.compareBy

/**
 * Builds the change list rows for mock files: all parsed mock files are gathered into one
 * section placed at the row of the first mock file; other rows keep their own labels.
 */
internal object MockMatcher {

    // Case-insensitive order, ties broken by natural order.
    private val nameOrder =
        Comparator<String> { a, b -> String.CASE_INSENSITIVE_ORDER.compare(a, b) }
            .thenComparing(Comparator.naturalOrder())

    /**
     * Rows keep the order of allRows, except that mock files collapse into one section. A row is
     * unchecked when its file path is in paths; a header row with no file is always checked.
     */
    fun buildRows(
        allRows: List<GitFileChange>,
        prefix: String,
        membership: Map<String, List<String>>,
        paths: Set<String>,
    ): List<ChangeRow> {
        val parsed = allRows.mapNotNull { row ->
            MockFile.parse(row.path.removePrefix(prefix))?.let { it to row }
        }
        // With no mock files, every row is plain and the order is unchanged.
        if (parsed.isEmpty()) return allRows.map { it.toRow(prefix, paths) }

        // The first mock file's row holds the whole mock section; every other mock file
        // is dropped from its own position.
        val canonical = parsed.first().second
        val matchedPaths = parsed.mapTo(HashSet()) { it.second.path }
        return allRows.flatMap { row ->
            when {
                // Identity rather than equality, so only this exact entry expands into the
                // section.
                row === canonical ->
                    collectRows(parsed, membership).map { item ->
                        item.copy(checkbox = item.file?.path?.let { it !in paths } ?: true)
                    }
                // Removed by path, so any other row sharing a mock file's path is dropped too.
                row.path in matchedPaths -> emptyList()
                else -> listOf(row.toRow(prefix, paths))
            }
        }
    }

    /**
     * Maps each response file path to the path of the rule file with the same name.
     * Conflicted files are skipped.
     */
    fun ruleResponses(
        allRows: List<GitFileChange>,
        prefix: String,
    ): Map<String, String> {
        val candidates = allRows
            .filter { it.change != GitFileChange.ChangeKind.Conflict }
            .mapNotNull { row ->
                val parsed = MockFile.parse(row.path.removePrefix(prefix))
                if (parsed == null) null else parsed to row.path
            }
        val paths = candidates
            .filter { it.first.kind == MockFile.Kind.Rule }
            .associate { it.first.name to it.second }
        // Responses with no rule file of the same name are left out.
        return candidates
            .filter { it.first.kind == MockFile.Kind.Response }
            .mapNotNull { (file, responsePath) ->
                paths[file.name]?.let { responsePath to it }
            }
            .toMap()
    }

    private fun collectRows(
        parsed: List<Pair<MockFile, GitFileChange>>,
        membership: Map<String, List<String>>,
    ): List<ChangeRow> {
        val groups: Map<String, Pair<MockFile, GitFileChange>> = parsed
            .filter { it.first.kind == MockFile.Kind.Group }.associateBy { it.first.name }
        val index = GroupIndex(parsed)

        return buildList {
            // Every name with a changed group file or a declared membership gets a section,
            // in sorted order.
            (groups.keys + membership.keys).sortedWith(nameOrder).forEach { name ->
                val children = membership[name].orEmpty().filter { index.tryClaim(it) }
                val group = groups[name]
                if (group == null && children.isEmpty()) return@forEach
                // Without a changed group file, the header row has no file.
                add(
                    ChangeRow(
                        group?.second,
                        ChangedFileLabel.fromMock(group?.first ?: MockFile(MockFile.Kind.Group, name)),
                    ),
                )
                children.forEach { addAll(index.rowsFor(it, depth = 1)) }
            }
            // Whatever the lists did not claim.
            index.unclaimedNames().forEach { addAll(index.rowsFor(it, depth = 0)) }
        }
    }

    private fun GitFileChange.toRow(prefix: String, paths: Set<String>) =
        ChangeRow(this, ChangedFileLabel.parse(path.removePrefix(prefix)), checkbox = path !in paths)

    /**
     * Non-group mock files by name; each name can be claimed once.
     */
    private class GroupIndex(parsed: List<Pair<MockFile, GitFileChange>>) {
        // Kinds sort in declaration order, so the rule comes before its responses.
        private val groups: Map<String, List<Pair<MockFile, GitFileChange>>> = parsed
            .filter { it.first.kind != MockFile.Kind.Group }
            .groupBy { it.first.name }
            .mapValues { (_, rows) ->
                // Rule first, then responses by number.
                rows.sortedWith(
                    compareBy({ it.first.kind }, { it.first.number }),
                )
            }
        private val seen = HashSet<String>()

        // containsKey runs first, so names without changed files are never recorded as claimed.
        fun tryClaim(name: String): Boolean = groups.containsKey(name) && seen.add(name)

        // This claims the names it returns, so a second call yields an empty list.
        fun unclaimedNames(): List<String> =
            groups.keys.filter { tryClaim(it) }.sortedWith(nameOrder)

        fun rowsFor(name: String, depth: Int): List<ChangeRow> {
            val rows = groups.getValue(name)
            // When the name has a rule file, its responses are nested one level below it.
            val levelLabeled = rows.first().first.kind == MockFile.Kind.Rule
            return rows.map { (mock, row) -> when {
                mock.kind == MockFile.Kind.Rule -> ChangeRow(row, ChangedFileLabel.fromMock(mock), depth)
                // Under a rule at depth 1, its responses sit at depth 2.
                levelLabeled -> ChangeRow(row, ChangedFileLabel.responseLabel(mock), depth + 1)
                else -> ChangeRow(row, ChangedFileLabel.fromMock(mock), depth)
            } }
        }
    }
}
