/*
 * Supplies two easing curves and decides whether UI animations run: a non-null composition-local
 * override wins, and otherwise the system animator duration scale decides.
 */
package app.theme

import android.provider.Settings
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Easing
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

object Motion {
    val emphasizedDecelerate: Easing = CubicBezierEasing(0.2f, 0.8f, 0.2f, 1.0f)

    val emphasizedAccelerate: Easing = CubicBezierEasing(0.55f, 0.0f, 0.85f, 0.2f)

    @Composable
    fun animationsEnabled(): Boolean {
        // With no override set (LocalAnimationsOverride defaults to null), control falls through
        // to the system setting below.
        LocalAnimationsOverride.current?.let { return it }
        val context = LocalContext.current
        // The setting is read once per context; an absent setting falls back to 1.0, which counts
        // as enabled.
        return remember(context) {
            // Animations count as off when the system animator duration scale is 0.
            Settings.Global.getFloat(context.contentResolver, "animator_duration_scale", 1.0f) > 0.0f
        }
    }

    @Composable
    fun isAnimationsEnabled(): Boolean = animationsEnabled()
}
