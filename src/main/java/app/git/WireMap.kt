package app.git

import kotlinx.serialization.Serializable

/** A repository's wire map file: keys such as "unit:<path>" mapped to the names they stand for. */
@Serializable
data class WireMap(val mapping: Map<String, String> = emptyMap())
