/*
 * Shared chrome controls built in Compose. Both checkbox wrappers end in AppCheckbox, with the
 * label used as its content description. PillButton styles a pill from its selected and enabled
 * flags, and ChromeTooltipText passes its text straight to ChromeTooltip.
 */
package app.git

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ge.devtool.app.ui.chrome.AppCheckbox
import ge.devtool.app.ui.chrome.ChromeTooltip
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.PillControls

/** Checkbox for a non-null state; delegates to the nullable variant. */
@Composable
fun ChromeCheckbox(checked: Boolean, label: String, onClick: () -> Unit) =
    ChromeNullableCheckbox(checked, label, onClick)

/**
 * The label is not drawn as visible text; it reaches AppCheckbox only as the accessibility
 * description.
 */
@Composable
fun ChromeNullableCheckbox(checked: Boolean?, label: String, onClick: () -> Unit) =
    AppCheckbox(checked, onClick, contentDescription = label)

@Composable
fun PillButton(
    label: String,
    selected: Boolean,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // Clip comes before background so the fill follows the pill shape, and padding comes last so
    // it sits inside the clickable area. When disabled, only a selected pill's fill dims (primary
    // at alpha 0.45); an unselected fill stays unchanged.
    Box(
        modifier
            .height(34.dp)
            .clip(ConductorChromeTokens.pillShape())
            .background(
                if (selected) ConductorChromeTokens.primary.copy(alpha = if (enabled) 1f else 0.45f)
                else PillControls.fill
            )
            .border(
                1.dp,
                if (selected) Color.Transparent else PillControls.line,
                ConductorChromeTokens.pillShape()
            )
            .clickable(enabled = enabled, onClick = { onClick() })
            .padding(horizontal = 16.dp),
        Alignment.Center
    ) {
        // A selected label stays white even when disabled, while an unselected label drops to
        // alpha 0.45.
        Text(
            label,
            color = if (selected) Color.White
            else ConductorChromeTokens.text.copy(alpha = if (enabled) 1f else 0.45f),
            fontSize = 13.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
            maxLines = 1
        )
    }
}

@Composable
fun ChromeTooltipText(text: String) =
    ChromeTooltip(text, TooltipDefaults.anchor())
