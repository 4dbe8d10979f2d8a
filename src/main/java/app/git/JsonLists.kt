/*
 * Parses text as JSON and returns its strings only when it is an array of JSON strings.
 */
package app.git

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive

/** Reads JSON lists of strings. */
object JsonLists {

    /** The strings of [text] when it is a JSON array of strings; `null` for anything else. */
    fun decodeStringList(text: String): List<String>? {
        val array = try {
            Json.parseToJsonElement(text)
        } catch (e: SerializationException) {
            return null
        } as? JsonArray ?: return null
        // The return inside map leaves decodeStringList itself, so ["a", 1] gives null while []
        // gives an empty list.
        return array.map { element ->
            (element as? JsonPrimitive)?.takeIf { it.isString }?.content ?: return null
        }
    }
}
