package app.git

import app.git.GitFileChange.ChangeKind

internal object CommitLabels {

    /**
     * True when a commit may run: [isBusy] is off, there is something to
     * commit, a message or amend is given, and no file is in conflict.
     */
    fun canCommit(
        isBusy: Boolean,
        selected: List<GitFileChange>,
        allFiles: List<GitFileChange>,
        commitState: CommitMessageState,
        repoState: RepoState.Repo,
    ): Boolean {
        // The checks run in order, and any failing one returns false.
        if (isBusy) return false
        // A merge or amend counts as a commit even with no files selected.
        val isCommit =
            selected.isNotEmpty() || commitState.amend || repoState.merging
        if (!isCommit) return false
        // Amend allows a blank message, reusing the existing one.
        if (commitState.message.isBlank() && !commitState.amend) return false
        return allFiles.none { it.change == ChangeKind.Conflict }
    }

    fun commitLabel(repoState: RepoState.Repo, isAmend: Boolean, count: Int): String {
        return when {
            // Merge takes precedence over amend, and a count of 0 shows no number.
            repoState.merging -> "Commit merge"
            isAmend -> "Amend"
            count == 0 -> "Commit"
            else -> "Commit $count"
        }
    }

    /**
     * Group Changes by the first path segment after [prefix]. Files directly
     * under [prefix] group under the empty string. Groups are sorted by their
     * name ignoring case, and files within groups by lower-cased path.
     */
    fun groupByDirectory(
        items: List<GitFileChange>,
        prefix: String,
    ): List<Pair<String, List<GitFileChange>>> {
        val groups = LinkedHashMap<String, MutableList<GitFileChange>>()
        for (change in items) {
            // removePrefix leaves the path unchanged when it lacks prefix.
            val rel = change.path.removePrefix(prefix)
            // With prefix "src/", "src/app/Main.kt" groups under "app" and "src/README" under "".
            val dir = if (rel.contains('/')) rel.substringBefore('/') else ""
            groups.getOrPut(dir) { mutableListOf() }.add(change)
        }

        // The exact key breaks case-insensitive ties, so "App" sorts before "app" every time.
        return groups.entries
            .sortedWith(EntryKeyComparator(String.CASE_INSENSITIVE_ORDER).thenBy { it.key })
            .map { (dir, list) ->
                dir to list.sortedBy { it.path.lowercase() }
            }
    }

    private class EntryKeyComparator(
        private val comparator: Comparator<String>,
    ) : Comparator<Map.Entry<String, List<GitFileChange>>> {
        override fun compare(
            o1: Map.Entry<String, List<GitFileChange>>?,
            o2: Map.Entry<String, List<GitFileChange>>?
        ): Int {
            return comparator.compare(o1!!.key, o2!!.key)
        }
    }
}
