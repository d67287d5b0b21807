/*
 * Gives composable code the current theme colors, dimensions and typography. Each one is read from
 * a composition local through the passed Composer, so the nearest provider above the caller
 * decides the value. Each getter brackets the read with start and end trace events, but only while
 * Compose tracing is active.
 */
package app.theme;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

public final class AppTheme {
    public static final AppTheme INSTANCE = new AppTheme();

    public final AppColors getColors(Composer composer, int i) {
        // The start and end trace calls sit behind the same check, so they always pair up; the int
        // parameter is passed straight through to the trace event.
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(1961001515, i, -1, "com.ad.app.ui.theme.AppTheme.<get-colors> (Theme.kt:104)");
        }
        // The cast assumes the value provided for the colors local is an AppColors; a provider of
        // another type would fail here with ClassCastException.
        AppColors appColors = (AppColors) composer.consume(ColorsLocal.getLocalColors());
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
        return appColors;
    }

    public final AppDimens getDimens(Composer composer, int i) {
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(-739974563, i, -1, "com.ad.app.ui.theme.AppTheme.<get-dimens> (Theme.kt:115)");
        }
        // The dimensions come from the local returned by getLocalAppShapes, and that value is cast
        // to AppDimens.
        AppDimens appDimens = (AppDimens) composer.consume(ThemeLocals.getLocalAppShapes());
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
        return appDimens;
    }

    public final AppTypography getType(Composer composer, int i) {
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(-1329515030, i, -1, "com.ad.app.ui.theme.AppTheme.<get-type> (Theme.kt:109)");
        }
        AppTypography appTypography = (AppTypography) composer.consume(ThemeLocals.getLocalAppTextStyles());
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
        return appTypography;
    }
}
