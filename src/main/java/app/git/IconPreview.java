package app.git;

import androidx.compose.runtime.Composable;
import androidx.compose.runtime.ComposableTarget;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.internal.ComposableLambdaKt;
import androidx.compose.runtime.internal.FunctionKeyMeta;
import androidx.compose.ui.graphics.Color;
import androidx.compose.ui.unit.Dp;

import ge.devtool.app.ui.chrome.ConductorChromeTokens;
import ge.devtool.app.ui.chrome.ConductorIcons;
import ge.devtool.app.ui.chrome.ConductorIconsKt;
import ge.devtool.app.ui.chrome.IconDef;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class IconPreview {

    public static final IconPreview INSTANCE = new IconPreview();

    /**
     * The key must match the FunctionKeyMeta key on IconContent.
     */
    private static Function2<Composer, Integer, Unit> icon = (Function2) ComposableLambdaKt.composableLambdaInstance(-547542661,
            false, (Function2) (composer, changed) -> IconContent((Composer) composer, ((Integer) changed).intValue()));

    public final Function2<Composer, Integer, Unit> getIcon() {
        return icon;
    }

    @Composable
    @ComposableTarget(
            applier = "androidx.compose.ui.UiComposable"
    )
    @FunctionKeyMeta(key = -547542661, startOffset = 5418, endOffset = 5535)
    private static final Unit IconContent(Composer composer, int changed) {
        // Skips recomposition when the low two bits of changed equal 2.
        if (composer.shouldExecute((changed & 3) != 2, changed & 1)) {
            IconDef iconDef = ConductorIcons.INSTANCE.previewIcon();
            // Size is in dp: 13 becomes Dp 13.0f before being passed to Icon_PP81a7o.
            int size = 13;
            // The dim text color is boxed into a Color so it can be passed as a parameter.
            ConductorIconsKt.Icon_PP81a7o(iconDef, null, Dp.constructor_impl((float) size),
                    Color.box_impl(ConductorChromeTokens.INSTANCE.getTextDim(composer, 6)), null, composer,
                    0x180 | IconDef.$stable, 18);
        } else {
            composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }
}
