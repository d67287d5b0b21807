/*
 * Stateless Compose building blocks for dashboard screens: a tappable feature tile, a compact stat
 * card, a notice row, a section header and a coin balance card. FeatureTile, MiniStatCard and
 * NoticeStrip follow one pattern. A remembered MutableInteractionSource goes both to pressable and
 * to collectIsPressedAsState, so a press recomposes the component with the "pressed" state tag
 * passed to componentStyle. The style that results is applied to the outer modifier and also
 * provided to the children through LocalComponentStyle. Sizes come from fixed dp values, Dimens
 * constants, or dimensions looked up by key on LocalBrandStyle.current.pageState. SectionHead and
 * CoinAssetCard accept alias parameters and resolve them with Elvis chains before drawing.
 */
package app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import app.local.LocalBrandStyle
import app.theme.AppTheme
import app.theme.Dimens

/**
 * Icon-over-label tile that is always clickable; the label wraps to two lines and then ellipsizes.
 */
@Composable
fun FeatureTile(label: String, icon: ImageVector, iconColor: Color, background: Color, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // Remembered so the same source survives recomposition; a new one each time would lose the
    // pressed state in the middle of a gesture.
    val interactionSource_feature_tile = remember { MutableInteractionSource() }
    // The set holds only "pressed" while a press is active and is empty otherwise, so the style is
    // requested again each time the press starts or ends.
    val activeTag_feature_tile = if (interactionSource_feature_tile.collectIsPressedAsState().value) setOf("pressed") else emptySet()
    val localStyle_feature_tile = componentStyle(componentId="item", kind="tile", stateTags = activeTag_feature_tile)
    // pressable comes before applyStyleModifier in the chain, so the styled modifier wraps the
    // clickable one.
    val modifierWithLocalStylePlugin_feature_tile = modifier.pressable(onClick = onClick, interactionSource = interactionSource_feature_tile).applyStyleModifier(
        style = localStyle_feature_tile
    )
    // The gap between the icon box and the label is read from the style as a float; for example, a
    // layout.content_gap of 8 gives 8.dp.
    Column(modifier = modifierWithLocalStylePlugin_feature_tile, horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(androidx.compose.ui.unit.Dp(value = localStyle_feature_tile.getFloat(key="layout.content_gap")))) {
    CompositionLocalProvider(value = LocalComponentStyle provides localStyle_feature_tile) /* Slot */ {
        // The corner radius is read by key from the brand page state on every composition, so the
        // 40.dp box follows that value rather than a Dimens constant.
        Box(modifier = Modifier.size(40.dp).background(color = background, shape = RoundedCornerShape(androidx.compose.ui.unit.Dp(value = (LocalBrandStyle.current.pageState.dimension("input_radius"))))), contentAlignment = Alignment.Center) {
            /* Slot */ ConfiguredIcon(imageVector = icon, contentDescription = null, modifier = Modifier.size(21.dp), tint = iconColor)
        }
        /* Slot */ ConfiguredText(text = label, textStyle = AppTheme.type.caption, color = AppTheme.colors.textPrimary, maxLines = 2, overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis)
    }
    }
}
/**
 * Stat card: a caption row with an optional icon and badge, then the value with an optional
 * footer. It is clickable only when onClick is non-null.
 */
