/*
 * Exposes components of app.ui.components under this package's names and parameter orders. Where
 * the orders differ, arguments are passed by name. Some wrappers rename the target (NoticeBar,
 * StateChip, PageSkeleton, formatCompactInt), and a few add a default or fold an argument into the
 * modifier.
 */
package ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import app.ui.components.Tone
import app.ui.components.optionalTestTag
import app.ui.components.pageWidth as uiPageWidth
import app.ui.components.pressable as uiPressable

// Each one only hands its arguments to the component of app.ui.components it stands for.

@Composable
fun AppButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    variant: ButtonVariant = ButtonVariant.Primary,
    size: ButtonSize = ButtonSize.Md,
    enabled: Boolean = true,
    selected: Boolean = false,
    leadingIcon: (@Composable () -> Unit)? = null,
) = app.ui.components.AppButton(text, onClick, modifier, variant, size, enabled, selected = selected, leadingIcon = leadingIcon)

/**
 * The callers' order is modifier, testTag, onClick; the later two go by name because the target
 * orders them differently.
 */
@Composable
fun AppCard(modifier: Modifier = Modifier, testTag: String? = null, onClick: (() -> Unit)? = null, content: @Composable ColumnScope.() -> Unit) =
    app.ui.components.AppCard(modifier, onClick = onClick, testTag = testTag, content = content)

/**
 * Callers give enabled before modifier, but the target receives modifier first, then enabled.
 */
@Composable
fun AppIconButton(icon: ImageVector, contentDescription: String?, onClick: () -> Unit, enabled: Boolean = true, modifier: Modifier = Modifier) =
    app.ui.components.AppIconButton(icon, contentDescription, onClick, modifier, enabled)

/**
 * The action handlers map and trailing content pass through unchanged; an empty map and empty
 * content are the defaults.
 */
@Composable
fun AppNavBar(
    title: String,
    onBack: (() -> Unit)? = null,
    testTag: String? = null,
    actionHandlers: Map<String, (() -> Unit)?> = emptyMap(),
    modifier: Modifier = Modifier,
    trailingContent: @Composable RowScope.() -> Unit = {},
) = app.ui.components.AppNavBar(title, modifier, onBack = onBack, actionHandlers = actionHandlers, trailingContent = trailingContent, testTag = testTag)

/**
 * onDismiss becomes NoticeBar's onClick, and a null value passes through as null.
 */
@Composable
fun AppNotice(message: String, onDismiss: (() -> Unit)? = null) = app.ui.components.NoticeBar(message, onClick = onDismiss)

/**
 * The testTag is folded into the modifier through optionalTestTag instead of being passed as its
 * own argument.
 */
@Composable
fun AppTag(text: String, tone: Tone = Tone.Brand, modifier: Modifier = Modifier, testTag: String? = null) =
    app.ui.components.StateChip(text, tone, modifier.optionalTestTag(testTag))

/**
 * actionLabel and onAction pass by name, with null defaults.
 */
@Composable
fun EmptyState(title: String, modifier: Modifier = Modifier, description: String? = null, actionLabel: String? = null, onAction: (() -> Unit)? = null) =
    app.ui.components.EmptyState(title, modifier, description, actionLabel = actionLabel, onAction = onAction)

/**
 * A null message is shown as "加载失败".
 */
@Composable
fun ErrorState(message: String?, onRetry: () -> Unit, modifier: Modifier = Modifier) =
    app.ui.components.ErrorState(message ?: "加载失败", onRetry, modifier)

/**
 * Each SkeletonKind goes straight to PageSkeleton.
 */
@Composable
fun Skeleton(kind: SkeletonKind) = app.ui.components.PageSkeleton(kind)

/**
 * The compact number formatting is left entirely to formatCompactInt.
 */
fun formatCount(value: Int): String = app.ui.components.formatCompactInt(value)

/**
 * The import aliases give the library functions names apart from these wrappers.
 */
fun Modifier.maxContentWidth(width: Dp): Modifier = uiPageWidth(width)

/**
 * The enabled default of true is applied here before the call is passed on.
 */
@Composable
fun Modifier.pressable(onClick: () -> Unit, enabled: Boolean = true): Modifier = uiPressable(onClick, enabled)
