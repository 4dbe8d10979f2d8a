/*
 * Fill and outline colours shared by pill controls when not selected.
 */
package ge.devtool.app.ui.chrome

import androidx.compose.ui.graphics.Color

/** Colours of an unselected pill control. */
object PillControls {
    val fill = Color(0xFF1F232A)
    val line = Color(0xFF3B414C)
}
