package app.git

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.AnnotatedString

/**
 * A highlighter handed down through [LocalHighlighter]: [formatter] answers a chunk of text
 * colored as an [AnnotatedString].
 */
class HighlightFormatter(val formatter: @Composable (String, String) -> AnnotatedString)
