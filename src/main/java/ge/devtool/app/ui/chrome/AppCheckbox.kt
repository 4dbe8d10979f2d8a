/*
 * Draws a 14 dp checkbox in one of three states and leaves the state itself to the caller. A click
 * only invokes onClick, so the box changes only when the caller passes a new checked value. The
 * Boolean? is turned into a ToggleableState, and that one value picks the fill, the Canvas drawing
 * and what triStateToggleable reports. Click handling and checkbox semantics therefore always
 * match what is drawn.
 */
package ge.devtool.app.ui.chrome

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.triStateToggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.unit.dp

/**
 * A small three-state checkbox: ticked for `true`, empty for `false`, a dash for `null`
 * (some but not all). [contentDescription] is its accessible name.
 */
@Composable
fun AppCheckbox(checked: Boolean?, onClick: () -> Unit, contentDescription: String) {
    val shape = RoundedCornerShape(3.dp)
    // null maps to Indeterminate, ToggleableState(true) to On and ToggleableState(false) to Off.
    val state = if (checked == null) ToggleableState.Indeterminate else ToggleableState(checked)
    // The dash state is filled like the ticked one; only Off shows a transparent box with a muted
    // border.
    val filled = state != ToggleableState.Off
    // Clip comes before the toggle and the background, so the press feedback and the fill stay
    // inside the rounded corners. The 3 dp padding shrinks the drawing area to 14 − 2 × 3 = 8 dp.
    Box(
        Modifier
            .size(iconSlotSize())
            .semantics { this.contentDescription = contentDescription }
            .clip(shape)
            .triStateToggleable(state, onClick = onClick, role = Role.Checkbox)
            .background(if (filled) ConductorChromeTokens.primary else Color.Transparent)
            .border(1.dp, if (filled) ConductorChromeTokens.primary else ConductorChromeTokens.textMuted, shape)
            .padding(3.dp),
    ) {
        Canvas(Modifier.matchParentSize()) {
            val stroke = 1.6.dp.toPx()
            when (state) {
                ToggleableState.On -> {
                    // The tick points are fractions of the 8 dp area: a ≈ (0.4, 4.4), b ≈ (3.2,
                    // 7.2) and c ≈ (7.6, 1.2) dp. The short stroke runs down to b and the long one
                    // runs up to c.
                    val a = Offset(size.width * 0.05f, size.height * 0.55f)
                    val b = Offset(size.width * 0.4f, size.height * 0.9f)
                    val c = Offset(size.width * 0.95f, size.height * 0.15f)
                    drawLine(Color.White, a, b, stroke, StrokeCap.Round)
                    drawLine(Color.White, b, c, stroke, StrokeCap.Round)
                }
                ToggleableState.Indeterminate ->
                    drawLine(
                        Color.White,
                        Offset(0f, size.height / 2),
                        Offset(size.width, size.height / 2),
                        stroke,
                        StrokeCap.Round,
                    )
                ToggleableState.Off -> Unit
            }
        }
    }
}
