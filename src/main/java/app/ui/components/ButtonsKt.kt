/*
 * Compose buttons that turn a variant name, a config key and the live interaction state into a
 * style from componentStyle, then draw text with optional icons or a spinner. AppButton merges its
 * alias parameters first, then builds a set of state names from press, focus and its flags, and
 * chains the touch, semantics, style, height and padding modifiers in a fixed order.
 * AppBlockButton spans the full width and centers one width-capped AppButton. AppButtonRow sets
 * LocalButtonRow so that nested AppButtons fill the row's height.
 */
package app.ui.components

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.theme.AppTheme
import app.theme.Dimens

@Composable fun AppBlockButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, variant: ButtonStyle = ButtonStyle.Primary, size: ButtonSize = ButtonSize.Lg, enabled: Boolean = true, loading: Boolean = false, selected: Boolean = false, error: Boolean = false, config: String = "button", leadingIcon: (@Composable () -> Unit)? = null, trailingIcon: (@Composable () -> Unit)? = null,
  // Other names callers give variant, loading, the icon and the test tag.
  style: ButtonStyle? = null, isLoading: Boolean = false, busy: Boolean = false, icon: (@Composable () -> Unit)? = null, testTag: String? = null, testId: String? = null, tag: String? = null, nodeId: String? = null) {
  // Aliases are merged so that style beats variant, any one of the three loading flags turns
  // loading on, and the first non-null tag name is used.
  val variant = style ?: variant
  val loading = loading || isLoading || busy
  val leadingIcon = leadingIcon ?: icon
  val modifier = modifier.optionalTestTag(testTag ?: testId ?: tag ?: nodeId)
  val buttonModifier = modifier.fillMaxWidth()
  Box(modifier = buttonModifier, contentAlignment = Alignment.Center) {
    // The inner button fills the width only up to Dimens.maxWidth480, and the outer Box centers
    // it, so on wide screens it stays in the middle.
    val maxWidth = Modifier.widthIn(max = Dimens.maxWidth480).fillMaxWidth()
    AppButton(text = text, onClick = onClick, modifier = maxWidth, variant = variant, size = size, enabled = enabled, config = config, loading = loading, selected = selected, error = error, leadingIcon = leadingIcon, trailingIcon = trailingIcon)
  }
}

