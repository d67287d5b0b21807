/*
 * Provides the app's themed form controls: a checkbox, a select field, a switch, a multi-line text
 * area and a single-line text field. The select field, text area and text field share one pattern.
 * Each collects focus and press state from a remembered MutableInteractionSource and turns it into
 * a set of state names together with the error and enabled flags. It passes that set to
 * componentStyle under the "input" component and the caller's styleKey, and draws a focus ring
 * sized by the brand's "input_radius" token. Each then wraps the control in FieldLayout, which
 * puts the label above it and an error or helper line below it.
 */
package app.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.error
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.brand.LocalBrand
import app.theme.AppTheme
import app.theme.Dimens
import app.theme.Motion

/**
 * Switch geometry is linked: the knob travels 44 - 2*3 - 20 = 18dp, which is the 18f target that
 * knobOffset animates to when checked.
 */
private val switchWidth = 44.dp

/**
 * The 3dp vertical padding on each side leaves 26 - 6 = 20dp of height, which exactly fits
 * knobSize.
 */
private val switchHeight = 26.dp

private val knobSize = 20.dp

/**
 * This value sets the track's vertical inset and also the knob's resting start offset, so the knob
 * keeps an even 3dp gap on every side in both end positions.
 */
private val switchPadding = 3.dp

/** Draws a rounded ring just outside the element's bounds while [enabled]. */
private fun Modifier.focusRingModifier(enabled: Boolean, color: Color, radius: Dp): Modifier =
    drawBehind {
        // drawBehind runs on every draw pass, so returning early here paints nothing while the
        // layout stays the same; the ring never takes layout space either way.
        if (!enabled) return@drawBehind
        // The ring is drawn from -3dp to size + 3dp on each axis, so it sits just outside the
        // element's own bounds.
        val ringPadding = 3.dp.toPx()
        // The corner radius grows by the same padding so the ring stays concentric with the shape;
        // an 8dp field radius gives an 11dp ring corner.
        drawRoundRect(
            color = color,
            topLeft = Offset(-ringPadding, -ringPadding),
            size = Size(size.width + 2 * ringPadding, size.height + 2 * ringPadding),
            cornerRadius = CornerRadius(radius.toPx() + ringPadding),
        )
    }

/**
 * The whole row is toggleable, so tapping the text toggles the box too, and the row is at least
 * 48dp tall; onCheckedChange receives the negated current value.
 */
@Composable
fun AppCheckbox(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    val c = AppTheme.colors
    // Remembered so the same source survives recomposition; here it is only handed to toggleable,
    // with indication null so no ripple is drawn.
    val interactionSource = remember { MutableInteractionSource() }
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .toggleable(
                value = checked,
                interactionSource = interactionSource,
                indication = null,
                enabled = enabled,
                role = Role.Checkbox,
                onValueChange = onCheckedChange,
            ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Order matters: checked wins over disabled, so a disabled checked box still fills with
        // primary, while an enabled unchecked box is transparent and shows only its border.
        val boxColor = when {
            checked -> c.primary
            !enabled -> c.borderStrong
            else -> Color.Transparent
        }
        Box(
            modifier = Modifier
                .size(18.dp)
                .background(boxColor, RoundedCornerShape(5.dp))
                .border(1.5.dp, c.border, RoundedCornerShape(5.dp)),
            contentAlignment = Alignment.Center,
        ) {
            // The check mark has no content description, because the toggleable Role.Checkbox
            // semantics already expose the checked state.
            if (checked) {
                ConfiguredIcon(
                    icon = AppIcons.check,
                    contentDescription = null,
                    modifier = Modifier.size(13.dp),
                    tint = c.onPrimary,
                )
            }
        }
        // Disabled rows dim only the label colour; the box border stays c.border.
        ConfiguredText(
            text = text,
            color = if (enabled) c.textPrimary else c.textSecondary,
            style = AppTheme.type.body,
        )
    }
}

