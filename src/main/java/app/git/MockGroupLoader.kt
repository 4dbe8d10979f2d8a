/*
 * Lists the files under mocks/groups whose names end in .group.json, decodes each file's text as a
 * string list and maps the file name, minus that suffix, to the list. An unlistable directory
 * yields an empty map, and a file that can't be read or decoded is left out.
 */
package app.git

import java.io.File
import java.io.IOException

/**
 * Reads group membership lists from `mocks/groups/<name>.group.json` below the given root.
 */
internal object MockGroupLoader {
    fun loadGroups(root: File): Map<String, List<String>> {
        val dir = File(root, "mocks/groups")
        // listFiles reports an error (e.g. inaccessible directory) as null.
        val files = try {
            dir.listFiles(::isGroupFile)
        } catch (e: SecurityException) {
            null
        } ?: return emptyMap()
        return files
            .mapNotNull { file ->
                val content = try {
                    file.readText()
                } catch (e: IOException) {
                    null
                } catch (e: SecurityException) {
                    null
                }
                val leaves = content?.let(JsonLists::decodeStringList)
                // For example, a file named checkout.group.json becomes the key checkout.
                leaves?.let { file.name.removeSuffix(".group.json") to it }
            }
            .toMap()
    }

    /**
     * Requiring isFile skips directories whose names end in .group.json.
     */
    private fun isGroupFile(file: File) = file.isFile && file.name.endsWith(".group.json")
}
