/*
 * Draws 1 dp separator lines in the strong border colour, one filling the parent's width and one
 * its height.
 */
package ge.devtool.app.ui.chrome

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** A 1 dp line across the full width. */
@Composable
fun HDivider() {
    // The thickness is fixed at 1 dp; the length follows the parent's maximum width.
    Box(Modifier.fillMaxWidth().height(1.dp).background(ConductorChromeTokens.borderStrong))
}

/** A 1 dp line down the full height. */
@Composable
fun VDivider() {
    // In a parent of unbounded height, fillMaxHeight has nothing to fill and the line gets no
    // height.
    Box(Modifier.fillMaxHeight().width(1.dp).background(ConductorChromeTokens.borderStrong))
}
