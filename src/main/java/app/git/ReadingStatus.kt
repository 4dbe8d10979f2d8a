package app.git

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/** The state pane shown while a file is being read. */
internal object ReadingStatus {

    /** The pane body. */
    val readingContent: @Composable ColumnScope.() -> Unit = {
        StatusMessage("Reading…")
    }
}
