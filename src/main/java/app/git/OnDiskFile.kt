package app.git

import java.io.File

/** A file on disk and whether it [opens]. */
internal data class OnDiskFile(val file: File, val opens: Boolean) {
    /**
     * The string names the class OnDisk, not OnDiskFile.
     */
    override fun toString(): String = "OnDisk(file=$file, opens=$opens)"
}
