/*
 * Formats a byte count as bytes, kilobytes or megabytes, switching unit at 1024 and at 1024² bytes
 * and keeping one decimal place.
 */
package app.git

import java.util.Locale

/** Helpers for showing a file's contents in a preview. */
object FilePreview {

    /** A byte count for people: "512 B", "1.5 KB", "2.0 MB" (1 KB = 1024 bytes). */
    fun formatSize(bytes: Int): String = when {
        bytes < 1024 -> "$bytes B"
        // Locale.ROOT keeps the decimal point a point whatever the user's locale.
        bytes < 1024 * 1024 -> String.format(Locale.ROOT, "%.1f KB", bytes / 1024.0)
        else -> String.format(Locale.ROOT, "%.1f MB", bytes / (1024.0 * 1024.0))
    }
}
