package ge.devtool.app.model

import kotlinx.serialization.json.Json

/** The JSON format of the app's files; keys it doesn't know are skipped. */
val wireJson: Json = Json { ignoreUnknownKeys = true }
