/*
 * Supplies a composable that draws a compact rounded pill reading "Can't read" in the failure pill
 * colors, tagged "git.readFailed" through uiId.
 */
package app.git

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.uiId

/**
 * The lambda is created once when the object initializes, so every caller shares one instance;
 * clip comes before background in its modifier chain, so the fill takes the 8dp rounded shape.
 */
internal object FailedStatus {

    /** The pill shown when a file can't be read. */
    val readFailedContent: @Composable () -> Unit = {
        Box(
            modifier = Modifier
                .uiId("git.readFailed")
                .clip(RoundedCornerShape(8.dp))
                .background(ConductorChromeTokens.PillBg.fail)
                .padding(horizontal = 6.dp),
        ) {
            // The padding is horizontal only, so the pill's height follows this single line of
            // 10.5sp text.
            Text(
                text = "Can't read",
                color = ConductorChromeTokens.PillBg.failFg,
                fontSize = 10.5.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
            )
        }
    }
}