/**
 * Shows the current value like an input but takes no text; a tap plays the click sound and calls
 * onClick, and the caller decides what to open.
 */
@Composable
internal fun AppSelectField(
    value: String,
    onClick: () -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    label: String? = null,
    enabled: Boolean = true,
    error: String? = null,
    helper: String? = null,
    testTag: String? = null,
    styleKey: String = "input",
) {
    // Shadowing the parameter means every later use of modifier already carries the optional test
    // tag.
    val modifier = modifier.optionalTestTag(testTag)
    val c = AppTheme.colors
    val interactionSource = remember { MutableInteractionSource() }
    // These are state reads, so a focus or press recorded by the clickable below recomposes the
    // field and changes the style states.
    val focused by interactionSource.collectIsFocusedAsState()
    val pressed by interactionSource.collectIsPressedAsState()
    // For example, a focused field with an error yields {"focused", "error"}; a disabled field can
    // still be marked "error" as well.
    val states = buildSet {
        if (pressed) add("pressed")
        if (focused) add("focused")
        if (error != null) add("error")
        if (!enabled) add("disabled")
    }
    val style = componentStyle("input", styleKey, states = states)
    val sound = LocalSoundPlayer.current
    // The caller's modifier goes on the Row, not on FieldLayout's column, so it affects the
    // tappable box only and not the label or message lines.
    FieldLayout(label = label, error = error, helper = helper) {
        Row(
            modifier = modifier
                .fillMaxWidth()
                .semantics {
                    // The label doubles as the accessibility description, and an error message is
                    // exposed through the error semantics property.
                    if (label != null) contentDescription = label
                    if (error != null) this.error(error)
                }
                .focusRingModifier(
                    focused && enabled,
                    c.focus,
                    LocalBrand.current.tokens.dimension("input_radius").dp,
                )
                .applyStyleModifier(style, false)
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    enabled = enabled,
                    role = Role.Button,
                    onClick = { sound.click(); onClick() },
                )
                .heightIn(min = Dimens.spacing10)
                .padding(style.contentPadding),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Dimens.spacing12),
        ) {
            // isBlank means a whitespace-only value such as "  " still shows the placeholder here,
            // unlike the text inputs below, which check isEmpty.
            ConfiguredText(
                text = if (value.isBlank()) placeholder else value,
                color = if (value.isBlank()) c.textPlaceholder else c.textPrimary,
                modifier = Modifier.weight(1f),
                style = AppTheme.type.body,
            )
            ConfiguredIcon(AppIcons.chevronRight, null, Modifier.size(Dimens.spacing16), c.textSecondary)
        }
    }
}

/**
 * Passing clickable = false leaves a display-only switch with no toggle semantics, for when
 * something else handles the change.
 */
@Composable
internal fun AppSwitch(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    clickable: Boolean = true,
) {
    val c = AppTheme.colors
    val sound = LocalSoundPlayer.current
    // Animates in dp units as a plain float, from 0 to 18 over 180ms, and is turned into an offset
    // with .dp on the knob.
    val knobOffset by animateFloatAsState(
        targetValue = if (checked) 18f else 0f,
        animationSpec = tween(180, easing = Motion.emphasizedDecelerate),
        label = "switchKnob",
    )
    val trackColor by animateColorAsState(
        targetValue = if (checked) c.primary else c.surfaceMuted,
        animationSpec = tween(180, easing = Motion.emphasizedDecelerate),
        label = "switchTrack",
    )
    Box(
        modifier = modifier
            .size(switchWidth, switchHeight)
            .background(trackColor, CircleShape)
            .border(1.dp, c.border, CircleShape)
            .then(
                if (clickable) {
                    // Remembered only inside this branch, so flipping clickable between
                    // compositions discards the source and creates a new one.
                    val interactionSource = remember { MutableInteractionSource() }
                    Modifier.toggleable(
                        value = checked,
                        interactionSource = interactionSource,
                        indication = null,
                        enabled = enabled,
                        role = Role.Switch,
                        onValueChange = { isChecked ->
                            sound.click()
                            onCheckedChange(isChecked)
                        },
                    )
                } else {
                    // A bare Modifier adds nothing, so the track gets no click handling, sound or
                    // Role.Switch semantics.
                    Modifier
                },
            )
            .padding(vertical = switchPadding),
        contentAlignment = Alignment.CenterStart,
    ) {
        // The knob's x offset is 3 + knobOffset: 3dp when off and 21dp when on, so its right edge
        // lands at 41dp, which is 3dp inside the 44dp track.
        Box(
            modifier = Modifier
                .offset(x = switchPadding + knobOffset.dp)
                .size(knobSize)
                .shadow(1.dp, CircleShape)
                .background(if (checked) c.onPrimary else c.surface, CircleShape),
        )
    }
}

