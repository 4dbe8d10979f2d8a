/*
 * Shows an image file's last-committed version and its working-copy version side by side, with a
 * toolbar whose undo action opens a confirmation dialog. CommitCompareScreen gets its two previews
 * from rememberCommitPair. That function polls the repository, skips work when the raw bytes have
 * not changed, and decodes both sides off the main thread through decodePicture. Until the first
 * result arrives the screen shows a reading message. After that, each PicColumn shows either the
 * bitmap with its dimensions and size, or a text message.
 */
package app.git

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.HDivider
import ge.devtool.app.ui.chrome.VDivider
import ge.devtool.app.ui.fonts.AppFonts

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

@Composable
internal fun CommitCompareScreen(
    repo: GitProject,
    change: GitFileChange,
    title: String,
    onBack: () -> Unit,
    modifier: Modifier,
) {
    // This is null only until the first poll finishes. After that it stays non-null: a read
    // failure sets an error pair once, and later successful reads replace it.
    val pic = rememberCommitPair(repo, change)
    // Whether the undo confirmation is showing.
    val confirming = remember { mutableStateOf(false) }

    GitDiffPanel(change, onBack, modifier) {
        // If the path does not start with title, removePrefix leaves it unchanged, so the full
        // path is shown.
        FileHeader(change, subtitle = change.path.removePrefix(title), null) {
            // The undo callback only raises the flag. The dialog itself is drawn after the panel,
            // at the end of this function.
            DiffToolbar(change, false, {}, { confirming.value = true }, onBack)
        }
        HDivider()
        Row(
            Modifier.fillMaxWidth().height(24.dp).background(ConductorChromeTokens.bg1),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Both captions are weighted 1f, so they line up with the two equally weighted columns
            // below. The left side is pic.first, the committed bytes.
            Caption("Last commit", Modifier.weight(1f))
            VDivider()
            Caption("Your version", Modifier.weight(1f))
        }
        HDivider()

        when {
            pic == null -> CenteredMessage("Reading…")
            else -> Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.Top) {
                PicColumn(pic.first, Modifier.weight(1f))
                VDivider()
                PicColumn(pic.second, Modifier.weight(1f))
            }
        }
    }
    // The dialog's dismiss callback clears the flag, which removes the dialog on the next
    // recomposition.
    if (confirming.value) UndoConfirmDialog(repo, listOf(change)) { confirming.value = false }
}

@Composable
private fun PicColumn(pic: PicturePreview, modifier: Modifier) {
    Column(modifier.fillMaxHeight().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
            val bitmap = pic.bitmap
            if (bitmap != null) {
                Image(bitmap, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
            } else {
                // With no bitmap the message is shown instead. orEmpty turns a null message into
                // blank text.
                Text(pic.message.orEmpty(), color = ConductorChromeTokens.textMuted, fontSize = 12.sp)
            }
        }
        // On success this reads, for example, "640×480 · size". It holds only the size when
        // decoding failed, and it is absent when the bytes were null.
        pic.detail?.let { Text(it, color = ConductorChromeTokens.textFaint, fontSize = 10.5.sp, fontFamily = AppFonts.mono) }
    }
}

// --- mechanics -----------------------------------------------------------------------------------

/** Polls the file's last-commit and working bytes every 1.5 s and decodes them whenever they change. */
@Composable
private fun rememberCommitPair(repo: GitProject, change: GitFileChange): RowPair? {
    // Keyed on change, so switching files starts again from null instead of showing the previous
    // file's pictures.
    val state = remember(change) { mutableStateOf<RowPair?>(null) }
    LaunchedEffect(change) {
        // Holds the raw bytes of the last decoded pair, so an unchanged poll costs only a byte
        // comparison. It is local to the effect and resets when change changes.
        var last: BytePair? = null
        while (true) {
            val pair = repo.loadPreview(change)
            if (pair == null) {
                // Nothing readable: show an error unless something is already shown.
                if (state.value == null) {
                    val msg = PicturePreview(null, null, "Couldn't read this file's last commit.")
                    state.value = RowPair(msg, msg)
                }
            } else if (!pair.sameContent(last)) {
                last = pair
                // Decoding runs on the Default dispatcher, and its result is assigned back in the
                // effect's context.
                state.value = withContext(Dispatchers.Default) {
                    RowPair(
                        decodePicture(pair.first, emptyPlaceholder = "Not in the last commit"),
                        decodePicture(pair.second, emptyPlaceholder = "Deleted"),
                    )
                }
            }
            // The loop ends only when the effect is cancelled, either by leaving composition or by
            // a new change. delay is where that cancellation takes effect.
            delay(1_500)
        }
    }
    return state.value
}

/**
 * A null other never matches. Element-wise contentEquals treats two null sides as equal, so a file
 * that stays absent on one side is not decoded again.
 */
private fun BytePair.sameContent(other: BytePair?): Boolean =
    other != null && this.first.contentEquals(other.first) && this.second.contentEquals(other.second)

/**
 * Decodes encoded image bytes into a preview with its size; `null` bytes show [emptyPlaceholder],
 * undecodable bytes show an error message.
 */
private fun decodePicture(bytes: ByteArray?, emptyPlaceholder: String): PicturePreview {
    if (bytes == null) return PicturePreview(null, null, emptyPlaceholder)
    // The size is computed before decoding, so undecodable bytes still report it.
    val size = FilePreview.formatSize(bytes.size)
    return runCatching {
        // runCatching turns any decode failure into the error preview. use closes the Skia image
        // once it has been converted.
        org.jetbrains.skia.Image.makeFromEncoded(bytes).use { skia ->
            PicturePreview(skia.toComposeImageBitmap(), detail = "${skia.width}×${skia.height} · $size", message = null)
        }
    }.getOrElse { PicturePreview(null, size, "Can't show this picture") }
}
