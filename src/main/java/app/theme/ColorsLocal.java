/*
 * Holds the composition local that carries AppColors. When no provider sits above the reader, it
 * falls back to AppColors.Companion.defaultColors().
 */
package app.theme;

import androidx.compose.runtime.CompositionLocalKt;
import androidx.compose.runtime.ProvidableCompositionLocal;

public abstract class ColorsLocal {
    /**
     * A static composition local recomposes the whole subtree under a provider when the provided
     * value changes, rather than tracking individual readers.
     */
    public static final ProvidableCompositionLocal LocalColors = CompositionLocalKt.staticCompositionLocalOf(() -> defaultColors());

    public static final AppColors defaultColors() {
        return AppColors.Companion.defaultColors();
    }

    public static final ProvidableCompositionLocal getLocalColors() {
        return LocalColors;
    }
}
