/*
 * Draws a loading placeholder whose layout follows a page kind. PageSkeleton first folds its
 * alternative parameters into one kind, row count and per-row count. It then switches on the kind
 * to build a fixed arrangement from SkeletonCard, SkeletonBlock and SkeletonLine, or falls back to
 * the SkeletonRows grid. The whole column pulses in opacity only while its lifecycle is at least
 * STARTED and Motion reports animations enabled; otherwise it stays fully opaque. AppIcon is
 * another name for SkeletonKind, and two internal wrappers expose the block and line pieces under
 * other parameter names.
 */
package app.ui.components

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.unit.dp
import app.theme.AppTheme
import app.theme.Dimens
import app.theme.Motion
import app.theme.ThemeShapes
import app.ui.locals.AppLocals
import java.time.YearMonth

/**
 * 按页类型内联拼出的骨架占位。
 */
@Composable
fun PageSkeleton(
    kind: AppIcon? = null,
    modifier: Modifier = Modifier,
    rows: Int = 3,
    perRow: Int = 1,
    // Other names callers give kind, rows and perRow.
    variant: AppIcon? = null,
    iconName: AppIcon? = null,
    icon: AppIcon? = null,
    count: Int? = null,
    cards: Int? = null,
    columns: Int? = null,
    moreCount: Int? = null,
    lines: Int? = null,
    month: YearMonth = YearMonth.now()
) {
    // The first non-null value wins in the order kind, variant, iconName, icon, and Record is the
    // default, so passing both kind and icon uses kind.
    val kind = kind ?: variant ?: iconName ?: icon ?: AppIcon.Record
    // count beats cards, which beats lines, which beats rows, so rows = 5 with count = 2 draws 2;
    // a zero or negative result makes every repeat below draw nothing.
    val rows = count ?: cards ?: lines ?: rows
    // columns, when given, replaces perRow.
    val perRow = columns ?: perRow
    // 仅在页面处于前台且允许动画时做透明度呼吸动画；否则保持不透明。
    val lifecycleOwner = androidx.lifecycle.compose.LocalLifecycleOwner.current
    val lifecycle = lifecycleOwner.lifecycle
    // Keyed on the lifecycle, so a new owner resets the flag to that owner's current state instead
    // of keeping the old one.
    var pageIsActive by remember(lifecycle) {
        mutableStateOf(lifecycle.currentState.isAtLeast(androidx.lifecycle.Lifecycle.State.STARTED))
    }
    // The observer ignores the event type and rereads currentState on each event, and removing it
    // on dispose or on a lifecycle change keeps only one observer attached.
    androidx.compose.runtime.DisposableEffect(lifecycle) {
        val observer = androidx.lifecycle.LifecycleEventObserver { _, _ ->
            pageIsActive = lifecycle.currentState.isAtLeast(androidx.lifecycle.Lifecycle.State.STARTED)
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }
    // When the page is inactive or animations are off, no infinite transition is composed, so no
    // animation frames run and the null state means alpha 1.
    val alphaState: State<Float>? = if (pageIsActive && Motion.isAnimationsEnabled()) {
        // tween(750) with Reverse gives a 1500 ms cycle from 1 down to 0.55 and back.
        rememberInfiniteTransition(label = "skeleton").animateFloat(
            initialValue = 1f,
            targetValue = 0.55f,
            animationSpec = infiniteRepeatable(tween(750), RepeatMode.Reverse),
            label = "skeleton-opacity"
        )
    } else null

    // Alpha is read inside graphicsLayer, so each animation frame only changes the layer rather
    // than recomposing the placeholder tree.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clearAndSetSemantics {
                // clearAndSetSemantics drops the children's semantics, so assistive services see
                // one node that announces loading politely.
                contentDescription = "正在加载"
                liveRegion = LiveRegionMode.Polite
            }
            .graphicsLayer { this.alpha = alphaState?.value ?: 1f },
        verticalArrangement = Arrangement.spacedBy(AppTheme.dimens.spacing32Alt),
        horizontalAlignment = Alignment.Start
    ) {
        // Only Form reads rows, only the fallback reads both rows and perRow, and only Calendar
        // reads month; the other kinds draw fixed layouts.
        when (kind) {
            AppIcon.Discover -> {
                SkeletonAsset()
                // The second call uses two columns, so Reading takes the grid branch of
                // SkeletonRows, with a 1.6 image above the text.
                SkeletonRows(AppIcon.Task, 1, 1)
                SkeletonRows(AppIcon.Reading, 1, 2)
            }
            AppIcon.Mine -> {
                // Two rows of a 48 dp circle beside two text lines, followed by the asset list.
                SkeletonCard { repeat(2) { Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) { SkeletonBlock(Modifier.size(48.dp), pill = true); Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) { SkeletonLine(0.4f); SkeletonLine(0.7f) } } } }
                SkeletonAsset()
            }
            AppIcon.Asset -> SkeletonAsset()
            AppIcon.Article -> {
                // 封面 16:9 + 标题块
                SkeletonCard { SkeletonBlock(Modifier.fillMaxWidth().aspectRatio(16f / 9f)); SkeletonLine(); SkeletonLine(0.7f) }
                // Four paragraphs, each two lines and an 8 dp spacer, added to the card's own 8 dp
                // item spacing.
                SkeletonCard { repeat(4) { SkeletonLine(); SkeletonLine(0.8f); Spacer(Modifier.height(8.dp)) } }
            }
            // Title, subtitle and a 10 dp bar in one card, then two single-column Record cards.
            AppIcon.Detail -> { SkeletonCard { SkeletonLine(0.6f); Spacer(Modifier.height(4.dp)); SkeletonLine(0.3f); Spacer(Modifier.height(4.dp)); SkeletonBlock(Modifier.fillMaxWidth().height(10.dp)) }; SkeletonRows(AppIcon.Record, 2, 1) }
            AppIcon.ProductDetail -> { SkeletonCard { SkeletonBlock(Modifier.fillMaxWidth().aspectRatio(16f / 9f)); SkeletonLine(); SkeletonLine(0.8f) }; SkeletonRows(AppIcon.Record, 1, 1) }
            // dayOfWeek.value runs from Monday = 1 to Sunday = 7, so the grid starts on Monday
            // with value − 1 leading cells, rounded up to whole weeks. A 31-day month starting on
            // Sunday gives (31 + 7 + 5) / 7 = 6 rows, and a 28-day month starting on Monday gives
            // (28 + 1 + 5) / 7 = 4 rows.
            AppIcon.Calendar -> SkeletonCard { SkeletonLine(0.45f); val cells = 7 * ((month.lengthOfMonth() + month.atDay(1).dayOfWeek.value + 5) / 7); repeat(cells / 7) { Row(horizontalArrangement = Arrangement.spacedBy(Dimens.spacing8)) { repeat(7) { SkeletonBlock(Modifier.weight(1f).aspectRatio(1f), pill = true) } } } }
            // Each of the rows fields draws a short label line above an input-height block.
            AppIcon.Form -> SkeletonCard { repeat(rows) { SkeletonLine(0.3f); SkeletonBlock(Modifier.fillMaxWidth().height(Dimens.inputHeight)) } }
            else -> SkeletonRows(kind, rows, perRow)
        }
    }
}