@Composable
fun MiniStatCard(label: String, value: String, modifier: Modifier = Modifier, icon: ImageVector? = null, footer: String? = null, badge: String? = null, tone: Tone = Tone.Brand, onClick: (() -> Unit)? = null, unit: String? = null) {
    // Shadows the parameter, and footer wins over unit. For example, footer = null with unit =
    // "kg" shows "kg", while setting both shows only footer.
    val footer = footer ?: unit
    val c_mini_stat_card = AppTheme.colors
    val interactionSource_stat_card = remember { MutableInteractionSource() }
    val activeTag_stat_card = if (interactionSource_stat_card.collectIsPressedAsState().value) setOf("pressed") else emptySet()
    val localStyle_stat_card = componentStyle(componentId="card", kind="stat", stateTags = activeTag_stat_card)
    val shape_stat_card = RoundedCornerShape(Dimens.cardRadius)
    // With no onClick, pressable is skipped and nothing emits on the interaction source, so the
    // state tags stay empty.
    val modifierWithLocalStylePlugin_stat_card = modifier.fillMaxWidth().then(other=if (onClick != null) Modifier.pressable(onClick = onClick, interactionSource = interactionSource_stat_card) else Modifier).applyStyleModifier(
        style = localStyle_stat_card
    )
    Column(modifier = modifierWithLocalStylePlugin_stat_card, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
    CompositionLocalProvider(value = LocalComponentStyle provides localStyle_stat_card) /* Slot */ {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            /* Slot */ if (icon != null) ConfiguredIcon(imageVector = icon, contentDescription = null, modifier = Modifier.size(Dimens.iconSmall), tint = c_mini_stat_card.textSecondary)
            /* Slot */ ConfiguredText(text = label, textStyle = AppTheme.type.caption, color = c_mini_stat_card.textSecondary, maxLines = 1, modifier = Modifier.weight(weight = 1f))
            /* Slot */ if (badge != null) {
            // Only Tone.Gold selects the gold container colours; every other tone uses the accent
            // pair, here and in the badge text below.
            Box(modifier = Modifier.clip(RoundedCornerShape(Dimens.pillRadius)).background(color = if (tone == Tone.Gold) c_mini_stat_card.goldContainer else c_mini_stat_card.accentContainer).padding(horizontal = 6.dp, vertical = 2.dp), contentAlignment = Alignment.TopStart) {
            /* Slot */ ConfiguredText(text = badge, textStyle = AppTheme.type.badge, color = if (tone == Tone.Gold) c_mini_stat_card.onGoldContainer else c_mini_stat_card.onAccentContainer, maxLines = 1)
            }
            }
        }
        Spacer(modifier = Modifier.height(4.dp))
        // Bottom alignment lines up the large value and the smaller footer at their lower edges.
        // The 2.dp bottom padding on the footer raises it slightly.
        Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(2.dp)) {
            /* Slot */ ConfiguredText(text = value, textStyle = AppTheme.type.statValue, color = c_mini_stat_card.textPrimary, maxLines = 1, overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis, modifier = Modifier.weight(weight = 1f, fill = false))
            /* Slot */ if (footer != null) ConfiguredText(text = footer, textStyle = AppTheme.type.caption, color = c_mini_stat_card.textSecondary, maxLines = 1, modifier = Modifier.padding(bottom = 2.dp))
        }
    }
    }
}
/**
 * Full-width notice row with a leading icon badge, one or two text lines, and a trailing chevron.
 * It is tappable only when onClick is given.
 */
@Composable
fun NoticeStrip(title: String, subtitle: String? = null, modifier: Modifier = Modifier, icon: ImageVector = AppIcons.clock, onClick: (() -> Unit)? = null) {
    val c_notice = AppTheme.colors
    val interactionSource_notice = remember { MutableInteractionSource() }
    val activeTag_notice = if (interactionSource_notice.collectIsPressedAsState().value) setOf("pressed") else emptySet()
    val localStyle_notice = componentStyle(componentId="card", kind="notice", stateTags = activeTag_notice)
    val shape_notice = RoundedCornerShape(androidx.compose.ui.unit.Dp(value = (LocalBrandStyle.current.pageState.dimension("card_radius"))))
    val modifierWithLocalStylePlugin_notice = modifier.fillMaxWidth().then(other=if (onClick != null) Modifier.pressable(onClick = onClick, interactionSource = interactionSource_notice) else Modifier).applyStyleModifier(
        style = localStyle_notice
    )
    // The horizontal spacing between the icon box, the text column and the chevron comes from
    // Dimens.spacingMedium.
    Row(modifier = modifierWithLocalStylePlugin_notice, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Dimens.spacingMedium)) {
    CompositionLocalProvider(value = LocalComponentStyle provides localStyle_notice) /* Slot */ {
        Box(modifier = Modifier.size(36.dp).background(color = c_notice.accentContainer, shape = RoundedCornerShape(androidx.compose.ui.unit.Dp(value = (LocalBrandStyle.current.pageState.dimension("input_radius"))))), contentAlignment = Alignment.Center) {
            /* Slot */ ConfiguredIcon(imageVector = icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = c_notice.accent)
        }
        // weight(1f) makes the text column absorb the free width, so the chevron stays at the far
        // end.
        Column(verticalArrangement = Arrangement.spacedBy(Dimens.spacingSmall), horizontalAlignment = Alignment.Start, modifier = Modifier.weight(weight = 1f)) {
            /* Slot */ ConfiguredText(text = title, textStyle = AppTheme.type.cardTitle, color = c_notice.textPrimary, maxLines = 2, overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis)
            /* Slot */ if (subtitle != null) ConfiguredText(text = subtitle, textStyle = AppTheme.type.caption, color = c_notice.textSecondary, maxLines = 2, overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis)
        }
        /* Slot */ ConfiguredIcon(imageVector = AppIcons.chevronRight, contentDescription = null, modifier = Modifier.size(16.dp), tint = c_notice.textMuted)
    }
    }
}
/**
 * Section title with an optional trailing text button.
 */
