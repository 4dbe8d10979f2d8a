/*
 * Turns a repository's changed files into decorations keyed by ids read from a per-repository wire
 * map. The map is decoded from a JSON file on every call, so each lookup sees the file's current
 * contents. Non-repository states produce no decorations.
 */
package app.git

import ge.devtool.app.model.wireJson
import ge.devtool.app.storage.AppPaths

data class GitDecorations(val byKey: Map<String, GitFileChange.ChangeKind> = emptyMap()) {
    companion object {
        fun fromChanges(repoState: RepoState, repoKey: String): GitDecorations {
            val state = repoState as? RepoState.Repo ?: return GitDecorations()
            val map = readWireMap(repoKey)
            val out = HashMap<String, GitFileChange.ChangeKind>()
            for (change in state.status.files) {
                // Map keys use paths relative to the project, so the project prefix is removed
                // first. For example, "p/x" with prefix "p/" becomes "x".
                val rel = change.path.removePrefix(state.projectPrefix)
                // Each key type is renamed: unit to flow, scenario to pipeline, and chain stays
                // chain. If two files map to the same id, the later one wins.
                map["unit:$rel"]?.let { out["flow:$it"] = change.change }
                map["scenario:$rel"]?.let { out["pipeline:$it"] = change.change }
                map["chain:$rel"]?.let { out["chain:$it"] = change.change }
            }
            return GitDecorations(out)
        }

        /**
         * Checks unit, then scenario, then chain, and returns the first match. The path is used as
         * given, with no prefix removed.
         */
        fun labelFor(prefixedPath: String, repoKey: String): String? {
            val map = readWireMap(repoKey)
            return map["unit:$prefixedPath"]?.let { "flow:$it" }
                ?: map["scenario:$prefixedPath"]?.let { "pipeline:$it" }
                ?: map["chain:$prefixedPath"]?.let { "chain:$it" }
        }

        // Falls back to an empty map when the file is missing or cannot be decoded.
        private fun readWireMap(repoKey: String): Map<String, String> = try {
            wireJson.decodeFromString(WireMap.serializer(), AppPaths.wireMapFile(repoKey).readText()).mapping
        } catch (t: Throwable) {
            emptyMap()
        }
    }
}
