/*
 * Renders a clickable discover-screen card that summarizes the daily sign-in status and calls
 * onOpenSignIn when tapped. DiscoverSignInRow reads DiscoverState to choose a status line and a
 * trailing label. It then shows either a grid of progress dots drawn on a Canvas or a fallback
 * text. Each child text clears its own semantics, while the card merges descendants and receives
 * one combined description from setSignInContentDescription, so a screen reader announces a single
 * node.
 */
package app.ui.discover

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.theme.AppTheme
import app.theme.Dimens
import app.theme.TextStyleUtils

import app.ui.components.AppCard
import app.ui.components.AppIcons
import app.ui.components.ConfiguredIcon
import app.ui.components.ConfiguredText
import app.ui.components.componentStyle

@Composable
fun DiscoverSignInRow(
    state: DiscoverState,
    onOpenSignIn: () -> Unit,
) {
    val colors = AppTheme.colors
    // The prefix and feature are the same values passed to AppCard below, so the text color and
    // gap come from the card's own style entry.
    val map = componentStyle("card", "discover-sign-in-row.discover-sign-in-row.card", "sign_in")
    val onSurfaceVariant = map.getColor("text.color")
    // The raw dimension from the style map is wrapped directly as a Dp value.
    val content_gap = Dp(map.getDimension("layout.content_gap"))
    // Progress shows only when sign-in data is loaded and the ladder has entries. This also keeps
    // the column count below above zero for the row division.
    val showProgress = state.isSignInLoaded && state.getSignInLadder().isNotEmpty()
    val size = state.getSignInLadder().size
    // Clamped so the filled dots never exceed the ladder size. For example, 9 continuous days with
    // 7 entries gives done = 7, while the text still reports 9 days.
    val done = state.continuousDays.coerceIn(0, size)

    // Branch order matters: the unloaded case is checked first, so isSignedToday only picks the
    // label once data is loaded.
    val signInButtonText = when {
        !state.isSignInLoaded -> "查看签到"
        state.isSignedToday -> "已签到"
        else -> "去签到"
    }

    // showProgress takes priority, so the loading text appears only while progress cannot be
    // shown.
    val text = when {
        showProgress -> "连续签到" + state.continuousDays + "天，已完成" + done + "/" + size + "档"
        state.isSignInLoading -> "正在加载签到信息"
        else -> "签到状态暂不可用 · 查看签到"
    }

    // The whole card is the tap target. mergeDescendants plus the children's cleared semantics
    // leaves this modifier's description as the only one announced.
    AppCard(
        onClick = onOpenSignIn,
        modifier = Modifier
            .testTag("discover-signin-row")
            .semantics(mergeDescendants = true) { setSignInContentDescription(text, signInButtonText, this) },
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 14.dp),
        componentPrefix = "discover-sign-in-row.discover-sign-in-row.card",
        feature = "sign_in",
    ) {
        // The weighted Column takes the remaining width, so the trailing label keeps its natural
        // size.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(Dimens.spacing8), verticalAlignment = Alignment.CenterVertically) {
            Column(
                modifier = Modifier.weight(1.0f),
                verticalArrangement = Arrangement.spacedBy(content_gap),
                horizontalAlignment = Alignment.Start
            ) {
                ConfiguredText(
                    text = "每日签到",
                    modifier = TextStyleUtils.accountLineBox(Modifier, 20.sp).clearAndSetSemantics { },
                    color = onSurfaceVariant,
                    style = TextStyleUtils.applyAppTextStyle(AppTheme.type.body).copy(
                        fontSize = 10.sp,
                        lineHeight = 20.sp,
                    ),
                )
                ConfiguredText(
                    text = "签到，记录每一天",
                    modifier = TextStyleUtils.accountLineBox(Modifier, 20.sp).testTag("discover-signin-title").clearAndSetSemantics { },
                    color = onSurfaceVariant,
                    style = TextStyleUtils.applyAppTextStyle(AppTheme.type.title).copy(fontSize = 15.sp, fontWeight = FontWeight.Bold, lineHeight = 20.sp),
                )
                if (showProgress) {
                    // Dots are laid out in rows of at most seven.
                    val columns = minOf(size, 7)
                    // Ceiling division: a size of 10 gives 7 columns and 2 rows; a size of 3 gives
                    // 3 columns and 1 row.
                    val rows = (size + columns - 1) / columns

                    // With 7 columns and 2 rows, the canvas is 7×6 + 6×10 = 102dp wide and 2×6 +
                    // 1×10 = 22dp tall.
                    Canvas(
                        modifier = Modifier.padding(top = 4.dp).size(dotSize * columns + dotSpacing * (columns - 1), dotSize * rows + dotSpacing * (rows - 1)).testTag("discover-signin-progress"),
                        onDraw = {
                            val density = this
                            val dotSizePx = with (density) { dotSize.toPx() }
                            val spacingPx = with (density) { dotSpacing.toPx() }
                            for (index in 0 until size) {
                                val column = index % columns
                                val row = index / columns
                                // The center sits half a dot in from the cell's corner. Index 8
                                // with 7 columns lands at column 1, row 1, which is 16dp + 3dp on
                                // each axis, in px.
                                val centerOffset = Offset(column * (dotSizePx + spacingPx) + dotSizePx / 2, row * (dotSizePx + spacingPx) + dotSizePx / 2)
                                // The first done indices are filled and the rest are outlined, so
                                // progress fills row by row from the top left.
                                if (index < done) {
                                    drawCircle(
                                        color = onSurfaceVariant,
                                        radius = dotSizePx / 2,
                                        center = centerOffset,
                                    )
                                } else {
                                    drawCircle(
                                        color = onSurfaceVariant,
                                        radius = (dotSizePx / 2) - (0.5.dp).toPx(),
                                        center = centerOffset,
                                        style = Stroke(width = with (density) { (1.dp).toPx() }),
                                    )
                                }
                            }
                        },
                    )
                } else {
                    // The line box uses the body style's line height, matching the style applied
                    // to this text.
                    val dotOrLineBox = AppTheme.type.body.lineHeight
                    ConfiguredText(
                        text = "签到状态暂不可用",
                        modifier = TextStyleUtils.accountLineBox(Modifier, dotOrLineBox).testTag("discover-signin-unavailable").clearAndSetSemantics { },
                        color = onSurfaceVariant,
                        style = TextStyleUtils.applyAppTextStyle(AppTheme.type.body),
                    )
                }
            }

            Box(Modifier, contentAlignment = Alignment.CenterEnd) {
                // Cleared semantics keep the label out of the tree; the same label is included in
                // the card's combined description instead.
                Row(
                    Modifier.clearAndSetSemantics { },
                    horizontalArrangement = Arrangement.spacedBy(Dimens.spacing4),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    ConfiguredText(
                        text = signInButtonText,
                        color = onSurfaceVariant,
                        style = TextStyleUtils.applyAppTextStyle(AppTheme.type.caption).copy(
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold,
                            lineHeight = 20.sp,
                        ),
                    )
                    // The chevron is decorative, so it has no content description.
                    ConfiguredIcon(imageVector = AppIcons.chevronRight, contentDescription = null, modifier = Modifier.size(14.dp), tint = onSurfaceVariant)
                }
            }
        }
    }
}

/**
 * Used both for the canvas size and for the drawing math, so changing either value keeps the
 * layout and the dots in step.
 */
private val dotSize = 6.dp
private val dotSpacing = 10.dp
private fun setSignInContentDescription(signInText: String, signInButtonText: String, semantics: SemanticsPropertyReceiver) {
    // Joins a fixed heading, the status text and the button label into one sentence for the merged
    // card node.
    semantics.contentDescription = "每日签到，" + signInText + "，" + signInButtonText + "，查看签到详情"
}