/**
 * Builds rows × perRow equal-weight cards, and the kind chooses what each card holds.
 */
@Composable
private fun SkeletonRows(kind: AppIcon, rows: Int, perRow: Int) {
    repeat(rows) {
        Row(horizontalArrangement = Arrangement.spacedBy(AppTheme.dimens.spacing48Alt), verticalAlignment = Alignment.Top) {
            repeat(perRow) {
                // Only single-column Reading drops the card padding, so its thumbnail reaches the
                // card edge.
                SkeletonCard(modifier = Modifier.weight(1f), flush = kind == AppIcon.Reading && perRow == 1) {
                    when {
                        // Conversation keeps the avatar-and-two-lines layout whatever perRow is.
                        kind == AppIcon.Conversation ->
                            Row(horizontalArrangement = Arrangement.spacedBy(Dimens.spacing12), verticalAlignment = Alignment.Top) {
                                SkeletonBlock(Modifier.size(40.dp), pill = true)
                                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(Dimens.spacing8), horizontalAlignment = Alignment.Start) {
                                    SkeletonLine(1f)
                                    SkeletonLine(0.7f)
                                }
                            }
                        (kind == AppIcon.Reading || kind == AppIcon.Product) && perRow == 1 -> {
                            // In a single column, Reading and Product put a thumbnail beside three
                            // lines: Product uses an 88 dp square and Reading uses 120 × 75 dp.
                            Row(horizontalArrangement = Arrangement.spacedBy(Dimens.spacing12), verticalAlignment = Alignment.CenterVertically) {
                                SkeletonBlock(
                                    if (kind == AppIcon.Product) Modifier.size(88.dp)
                                    else Modifier.width(120.dp).height(75.dp)
                                )
                                // This end padding stands in for the card padding that flush
                                // removed, but only on the text side.
                                val textEndPadding = if (kind == AppIcon.Reading) AppTheme.dimens.spacing32Fourth else 0.dp
                                Column(
                                    modifier = Modifier.weight(1f).padding(end = textEndPadding),
                                    verticalArrangement = Arrangement.spacedBy(Dimens.spacing8),
                                    horizontalAlignment = Alignment.Start
                                ) {
                                    SkeletonLine(0.4f); SkeletonLine(1f); SkeletonLine(0.7f)
                                }
                            }
                        }
                        else -> {
                            // This branch covers multi-column Reading and Product and every other
                            // kind. Product gets a square image, Reading gets a 1.6 image, and
                            // other kinds get text only.
                            if (kind == AppIcon.Product || kind == AppIcon.Reading) SkeletonBlock(Modifier.fillMaxWidth().aspectRatio(if (kind == AppIcon.Product) 1f else 1.6f))
                            // Coupon starts with a shorter title line.
                            SkeletonLine(if (kind == AppIcon.Coupon) 0.4f else 0.75f)
                            SkeletonLine(1f)
                            SkeletonLine(0.4f)
                        }
                    }
                }
            }
        }
    }
}