/**
 * With minLines and maxLines both 5 by default, the box stays five lines tall whatever the length
 * of the text; unlike the select field, it plays no sound.
 */
@Composable
internal fun AppTextArea(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    minLines: Int = 5,
    maxLines: Int = 5,
    enabled: Boolean = true,
    label: String? = null,
    error: String? = null,
    helper: String? = null,
    testTag: String? = null,
    styleKey: String = "input",
) {
    // Here the tagged caller modifier goes on the BasicTextField inside FieldLayout, so the label
    // and message lines sit outside it.
    val modifier = modifier.optionalTestTag(testTag)
    val c = AppTheme.colors
    val interactionSource = remember { MutableInteractionSource() }
    val focused by interactionSource.collectIsFocusedAsState()
    val pressed by interactionSource.collectIsPressedAsState()
    val states = buildSet {
        if (pressed) add("pressed")
        if (focused) add("focused")
        if (error != null) add("error")
        if (!enabled) add("disabled")
    }
    // The same interactionSource is passed to BasicTextField below, which is what feeds the
    // focused and pressed values into these states.
    val style = componentStyle("input", styleKey, states = states)
    FieldLayout(label = label, error = error, helper = helper) {
        // The text colour comes from the style's "text.color" entry and falls back to the theme's
        // textPrimary.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = modifier
                .fillMaxWidth()
                .heightIn(min = Dimens.textAreaMinHeight)
                .semantics {
                    if (label != null) contentDescription = label
                    if (error != null) this.error(error)
                }
                .focusRingModifier(
                    focused && enabled,
                    c.focus,
                    LocalBrand.current.tokens.dimension("input_radius").dp,
                )
                .applyStyleModifier(style),
            enabled = enabled,
            textStyle = style.applyTextStyle(AppTheme.type.body).copy(
                color = style.getColor("text.color", c.textPrimary),
            ),
            minLines = minLines,
            maxLines = maxLines,
            interactionSource = interactionSource,
            cursorBrush = SolidColor(c.cursor),
            decorationBox = { innerTextField ->
                Box {
                    // Placeholder shown until the user types something
                    if (value.isEmpty()) {
                        // The placeholder is only drawn while the value is empty, in the same Box
                        // as the inner field, so the cursor appears over it.
                        ConfiguredText(
                            text = placeholder,
                            color = c.textPlaceholder,
                            style = style.applyTextStyle(AppTheme.type.body),
                        )
                    }
                    // BasicTextField's decorationBox must call innerTextField exactly once;
                    // leaving it out would hide the editable text.
                    innerTextField()
                }
            },
        )
    }
}

/**
 * Several parameters are aliases that override one another, and the caller's modifier wraps the
 * whole stack rather than only the input.
 */
