/*
 * Re-exports app.ui.components under the components package. Type aliases and locals rename shared
 * types, and each composable or modifier forwards to a single app.ui.components call. Along the
 * way it reorders or renames arguments, folds several optional tag names into one test tag, and
 * chooses between alternative parameters. Nothing here holds state, so what is drawn depends
 * entirely on the forwarded call.
 */
package components

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import app.theme.AppTheme
import app.ui.components.ButtonStyle
import app.ui.components.optionalTestTag
import app.ui.components.pageWidth as uiPageWidth
import app.ui.components.pressable as uiPressable
import app.ui.components.tappable as uiTappable

// The shared components of app.ui.components under the package some screens import them from.
// Each one only hands its arguments on; extra names (tag, nodeId, configuredTagContextKey …) are the test tag.

typealias AppIcons = app.ui.components.AppIcons
typealias ButtonSize = app.ui.components.ButtonSize
/**
 * AppButtonVariant and ButtonStyle name the same type, so a value of either can be passed where
 * the other is asked for.
 */
typealias AppButtonVariant = app.ui.components.ButtonStyle
/**
 * SkeletonVariant is only another name for SkeletonKind.
 */
typealias SkeletonVariant = app.ui.components.SkeletonKind
typealias CoinAssetVariant = app.ui.components.CoinAssetVariant

val LocalAppMessage get() = app.ui.components.LocalAppMessage
/**
 * This getter returns the same local as LocalAppMessage, so the two names are interchangeable.
 */
val LocalAppMessageState get() = app.ui.components.LocalAppMessage

/**
 * Returns the first non-null argument, so argument order sets priority: tagOf(null, "b", "c")
 * gives "b", and all null gives null.
 */
private fun tagOf(vararg tags: String?): String? = tags.firstOrNull { it != null }

@Composable
fun AppText(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    style: TextStyle = AppTheme.type.body,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
    textAlign: TextAlign? = null,
    fontWeight: FontWeight? = null,
) = app.ui.components.AppText(text, modifier, color, style, maxLines, overflow, textAlign, fontWeight)

/**
 * Forwards to ConfiguredIcon, with the theme's icon tint as the default.
 */
@Composable
fun AdIcon(imageVector: ImageVector, contentDescription: String?, modifier: Modifier = Modifier, tint: Color = AppTheme.colors.iconTint) =
    app.ui.components.ConfiguredIcon(imageVector, contentDescription, modifier, tint)

/**
 * style wins over variant, and Primary is used when both are null. The test tag is testTag, else
 * nodeId, else configuredTagContextKey.
 */
@Composable
fun AppButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    style: ButtonStyle? = null,
    variant: ButtonStyle? = null,
    size: ButtonSize = ButtonSize.Md,
    enabled: Boolean = true,
    loading: Boolean = false,
    leadingIcon: (@Composable () -> Unit)? = null,
    configuredTagContextKey: String? = null,
    nodeId: String? = null,
    testTag: String? = null,
) = app.ui.components.AppButton(
    text, onClick, modifier.optionalTestTag(tagOf(testTag, nodeId, configuredTagContextKey)), style ?: variant ?: ButtonStyle.Primary, size,
    enabled, loading = loading, leadingIcon = leadingIcon,
)

/**
 * Goes to AppBlockButton with that component's own default style; configuredTagContextKey is the
 * only tag source.
 */
@Composable
fun AppActionButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    configuredTagContextKey: String? = null,
    leadingIcon: (@Composable () -> Unit)? = null,
) = app.ui.components.AppBlockButton(text, onClick, modifier.optionalTestTag(configuredTagContextKey), enabled = enabled, leadingIcon = leadingIcon)

/**
 * Also goes to AppBlockButton, but passes an explicit variant and maps isLoading to loading.
 */
@Composable
fun PageButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    tag: String? = null,
    variant: ButtonStyle = ButtonStyle.Primary,
    isLoading: Boolean = false,
) = app.ui.components.AppBlockButton(text, onClick, modifier.optionalTestTag(tag), variant, enabled = enabled, loading = isLoading)

/**
 * Goes to AppButton without loading or an icon, so those keep AppButton's defaults.
 */
@Composable
fun RenderButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    style: ButtonStyle = ButtonStyle.Primary,
    size: ButtonSize = ButtonSize.Md,
    enabled: Boolean = true,
    tag: String? = null,
) = app.ui.components.AppButton(text, onClick, modifier.optionalTestTag(tag), style, size, enabled)

@Composable
fun AppButtonRow(modifier: Modifier = Modifier, content: @Composable RowScope.() -> Unit) = app.ui.components.AppButtonRow(modifier, content)

/**
 * Tag priority here is testTag, then tag, then configuredTagContextKey. contentPadding is passed
 * on as padding, including when it is null.
 */
@Composable
fun AppCard(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    contentPadding: PaddingValues? = null,
    testTag: String? = null,
    tag: String? = null,
    configuredTagContextKey: String? = null,
    content: @Composable ColumnScope.() -> Unit,
) = app.ui.components.AppCard(modifier, onClick = onClick, padding = contentPadding, testTag = tagOf(testTag, tag, configuredTagContextKey), content = content)

