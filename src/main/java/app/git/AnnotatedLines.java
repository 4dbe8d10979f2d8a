/*
 * Stores styled text lines for a left and a right side and fetches one line from either side by a
 * 1-based number, giving null when the number or the list is null.
 */
package app.git;

import androidx.compose.ui.text.AnnotatedString;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class AnnotatedLines {

    private final List<AnnotatedString> left;
    private final List<AnnotatedString> right;

    public AnnotatedLines(List<AnnotatedString> left, List<AnnotatedString> right) {
        this.left = left;
        this.right = right;
    }

    // Line numbers are 1-based; out-of-range lookups yield null.
    public final AnnotatedString leftLineAt(Integer ln) {
        AnnotatedString line = null;
        if (ln != null) {
            List lines = this.left;
            if (lines != null) {
                // For example, ln 3 reads index 2, while ln 0 becomes -1, which getOrNull answers
                // with null instead of throwing.
                line = (AnnotatedString)CollectionsKt.getOrNull(lines, ln - 1);
            }

        }
        return line;
    }

    public final AnnotatedString rightLineAt(Integer ln) {
        AnnotatedString line = null;
        if (ln != null) {
            List lines = this.right;
            if (lines != null) {
                line = (AnnotatedString)CollectionsKt.getOrNull(lines, ln - 1);
            }

        }
        return line;
    }
}
