/*
 * Draws the discover screen's banner carousel and its coin balance header. The carousel is a pager
 * that advances on a timer only while the lifecycle is resumed and no one is dragging or touching
 * it. A row of dots scrolls to keep the current page's dot in view. A pointer handler writes a
 * shared touching flag, and that flag is a key of the autoplay effect, so pressing the pager stops
 * the timer. The balance row shows a compact figure, or a dash and an "unavailable" spoken value
 * until the wallet loads.
 */
package app.ui.discover

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.collectIsDraggedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import coil.compose.SubcomposeAsyncImage
import app.config.AppConfig
import app.model.DiscoveryBanner
import app.model.MenuBlock
import app.theme.AppTheme
import app.theme.TextStyleUtils
import app.ui.components.ConfiguredText
import app.ui.components.coinDetailsModifier
import app.ui.components.formatCompactInt
import app.ui.components.formatInt
import app.ui.components.pressable
import app.locals.AppLocals
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun DiscoverCarousel(block: MenuBlock, items: List<DiscoveryBanner>, onOpen: (DiscoveryBanner) -> Unit) {
    // With no items nothing is drawn. That also keeps the pager from getting zero pages.
    if (items.isEmpty()) return
    val s = rememberPagerState(
        pageCount = { items.size },
    )
    // This flag and touching below are keys of the autoplay effect. Any change in either cancels
    // the running timer and starts a new one.
    val dragging = s.interactionSource.collectIsDraggedAsState()
    val touching = remember { mutableStateOf(false) }
    val life = LocalLifecycleOwner.current
    // An interval of zero or less turns autoplay off, by the check in the effect below.
    val seconds = block.readInt("interval_seconds")
    val scope = rememberCoroutineScope()
    val dots = rememberScrollState()
    val density = LocalDensity.current
    // This is the pixel width of one 22dp dot cell, so page i's cell starts at i * halfPx in the
    // dot row. At density 2 it is 44, and page 5 scrolls to 220, cut down to the row's maxValue.
    val halfPx = density.run { 22.dp.roundToPx() }
    LaunchedEffect(s.currentPage, items.size) { dots.animateScrollTo((s.currentPage * halfPx).coerceAtMost(dots.maxValue)) }
    // While the user drags or touches, the relaunched effect returns at once. After release it
    // launches again and waits a full interval before the next move.
    LaunchedEffect(items, seconds, dragging.value, touching.value, life) {
        if (items.size <= 1 || seconds <= 0 || dragging.value || touching.value) return@LaunchedEffect
        // Below RESUMED the loop is cancelled. On resume it starts again with a fresh delay.
        life.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            while (true) {
                delay((seconds * 1000L))
                // A tick is skipped while any scroll is running. The page index wraps, so with 4
                // items page 3 goes to (3 + 1) % 4 = 0.
                if (!s.isScrollInProgress) s.animateScrollToPage((s.currentPage + 1) % items.size)
            }
        }
    }
    val colors = AppTheme.colors
    // The corner radius comes from the brand style's "hero_radius" value.
    val shape = AppLocals.brandStyle.current.pageState.readInt("hero_radius").dp
    Box(Modifier.fillMaxWidth().aspectRatio(2f).clip(RoundedCornerShape(shape)).background(colors.cardBackground).testTag("discover-carousel"), contentAlignment = Alignment.TopStart) {
        HorizontalPager(state = s, modifier = Modifier.fillMaxSize().pointerInput(items) {
            // requireUnconsumed = false lets this handler see a press even when the pager has
            // already consumed it. The loop runs until no pointer is pressed, and finally clears
            // the flag even if the gesture is cancelled.
            awaitEachGesture { awaitFirstDown(requireUnconsumed = false); touching.value = true; try { while (awaitPointerEvent().changes.any { it.pressed }) Unit } finally { touching.value = false } }
        }) { i ->
            val n = items[i]
            // Slides whose linkType is "NONE" get no click handler, so they can't call onOpen.
            Box(Modifier.fillMaxSize().then(if (n.linkType == "NONE") Modifier else Modifier.pressable(onClick = { onOpen(n) })).testTag("discover-slide-${n.id}"), contentAlignment = Alignment.TopStart) {
                // While loading, only the card background shows. On error, the slide's title is
                // centred on that background.
                SubcomposeAsyncImage(
                    model = AppConfig.resolveUrl(n.imageUrl),
                    contentDescription = n.title,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize(),
                    loading = { Box(Modifier.fillMaxSize().background(colors.cardBackground)) },
                    error = { Box(Modifier.fillMaxSize().background(colors.cardBackground), Alignment.Center) { ConfiguredText(n.title, Modifier.padding(16.dp), colors.textPrimary, style = AppTheme.type.titleStyle) } },
                )
            }
        }
        // A single slide gets no indicator row.
        if (items.size > 1) {
            Box(Modifier.align(Alignment.BottomCenter).height(48.dp).testTag("discover-carousel-indicators"), contentAlignment = Alignment.TopStart) {
                // This pill background is the full indicator height less 15dp at top and bottom.
                Box(Modifier.matchParentSize().padding(vertical = 15.dp).background(colors.indicatorBackground.copy(alpha = 0.92f), androidx.compose.foundation.shape.CircleShape))
                Row(Modifier.padding(horizontal = 6.dp).horizontalScroll(dots), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    items.indices.forEach { i ->
                        val selected = s.currentPage == i
                        // Each cell is a 22dp by 48dp tap target. A tap launches a page animation
                        // in the composition's scope. Screen readers get a "slide number" label
                        // and a selected state that follows the current page.
                        Box(Modifier.width(22.dp).height(48.dp).pressable { scope.launch { s.animateScrollToPage(i) } }.semantics(mergeDescendants = false) {
                            contentDescription = "第${i + 1}张轮播图"
                            this.selected = s.currentPage == i
                        }.testTag("discover-carousel-dot-$i"), contentAlignment = Alignment.Center) {
                            // The selected mark widens from 6dp to 16dp and takes the primary
                            // color.
                            Box(Modifier.size(width = if (selected) 16.dp else 6.dp, height = 6.dp).background(if (selected) colors.primary else colors.inactiveDot.copy(alpha = 0.3f), androidx.compose.foundation.shape.CircleShape).testTag("discover-carousel-mark-$i"))
                        }
                    }
                }
            }
        }
    }
}

