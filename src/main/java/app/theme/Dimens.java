/*
 * Defines the app's fixed dimension tokens as Dp values held in static fields, all assigned once
 * in the static initializer. Most tokens are spacings; five maxWidth tokens hold larger widths.
 * Many fields with different suffixes share one numeric value because they are built from the same
 * local size variable. A selection of fields have getters that just return the stored value.
 * getMinTouchTarget instead derives its result from LockedUiConstraints on each call.
 */
package app.theme;

import androidx.compose.ui.unit.Dp;

import app.model.LockedUiConstraints;

public final class Dimens {
    public static final Dimens INSTANCE = new Dimens();
    /**
     * Each field stores a Dp as its raw float, which is the dp count; for example, spacing16 holds
     * 16.0f.
     */
    public static final float spacing12Third;
    public static final float spacing36Wide;
    public static final float spacing32Alt;
    public static final float spacing48Wide;
    public static final float spacing16Third;
    public static final float spacing36Alt;
    public static final float spacing32Fourth;
    public static final float spacing18;
    public static final float spacing14Alt;
    public static final float spacing18Alt;
    public static final float spacing12Fifth;
    public static final float spacing52;
    public static final float spacing16Fourth;
    public static final float spacing12Alt;
    public static final float spacing12;
    public static final float spacing24Third;
    public static final float spacing8;
    public static final float spacing88;
    public static final float spacing4Alt;
    public static final float spacing44Alt;
    public static final float spacing24Alt;
    public static final float spacing5;
    public static final float spacing10;
    public static final float spacing26Alt;
    public static final float spacing20;
    public static final float spacing16;
    public static final float spacing48;
    public static final float spacing12Fourth;
    public static final float spacing2;
    public static final float spacing8Alt;
    /**
     * The maxWidth fields hold 120, 200, 480, 560 and 999 dp and are plain Dp values like the
     * spacings; nothing in this class clamps them.
     */
    public static final float maxWidth120;
    public static final float spacing24;
    public static final float maxWidth200;
    public static final float spacing36;
    public static final float spacing12Second;
    public static final float spacing6;
    public static final float spacing10Alt;
    public static final float spacing4;
    public static final float spacing16Alt;
    public static final float spacing20Alt;
    public static final float maxWidth480;
    public static final float maxWidth560;
    public static final float spacing32Third;
    public static final float spacing48Alt;
    public static final float spacing48Tall;
    public static final float spacing52Alt;
    public static final float spacing44;
    public static final float spacing72;
    public static final float spacing22;
    public static final float spacing72Alt;
    public static final float spacing26;
    public static final float spacing32;
    public static final float spacing40;
    public static final float maxWidth999;
    public static final float spacing14;

    static {
        // The local size variables are shared across assignments, so editing one changes every
        // field built from it. For example, size3 = 12 feeds spacing12, spacing12Alt,
        // spacing12Second, spacing12Third, spacing12Fourth and spacing12Fifth.
        float size = 4;
        spacing4 = Dp.constructor_impl(size);
        float size2 = 8;
        spacing8 = Dp.constructor_impl(size2);
        float size3 = 12;
        spacing12 = Dp.constructor_impl(size3);
        float size4 = 16;
        spacing16 = Dp.constructor_impl(size4);
        float size5 = 20;
        spacing20 = Dp.constructor_impl(size5);
        float size6 = 24;
        spacing24 = Dp.constructor_impl(size6);
        float size7 = 32;
        spacing32 = Dp.constructor_impl(size7);
        // Values that appear only once, namely 40, 6, 5, 480, 560, 999, 200, 120, 22, 88 and 2,
        // are passed as literals rather than through a size variable, so each can change on its
        // own.
        spacing40 = Dp.constructor_impl(40);
        spacing6 = Dp.constructor_impl(6);
        float size8 = 10;
        spacing10 = Dp.constructor_impl(size8);
        // spacing20Alt reuses size5 from the first group, so it equals spacing20 at 20 dp.
        spacing20Alt = Dp.constructor_impl(size5);
        maxWidth480 = Dp.constructor_impl(480);
        maxWidth560 = Dp.constructor_impl(560);
        spacing12Alt = Dp.constructor_impl(size3);
        spacing12Second = Dp.constructor_impl(size3);
        spacing16Alt = Dp.constructor_impl(size4);
        spacing5 = Dp.constructor_impl(5);
        spacing12Third = Dp.constructor_impl(size3);
        float size9 = 18;
        spacing18 = Dp.constructor_impl(size9);
        spacing24Alt = Dp.constructor_impl(size6);
        maxWidth999 = Dp.constructor_impl(999);
        spacing32Alt = Dp.constructor_impl(size7);
        float size10 = 14;
        spacing14 = Dp.constructor_impl(size10);
        // size11 = 48 is shared by four fields: spacing48, spacing48Alt, spacing48Wide and
        // spacing48Tall.
        float size11 = 48;
        spacing48 = Dp.constructor_impl(size11);
        spacing48Alt = Dp.constructor_impl(size11);
        spacing48Wide = Dp.constructor_impl(size11);
        float size12 = 72;
        spacing72 = Dp.constructor_impl(size12);
        spacing12Fourth = Dp.constructor_impl(size3);
        float size13 = 26;
        spacing26 = Dp.constructor_impl(size13);
        float size14 = 52;
        spacing52 = Dp.constructor_impl(size14);
        maxWidth200 = Dp.constructor_impl(200);
        spacing48Tall = Dp.constructor_impl(size11);
        float size15 = 44;
        spacing44 = Dp.constructor_impl(size15);
        float size16 = 36;
        spacing36 = Dp.constructor_impl(size16);
        spacing32Third = Dp.constructor_impl(size7);
        spacing52Alt = Dp.constructor_impl(size14);
        spacing14Alt = Dp.constructor_impl(size10);
        spacing10Alt = Dp.constructor_impl(size8);
        maxWidth120 = Dp.constructor_impl(120);
        spacing36Alt = Dp.constructor_impl(size16);
        // spacing4Alt reuses size from the very first assignment, so it matches spacing4 at 4 dp.
        spacing4Alt = Dp.constructor_impl(size);
        spacing12Fifth = Dp.constructor_impl(size3);
        spacing16Third = Dp.constructor_impl(size4);
        spacing18Alt = Dp.constructor_impl(size9);
        spacing22 = Dp.constructor_impl(22);
        spacing24Third = Dp.constructor_impl(size6);
        spacing26Alt = Dp.constructor_impl(size13);
        spacing36Wide = Dp.constructor_impl(size16);
        spacing44Alt = Dp.constructor_impl(size15);
        spacing72Alt = Dp.constructor_impl(size12);
        spacing32Fourth = Dp.constructor_impl(size7);
        spacing88 = Dp.constructor_impl(88);
        spacing2 = Dp.constructor_impl(2);
        spacing8Alt = Dp.constructor_impl(size2);
        spacing16Fourth = Dp.constructor_impl(size4);
    }

