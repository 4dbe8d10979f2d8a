/*
 * Defines the status labels that the state pane and the top bar show for a folder outside Git, an
 * untrusted repository and an unreadable one. Each label is a stored composable lambda, passed
 * wherever a label is expected. Each is built from a tint dot from BranchMenuScreen followed by
 * the shared muted label text.
 */
package app.git

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.uiId

/**
 * Holds shared status-label lambdas, each built once when the object is initialized. Each label
 * draws a tint dot, then its text, so it is meant to sit in a row.
 */
internal object GitStatusMessages {

    val notInGit: @Composable () -> Unit = {
        // renderTint is called before the label, and both use the muted text color.
        BranchMenuScreen.renderTint(ConductorChromeTokens.textMuted)
        Label("Not in Git")
    }

    val notTrusted: @Composable () -> Unit = {
        // The warn color goes only to renderTint. The label text stays muted, as in the other
        // labels.
        BranchMenuScreen.renderTint(ConductorChromeTokens.warn)
        Label("Not trusted")
    }

    /**
     * The "can't read" label wrapped in renderToggle and tagged with the "git.readFailed" id; not
     * the bare label. This lambda reads [cantReadLabel] only when it is composed, so declaration
     * order does not matter.
     */
    val cantRead: @Composable () -> Unit = {
        BranchMenuScreen.renderToggle(Modifier.uiId("git.readFailed"), false, null, cantReadLabel)
    }

    /**
     * This is private, so it is reached only through cantRead's renderToggle wrapper.
     */
    private val cantReadLabel: @Composable () -> Unit = {
        // Uses the same warn-then-muted pattern as the not-trusted label.
        BranchMenuScreen.renderTint(ConductorChromeTokens.warn)
        Label("Can't read")
    }

    /**
     * This is the single style behind all three labels: muted colour, 12 sp, one line.
     */
    @Composable
    private fun Label(text: String) =
        Text(text, color = ConductorChromeTokens.textMuted, fontSize = 12.sp, maxLines = 1)
}
