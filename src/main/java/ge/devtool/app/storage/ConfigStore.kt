/*
 * Loads and saves one JSON-encoded value in a file. Read or decode failures fall back to the
 * default, and a save writes a temporary file that is then moved over the target.
 */
package ge.devtool.app.storage

import ge.devtool.app.model.wireJson
import kotlinx.serialization.KSerializer
import java.io.File
import java.io.IOException
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/** One value of type [T] kept as JSON in the file [name] under [dir]. */
class ConfigStore<T>(
    private val name: String,
    private val serializer: KSerializer<T>,
    private val default: T,
    private val dir: File,
) {
    /**
     * A getter, so each access builds the File from dir and name afresh.
     */
    private val file get() = File(dir, name)

    /** The stored value, or the default when the file is missing or can't be decoded. */
    fun load(): T {
        val text = try {
            // A missing file, or a folder at that path, gives the default without logging.
            file.takeIf { it.isFile }?.readText() ?: return default
        } catch (e: IOException) {
            AppLogger.w("ConfigStore", "Couldn't read $name", e)
            return default
        }
        return try {
            wireJson.decodeFromString(serializer, text)
        } catch (e: IllegalArgumentException) {
            // SerializationException is an IllegalArgumentException.
            AppLogger.w("ConfigStore", "Couldn't decode $name; using the default", e)
            default
        }
    }

    /** Writes [value] to a temporary file beside the target, then moves it into place. */
    fun save(value: T) {
        dir.mkdirs()
        // Created in dir itself, so the temporary file and the target share a folder for the move.
        val temp = File.createTempFile("$name.", ".tmp", dir)
        try {
            temp.writeText(wireJson.encodeToString(serializer, value))
            try {
                Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
            } catch (e: AtomicMoveNotSupportedException) {
                Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
            }
        } finally {
            // After a successful move the temporary path no longer exists, so this delete only
            // removes it when encoding, writing or moving failed.
            temp.delete()
        }
    }
}
