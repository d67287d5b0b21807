/*
 * Holds the app's colour tokens as one string-keyed map per instance and reads them back through
 * named getters. The companion builds that map in one of two ways: defaultColors and darkColors
 * use the built-in light or dark table as it is, while from lays the brand style's parsed colour
 * strings over the table of the chosen mode. Each of the 29 base getters looks up its own key on
 * every read. Every other colour getter and function forwards to a base getter, so it changes
 * together with it. AppTheme2 builds an instance and provides it through LocalColors, and
 * AppTheme.colors reads it back during composition.
 */
package app.theme

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color
import app.model.BrandStyle

/**
 * The app's colour tokens. Each value is stored once under its key in [values]; the brand style's
 * colors.light/.dark and semantic.light/.dark entries override the defaults key by key (keys are
 * the member names below, e.g. "primary", "textSecondary", "danger", "reward").
 */
@Immutable
class AppColors(private val values: Map<String, Color>, val isDark: Boolean = false) {
    /**
     * getValue throws NoSuchElementException when the key is absent, so a map built without the
     * full key set fails only when that token is first read, not at construction. The light and
     * dark tables in the companion carry every key these base getters read, so instances made by
     * the factories never reach that case.
     */
    val primary: Color get() = values.getValue("primary")
    val onPrimary: Color get() = values.getValue("onPrimary")
    val primaryContainer: Color get() = values.getValue("primaryContainer")
    val onPrimaryContainer: Color get() = values.getValue("onPrimaryContainer")
    val background: Color get() = values.getValue("background")
    val surface: Color get() = values.getValue("surface")
    val surfaceVariant: Color get() = values.getValue("surfaceVariant")
    val inverseSurface: Color get() = values.getValue("inverseSurface")
    val onInverseSurface: Color get() = values.getValue("onInverseSurface")
    val textPrimary: Color get() = values.getValue("textPrimary")
    val textSecondary: Color get() = values.getValue("textSecondary")
    val textTertiary: Color get() = values.getValue("textTertiary")
    val disabled: Color get() = values.getValue("disabled")
    val disabledContainer: Color get() = values.getValue("disabledContainer")
    val border: Color get() = values.getValue("border")
    val divider: Color get() = values.getValue("divider")
    val danger: Color get() = values.getValue("danger")
    val dangerContainer: Color get() = values.getValue("dangerContainer")
    val onDangerContainer: Color get() = values.getValue("onDangerContainer")
    val success: Color get() = values.getValue("success")
    val successContainer: Color get() = values.getValue("successContainer")
    val onSuccessContainer: Color get() = values.getValue("onSuccessContainer")
    val warning: Color get() = values.getValue("warning")
    val warningContainer: Color get() = values.getValue("warningContainer")
    val onWarningContainer: Color get() = values.getValue("onWarningContainer")
    val reward: Color get() = values.getValue("reward")
    val rewardContainer: Color get() = values.getValue("rewardContainer")
    val onRewardContainer: Color get() = values.getValue("onRewardContainer")
    /**
     * This key has the same value in both built-in tables, so it does not change between modes
     * unless a brand style overrides it.
     */
    val wechat: Color get() = values.getValue("wechat")

