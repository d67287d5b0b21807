/*
 * Holds the composition local through which a subtree can force animations on or off;
 * Motion.animationsEnabled reads it.
 */
package app.theme;

import androidx.compose.runtime.CompositionLocalKt;
import androidx.compose.runtime.ProvidableCompositionLocal;

public abstract class MotionLocals {
    /**
     * Providing true or false here bypasses the system setting for every animationsEnabled check
     * below that provider.
     */
    public static final ProvidableCompositionLocal LocalAnimationsOverride = CompositionLocalKt.staticCompositionLocalOf(() -> defaultAnimationsOverride());

    // null means no override: the system animation setting decides.
    public static final Boolean defaultAnimationsOverride() {
        return null;
    }

    public static final ProvidableCompositionLocal getLocalAnimationsOverride() {
        return LocalAnimationsOverride;
    }
}
