/*
 * Supplies shared animation timing: two cubic-bezier easing curves and a composable check of
 * whether animations should run. animationsEnabled first honours a Boolean provided through the
 * MotionLocals override local. Without an override, it reads the system animator duration scale
 * and remembers the answer for the current Context.
 */
package app.theme;

import android.content.Context;
import android.provider.Settings;

import androidx.compose.animation.core.CubicBezierEasing;
import androidx.compose.animation.core.Easing;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.ui.platform.AndroidCompositionLocals_androidKt;

public final class Motion {
    public static final Motion INSTANCE = new Motion();

    /**
     * With control points (0.2, 0.8) and (0.2, 1.0), this curve rises quickly and then settles
     * slowly. The accelerate curve, (0.55, 0.0) to (0.85, 0.2), starts slowly and speeds up toward
     * the end.
     */
    public static final Easing emphasizedDecelerate = new CubicBezierEasing(0.2f, 0.8f, 0.2f, 1.0f);

    public static final Easing emphasizedAccelerate = new CubicBezierEasing(0.55f, 0.0f, 0.85f, 0.2f);

    public final boolean animationsEnabled(Composer composer, int i) {
        composer.startReplaceGroup(-84684738);
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(-84684738, i, -1, "com.ad.app.ui.theme.Motion.animationsEnabled (Motion.kt:76)");
        }
        Boolean bool = (Boolean) composer.consume(MotionLocals.getLocalAnimationsOverride());
        // A non-null override wins and returns early. On this path the trace event and the outer
        // replace group must still be closed, or the group start and end calls would be left
        // unbalanced.
        if (bool != null) {
            boolean booleanValue = bool.booleanValue();
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
            composer.endReplaceGroup();
            return booleanValue;
        }
        Context context = (Context) composer.consume(AndroidCompositionLocals_androidKt.getLocalContext());
        // The remembered value is recomputed only when the Context instance changes or the slot is
        // still empty, so the Settings read does not run on every recomposition. A change to the
        // system setting alone is not picked up until one of those happens.
        composer.startReplaceGroup(-1727438696);
        boolean changed = composer.changed(context);
        Object rememberedValue = composer.rememberedValue();
        // If the setting is absent, the default of 1.0 is used, which counts as enabled.
        if (changed || rememberedValue == Composer.Companion_2.getEmpty()) {
            // Animations count as off when the system animator duration scale is 0.
            rememberedValue = Boolean.valueOf(Settings.Global.getFloat(context.getContentResolver(), "animator_duration_scale", 1.0f) > 0.0f);
            composer.updateRememberedValue(rememberedValue);
        }
        boolean enabled = ((Boolean) rememberedValue).booleanValue();
        composer.endReplaceGroup();
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
        composer.endReplaceGroup();
        return enabled;
    }

    public final Easing getEmphasizedAccelerate() {
        return emphasizedAccelerate;
    }

    public final Easing getEmphasizedDecelerate() {
        return emphasizedDecelerate;
    }
}