/** 通用占位块（含药丸头像）。 */
@Composable
private fun SkeletonBlock(modifier: Modifier = Modifier, pill: Boolean = false) {
    val color = AppTheme.colors.skeletonBase
    // Dimens.maxWidth999 is used as the corner radius for pill blocks, giving the circle or
    // capsule ends; other blocks get the small spacing5 corner.
    Box(modifier.background(color, RoundedCornerShape(if (pill) Dimens.maxWidth999 else Dimens.spacing5)))
}

/** 卡片容器：flush 时不留内距。 */
@Composable
private fun SkeletonCard(modifier: Modifier = Modifier, flush: Boolean = false, content: @Composable () -> Unit) {
    // The corner radius comes from the brand style in composition locals, so cards follow the
    // active brand.
    val cornerRadius = ThemeShapes.cardRadius(AppLocals.brandStyle.current)
    // When flush is set, the padding is zero but the 8 dp spacing between items stays.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(AppTheme.colors.cardSurface, RoundedCornerShape(cornerRadius))
            .padding(if (flush) 0.dp else AppTheme.dimens.spacing32Fourth),
        verticalArrangement = Arrangement.spacedBy(Dimens.spacing8),
        horizontalAlignment = Alignment.Start
    ) { content() }
}

/**
 * A fixed 14 dp bar whose width is the given fraction of the space it is offered.
 */
@Composable
private fun SkeletonLine(fraction: Float = 1f) {
    SkeletonBlock(Modifier.fillMaxWidth(fraction).height(14.dp))
}

/**
 * Three rows, each with a 40 dp circle beside a line that fills the rest of the row.
 */
@Composable
private fun SkeletonAsset() {
    SkeletonCard { repeat(3) { Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) { SkeletonBlock(Modifier.size(40.dp), pill = true); SkeletonLine() } } }
}

/** The page layouts PageSkeleton can draw. */
enum class SkeletonKind { Record, Reading, Task, Form, Asset, Product, ProductDetail, Calendar, Detail, Coupon, Article, Conversation, Mine, Discover }

/**
 * Lets AppIcon-typed parameters and branches take SkeletonKind values directly.
 */
typealias AppIcon = SkeletonKind

// The placeholder pieces under the names PageSkeletonLambdas uses.
@Composable
internal fun skeletonBlockAlias(modifier: Modifier = Modifier, circle: Boolean = false) = SkeletonBlock(modifier, pill = circle)

/**
 * Forwards widthFraction unchanged as the line's width fraction.
 */
@Composable
internal fun skeletonLineAlias(widthFraction: Float = 1f) = SkeletonLine(widthFraction)
