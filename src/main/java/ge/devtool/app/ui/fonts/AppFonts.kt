package ge.devtool.app.ui.fonts

import androidx.compose.ui.text.font.FontFamily

/** The app's font families. */
object AppFonts {

    /** For paths, counts and code. */
    val mono: FontFamily = FontFamily.Monospace
}
