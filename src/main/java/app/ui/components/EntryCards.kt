/*
 * Builds two tappable entry cards: a coupon card that hands its title, subtitle, gift icon and
 * click to the shared list-row components, and a new-user reward card laid out by hand. The reward
 * card makes one interaction source, gives it to the pressable surface and reads its pressed state
 * back. That state picks the states set for style engines, so the card and its action label
 * restyle while the card is held. The card engine is then provided through
 * LocalComponentStyleEngine to the icon, texts and action composed inside the row.
 */
package app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.theme.AppTheme
import app.theme.Dimens
import app.ui.locals.LocalBrandStyle

/**
 * 领券优惠入口卡：以标准列表行的形式展示。
 */
@Composable
fun CouponEntryCard(
    title: String = "领券优惠",
    subtitle: String = "外卖、商城优惠券，领了再用",
    onClick: () -> Unit
) {
    // The single row sits in the list container with a chevron and its default divider turned on,
    // and the whole row forwards taps to onClick.
    AppListContainer {
        AppListRow(
            title = title,
            subtitle = subtitle,
            iconName = AppIcons.gift,
            showChevron = true,
            defaultDivider = true,
            onClick = onClick,
        )
    }
}

/**
 * 新人奖励入口卡：图标、标题与副标题，右侧为"查看奖励"行动提示，整卡可点击。
 */
@Composable
fun NewUserRewardEntry(
    subtitle: String,
    onClick: () -> Unit
) {
    val colors = AppTheme.colors
    // Remembered so that recomposition keeps the same source; a new source on each pass would drop
    // the press being tracked.
    val interactionSource = remember { MutableInteractionSource() }
    // Collected as state, so pressing or releasing the card recomposes this function and flips the
    // states passed to the engines below.
    val pressed = interactionSource.collectIsPressedAsState().value
    // The states set is setOf("pressed") while a finger is down on the card and emptySet()
    // otherwise.
    val cardEngine = rememberComponentStyleEngine(
        page = "card",
        path = "new_user_reward.card",
        role = "reward",
        states = if (pressed) setOf("pressed") else emptySet()
    )
    // The gap between icon, text column and action comes from the engine's "layout.content_gap"
    // number read as dp, so a value of 12 gives 12.dp between children.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .pressableSurface(onClick, interactionSource = interactionSource)
            .applyInteraction(cardEngine),
        horizontalArrangement = Arrangement.spacedBy(cardEngine.floatValue("layout.content_gap").dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Everything composed in this block sees cardEngine as the current
        // LocalComponentStyleEngine.
        CompositionLocalProvider(LocalComponentStyleEngine provides cardEngine) {
            // 图标圆底：圆角取品牌样式的 input_radius
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .background(colors.iconBackground, RoundedCornerShape((LocalBrandStyle.current.pageState.dimension("input_radius")).dp)),
                contentAlignment = Alignment.Center
            ) {
                ConfiguredIcon(
                    name = AppIcons.gift,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = colors.iconTint
                )
            }
            // weight(1f) gives the text column all width left after the 36.dp icon and the action,
            // which pushes the action to the right edge.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(Dimens.spacing4),
                horizontalAlignment = Alignment.Start
            ) {
                ConfiguredText(
                    text = "新人奖励",
                    style = AppTheme.typography.title.copy(fontWeight = FontWeight.Bold),
                    color = colors.textPrimary
                )
                ConfiguredText(
                    text = subtitle,
                    style = AppTheme.typography.body,
                    color = colors.textPrimary
                )
            }
            // 右侧小号行动提示
            val actionEngine = rememberComponentStyleEngine(
                page = "button",
                path = "new_user_reward.button",
                role = "card_action"
            )
            // actionEngine gets no states, so this Box's interaction styling stays the same
            // whether or not the card is pressed.
            Box(
                modifier = Modifier.applyInteraction(actionEngine)
            ) {
                // Same page, path and role as actionEngine, but with the pressed state of the
                // whole card's source, so the label restyles when any part of the card is pressed.
                val actionOverlayEngine = rememberComponentStyleEngine(
                    page = "button",
                    path = "new_user_reward.button",
                    role = "card_action",
                    states = if (pressed) setOf("pressed") else emptySet()
                )
                // The engine is passed explicitly here instead of using the provided card engine.
                ConfiguredText(
                    text = "查看奖励",
                    style = AppTheme.typography.label.copy(
                        fontSize = 12.sp,
                        lineHeight = 20.sp
                    ),
                    color = colors.actionText,
                    styleEngine = actionOverlayEngine
                )
            }
        }
    }
}