    /**
     * Only some fields have getters; the rest are read directly as public static fields. Each
     * getter returns the value fixed in the static block.
     */
    public final float getMaxWidth120() {
        return maxWidth120;
    }

    public final float getSpacing16() {
        return spacing16;
    }

    public final float getSpacing20() {
        return spacing20;
    }

    public final float getSpacing24() {
        return spacing24;
    }

    public final float getSpacing32() {
        return spacing32;
    }

    public final float getSpacing40() {
        return spacing40;
    }

    public final float getSpacing72() {
        return spacing72;
    }

    public final float getSpacing26() {
        return spacing26;
    }

    /**
     * Unlike the other getters, this one caches nothing. It reads
     * LockedUiConstraints.INSTANCE.getMinimumTouchDp() on every call and wraps the result as Dp,
     * so it reflects whatever that method returns at call time.
     */
    public final float getMinTouchTarget() {
        return Dp.constructor_impl(LockedUiConstraints.INSTANCE.getMinimumTouchDp());
    }

    public final float getMaxWidth480() {
        return maxWidth480;
    }

    public final float getSpacing88() {
        return spacing88;
    }

    public final float getSpacing32Alt() {
        return spacing32Alt;
    }

    public final float getSpacing32Fourth() {
        return spacing32Fourth;
    }

    public final float getSpacing48Alt() {
        return spacing48Alt;
    }

    public final float getSpacing36Wide() {
        return spacing36Wide;
    }

    public final float getSpacing22() {
        return spacing22;
    }

    public final float getSpacing18Alt() {
        return spacing18Alt;
    }

    public final float getSpacing16Third() {
        return spacing16Third;
    }

    public final float getSpacing44Alt() {
        return spacing44Alt;
    }

    public final float getSpacing52Alt() {
        return spacing52Alt;
    }

    public final float getSpacing52() {
        return spacing52;
    }

    public final float getMaxWidth200() {
        return maxWidth200;
    }

    public final float getSpacing48Wide() {
        return spacing48Wide;
    }

    public final float getSpacing18() {
        return spacing18;
    }

    public final float getMaxWidth999() {
        return maxWidth999;
    }

    public final float getSpacing12Third() {
        return spacing12Third;
    }

    public final float getSpacing5() {
        return spacing5;
    }

    public final float getMaxWidth560() {
        return maxWidth560;
    }

    public final float getSpacing4Alt() {
        return spacing4Alt;
    }

    public final float getSpacing36Alt() {
        return spacing36Alt;
    }

    public final float getSpacing4() {
        return spacing4;
    }

    public final float getSpacing6() {
        return spacing6;
    }

    public final float getSpacing8() {
        return spacing8;
    }

    public final float getSpacing10() {
        return spacing10;
    }

    public final float getSpacing12() {
        return spacing12;
    }
}