    // Names the screens use for the values above; each reads one value and holds none of its own.
    val accent: Color get() = primary
    /**
     * An alias has no map entry of its own. A brand style entry keyed "brand" or "accent" is
     * stored in the map but never read, so only the "primary" key recolours this alias and the
     * other primary aliases.
     */
    val brand: Color get() = primary
    val primaryColor: Color get() = primary
    val tabSelected: Color get() = primary
    val focus: Color get() = primary
    val link: Color get() = primary
    val linkColor: Color get() = primary
    val textAccent: Color get() = primary
    val accentText: Color get() = primary
    val cursor: Color get() = primary
    val tabIndicator: Color get() = primary
    val progressColor: Color get() = primary
    val highlight: Color get() = primary
    val accentStrong: Color get() = primary
    val textSelected: Color get() = primary
    val segmentSelectedText: Color get() = primary
    val tileIcon: Color get() = primary
    val headerIcon: Color get() = primary
    val iconForeground: Color get() = primary
    val refreshIndicator: Color get() = primary
    val solidFill: Color get() = primary
    val gradientStart: Color get() = primary
    val actionText: Color get() = primary
    val bullet: Color get() = primary
    val bubbleSelf: Color get() = primary
    val onAccent: Color get() = onPrimary
    val onBrand: Color get() = onPrimary
    val buttonText: Color get() = onPrimary
    val onGoldEmphasis: Color get() = onPrimary
    val accentContainer: Color get() = primaryContainer
    val accentSoft: Color get() = primaryContainer
    val brandContainer: Color get() = primaryContainer
    val brandBackground: Color get() = primaryContainer
    val selectedSurface: Color get() = primaryContainer
    val tileBackground: Color get() = primaryContainer
    val avatarBackground: Color get() = primaryContainer
    val tagBackground: Color get() = primaryContainer
    val onAccentContainer: Color get() = onPrimaryContainer
    val onBrandContainer: Color get() = onPrimaryContainer
    val brandForeground: Color get() = onPrimaryContainer
    val tagContent: Color get() = onPrimaryContainer
    val tagText: Color get() = onPrimaryContainer
    /**
     * These aliases resolve to surface, which is also what AppTheme2 passes to material3 as the
     * scheme's surface, so they match material components.
     */
    val cardBackground: Color get() = surface
    val cardSurface: Color get() = surface
    val surfaceColor: Color get() = surface
    val bottomBar: Color get() = surface
    val refreshIndicatorContainer: Color get() = surface
    val bubbleOther: Color get() = surface
    val segmentSelected: Color get() = surface
    val surfaceMuted: Color get() = surfaceVariant
    val surfaceSubtle: Color get() = surfaceVariant
    val chipBackground: Color get() = surfaceVariant
    val iconBackground: Color get() = surfaceVariant
    val placeholderBackground: Color get() = surfaceVariant
    val track: Color get() = surfaceVariant
    val progressTrack: Color get() = surfaceVariant
    val skeletonBase: Color get() = surfaceVariant
    val imageBackground: Color get() = surfaceVariant
    val mutedContainer: Color get() = surfaceVariant
    val mutedBackground: Color get() = surfaceVariant
    val segmentTrack: Color get() = surfaceVariant
    val emptyBackground: Color get() = surfaceVariant
    /**
     * Unlike the surfaceVariant aliases around it, buttonBackground reads primary, so a brand's
     * primary override also repaints it.
     */
    val buttonBackground: Color get() = primary
    val galleryBackground: Color get() = inverseSurface
    val previewBackground: Color get() = inverseSurface
    val indicatorBackground: Color get() = inverseSurface
    val onPreviewBackground: Color get() = onInverseSurface
    val primaryText: Color get() = textPrimary
    val titleColor: Color get() = textPrimary
    val textTitle: Color get() = textPrimary
    val textHeading: Color get() = textPrimary
    val text: Color get() = textPrimary
    val textColor: Color get() = textPrimary
    /**
     * onSurface and onBackground have no keys of their own. They read textPrimary, the same value
     * AppTheme2 passes as material3's onSurface.
     */
    val onSurface: Color get() = textPrimary
    val onBackground: Color get() = textPrimary
    val titleText: Color get() = textPrimary
    val textStrong: Color get() = textPrimary
    val surfaceText: Color get() = textPrimary
    val foreground: Color get() = textPrimary
    val sheetTitleColor: Color get() = textPrimary
    val textBody: Color get() = textPrimary
    val bodyText: Color get() = textPrimary
    val secondary: Color get() = textSecondary
    val secondaryText: Color get() = textSecondary
    val subtleText: Color get() = textSecondary
    val bodyColor: Color get() = textSecondary
    val mutedText: Color get() = textSecondary
    val subtitle: Color get() = textSecondary
    val subtitleColor: Color get() = textSecondary
    val subtitleText: Color get() = textSecondary
    val textMuted: Color get() = textSecondary
    val labelColor: Color get() = textSecondary
    val label: Color get() = textSecondary
    val onSurfaceVariant: Color get() = textSecondary
    val iconTint: Color get() = textSecondary
    val noteText: Color get() = textSecondary
    val mutedForeground: Color get() = textSecondary
    val onMutedContainer: Color get() = textSecondary
    val segmentText: Color get() = textSecondary
    val icon: Color get() = textSecondary
    val iconColor: Color get() = textSecondary
    val muted: Color get() = textSecondary
    val textUnselected: Color get() = textSecondary
    val tertiary: Color get() = textTertiary
    val tertiaryText: Color get() = textTertiary
    val textPlaceholder: Color get() = textTertiary
    val hint: Color get() = textTertiary
    val textHint: Color get() = textTertiary
    val hintText: Color get() = textTertiary
    val placeholder: Color get() = textTertiary
    val placeholderText: Color get() = textTertiary
    val placeholderTint: Color get() = textTertiary
    val tabUnselected: Color get() = textTertiary
    val iconMuted: Color get() = textTertiary
    val iconTertiary: Color get() = textTertiary
    val emptyIcon: Color get() = textTertiary
    val gripColor: Color get() = textTertiary
    val subtleForeground: Color get() = textTertiary
    val textDisabled: Color get() = disabled
    val disabledIcon: Color get() = disabled
    val disabledSurface: Color get() = disabledContainer
    val disabledFill: Color get() = disabledContainer
    val disabledTrack: Color get() = disabledContainer
    val borderStrong: Color get() = border
    val dotInactive: Color get() = border
    val inactiveDot: Color get() = border
    val offlineDivider: Color get() = border
    /**
     * The error aliases read danger, which AppTheme2 also passes as material3's error colour.
     */
    val error: Color get() = danger
    val errorColor: Color get() = danger
    val errorText: Color get() = danger
    val dangerText: Color get() = danger
    val dangerForeground: Color get() = danger
    /**
     * price and badge follow danger, so recolouring "danger" also changes prices and badges.
     */
    val price: Color get() = danger
    val badge: Color get() = danger
    val dangerBackground: Color get() = dangerContainer
    val expenseContainer: Color get() = dangerContainer
    val positive: Color get() = success
    val income: Color get() = success
    val positiveAmount: Color get() = success
    val successForeground: Color get() = success
    val successBackground: Color get() = successContainer
    val incomeContainer: Color get() = successContainer
    val warnForeground: Color get() = warning
    val warnContainer: Color get() = warningContainer
    val warnBackground: Color get() = warningContainer
    val offlineBackground: Color get() = warningContainer
    val onWarnContainer: Color get() = onWarningContainer
    val offlineContent: Color get() = onWarningContainer
    /**
     * The coin and gold aliases read reward, so a brand entry keyed "gold" has no effect.
     */
    val coin: Color get() = reward
    val gold: Color get() = reward
    val goldEmphasis: Color get() = reward
    val goldForeground: Color get() = reward
    val goldIconTint: Color get() = reward
    val gradientEnd: Color get() = reward
    val goldContainer: Color get() = rewardContainer
    val goldBackground: Color get() = rewardContainer
    val goldIconBackground: Color get() = rewardContainer
    val onGoldContainer: Color get() = onRewardContainer

