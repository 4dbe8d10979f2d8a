/*
 * Holds the dark colour palette and the pill shape as plain values. The chrome composables, such
 * as the checkbox, tooltip, dialog and dividers, read them directly.
 */
package ge.devtool.app.ui.chrome

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape

/**
 * The colours and shapes of the app's dark chrome. Plain values, so they can be read outside
 * composition too.
 */
object ConductorChromeTokens {

    // Backgrounds, darkest first.
    val bg0 = Color(0xFF111318)
    val bg1 = Color(0xFF181B21)
    val bg3 = Color(0xFF272B33)
    /**
     * Colour of the dividers and of the tooltip and dialog outlines.
     */
    val borderStrong = Color(0xFF3B414C)

    // Text, most to least prominent.
    val text = Color(0xFFE6E8EC)
    val textDim = Color(0xFFB6BCC6)
    val textMuted = Color(0xFF8B929D)
    val textFaint = Color(0xFF636A75)

    /**
     * Fill of a ticked or dashed checkbox and of a non-destructive confirm button.
     */
    val primary = Color(0xFF4F6BED)
    val indigo = Color(0xFF8B93F8)
    val indigoDim = Color(0xFF3A3F78)

    // Status colours.
    val pass = Color(0xFF4ADE80)
    /**
     * Also fills the confirm button of a destructive dialog, under bg0 text.
     */
    val fail = Color(0xFFF87171)
    val warn = Color(0xFFFBBF24)
    val info = Color(0xFF38BDF8)

    /** Opaque pill backgrounds and the text drawn on them. */
    object PillBg {
        val fail = Color(0xFF4A2328)
        val failFg = Color(0xFFFCA5A5)
        val indigo = Color(0xFF2F3468)
    }

    /** Fully rounded ends. */
    fun pillShape(): Shape = RoundedCornerShape(50)
}
