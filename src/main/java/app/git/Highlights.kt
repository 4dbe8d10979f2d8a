package app.git

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.text.AnnotatedString

/**
 * The formatter for the code panes, or `null` where the tree hands over plain text.
 */
val LocalHighlighter = staticCompositionLocalOf<HighlightFormatter?> { null }

/**
 * The tokenized sides the enclosing [highlightedText] computed, one [AnnotatedString] per
 * source line.
 */
private val LocalHighlights = compositionLocalOf<AnnotatedLines?> { null }

/** The lines the enclosing [highlightedText] provided, or `null`. */
val currentHighlights: AnnotatedLines?
    @Composable get() = LocalHighlights.current

/**
 * Colors [left] and [right] whole with the [LocalHighlighter], then provides them split into
 * lines to [content] through [currentHighlights]; `null` when there is no highlighter.
 */
@Composable
fun highlightedText(text: String, left: String?, right: String?, content: @Composable () -> Unit) {
    val highlighter = LocalHighlighter.current
    val lines = if (highlighter == null) {
        null
    } else {
        // Each side is colored whole before splitting, so a token spanning several lines keeps its
        // span on each.
        val leftText = left?.let { highlighter.formatter(text, it) }
        val rightText = right?.let { highlighter.formatter(text, it) }
        // Keyed on the colored results, so lines are re-split only when either side changes.
        remember(leftText, rightText) {
            AnnotatedLines(leftText?.splitLines(), rightText?.splitLines())
        }
    }
    // Provided even when null, so content never sees highlights from an outer highlightedText.
    CompositionLocalProvider(LocalHighlights provides lines, content)
}

/** Splits on `\n` — a multi-line token keeps each of its lines' span. */
fun AnnotatedString.splitLines(): List<AnnotatedString> = buildList {
    // A trailing newline yields a final empty line and an empty string yields one empty line, so
    // "a\nb\n" gives ["a", "b", ""].
    var start = 0
    while (true) {
        val end = indexOf('\n', start)
        if (end < 0) {
            add(subSequence(start, length))
            return@buildList
        }
        add(subSequence(start, end))
        start = end + 1
    }
}