/**
 * When showBackButton is false, onBack is dropped and no back action is passed even if one was
 * given. actions becomes trailingContent, and the tag priority is testTag, then tag, then nodeId.
 */
@Composable
fun AppNavBar(
    title: String,
    onBack: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    showBackButton: Boolean = true,
    tag: String? = null,
    nodeId: String? = null,
    testTag: String? = null,
    actions: @Composable RowScope.() -> Unit = {},
) = app.ui.components.AppNavBar(title, modifier, subtitle, if (showBackButton) onBack else null, trailingContent = actions, testTag = tagOf(testTag, tag, nodeId))

@Composable
fun AppIconButton(icon: ImageVector, contentDescription: String?, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) =
    app.ui.components.AppIconButton(icon, contentDescription, onClick, modifier, enabled)

/**
 * Same call as AppIconButton, but it never passes enabled, so AppIconButton's default applies.
 */
@Composable
fun NavIconButton(icon: ImageVector, contentDescription: String?, onClick: () -> Unit, modifier: Modifier = Modifier) =
    app.ui.components.AppIconButton(icon, contentDescription, onClick, modifier)

/**
 * avatarUrl is used when set and imageUrl otherwise; size moves to the second argument of the
 * forwarded call.
 */
@Composable
fun AppAvatar(size: Dp, avatarUrl: String? = null, imageUrl: String? = null, contentDesc: String? = null, modifier: Modifier = Modifier) =
    app.ui.components.AppAvatar(avatarUrl ?: imageUrl, size, modifier, contentDescription = contentDesc)

/**
 * When onDismissRequest is given it replaces onDismiss. tag is preferred over
 * configuredTagContextKey.
 */
@Composable
fun AppBottomSheet(
    onDismiss: () -> Unit = {},
    modifier: Modifier = Modifier,
    dismissible: Boolean = true,
    title: String? = null,
    tag: String? = null,
    onDismissRequest: (() -> Unit)? = null,
    showCloseButton: Boolean = false,
    configuredTagContextKey: String? = null,
    content: @Composable ColumnScope.() -> Unit,
) = app.ui.components.AppBottomSheet(onDismissRequest ?: onDismiss, modifier, dismissible, title, testTag = tagOf(tag, configuredTagContextKey), content = content)

@Composable
fun appSheetActions(content: @Composable ColumnScope.() -> Unit) = app.ui.components.AppSheetActions(content)

@Composable
fun AppNoticeBar(text: String, modifier: Modifier = Modifier) = app.ui.components.NoticeBar(text, modifier)

/**
 * message moves from the first argument to the last in the forwarded call.
 */
@Composable
fun AppOfflineBanner(message: String, onRetry: () -> Unit, modifier: Modifier = Modifier) = app.ui.components.OfflineBanner(onRetry, modifier, message)

@Composable
fun Tag(text: String, tone: app.ui.components.Tone = app.ui.components.Tone.Brand, modifier: Modifier = Modifier) = app.ui.components.StateChip(text, tone, modifier)

/**
 * onConfirm and onDismiss come before confirmText in the forwarded call, and isBusy is passed as
 * loading.
 */
@Composable
fun appConfirmDialog(title: String, message: String, confirmText: String = "确认", isBusy: Boolean = false, onConfirm: () -> Unit, onDismiss: () -> Unit) =
    app.ui.components.ConfirmDialog(title, message, onConfirm, onDismiss, confirmText = confirmText, loading = isBusy)

@Composable
fun appDivider(modifier: Modifier = Modifier) = app.ui.components.AppDivider(modifier)

/**
 * A null error shows the fallback 加载失败.
 */
@Composable
fun errorState(error: String?, onRetry: () -> Unit, modifier: Modifier = Modifier) = app.ui.components.ErrorState(error ?: "加载失败", onRetry, modifier)

@Composable
fun filterRow(options: List<String>, selectedIndex: Int, onSelected: (Int) -> Unit, modifier: Modifier = Modifier) =
    app.ui.components.FilterRow(options, selectedIndex, onSelected, modifier)

/**
 * Unlike the other modifiers in this file it is not composable; the width defaults to
 * Dimens.maxWidth.
 */
fun Modifier.pageWidth(width: Dp = app.theme.Dimens.maxWidth): Modifier = uiPageWidth(width)

@Composable
fun Modifier.pressable(onClick: () -> Unit, enabled: Boolean = true): Modifier = uiPressable(onClick, enabled)

/**
 * Same as pressable, with enabled left at uiPressable's default.
 */
@Composable
fun Modifier.appClickable(onClick: () -> Unit): Modifier = uiPressable(onClick)

/**
 * role defaults to Button. enabled and role swap places in the forwarded call, while the source
 * and the click are passed by name.
 */
@Composable
fun Modifier.tappable(role: Role? = Role.Button, enabled: Boolean = true, interactionSource: MutableInteractionSource? = null, onClick: () -> Unit): Modifier =
    uiTappable(enabled, role, source = interactionSource, onClick = onClick)