@Composable
internal fun AppTextField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    label: String? = null,
    keyboardType: KeyboardType = KeyboardType.Text,
    imeAction: ImeAction = ImeAction.Default,
    onImeAction: (() -> Unit)? = null,
    password: Boolean = false,
    singleLine: Boolean = true,
    error: String? = null,
    enabled: Boolean = true,
    leadingIcon: (@Composable () -> Unit)? = null,
    helper: String? = null,
    tag: String? = null,
    testId: String? = null,
    hint: String? = null,
    supportingText: String? = null,
    testTag: String? = null,
    styleKey: String = "input",
    trailingIcon: (@Composable () -> Unit)? = null,
) {
    // Tag precedence is testTag, then testId, then tag; passing only tag = "email" tags the field
    // "email".
    val modifier = modifier.optionalTestTag(testTag ?: testId ?: tag)
    // A non-null hint replaces placeholder, and a non-null supportingText replaces helper in the
    // same way.
    val placeholder = hint ?: placeholder
    val helper = supportingText ?: helper
    val c = AppTheme.colors
    val interactionSource = remember { MutableInteractionSource() }
    val focused by interactionSource.collectIsFocusedAsState()
    val pressed by interactionSource.collectIsPressedAsState()
    val states = buildSet {
        if (pressed) add("pressed")
        if (focused) add("focused")
        if (error != null) add("error")
        if (!enabled) add("disabled")
    }
    val style = componentStyle("input", styleKey, states = states)
    // Unlike the select field and text area, the caller's modifier goes on this outer Column,
    // while the input itself starts from a fresh Modifier.
    Column(modifier = modifier.fillMaxWidth()) {
        FieldLayout(label = label, error = error, helper = helper) {
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                modifier = Modifier
                    .fillMaxWidth()
                    .semantics {
                        if (label != null) contentDescription = label
                        if (error != null) this.error(error)
                    }
                    .focusRingModifier(
                        focused && enabled,
                        c.focus,
                        LocalBrand.current.tokens.dimension("input_radius").dp,
                    )
                    .applyStyleModifier(style),
                enabled = enabled,
                singleLine = singleLine,
                textStyle = style.applyTextStyle(AppTheme.type.body).copy(
                    color = style.getColor("text.color", c.textPrimary),
                ),
                keyboardOptions = KeyboardOptions(keyboardType = keyboardType, imeAction = imeAction),
                keyboardActions = onImeAction?.let {
                    // onAny sends every IME action to the same callback, whatever imeAction is
                    // set; with no callback the default actions apply.
                    KeyboardActions(onAny = { it() })
                } ?: KeyboardActions.Default,
                visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
                interactionSource = interactionSource,
                cursorBrush = SolidColor(c.cursor),
                decorationBox = { innerTextField ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The leading icon sits before the text and the trailing icon after it,
                        // and the weighted Box takes all the remaining width.
                        leadingIcon?.invoke()
                        Box(modifier = Modifier.weight(1f)) {
                            // Placeholder shown until the user types something
                            if (value.isEmpty()) {
                                ConfiguredText(
                                    text = placeholder,
                                    color = c.textPlaceholder,
                                    style = style.applyTextStyle(AppTheme.type.body),
                                )
                            }
                            innerTextField()
                        }
                        trailingIcon?.invoke()
                    }
                },
            )
        }
    }
}

/** Stacks an optional label, the field itself and an optional error or helper line. */
@Composable
private fun FieldLayout(
    label: String?,
    error: String?,
    helper: String?,
    content: @Composable () -> Unit,
) {
    // Gaps are fixed: spacing8 under the label and spacing4 above the message, each added only
    // when that line exists.
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        if (label != null) {
            ConfiguredText(
                text = label,
                color = AppTheme.colors.textPrimary,
                style = AppTheme.type.label,
            )
            Spacer(Modifier.height(Dimens.spacing8))
        }
        content()
        // An error hides the helper; for example, error "Required" with a helper present shows
        // only "Required", in the error colour.
        val message = error ?: helper
        if (message != null) {
            Spacer(Modifier.height(Dimens.spacing4))
            ConfiguredText(
                text = message,
                color = if (error != null) AppTheme.colors.error else AppTheme.colors.textSecondary,
                style = AppTheme.type.caption,
            )
        }
    }
}
