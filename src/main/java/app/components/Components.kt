/*
 * Forwards each component to its app.ui.components counterpart while keeping the parameter lists
 * these screens use. Most calls pass their arguments straight through, but a few adapt them.
 * AppButton turns testTag into a modifier, AppCard renames its arrangement, AppNavBar merges two
 * action maps, and ErrorState fills in a null message. The formatting and key helpers forward
 * unchanged.
 */
package app.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import app.theme.AppDimens
import app.theme.AppTheme
import app.ui.components.ButtonSize
import app.ui.components.ButtonStyle
import app.ui.components.optionalTestTag
import app.ui.components.pageWidth as uiPageWidth
import app.ui.components.pressable as uiPressable
import app.ui.components.coinDetails as uiCoinDetails

// The shared components of app.ui.components under the package some screens import them from.
// Each one only hands its arguments on.

typealias AppIcons = app.ui.components.AppIcons
/**
 * ButtonVariant and ButtonStyle are one type, so AppButton's variant accepts either name.
 */
typealias ButtonVariant = app.ui.components.ButtonStyle
/**
 * LoadingPlaceholder takes this kind and hands it to PageSkeleton.
 */
typealias PlaceholderStyle = app.ui.components.SkeletonKind

val LocalAppMessage get() = app.ui.components.LocalAppMessage

/**
 * testTag is applied through optionalTestTag on the caller's modifier rather than passed as its
 * own argument.
 */
@Composable
fun AppButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    variant: ButtonStyle = ButtonStyle.Primary,
    size: ButtonSize = ButtonSize.Md,
    enabled: Boolean = true,
    loading: Boolean = false,
    testTag: String? = null,
) = app.ui.components.AppButton(text, onClick, modifier.optionalTestTag(testTag), variant, size, enabled, loading = loading)

/**
 * verticalArrangement reaches the target as its arrangement parameter; the other arguments keep
 * their names.
 */
@Composable
fun AppCard(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    padding: PaddingValues? = null,
    testTag: String? = null,
    verticalArrangement: Arrangement.Vertical = Arrangement.Top,
    content: @Composable ColumnScope.() -> Unit,
) = app.ui.components.AppCard(modifier, onClick = onClick, padding = padding, arrangement = verticalArrangement, testTag = testTag, content = content)

/**
 * The two maps are merged with actionHandlers winning on a shared key, and then null handlers are
 * dropped. For example, actions {a: f, b: null} plus actionHandlers {b: g} gives menus {a: f, b:
 * g}. A null in actionHandlers removes its key even when actions gives that key a handler. testTag
 * is used first, and testTagName only when testTag is null.
 */
@Composable
fun AppNavBar(
    title: String,
    onBack: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    testTag: String? = null,
    testTagName: String? = null,
    actions: Map<String, (() -> Unit)?> = emptyMap(),
    actionHandlers: Map<String, (() -> Unit)?> = emptyMap(),
    trailingContent: @Composable RowScope.() -> Unit = {},
) = app.ui.components.AppNavBar(
    title, modifier, subtitle, onBack,
    menus = (actions + actionHandlers).mapNotNull { (k, v) -> v?.let { k to it } }.toMap(),
    trailingContent = trailingContent, testTag = testTag ?: testTagName,
)

@Composable
fun AppIconButton(icon: ImageVector, contentDescription: String?, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) =
    app.ui.components.AppIconButton(icon, contentDescription, onClick, modifier, enabled)

/**
 * Uses the target's default modifier and enabled state.
 */
@Composable
fun iconAction(icon: ImageVector, contentDescription: String?, onClick: () -> Unit) =
    app.ui.components.AppIconButton(icon, contentDescription, onClick)

@Composable
fun AppDialog(title: String, message: String, onConfirm: () -> Unit, onDismiss: () -> Unit, confirmText: String = "确认", cancelText: String = "取消") =
    app.ui.components.ConfirmDialog(title, message, onConfirm, onDismiss, confirmText = confirmText, cancelText = cancelText)

/**
 * A null message shows the default text 加载失败, the same as the title's default.
 */
@Composable
fun ErrorState(message: String?, onRetry: () -> Unit, modifier: Modifier = Modifier, title: String = "加载失败") =
    app.ui.components.ErrorState(message ?: "加载失败", onRetry, modifier, title)

@Composable
fun FeatureTile(title: String, icon: ImageVector, tint: Color, background: Color, onClick: () -> Unit, modifier: Modifier = Modifier) =
    app.ui.components.FeatureTile(title, icon, tint, background, onClick, modifier)

@Composable
fun LoadingPlaceholder(style: PlaceholderStyle) = app.ui.components.PageSkeleton(style)

/**
 * height is passed by name; the other three arguments keep their order.
 */
@Composable
fun NativeAdSlot(nativeAd: app.model.AdState, onShow: (reward.AdHost) -> Unit, onOpenHouseAd: (app.ui.components.HouseAdItem) -> Unit, height: Dp) =
    app.ui.components.drawNativeAdArea(nativeAd, onShow, onOpenHouseAd, height = height)

@Composable
fun appDimens(): AppDimens = AppTheme.dimens

@Composable
fun Modifier.coinDetailsModifier(exactText: String): Modifier = uiCoinDetails(exactText)

fun formatCompactInt(value: Int): String = app.ui.components.formatCompactInt(value)
fun formatCompactRange(min: Int, max: Int?): String = app.ui.components.formatCompactRange(min, max)
fun formatRange(min: Int, max: Int?): String = app.ui.components.formatRange(min, max)
/**
 * As an extension, this would compile to the same static formatRange(int, Integer) signature as
 * the function above, so JvmName gives it a different JVM name.
 */
@JvmName("formatRangeOf") fun Int.formatRange(max: Int?): String = app.ui.components.formatRange(this, max)
/**
 * stableKey and stableItemKey call the same function.
 */
fun stableKey(id: Any?, index: Int): Any = app.ui.components.stableKey(id, index)
fun stableItemKey(id: Any?, index: Int): Any = app.ui.components.stableKey(id, index)

/**
 * The width defaults to app.theme.Dimens.maxWidth when none is given.
 */
fun Modifier.pageWidth(width: Dp = app.theme.Dimens.maxWidth): Modifier = uiPageWidth(width)

@Composable
fun Modifier.pressable(onClick: () -> Unit, enabled: Boolean = true): Modifier = uiPressable(onClick, enabled)
