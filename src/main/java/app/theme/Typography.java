/*
 * Defines two lookup tables keyed by string names. textStyles maps style names to TextStyleSpec
 * values. componentSizes maps the keys lg, md, sm and xs to ComponentSize entries. Callers look
 * entries up by key through the getters, and Map.get returns null for an unknown key. The maps are
 * built once when the class loads.
 */
package app.theme;

import java.util.Map;

import kotlin.TuplesKt;

import kotlin.collections.MapsKt;

public final class Typography {
    public static final Typography INSTANCE = new Typography();
    public static final int baseUnit = 8;

    /**
     * Several names share identical specs. display, heroNum and heroInput are all
     * 34/38/700/-0.025; body, readBody and bodyCopy are 14/24/400/0; headline and dialogTitle are
     * 20/28/700/-0.01. Because TextStyleSpec equality is value-based, these entries compare equal
     * even though they are separate instances. mapOf keeps the entries in the order written here.
     */
    public static final Map textStyles = MapsKt.mapOf(TuplesKt.to("display", new TextStyleSpec(34.0f, 38.0f, 700, -0.025f)), TuplesKt.to("h1", new TextStyleSpec(28.0f, 36.0f, 700, 0.0f)), TuplesKt.to("h2", new TextStyleSpec(20.0f, 28.0f, 700, 0.01f)), TuplesKt.to("h3", new TextStyleSpec(14.5f, 20.0f, 600, 0.0f)), TuplesKt.to("section", new TextStyleSpec(16.0f, 22.0f, 700, 0.01f)), TuplesKt.to("body", new TextStyleSpec(14.0f, 24.0f, 400, 0.0f)), TuplesKt.to("read", new TextStyleSpec(16.0f, 29.0f, 400, 0.0f)), TuplesKt.to("readBody", new TextStyleSpec(14.0f, 24.0f, 400, 0.0f)), TuplesKt.to("cap", new TextStyleSpec(11.5f, 18.0f, 400, 0.0f)), TuplesKt.to("overline", new TextStyleSpec(9.5f, 14.0f, 600, 0.0f)), TuplesKt.to("micro", new TextStyleSpec(11.0f, 16.0f, 400, 0.0f)), TuplesKt.to("heroNum", new TextStyleSpec(34.0f, 38.0f, 700, -0.025f)), TuplesKt.to("heroInput", new TextStyleSpec(34.0f, 38.0f, 700, -0.025f)), TuplesKt.to("headline", new TextStyleSpec(20.0f, 28.0f, 700, -0.01f)), TuplesKt.to("bodyCopy", new TextStyleSpec(14.0f, 24.0f, 400, 0.0f)), TuplesKt.to("label", new TextStyleSpec(13.0f, 18.0f, 500, 0.0f)), TuplesKt.to("buttonLg", new TextStyleSpec(14.0f, 20.0f, 700, 0.0f)), TuplesKt.to("buttonMd", new TextStyleSpec(13.0f, 18.0f, 700, 0.0f)), TuplesKt.to("buttonSm", new TextStyleSpec(12.0f, 17.0f, 700, 0.0f)), TuplesKt.to("buttonXs", new TextStyleSpec(12.0f, 16.0f, 700, 0.0f)), TuplesKt.to("tab", new TextStyleSpec(10.0f, 14.0f, 600, 0.0f)), TuplesKt.to("filter", new TextStyleSpec(11.5f, 16.0f, 600, 0.0f)), TuplesKt.to("segment", new TextStyleSpec(12.0f, 16.0f, 600, 0.0f)), TuplesKt.to("dialogTitle", new TextStyleSpec(20.0f, 28.0f, 700, -0.01f)), TuplesKt.to("emptyTitle", new TextStyleSpec(16.0f, 22.0f, 700, 0.0f)), TuplesKt.to("price", new TextStyleSpec(24.0f, 30.0f, 700, -0.02f)), TuplesKt.to("articleTitle", new TextStyleSpec(26.0f, 38.0f, 700, -0.015f)));

    /**
     * Each ComponentSize takes two ints, and both decrease step by step from lg (48, 22) through
     * md (44, 16) and sm (36, 14) to xs (32, 12).
     */
    public static final Map componentSizes = MapsKt.mapOf(TuplesKt.to("lg", new ComponentSize(48, 22)), TuplesKt.to("md", new ComponentSize(44, 16)), TuplesKt.to("sm", new ComponentSize(36, 14)), TuplesKt.to("xs", new ComponentSize(32, 12)));

    public final Map getComponentSizes() {
        return componentSizes;
    }

    public final Map getTextStyles() {
        return textStyles;
    }
}
