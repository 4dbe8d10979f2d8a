package app.git

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.ConductorIcons
import ge.devtool.app.ui.chrome.Icon

/** Holds the small preview icon, built once when the object is initialized. */
object IconPreview {

    /** The preview icon at 13 dp in the dim text color. */
    val icon: @Composable () -> Unit = {
        Icon(ConductorIcons.previewIcon(), null, 13.dp, ConductorChromeTokens.textDim)
    }
}
