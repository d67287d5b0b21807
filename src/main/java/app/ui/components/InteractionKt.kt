package app.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Indication
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.layout
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.platform.testTag
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.composed
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.unit.dp
import app.theme.AppTheme
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.constrainHeight
import androidx.compose.ui.unit.constrainWidth
import app.feedback.ClickFeedback
import app.theme.Dimens
import app.theme.Motion
import kotlin.math.max

/**
 * Ensures interactive content occupies at least [minSize] in each direction
 * (within the incoming constraints), centering the content inside that area.
 */
fun Modifier.minimumTouchTarget(
    minSize: Dp = Dimens.minTouchTarget,
    enforceMinWidth: Boolean = false,
    enforceMinHeight: Boolean = false,
    enforceWidth: Boolean? = null,
    enforceHeight: Boolean? = null,
): Modifier {
    val enforceMinWidth = enforceWidth ?: enforceMinWidth
    val enforceMinHeight = enforceHeight ?: enforceMinHeight
    // Reported size can exceed the content's size; extra space is split evenly around it.
    return this.layout { measurable: Measurable, constraints: Constraints ->
        val minTargetPx = minSize.roundToPx()
        // incoming min constraints are dropped unless explicitly enforced
        val placeable = measurable.measure(
            constraints.copy(
                minWidth = if (enforceMinWidth) constraints.minWidth else 0,
                minHeight = if (enforceMinHeight) constraints.minHeight else 0
            )
        )
        // Example: 24px content with a 48px target gives 48px, placed at offset 12.
        val desiredWidth = max(placeable.width, minTargetPx)
        val desiredHeight = max(placeable.height, minTargetPx)
        // The incoming max clamps the result below minSize, and the content is measured within
        // that max, so the centering offsets are never negative.
        val w = constraints.constrainWidth(desiredWidth)
        val h = constraints.constrainHeight(desiredHeight)
        layout(w, h) {
            // center the inner placeable
            placeable.placeRelative((w - placeable.width) / 2, (h - placeable.height) / 2)
        }
    }
}

/**
 * Applies a subtle press scale animation and routes clicks through the current
 * click feedback before invoking [onClick].
 *
 * Use in place of `.clickable(...)` to keep interaction polish consistent.
 */
@Composable
fun Modifier.pressable(
    onClick: () -> Unit,
    enabled: Boolean = true,
    role: Role = Role.Button,
    pressedScale: Float = 0.988f,
    indication: Indication? = null,
    interactionSource: MutableInteractionSource? = null
): Modifier {
    // A caller-supplied source lets the caller observe the same presses; otherwise a remembered
    // one keeps state across recompositions.
    val resolvedInteractionSource = interactionSource ?: remember { MutableInteractionSource() }
    val isPressed by resolvedInteractionSource.collectIsPressedAsState()
    // A disabled control targets 1f, so it never shrinks.
    val scale by animateFloatAsState(
        targetValue = if (isPressed && enabled) pressedScale else 1f,
        animationSpec = tween(durationMillis = 180, easing = Motion.emphasizedDecelerate),
        label = "pressScale"
    )
    // This feedback runs before onClick on every click.
    val clickFeedback: ClickFeedback = LocalSoundPlayer.current

    // The scale is applied in a graphics layer, so the measured size stays the same while pressed
    // and neighbours do not shift.
    return this
        .graphicsLayer {
            // Reading scale inside the layer block updates the layer each frame without
            // recomposing.
            scaleX = scale
            scaleY = scale
        }
        .clickable(
            enabled = enabled,
            onClick = {
                clickFeedback.perform()
                onClick()
            },
            role = role,
            indication = indication,
            interactionSource = resolvedInteractionSource
        )
}

/** Adds Modifier.testTag only when a tag is given. */
fun Modifier.optionalTestTag(tag: String?): Modifier = if (tag == null) this else testTag(tag)

/** A LazyList key: the item's id, or its index when it has none. */
fun stableKey(id: Any?, index: Int): Any = id?.toString()?.takeIf { it.isNotEmpty() } ?: "#$index"

/** While focused (keyboard / D-pad), draws a brand-coloured border and/or scales the element up slightly. */
fun Modifier.focusHighlight(showBorder: Boolean, scaleOnFocus: Boolean): Modifier = composed {
    var focused by remember { mutableStateOf(false) }
    val color = AppTheme.colors.focus
    this
        .onFocusChanged { focused = it.isFocused }
        .graphicsLayer { val s = if (focused && scaleOnFocus) 1.04f else 1f; scaleX = s; scaleY = s }
        .then(if (focused && showBorder) Modifier.border(2.dp, color, RoundedCornerShape(Dimens.spacing8)) else Modifier)
}
