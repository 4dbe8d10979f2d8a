package app.git

import app.git.GitFileChange.ChangeKind
import app.git.GitProject.LogEntry

/** Parses git porcelain, branch and log output into plain data. */
object GitOutputParser {

    /** Parses NUL-delimited porcelain status output. */
    fun parseStatus(raw: String): GitStatus {
        var head: String? = null
        var branch: String? = null
        var upstream: String? = null
        var ahead = 0
        var behind = 0
        val changes = mutableListOf<GitFileChange>()
        // Split on NUL, so paths with spaces or newlines stay intact; a rename takes two
        // consecutive fields.
        val fields = raw.split('\u0000')
        var i = 0
        while (i < fields.size) {
            val field = fields[i]
            when {
                field.startsWith("# branch.oid ") -> head = field.removePrefix("# branch.oid ").let {
                    // "(initial)" means there is no commit yet, so head and its short form are
                    // both null.
                    if (it == "(initial)") null else it
                }
                field.startsWith("# branch.head ") -> branch = field.removePrefix("# branch.head ").let {
                    if (it == "(detached)") null else it
                }
                field.startsWith("# branch.upstream ") -> upstream = field.removePrefix("# branch.upstream ")
                field.startsWith("# branch.ab ") -> {
                    val parts = field.removePrefix("# branch.ab ").split(' ')
                    // "+3 -1" gives ahead 3 and behind 1. A missing or unparsable count falls back
                    // to 0.
                    ahead = parts.getOrNull(0)?.removePrefix("+")?.toIntOrNull() ?: 0
                    behind = parts.getOrNull(1)?.removePrefix("-")?.toIntOrNull() ?: 0
                }
                field.startsWith("1 ") -> {
                    // 1 XY sub mH mI mW hH hI path
                    val parts = field.split(' ', limit = 9)
                    // The split limit keeps a path with spaces whole in the last part.
                    changes += GitFileChange(parts[8], detectChangeType(parts[1]))
                }
                field.startsWith("2 ") -> {
                    // 2 XY sub mH mI mW hH hI score path\0origPath
                    val parts = field.split(' ', limit = 10)
                    // The original path is null when the output ends before its field.
                    changes += GitFileChange(parts[9], ChangeKind.Renamed, fields.getOrNull(i + 1))
                    // Skips the original-path field so it is not read as an entry of its own.
                    i++ // next field is the original path
                }
                field.startsWith("u ") -> {
                    // u XY sub m1 m2 m3 mW h1 h2 h3 path
                    val parts = field.split(' ', limit = 11)
                    changes += GitFileChange(parts[10], ChangeKind.Conflict)
                }
                field.startsWith("? ") -> changes += GitFileChange(field.removePrefix("? "), ChangeKind.Untracked)
                // '!' and other lines are ignored
            }
            i++
        }
        // The short form is the first 7 characters of the full oid, which is also passed
        // unshortened.
        return GitStatus(
            branch, head?.take(7), upstream, ahead, behind, changes, head
        )
    }

    /** Maps a porcelain XY code to a change kind. */
    private fun detectChangeType(xy: String): ChangeKind = when {
        // Checks run in order, so a code holding both 'A' and 'D' counts as Added.
        xy.contains('A') -> ChangeKind.Added
        xy.contains('D') -> ChangeKind.Deleted
        xy.contains('R') -> ChangeKind.Renamed
        else -> ChangeKind.Modified
    }

    /** Parses tab-separated branch lines: ref, upstream, tracking info, commit time. */
    fun parseBranches(raw: String): List<GitBranch> {
        val branches = mutableListOf<GitBranch>()
        for (line in raw.lines().filter { it.isNotBlank() }) {
            // Padding to four fields lets a short line index all four parts; missing values end up
            // blank.
            val parts = (line.split('\t') + listOf("", "", "", "")).take(4)
            val refName = parts[0]
            val upstream = parts[1]
            val track = parts[2]
            val time = parts[3]
            val isRemote = refName.startsWith("refs/remotes/")
            val name = refName.removePrefix("refs/heads/").removePrefix("refs/remotes/")
            if (isRemote && name.endsWith("/HEAD")) continue   // origin/HEAD is noise, skip it
            branches += GitBranch(
                name = name,
                isRemote = isRemote,
                upstream = upstream.ifBlank { null },
                ahead = Regex("ahead (\\d+)").find(track)?.groupValues?.get(1)?.toInt() ?: 0,
                behind = Regex("behind (\\d+)").find(track)?.groupValues?.get(1)?.toInt() ?: 0,
                lastCommitEpochSec = time.trim().toLongOrNull() ?: 0L,
            )
        }
        return branches
    }

    fun parseLog(raw: String): List<LogEntry> {
        val entries = mutableListOf<LogEntry>()
        // Records are split on the record separator and header fields on the unit separator.
        for (record in raw.split('\u001e').filter { it.isNotBlank() }) {
            val lines = record.trim('\n').lines()
            val header = lines.first().split('\u001f')
            // A record with fewer than four header fields is skipped without an error.
            if (header.size < 4) continue   // skip records with too few header fields
            val files = lines.drop(1).filter { it.isNotBlank() }.map { file ->
                val t = file.split('\t')
                val status = t[0].take(1)
                // "R100\told\tnew" becomes "R old → new"; only the first status letter is kept.
                if (t.size >= 3) "$status ${t[1]} → ${t[2]}"   // rename/copy: status, old path, new path
                else "$status ${t.getOrNull(1) ?: ""}"
            }
            // Subject may itself contain the separator; everything after it rejoined.
            val subject = header.drop(3).joinToString("\u001f")
            entries += LogEntry(
                hash = header[0],
                date = header[1],
                author = header[2],
                subject = subject,
                files = files,
            )
        }
        return entries
    }

    /** Splits a NUL-delimited blob into its non-empty fields. */
    fun splitNul(raw: String): List<String> = raw.split('\u0000').filter { it.isNotEmpty() }

    /** Whether this `push` output reports a rejection. */
    fun isPushRejected(text: String): Boolean =
        listOf("[rejected]", "non-fast-forward", "fetch first", "Updates were rejected").any { it in text }
}