@Composable
fun DiscoverCoinBalance(state: DiscoverState, onOpenWallet: () -> Unit) {
    // The visible text uses the compact format. The spoken value below uses the full integer, so
    // both stay correct while the figure is shortened.
    val value = if (state.isWalletLoaded) formatCompactInt(state.wallet.balance) else "—"
    val accessibilityValue = if (state.isWalletLoaded) formatInt(state.wallet.balance) else "暂不可用"
    // The accessibility text joins the brand name with the full-precision value. The amount and
    // the unit label line up by baseline, and the width is held between 48dp and 160dp.
    Row(coinDetailsModifier(Modifier.heightIn(min = 48.dp).widthIn(min = 48.dp, max = 160.dp), "可用${AppConfig.brandName} $accessibilityValue") { onOpenWallet() }.testTag("discover-header-balance"), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) { ConfiguredText(value, Modifier.alignByBaseline().testTag("discover-header-value"), AppTheme.colors.primary, style = TextStyleUtils.applyAppTextStyle(AppTheme.type.baseStyle).copy(fontSize = 22.sp, fontWeight = FontWeight.Bold, lineHeight = 30.sp), maxLines = 1); ConfiguredText(AppConfig.brandName, Modifier.alignByBaseline().testTag("discover-header-unit"), AppTheme.colors.primary, style = TextStyleUtils.applyAppTextStyle(AppTheme.type.labelStyle).copy(fontSize = 10.sp, fontWeight = FontWeight.Normal, lineHeight = 14.sp), maxLines = 1) }
}
