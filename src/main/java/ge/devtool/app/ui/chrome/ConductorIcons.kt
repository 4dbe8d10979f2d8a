/*
 * Names each icon by the classpath path of its PNG and draws it as a tinted image. Icon decodes
 * the PNG once per path, remembers it, then recolours it with tint, so each file supplies only its
 * shape. A missing resource fails composition with an error rather than drawing nothing.
 */
package ge.devtool.app.ui.chrome

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.jetbrains.skia.Image as SkiaImage

/** An icon: the classpath [resource] of its PNG. */
class IconDef(val resource: String)

/** The app's icons. */
object ConductorIcons {
    val discard = IconDef("icons/discard.png")
    val diff = IconDef("icons/diff.png")
    val open = IconDef("icons/open.png")
    val Close = IconDef("icons/close.png")

    private val undoIcon = IconDef("icons/undo.png")
    private val previewIconDef = IconDef("icons/preview.png")

    fun undo(): IconDef = undoIcon

    fun previewIcon(): IconDef = previewIconDef
}

/** The side of the square slot an icon or a checkbox takes in a row. */
fun iconSlotSize(): Dp = 14.dp

/** Draws [icon] at [size] in [tint]; [contentDescription] is its accessible name. */
@Composable
fun Icon(
    icon: IconDef,
    contentDescription: String?,
    size: Dp,
    tint: Color,
    modifier: Modifier = Modifier,
) {
    // Keyed on the path, so a recomposition with the same icon reuses the decoded bitmap and a
    // different icon loads afresh.
    val bitmap = remember(icon.resource) { loadIcon(icon.resource) }
    Image(
        bitmap,
        contentDescription,
        modifier.size(size),
        colorFilter = ColorFilter.tint(tint),
    )
}

private fun loadIcon(resource: String): ImageBitmap {
    // ClassLoader paths take no leading slash. A null stream means the resource is missing, and
    // use closes the stream after reading.
    val bytes = IconDef::class.java.classLoader.getResourceAsStream(resource)?.use { it.readBytes() }
        ?: error("Icon resource $resource is missing")
    return SkiaImage.makeFromEncoded(bytes).toComposeImageBitmap()
}
