/*
 * Shows a modal confirmation card with a title, a message and two buttons. Escape, an outside
 * click and the dismiss button all call onDismiss; only the confirm button calls onConfirm.
 * Neither callback closes the dialog by itself, so the caller must stop composing ConfirmDialog
 * once either fires. DialogButton draws both buttons at a fixed height, in colours chosen by
 * destructive.
 */
package ge.devtool.app.ui.chrome

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

/**
 * A modal question with a confirm and a dismiss button. [destructive] draws the confirm button
 * in the fail colour. Escape and a click outside dismiss it.
 */
@Composable
fun ConfirmDialog(
    title: String,
    message: String,
    confirmLabel: String,
    dismissLabel: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    destructive: Boolean,
    modifier: Modifier = Modifier,
) {
    Dialog(onDismissRequest = onDismiss) {
        val shape = RoundedCornerShape(10.dp)
        // Remembered so the same requester stays attached across recompositions; a new one each
        // time would not be the one the effect focuses.
        val focus = remember { FocusRequester() }
        // The card takes focus when shown so Escape reaches it; both key events of Escape are
        // consumed, so the dialog is dismissed once.
        LaunchedEffect(Unit) { focus.requestFocus() }
        // The caller's modifier comes first, so anything it adds wraps the card's own key
        // handling, focus and 400 dp width.
        Column(
            modifier
                .onKeyEvent { event ->
                    if (event.key != Key.Escape) return@onKeyEvent false
                    if (event.type == KeyEventType.KeyDown) onDismiss()
                    true
                }
                .focusRequester(focus)
                .focusable()
                .width(400.dp)
                .clip(shape)
                .background(ConductorChromeTokens.bg1)
                .border(1.dp, ConductorChromeTokens.borderStrong, shape)
                .padding(20.dp),
        ) {
            Text(title, color = ConductorChromeTokens.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Text(
                message,
                modifier = Modifier.padding(top = 8.dp),
                color = ConductorChromeTokens.textDim,
                fontSize = 13.sp,
            )
            // Alignment.End packs the buttons to the right with 8 dp between them. Dismiss is
            // placed first, so confirm always sits at the far right.
            Row(
                Modifier.fillMaxWidth().padding(top = 20.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
            ) {
                DialogButton(dismissLabel, ConductorChromeTokens.bg3, ConductorChromeTokens.text, onDismiss)
                // Dark text on the light fail red, white on the blue primary.
                if (destructive) DialogButton(confirmLabel, ConductorChromeTokens.fail, ConductorChromeTokens.bg0, onConfirm)
                else DialogButton(confirmLabel, ConductorChromeTokens.primary, Color.White, onConfirm)
            }
        }
    }
}

/**
 * A 30 dp high rounded button. It is clipped before its fill and click handling, so both keep the
 * rounded corners.
 */
@Composable
private fun DialogButton(label: String, fill: Color, textColor: Color, onClick: () -> Unit) {
    Box(
        Modifier
            .height(30.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(fill)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 14.dp),
        contentAlignment = Alignment.Center,
    ) {
        // One line only, so a long label can't grow the button past its 30 dp height.
        Text(label, color = textColor, fontSize = 13.sp, fontWeight = FontWeight.Medium, maxLines = 1)
    }
}
