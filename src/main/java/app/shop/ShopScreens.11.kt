package app.shop

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.theme.AppTheme
import app.theme.Dimens
import app.ui.components.AppIcons
import app.ui.components.ConfiguredIcon
import app.ui.components.ConfiguredText
import app.ui.components.tappable

@Composable
internal fun ShopQuantityCard(
    state: ShopProductState,
    onChange: (Int) -> Unit,
) {
    val colors = AppTheme.colors
    val type = AppTheme.type
    // Both buttons lock while a submit is running or an order is pending, so the quantity can't
    // change under an in-flight request.
    val controlsEnabled = !state.submitting && !state.pendingOrder

    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Dimens.spacing12),
    ) {
        ConfiguredText(
            text = "兑换数量",
            modifier = Modifier.weight(1f),
            color = colors.text,
            style = type.body,
        )
        // The clip makes the square button backgrounds follow the rounded border instead of poking
        // past its corners.
        Row(
            modifier = Modifier
                .testTag("shop-quantity-stepper")
                .clip(RoundedCornerShape(Dimens.spacing12Third))
                .border(
                    1.dp,
                    colors.border,
                    RoundedCornerShape(Dimens.spacing12Third),
                ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Decrease stops at 1, so the stepper never asks for a zero or negative quantity.
            // onChange gets a step of -1, not the new value, so the caller applies it.
            val decreaseEnabled = controlsEnabled && state.quantity > 1
            // A full minTouchTarget square keeps the button tappable when the icon is only 20.dp.
            Box(
                modifier = Modifier
                    .size(Dimens.minTouchTarget)
                    .background(if (decreaseEnabled) colors.accentSoft else colors.disabledSurface)
                    .tappable(
                        enabled = decreaseEnabled,
                        role = Role.Button,
                        onClick = { onChange(-1) },
                    ),
                contentAlignment = Alignment.Center,
            ) {
                ConfiguredIcon(
                    asset = AppIcons.minus,
                    contentDescription = "减少兑换数量",
                    modifier = Modifier.size(20.dp),
                    tint = if (decreaseEnabled) colors.accent else colors.disabledIcon,
                )
            }
            Box(
                modifier = Modifier
                    .width(Dimens.stepperValueWidth)
                    .height(Dimens.minTouchTarget),
                contentAlignment = Alignment.Center,
            ) {
                ConfiguredText(
                    text = state.quantity.toString(),
                    color = colors.text,
                    style = type.body,
                    textAlign = TextAlign.Center,
                )
            }
            // Increase stops at 99, so a quantity of 1..99 stays in range. A state already outside
            // that range is shown as is, and only the blocked direction is disabled.
            val increaseEnabled = controlsEnabled && state.quantity < 99
            Box(
                modifier = Modifier
                    .size(Dimens.minTouchTarget)
                    .background(if (increaseEnabled) colors.accentSoft else colors.disabledSurface)
                    .tappable(
                        enabled = increaseEnabled,
                        role = Role.Button,
                        onClick = { onChange(+1) },
                    ),
                contentAlignment = Alignment.Center,
            ) {
                ConfiguredIcon(
                    asset = AppIcons.plus,
                    contentDescription = "增加兑换数量",
                    modifier = Modifier.size(20.dp),
                    tint = if (increaseEnabled) colors.accent else colors.disabledIcon,
                )
            }
        }
    }
}

@Composable
internal fun ShopDetailImageFallback() {
    // Full width at 4:3 keeps the space the detail image would take, whatever the placeholder's
    // own size.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(4f / 3f),
        contentAlignment = Alignment.Center,
    ) {
        ShopImagePlaceholder()
    }
}
