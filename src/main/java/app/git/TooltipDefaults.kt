/*
 * Supplies the shared tooltip offset.
 */
package app.git

import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp

/** Values shared by every tooltip of the panel. */
object TooltipDefaults {

    /**
     * One offset, 4 dp down with no horizontal shift, returned by every anchor call.
     */
    private val offset = DpOffset(0.dp, 4.dp)

    /** Where a tooltip box sits relative to the point it is shown at: just below it. */
    fun anchor(): DpOffset = offset
}
