package app.git

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import ge.devtool.app.ui.chrome.ConductorChromeTokens

// Provides the git decorations; falls back to a default instance when nothing is provided.
val localStatusColors: ProvidableCompositionLocal<GitDecorations> = staticCompositionLocalOf { GitDecorations() }

/**
 * No else branch, so a new ChangeKind must be given a color here before this compiles.
 */
@Composable
@ReadOnlyComposable
// Maps a change kind to its status tone.
fun statusColor(kind: GitFileChange.ChangeKind): Color = when (kind) {
    GitFileChange.ChangeKind.Added -> ConductorChromeTokens.pass
    GitFileChange.ChangeKind.Untracked -> ConductorChromeTokens.warn
    GitFileChange.ChangeKind.Deleted -> ConductorChromeTokens.textMuted
    GitFileChange.ChangeKind.Conflict -> ConductorChromeTokens.fail
    // Modified and Renamed share one tone, so color alone cannot tell them apart.
    GitFileChange.ChangeKind.Modified, GitFileChange.ChangeKind.Renamed -> ConductorChromeTokens.info
}
