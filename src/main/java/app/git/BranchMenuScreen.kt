package app.git

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import ge.devtool.app.ui.chrome.ConductorChromeTokens

/** The branch menu and the small pieces its entries are drawn with. */
object BranchMenuScreen {

    /** A small filled dot in [color], placed before a label. */
    @Composable
    fun renderTint(color: Color) {
        Box(Modifier.size(8.dp).clip(CircleShape).background(color))
    }

    /**
     * A row that lays out [content] in line, tinted when [checked]. It reacts to clicks only when
     * [onClick] is given.
     */
    @Composable
    fun renderToggle(modifier: Modifier, checked: Boolean, onClick: (() -> Unit)?, content: @Composable () -> Unit) {
        // Clickable comes after clip so the ripple stays in the rounded shape, and before padding
        // so the whole row is tappable.
        Row(
            modifier
                .clip(RoundedCornerShape(4.dp))
                .background(if (checked) ConductorChromeTokens.PillBg.indigo else Color.Transparent)
                .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
                .padding(horizontal = 8.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            content()
        }
    }
}
