/*
 * Supplies small shared pieces for the Git screens: a one-line caption, centred muted messages,
 * and an icon-only button with a hover highlight. They use fixed theme colours and sizes, so the
 * screens look alike.
 */
package app.git

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.Icon
import ge.devtool.app.ui.chrome.IconDef

// Small labels and buttons shared by the panel's screens.

/** A one-line muted caption above a pane, e.g. "Last commit". */
@Composable
fun Caption(text: String, modifier: Modifier) =
    Text(
        text, modifier.padding(horizontal = 12.dp),
        color = ConductorChromeTokens.textMuted, fontSize = 10.5.sp,
        maxLines = 1, overflow = TextOverflow.Ellipsis,
    )

/** A muted message centred in all the space it is given, e.g. "Reading…". */
@Composable
fun CenteredMessage(text: String) {
    // The box fills all the space it gets, so the message ends up in the middle of it.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(text, color = ConductorChromeTokens.textMuted, fontSize = 12.sp)
    }
}

/** A muted status line centred across the column. */
@Composable
fun ColumnScope.StatusMessage(text: String) =
    Text(
        text, Modifier.align(Alignment.CenterHorizontally).padding(24.dp),
        color = ConductorChromeTokens.textMuted, fontSize = 12.sp,
    )

/** A square button showing only [icon]; [label] is its content description. */
@Composable
fun IconButton(icon: IconDef, label: String, onClick: () -> Unit) {
    // One remembered interaction source feeds both hoverable and the hover state, so the highlight
    // follows the pointer.
    val src = remember { MutableInteractionSource() }
    // The button recomposes whenever the pointer enters or leaves it.
    val hovered by src.collectIsHoveredAsState()
    // Clip comes before background so the hover fill has rounded corners; the box is a fixed 24 dp
    // square.
    Box(
        Modifier.size(24.dp)
            .clip(RoundedCornerShape(4.dp))
            .background(if (hovered) ConductorChromeTokens.bg3 else Color.Transparent)
            .hoverable(src).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The icon is 13 dp and is drawn brighter while hovered.
        Icon(icon, label, 13.dp, if (hovered) ConductorChromeTokens.text else ConductorChromeTokens.textDim)
    }
}
