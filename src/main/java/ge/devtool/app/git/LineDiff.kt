package ge.devtool.app.git

// Line-based diff: ordered regions where some are identical ("same") and some
// differ ("change").
data class LineDiff(
    val segments: List<DiffSegment>,
    /** Whether the original (base) file ended with a newline. */
    val baseEndsWithNewline: Boolean = true,
    /** Whether the editable working text ends with a newline. */
    val workingEndsWithNewline: Boolean = true,
) {
    val changes: List<DiffSegment.Change> get() = segments.filterIsInstance<DiffSegment.Change>()

    val endingsDiffer: Boolean get() = baseEndsWithNewline != workingEndsWithNewline

    /**
     * Reconstruct the *editable* file from the segments: same lines as-is, and for
     * each change region the new-side text. The trailing newline follows
     * `workingEndsWithNewline`; only a working text that has no lines at all
     * (an empty file) ignores it.
     */
    fun newText(): String {
        val sb = StringBuilder()
        for (seg in segments) when (seg) {
            is DiffSegment.Same -> seg.lines.forEach { sb.append(it).append('\n') }
            is DiffSegment.Change -> seg.new.forEach { sb.append(it).append('\n') }
        }
        // Only the last '\n' is dropped, so Same([a, b]) gives "a\nb".
        if (sb.isNotEmpty() && !workingEndsWithNewline) sb.setLength(sb.length - 1)
        return sb.toString()
    }

    /**
     * Partial revert: replace the [index]-th change region with its base/original
     * lines, leaving every other edit in place. Resets [workingEndsWithNewline] to
     * [baseEndsWithNewline] only when no later text remains after the reverted
     * change; otherwise it is kept. No-op if the index isn't a valid change.
     */
    fun revertChange(index: Int): LineDiff {
        // The index counts every segment, not a position in changes, so it is not the same as an
        // index into that list.
        val change = segments.getOrNull(index) as? DiffSegment.Change ?: return this
        // Only reset the trailing newline when nothing follows the reverted change
        // (it really is the last line); otherwise the remaining content's ending holds.
        val restEmpty = segments.drop(index + 1).all { it is DiffSegment.Same && it.lines.isEmpty() }
        val updated = segments.toMutableList()
        // The restored Same is not merged with its neighbours, so the positions of all other
        // segments stay as they were.
        updated[index] = DiffSegment.Same(change.old)
        return copy(segments = updated, workingEndsWithNewline = if (restEmpty) baseEndsWithNewline else workingEndsWithNewline)
    }

    companion object {
        fun ofStrings(oldText: String?, newText: String?): LineDiff =
            of(oldText.splitLines(), newText.splitLines()).copy(
                baseEndsWithNewline = oldText?.endsWith('\n') ?: true,
                workingEndsWithNewline = newText?.endsWith('\n') ?: true,
            )

        fun of(oldLines: List<String>, newLines: List<String>): LineDiff {
            // Trim the common prefix/suffix first so the DP runs only on the edited
            // middle.
            var pre = 0
            while (pre < oldLines.size && pre < newLines.size && oldLines[pre] == newLines[pre]) pre++
            var suf = 0
            // Bounded by size - pre so the suffix never reuses prefix lines. For old [a, a] and
            // new [a], pre is 1 and suf stays 0.
            while (suf < oldLines.size - pre && suf < newLines.size - pre &&
                oldLines[oldLines.size - 1 - suf] == newLines[newLines.size - 1 - suf]
            ) suf++

            val oldMid = oldLines.subList(pre, oldLines.size - suf)
            val newMid = newLines.subList(pre, newLines.size - suf)
            val out = ArrayList<DiffSegment>()
            if (pre > 0) out.add(DiffSegment.Same(oldLines.subList(0, pre)))

            val n = oldMid.size
            val m = newMid.size
            // The LCS table costs n*m, so very large middles are not aligned.
            if (n.toLong() * m > 2000L * 2000L) {
                // Absurdly large single middle: keep the user's edits, don't align.
                out.add(DiffSegment.Change(oldMid, newMid))
            } else {
                diffLines(oldMid, newMid, out)
            }

            if (suf > 0) out.add(DiffSegment.Same(oldLines.subList(oldLines.size - suf, oldLines.size)))
            // Merging keeps two segments of the same kind from ever being next to each other.
            return LineDiff(mergeAdjacent(out))
        }

        // LCS backtrack over already-trimmed middles.
        private fun diffLines(oldLines: List<String>, newLines: List<String>, out: MutableList<DiffSegment>) {
            val n = oldLines.size
            val m = newLines.size
            // dp[i][j] holds the LCS length of oldLines[i..] and newLines[j..]. Row n and column m
            // stay 0.
            val dp = Array(n + 1) { IntArray(m + 1) }
            for (i in n - 1 downTo 0) for (j in m - 1 downTo 0) {
                dp[i][j] = if (oldLines[i] == newLines[j]) dp[i + 1][j + 1] + 1
                           else maxOf(dp[i + 1][j], dp[i][j + 1])
            }
            var i = 0; var j = 0
            val same = ArrayList<String>(); val oldB = ArrayList<String>(); val newB = ArrayList<String>()
            while (i < n || j < m) {
                if (i < n && j < m && oldLines[i] == newLines[j]) {
                    flushChange(oldB, newB, out); same.add(oldLines[i]); i++; j++
                } else if (j < m && (i == n || dp[i][j + 1] >= dp[i + 1][j])) {
                    flushSame(same, out); newB.add(newLines[j]); j++
                } else {
                    flushSame(same, out); oldB.add(oldLines[i]); i++
                }
            }
            flushChange(oldB, newB, out); flushSame(same, out)
        }

        private fun flushSame(buf: MutableList<String>, out: MutableList<DiffSegment>) {
            // toList() copies the buffer before it is cleared and reused.
            if (buf.isNotEmpty()) { out.add(DiffSegment.Same(buf.toList())); buf.clear() }
        }
        private fun flushChange(old: MutableList<String>, new: MutableList<String>, out: MutableList<DiffSegment>) {
            if (old.isNotEmpty() || new.isNotEmpty()) out.add(DiffSegment.Change(old.toList(), new.toList()))
            old.clear(); new.clear()
        }

        private fun mergeAdjacent(segments: List<DiffSegment>): List<DiffSegment> {
            val out = ArrayList<DiffSegment>()
            for (seg in segments) {
                val last = out.lastOrNull()
                if (last is DiffSegment.Same && seg is DiffSegment.Same) {
                    out[out.lastIndex] = DiffSegment.Same(last.lines + seg.lines)
                } else if (last is DiffSegment.Change && seg is DiffSegment.Change) {
                    out[out.lastIndex] = DiffSegment.Change(last.old + seg.old, last.new + seg.new)
                } else {
                    out.add(seg)
                }
            }
            return out
        }

        /**
         * "a\nb\n" and "a\nb" both give [a, b]. A lone "\n" gives one empty line, while null or ""
         * gives no lines.
         */
        private fun String?.splitLines(): List<String> =
            if (isNullOrEmpty()) emptyList() else removeSuffix("\n").split('\n')
    }
}