    /**
     * These four forward in the same way; footerText is a function with no property of the same
     * name.
     */
    val buttonIconTint: Color get() = onPrimary
    val hintColor: Color get() = textTertiary
    val badgeBackground: Color get() = danger
    fun footerText(): Color = textTertiary

    // Call forms (`colors.textPrimary()`) and the short names of the compiled theme (`colors.g0()`), as callers write them.
    fun textPrimary(): Color = textPrimary
    /**
     * Each function returns the property of the same name, read at call time, so the call form and
     * the property form never differ. Kotlin allows a function and a property in one class to
     * share a name.
     */
    fun textSecondary(): Color = textSecondary
    /**
     * primaryText() goes through primaryText to textPrimary: two forwards ending in one map
     * lookup.
     */
    fun primaryText(): Color = primaryText
    fun secondaryText(): Color = secondaryText
    fun accent(): Color = accent
    fun textTertiary(): Color = textTertiary
    fun iconTint(): Color = iconTint
    fun mutedForeground(): Color = mutedForeground
    fun foreground(): Color = foreground
    fun subtleForeground(): Color = subtleForeground
    fun tagBackground(): Color = tagBackground
    fun tagText(): Color = tagText
    fun titleText(): Color = titleText
    fun surface(): Color = surface
    /**
     * The offline functions end at onWarningContainer, warningContainer and border respectively.
     */
    fun offlineContent(): Color = offlineContent
    fun offlineBackground(): Color = offlineBackground
    fun offlineDivider(): Color = offlineDivider
    /**
     * refreshIndicatorContainer() resolves to surface and refreshIndicator() to primary.
     */
    fun refreshIndicatorContainer(): Color = refreshIndicatorContainer
    fun refreshIndicator(): Color = refreshIndicator

