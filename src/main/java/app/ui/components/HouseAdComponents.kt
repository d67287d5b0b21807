/*
 * Draws clickable promo cards and strips, and a native ad slot whose content depends on the ad's
 * load state. Both promo composables get their item from rememberHouseAdItem. When it yields null
 * they return early and draw nothing. The slot shows nothing while idle, hosts the native ad once
 * loaded, and falls back to the promo card on failure. Item choice reads the session's feature set
 * from the composition local, so these must run inside a composition that provides a SessionState.
 */
package app.ui.components

import reward.AdHost
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import app.invite2.SessionState
import app.locals.LocalSession
import app.model.AdState
import app.model.LockedUiConstraints
import app.theme.AppTheme
import app.theme.Dimens

// 개인 광고/추천 카드와 네이티브 광고 슬롯을 그리는 컴포넌트 모음.

val AdHeight = 96.dp

// 개인 광고 카드.
@Composable
fun drawHouseAdCard(
    onClick: (HouseAdItem) -> Unit,
    modifier: Modifier = Modifier,
    index: Int = 0,
) {
    val colors = AppTheme.colors
    val dimens = Dimens
    // A null item ends the composable here, before any layout, so neither the modifier nor onClick
    // is used.
    val item = rememberHouseAdItem(index) ?: return
    // heightIn sets only a floor, so the card is at least AdHeight (96 dp) tall and can grow if
    // the text or padding needs more room.
    AdBox(
        pressable(modifier.heightIn(min = AdHeight), onClick = { onClick(item) }),
        PaddingValues(dimens.spacing16),
        AdLayoutMode.Flow,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // When item.gold is true, the gold background and tint pair replace the regular pair
            // together.
            Icon(
                icon = item.icon,
                containerColor = if (item.gold) colors.goldIconBackground else colors.iconBackground,
                tint = if (item.gold) colors.goldIconTint else colors.iconTint,
                size = dimens.spacing44,
            )
            Spacer(modifier = Modifier.width(dimens.spacing12))
            // weight(1f) gives the text column the row width left after the 44 dp icon and 12 dp
            // spacer, so long titles are ellipsized instead of pushing out the row.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = item.title,
                    color = colors.titleColor,
                    style = AppTheme.type.titleStyle,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(modifier = Modifier.height(dimens.spacing4))
                Text(
                    text = item.subtitle,
                    color = colors.subtitleColor,
                    style = AppTheme.type.bodyStyle,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

// 배너 사이즈 개인 광고 스트립.
@Composable
fun drawHouseAdStrip(
    onClick: (HouseAdItem) -> Unit,
    modifier: Modifier = Modifier,
    index: Int = 0,
) {
    val colors = AppTheme.colors
    val dimens = Dimens
    val item = rememberHouseAdItem(index) ?: return
    // Unlike the card, the strip is pinned to an exact bannerHeight(), so its two text lines and
    // smaller 32 dp icon must fit inside that height.
    AdBox(
        pressable(modifier.height(bannerHeight()), onClick = { onClick(item) }),
        PaddingValues(horizontal = dimens.spacing12, vertical = dimens.spacing12),
        AdLayoutMode.Content,
        0.dp,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                icon = item.icon,
                containerColor = if (item.gold) colors.goldIconBackground else colors.iconBackground,
                tint = if (item.gold) colors.goldIconTint else colors.iconTint,
                size = dimens.spacing32,
            )
            Spacer(modifier = Modifier.width(dimens.spacing10))
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = item.title,
                    color = colors.titleColor,
                    style = AppTheme.type.bodyStyle.copy(fontWeight = FontWeight.SemiBold),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = item.subtitle,
                    color = colors.subtitleColor,
                    style = AppTheme.type.captionStyle,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // The tag is placed after the weighted column, so it keeps its own width and the text
            // is shortened first.
            Spacer(modifier = Modifier.width(dimens.spacing8))
            AdTag()
        }
    }
}

@Composable
fun drawNativeAdArea(
    area: AdState,
    onReady: (AdHost) -> Unit,
    onOpenHouseAd: (HouseAdItem) -> Unit,
    modifier: Modifier = Modifier,
    topSpacing: Dp = 0.dp,
    height: Dp = AdHeight,
    index: Int = 0,
) {
    // The when is used as a statement over the three AdState cases handled here, and AdIdle
    // reserves no space at all.
    when (area) {
        AdState.AdIdle -> Unit
        // 상단 여백은 최소한 잠금 화면 안전 거리만큼 확보한다.
        is AdState.AdLoaded -> NativeAdHost(
            onReady = onReady,
            modifier = modifier,
            minHeight = height,
            topPadding = maxOf(topSpacing, LockedUiConstraints.adSafeGapDp.dp),
        )
        // 네이티브 광고를 못 받으면 개인 광고 카드로 대신한다.
        AdState.AdFailed -> {
            // This branch uses topSpacing as given, with no safe-gap floor. The height parameter
            // is not passed on either, so the card sizes itself from AdHeight.
            Spacer(modifier = Modifier.height(topSpacing))
            // If no promo item is available, only the spacer above is drawn.
            drawHouseAdCard(onOpenHouseAd, modifier, index)
        }
    }
}

@Composable
fun rememberHouseAdItem(index: Int): HouseAdItem? {
    // The cast throws a ClassCastException if the provided session is not a SessionState.
    val featureSet = (LocalSession.current as SessionState).featureSet
    // The pick is cached per featureSet and index pair and redone only when either key changes. A
    // null result is cached too.
    return remember(featureSet, index) {
        TaskCenter.pickTask(featureSet, index)
    }
}
