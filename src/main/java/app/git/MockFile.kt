package app.git

/**
 * A mock file path, parsed into its kind, name and response number.
 */
internal data class MockFile(val kind: Kind, val name: String, val number: Int = 1) {
    enum class Kind { Group, Rule, Response }

    companion object {
        /**
         * The number is 2 to 9999 without leading zeros; an explicit `.body.1.` or `.body.01.`
         * path does not match.
         */
        private val responsePattern =
            Regex("""^(.+)\.body(?:\.([2-9]|[1-9]\d{1,3}))?\.[A-Za-z0-9]+$""")

        /** Parses a path relative to the scanned root; null for anything that is not mock data. */
        fun parse(rel: String): MockFile? {
            val group = rel.removePrefix("mocks/groups/")
            if (group != rel) {
                return if (group.endsWith(".group.json")) {
                    MockFile(Kind.Group, group.removeSuffix(".group.json"))
                } else {
                    null
                }
            }
            val rule = rel.removePrefix("mocks/rules/")
            if (rule == rel) return null
            if (rule.endsWith(".mock.json")) return MockFile(Kind.Rule, rule.removeSuffix(".mock.json"))

            // `<name>.body.<ext>` is response number 1, `<name>.body.<n>.<ext>` is number n.
            val response = responsePattern.matchEntire(rule) ?: return null
            val (name, number) = response.destructured
            // An absent number group is empty, which gives null and so number 1.
            return MockFile(Kind.Response, name, number.toIntOrNull() ?: 1)
        }
    }
}