    /**
     * The two tables are built once, when the companion initialises, and every instance that uses
     * them shares them; AppColors only reads them through the read-only Map.
     */
    companion object {
        /**
         * Keys match the 29 base getters one to one. Removing or renaming a key here makes that
         * getter throw for defaultColors, and for from as well unless the brand style supplies the
         * key. Values are ARGB longs, and the leading FF byte is full alpha.
         */
        private val light = mapOf(
            "primary" to Color(0xFFFF6A2B),
            "onPrimary" to Color(0xFFFFFFFF),
            "primaryContainer" to Color(0xFFFFEDE4),
            "onPrimaryContainer" to Color(0xFFA83A0C),
            "background" to Color(0xFFF5F6F8),
            "surface" to Color(0xFFFFFFFF),
            "surfaceVariant" to Color(0xFFEEEFF2),
            "inverseSurface" to Color(0xFF26272B),
            "onInverseSurface" to Color(0xFFFFFFFF),
            "textPrimary" to Color(0xFF1B1C1F),
            "textSecondary" to Color(0xFF5B5F67),
            "textTertiary" to Color(0xFF8F939B),
            "disabled" to Color(0xFFB8BBC2),
            "disabledContainer" to Color(0xFFE4E5E9),
            "border" to Color(0xFFDFE1E6),
            "divider" to Color(0xFFECEDF0),
            "danger" to Color(0xFFE0463A),
            "dangerContainer" to Color(0xFFFDE9E7),
            "onDangerContainer" to Color(0xFFA3231A),
            "success" to Color(0xFF1C9E5E),
            "successContainer" to Color(0xFFE3F5EC),
            "onSuccessContainer" to Color(0xFF0E6B3D),
            "warning" to Color(0xFFE8900C),
            "warningContainer" to Color(0xFFFFF3DC),
            "onWarningContainer" to Color(0xFF8A5400),
            "reward" to Color(0xFFF2A200),
            "rewardContainer" to Color(0xFFFFF4D6),
            "onRewardContainer" to Color(0xFF8A5B00),
            "wechat" to Color(0xFF07C160),
        )
        /**
         * This table has the same keys as light. from picks it when dark is true, and darkColors
         * always uses it.
         */
        private val dark = mapOf(
            "primary" to Color(0xFFFF8A57),
            "onPrimary" to Color(0xFF1A0D07),
            "primaryContainer" to Color(0xFF4A2616),
            "onPrimaryContainer" to Color(0xFFFFD3BF),
            "background" to Color(0xFF111214),
            "surface" to Color(0xFF1C1D20),
            "surfaceVariant" to Color(0xFF2A2C30),
            "inverseSurface" to Color(0xFFE8E9EC),
            "onInverseSurface" to Color(0xFF1C1D20),
            "textPrimary" to Color(0xFFF1F2F4),
            "textSecondary" to Color(0xFFB4B8C0),
            "textTertiary" to Color(0xFF81858D),
            "disabled" to Color(0xFF5C6068),
            "disabledContainer" to Color(0xFF34363B),
            "border" to Color(0xFF3A3C42),
            "divider" to Color(0xFF2C2E33),
            "danger" to Color(0xFFFF6B5E),
            "dangerContainer" to Color(0xFF4A1C18),
            "onDangerContainer" to Color(0xFFFFC9C3),
            "success" to Color(0xFF4CC98A),
            "successContainer" to Color(0xFF143A28),
            "onSuccessContainer" to Color(0xFFB6EBD0),
            "warning" to Color(0xFFFFB547),
            "warningContainer" to Color(0xFF43310F),
            "onWarningContainer" to Color(0xFFFFDDA3),
            "reward" to Color(0xFFFFC23D),
            "rewardContainer" to Color(0xFF3F3210),
            "onRewardContainer" to Color(0xFFFFE2A0),
            "wechat" to Color(0xFF07C160),
        )

        /**
         * Returns a new instance over the shared light table, with isDark false and no brand
         * overrides.
         */
        fun defaultColors(): AppColors = AppColors(light)

        /**
         * Returns a new instance over the shared dark table, with isDark true.
         */
        fun darkColors(): AppColors = AppColors(dark, isDark = true)

        /** The defaults of the mode, overridden by the brand style's colours and semantic colours of that mode. */
        fun from(brandStyle: BrandStyle, dark: Boolean): AppColors {
            // Map `+` keeps the right-hand value when both maps have the same key, so a semantic
            // entry overrides a colour entry of that key. Each string goes through
            // android.graphics.Color.parseColor, which accepts forms such as "#RRGGBB" and
            // "#AARRGGBB" and throws IllegalArgumentException for anything else. One bad string
            // therefore makes the whole call throw, and no partial palette is built. For example,
            // "#336699" becomes an opaque ARGB int, which Color(Int) wraps.
            val brand = (brandStyle.colorsFor(dark) + brandStyle.buildSemantic(dark))
                .mapValues { Color(android.graphics.Color.parseColor(it.value)) }
            // `this.dark` names the companion's table, because the Boolean parameter dark shadows
            // it. The brand map sits on the right of `+`, so it wins key by key. A brand map
            // holding only "primary" replaces that one value and keeps every other default. Keys
            // outside the 29 are kept but no getter reads them.
            return AppColors((if (dark) this.dark else light) + brand, isDark = dark)
        }
    }
}
