package app.git;

import androidx.compose.material3.TextKt;
import androidx.compose.runtime.Composable;
import androidx.compose.runtime.ComposableTarget;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.internal.ComposableLambdaKt;
import androidx.compose.runtime.internal.FunctionKeyMeta;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.unit.TextUnitKt;

import ge.devtool.app.ui.chrome.ConductorChromeTokens;
import ge.devtool.app.ui.chrome.UiIdKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * Holds shared status-label lambdas, each built once when the class is initialized.
 */
public final class GitStatusMessages {

    public static final GitStatusMessages INSTANCE = new GitStatusMessages();

    /**
     * Each composableLambdaInstance key must equal the FunctionKeyMeta key of the method it calls,
     * e.g. 1024532304 here.
     */
    private static Function2<Composer, Integer, Unit> notInGit = (Function2) ComposableLambdaKt.composableLambdaInstance(1024532304,
            false, (Function2) (composer, changed) -> NotInGitContent((Composer) composer, ((Integer) changed).intValue()));
    private static Function2<Composer, Integer, Unit> notTrusted = (Function2) ComposableLambdaKt.composableLambdaInstance(37949615,
            false, (Function2) (composer, changed) -> NotTrustedContent((Composer) composer, ((Integer) changed).intValue()));
    private static Function2<Composer, Integer, Unit> cantRead = (Function2) ComposableLambdaKt.composableLambdaInstance(1061108275,
            false, (Function2) (composer, changed) -> CantReadContent((Composer) composer, ((Integer) changed).intValue()));
    /**
     * This lambda reads the static cantRead only when it is composed, so field initialization
     * order does not matter.
     */
    private static Function2<Composer, Integer, Unit> readFailed = (Function2) ComposableLambdaKt.composableLambdaInstance(-751508017,
            false, (Function2) (composer, changed) -> ReadFailedContent((Composer) composer, (Integer) changed));

    public final Function2<Composer, Integer, Unit> getNotInGit() {
        return notInGit;
    }

    public final Function2<Composer, Integer, Unit> getNotTrusted() {
        return notTrusted;
    }

    // Returns the "can't read" content wrapped with the read-failed id.
    public final Function2<Composer, Integer, Unit> getCantRead() {
        return readFailed;
    }

    @Composable
    @ComposableTarget(
            applier = "androidx.compose.ui.UiComposable"
    )
    @FunctionKeyMeta(key = 1024532304, startOffset = 6685, endOffset = 6857)
    private static final Unit NotInGitContent(Composer composer, int changed) {
        // The body runs unless the low two bits of changed equal 2. Otherwise the composer skips
        // the group and keeps what it emitted before.
        if (composer.shouldExecute((changed & 3) != 2, changed & 1)) {
            // renderTint is called before the label, and both use the muted text color.
            BranchMenuScreen.renderTint(ConductorChromeTokens.INSTANCE.getTextMuted(composer, 6), composer, 0);
            TextKt.Text_Nvy7gAk("Not in Git", null, ConductorChromeTokens.INSTANCE.getTextMuted(composer, 6), null,
                    TextUnitKt.getSp(12), null, null, null, 0L, null, null, 0L, 0, false, 1, 0, null, null, composer,
                    24582, 24576, 245738);
        } else {
            composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }

    @Composable
    @ComposableTarget(
            applier = "androidx.compose.ui.UiComposable"
    )
    @FunctionKeyMeta(key = 37949615, startOffset = 7071, endOffset = 7239)
    private static final Unit NotTrustedContent(Composer composer, int changed) {
        if (composer.shouldExecute((changed & 3) != 2, changed & 1)) {
            // The warn color goes only to renderTint. The label text stays muted, as in the other
            // labels.
            BranchMenuScreen.renderTint(ConductorChromeTokens.INSTANCE.getWarn(composer, 6), composer, 0);
            TextKt.Text_Nvy7gAk("Not trusted", null, ConductorChromeTokens.INSTANCE.getTextMuted(composer, 6), null,
                    TextUnitKt.getSp(12), null, null, null, 0L, null, null, 0L, 0, false, 1, 0, null, null, composer,
                    24582, 24576, 245738);
        } else {
            composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }

    @Composable
    @ComposableTarget(
            applier = "androidx.compose.ui.UiComposable"
    )
    @FunctionKeyMeta(key = 1061108275, startOffset = 7365, endOffset = 7544)
    private static final Unit CantReadContent(Composer composer, int changed) {
        if (composer.shouldExecute((changed & 3) != 2, changed & 1)) {
            // Uses the same warn-then-muted pattern as the not-trusted label.
            BranchMenuScreen.renderTint(ConductorChromeTokens.INSTANCE.getWarn(composer, 6), composer, 0);
            TextKt.Text_Nvy7gAk("Can't read", null, ConductorChromeTokens.INSTANCE.getTextMuted(composer, 6), null,
                    TextUnitKt.getSp(12), null, null, null, 0L, null, null, 0L, 0, false, 1, 0, null, null, composer,
                    24582, 24576, 245738);
        } else {
            composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }

    @Composable
    @ComposableTarget(
            applier = "androidx.compose.ui.UiComposable"
    )
    @FunctionKeyMeta(key = -751508017, startOffset = 7302, endOffset = 7554)
    private static final Unit ReadFailedContent(Composer composer, int changed) {
        // Uses the same skip rule on changed as the plain label lambdas.
        if (composer.shouldExecute((changed & 3) != 2, changed & 1)) {
            // Wraps the cantRead lambda in renderToggle and tags it with the "git.readFailed" id.
            // getCantRead returns this wrapped version, not the bare label.
            BranchMenuScreen.renderToggle(UiIdKt.uiId((Modifier) Modifier.Companion, "git.readFailed"), false, null, cantRead, composer, 3072, 6);
        } else {
            composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }
}