@Composable fun AppButton(text: String = "", onClick: () -> Unit, modifier: Modifier = Modifier, variant: ButtonStyle = ButtonStyle.Primary, size: ButtonSize = ButtonSize.Md, enabled: Boolean = true, config: String = "button", loading: Boolean = false, selected: Boolean = false, error: Boolean = false, leadingIcon: (@Composable () -> Unit)? = null, trailingIcon: (@Composable () -> Unit)? = null,
  // Other names callers give variant, loading, the icon and the test tag.
  style: ButtonStyle? = null, isLoading: Boolean = false, busy: Boolean = false, icon: (@Composable () -> Unit)? = null, testTag: String? = null, testId: String? = null, tag: String? = null, nodeId: String? = null, configuredTagContextKey: String? = null, label: String? = null) {
  // A non-null label replaces text.
  val text = label ?: text
  val variant = style ?: variant
  val loading = loading || isLoading || busy
  val leadingIcon = leadingIcon ?: icon
  // Tag names are tried in order, with configuredTagContextKey last; if all are null,
  // optionalTestTag gets null.
  val modifier = modifier.optionalTestTag(testTag ?: testId ?: tag ?: nodeId ?: configuredTagContextKey)
  // Remembered so the same source survives recomposition; tappable feeds it, which is what makes
  // pressed and focused update.
  val interactionSource = remember() { MutableInteractionSource() }
  val pressed = interactionSource.collectIsPressedAsState()
  val focused = interactionSource.collectIsFocusedAsState()
  // The Disabled variant disables the button even when enabled is true.
  val enabledVariant = (enabled && (!(variant == ButtonStyle.Disabled)))
  // Loading blocks clicks without counting as disabled: with enabled=true and loading=true, the
  // states hold "loading" but not "disabled".
  val clickEnabled = (enabledVariant && (!loading))
  // The style key is the enum name lowercased, e.g. Wechat gives "wechat".
  val styleName = variant.name.lowercase()
  // The state names go to componentStyle; the set is empty for an idle, enabled button.
  val activeStates = buildSet {
    if (selected) { add("selected") }
    if (focused.value) { add("focused") }
    if (pressed.value) { add("pressed") }
    if (error) { add("error") }
    if (loading) { add("loading") }
    if (!enabledVariant) { add("disabled") }
  }
  val resolvedStyle = componentStyle("button", config, styleName, activeStates)
  val textStyle = when (size) {
  ButtonSize.Lg -> AppTheme.type.buttonLg
  ButtonSize.Md -> AppTheme.type.buttonMd
  ButtonSize.Sm -> AppTheme.type.buttonSm
  ButtonSize.Xs -> AppTheme.type.buttonXs
}
  // Inside AppButtonRow, fillMaxHeight plus the row's IntrinsicSize.Min height makes every button
  // as tall as the tallest one.
  val tappableModifier = modifier.then((if (LocalButtonRow.current) { Modifier.fillMaxHeight() } else { Modifier }))
  val clickableModifier = tappableModifier.tappable(clickEnabled, Role.Button, interactionSource = interactionSource, onClick = onClick)
  val accessibleModifier = clickableModifier.semantics(mergeDescendants = false) {
    if (loading) { progressBarRangeInfo = ProgressBarRangeInfo.Indeterminate }
  }
  // The touch target wraps the click and semantics modifiers, so the enlarged area stays clickable
  // and announced.
  val minTarget = accessibleModifier.minimumTouchTarget(enforceWidth = true, enforceHeight = true)
  val styledModifier = minTarget.applyStyleModifier(resolvedStyle, false)
  // size.minHeight is a floor on top of whatever height the style applies.
  val finalModifier = styledModifier.heightIn(min = size.minHeight)
  // Style-provided horizontal padding overrides the size's default
  val paddingStart = if (resolvedStyle.hasCustomField("padding.left")) { resolvedStyle.getFloat("padding.left").dp } else { size.horizontalPadding }
  val paddingEnd = if (resolvedStyle.hasCustomField("padding.right")) { resolvedStyle.getFloat("padding.right").dp } else { size.horizontalPadding }
  val paddedModifier = finalModifier.padding(start = paddingStart, top = resolvedStyle.getFloat("padding.top").dp, end = paddingEnd, bottom = resolvedStyle.getFloat("padding.bottom").dp)
  Box(modifier = paddedModifier, contentAlignment = Alignment.Center) {
    // Pressing dims only the row content, because alpha sits on the row and not on the styled Box.
    val alphaValue = if (pressed.value) { 0.62f } else { 1.0f }
    // IntrinsicSize.Max sizes the row to its content rather than to the Box.
    val rowModifier = Modifier.width(IntrinsicSize.Max).alpha(alphaValue)
    Row(modifier = rowModifier, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(resolvedStyle.getFloat("layout.content_gap").dp)) {
      // Icons and the spinner get the resolved style through LocalComponentStyle.
      CompositionLocalProvider(LocalComponentStyle provides resolvedStyle) {
        if (loading) {
          // The spinner takes the leading icon's place while loading and uses the text color.
          CircularProgressIndicator(modifier = Modifier.size(Dimens.spacing16Third), color = resolvedStyle.getColor("text.color"), strokeWidth = 2.dp)
        } else {
          leadingIcon?.invoke()
        }
      }
      // weight with fill=false lets the text shrink to leave room for the icons without stretching
      // to fill the row.
      ConfiguredText(text = text, modifier = Modifier.weight(1.0f, false), color = resolvedStyle.getColor("text.color"), textAlign = TextAlign.Center, textStyle = resolvedStyle.applyTextStyle(textStyle), config = resolvedStyle)
      CompositionLocalProvider(LocalComponentStyle provides resolvedStyle) {
        trailingIcon?.invoke()
      }
    }
  }
}

// True while composed inside an AppButtonRow, so buttons stretch to the row's height
private val LocalButtonRow: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { false }

/**
 * Buttons placed in content see LocalButtonRow as true; the row is as tall as its tallest child
 * and spaces children by Dimens.spacing12.
 */
@Composable fun AppButtonRow(modifier: Modifier = Modifier, content: @Composable RowScope.() -> Unit) {
  CompositionLocalProvider(LocalButtonRow provides true) {
    Row(modifier = modifier.fillMaxWidth().height(IntrinsicSize.Min), horizontalArrangement = Arrangement.spacedBy(Dimens.spacing12), verticalAlignment = Alignment.CenterVertically, content = content)
  }
}

/** Button look; the style lookup key is the lowercased name (see AppButton). */
enum class ButtonStyle { Primary, Outline, Text, Quiet, Ghost, Danger, Disabled, Overlay, Wechat }

/**
 * Second name for ButtonStyle; both names refer to one type.
 */
typealias ButtonVariant = ButtonStyle

/** Control size step: minimum height and default horizontal padding from Typography.componentSizes. */
enum class ButtonSize(private val key: String) {
  Xs("xs"), Sm("sm"), Md("md"), Lg("lg");

  /**
   * Read from Typography.componentSizes on every access using the size's lowercase key; nothing is
   * cached.
   */
  val minHeight: androidx.compose.ui.unit.Dp get() = app.theme.Typography.componentSizes.getValue(key).height.dp
  val horizontalPadding: androidx.compose.ui.unit.Dp get() = app.theme.Typography.componentSizes.getValue(key).horizontalPadding.dp
}