@Composable
fun SectionHead(title: String, modifier: Modifier = Modifier, actionLabel: String? = null, onAction: (() -> Unit)? = null, moreText: String? = null, more: String? = null, onMore: (() -> Unit)? = null) {
    // The label is taken from actionLabel, then moreText, then more, and the first non-null value
    // wins.
    val actionLabel = actionLabel ?: moreText ?: more
    // onAction wins over onMore. The button is drawn only when both a label and a handler resolve
    // to non-null; a label without a handler shows nothing.
    val onAction = onAction ?: onMore
    // heightIn keeps the row at least 28.dp tall, so headers with and without a button line up.
    Row(modifier = modifier.fillMaxWidth().heightIn(min = 28.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
    /* Slot */ ConfiguredText(text = title, textStyle = AppTheme.type.sectionTitle, color = AppTheme.colors.textHeading, maxLines = 1, overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis, modifier = Modifier.weight(weight = 1f))
    /* Slot */ if (actionLabel != null && onAction != null) Button(text = actionLabel, onClick = onAction, variant = ButtonVariant.Text, size = ButtonSize.Xs, trailingIcon = { ConfiguredIcon(imageVector = AppIcons.chevronRight, contentDescription = null) })
    }
}

/** Which screen a CoinAssetCard stands on; the Mine tab titles it as the user's own balance. */
enum class CoinAssetVariant { Mine }

/** Coin balance card: the available balance large, locked and today's earnings below; the whole card opens [onClick]. */
@Composable
fun CoinAssetCard(summary: app.model.WalletSummary? = null, onClick: () -> Unit = {}, modifier: Modifier = Modifier, variant: CoinAssetVariant? = null, testTag: String? = null, cash: app.model.WalletSummary? = null, onOpenCoin: (() -> Unit)? = null, demoId: String? = null) {
    // Falls back to cash and then to WalletSummary.EMPTY, so the card always has a summary to
    // draw.
    val summary = summary ?: cash ?: app.model.WalletSummary.EMPTY
    // Unlike the summary, the alias takes precedence here: a non-null onOpenCoin replaces onClick.
    val onClick = onOpenCoin ?: onClick
    // testTag is used first, and demoId only when it is null.
    val testTag = testTag ?: demoId
    val c = AppTheme.colors
    AppCard(modifier = modifier, onClick = onClick, variant = "stat", testTag = testTag) {
        // With the Mine variant the caption reads as "my" plus the brand name; with a null variant
        // it reads as "available" plus the brand name.
        ConfiguredText(text = if (variant == CoinAssetVariant.Mine) "我的${AppConfig.brandName}" else "可用${AppConfig.brandName}", style = AppTheme.type.caption, color = c.textSecondary)
        CoinText(summary.balance, style = CoinStyle.Md)
        Row(horizontalArrangement = Arrangement.spacedBy(Dimens.spacing16)) {
            // The locked amount is passed through formatInt after a fixed prefix.
            ConfiguredText(text = "冻结 ${formatInt(summary.locked)}", style = AppTheme.type.caption, color = c.textTertiary)
            // The plus sign is literal, so it appears in front of whatever formatInt returns,
            // including a zero value.
            ConfiguredText(text = "今日 +${formatInt(summary.todayEarned)}", style = AppTheme.type.caption, color = c.textTertiary)
        }
    }
}
