/*
 * Draws a small bordered label at an offset from wherever its parent places it. The offset comes
 * first in the modifier chain, so the clip, fill, border and text all move together. It shifts
 * only where the box is drawn, not the space the box takes in the layout.
 */
package ge.devtool.app.ui.chrome

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** A small box holding [text], shifted by [anchor] from where it is placed. */
@Composable
fun ChromeTooltip(text: String, anchor: DpOffset) {
    val shape = RoundedCornerShape(4.dp)
    Box(
        Modifier
            .offset(anchor.x, anchor.y)
            .clip(shape)
            .background(ConductorChromeTokens.bg3)
            .border(1.dp, ConductorChromeTokens.borderStrong, shape)
            .padding(horizontal = 8.dp, vertical = 4.dp),
    ) {
        Text(text, color = ConductorChromeTokens.text, fontSize = 11.sp)
    }
}
