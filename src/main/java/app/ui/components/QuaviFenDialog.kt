/*
 * Shows the dialog for the QuaviFen reward box and lets the user open it, watch its status and
 * browse today's records. QuaviFenDialog reads everything from the controller on each
 * recomposition, packs it into a QuaviFenDialogState and passes it to QuaviFenDialogContent with
 * callbacks that forward back to the controller. QuaviFenDialogContent holds no business state:
 * its only local state is animation. It animates an open progress from 0 to 1 when the result asks
 * for it, then calls onFinish so the controller can clear that request. QuaviFenArtwork draws the
 * box on a Canvas from that progress value.
 */
package app.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.config.AppConfig
import app.quavifen.QuaviFenController
import app.theme.AppTheme
import app.util.DateFormatter
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.coroutines.delay

@Composable
fun QuaviFenDialog(
    controller: QuaviFenController,
    onLedger: (String) -> Unit
) {
    // The dialog is composed only while getIsLoading() is true. Returning here, before any
    // remember, drops the ticker state and its coroutine whenever the dialog hides, so they start
    // again when it reappears.
    if (!controller.getIsLoading()) return
    // Keeping the time in snapshot state makes each tick recompose this function, which calls
    // describeStatus again with the new time.
    val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Ticks once per second so the countdown text stays current.
    LaunchedEffect(Unit) {
        // The loop has no exit of its own; it stops when the composition leaves, because
        // LaunchedEffect cancels the coroutine while it waits in delay.
        while (true) {
            delay(1000)
            now.longValue = System.currentTimeMillis()
        }
    }
    val uiState = controller.getUiState()
    // Priority order: the launching text first, then the result message, then the box status
    // message, then the fetching fallback. The trailing elvis catches a null from the chosen
    // branch, such as box info present with a null statusMessage.
    val display = when {
        uiState.isLaunching -> "正在打开解锁视频…"
        controller.getMessage()?.message != null -> controller.getMessage()?.message
        controller.getBoxInfo() != null -> controller.getBoxInfo()?.statusMessage
        else -> "正在获取盲盒状态…"
    } ?: "正在获取盲盒状态…"
    // isBusy merges launching and unlocking. The ledger callback dismisses the controller before
    // passing the transaction id on, so the dialog closes before navigation.
    QuaviFenDialogContent(
        state = QuaviFenDialogState(
            result = controller.getMessage(),
            message = display,
            next = controller.describeStatus(now.longValue),
            isPlayable = uiState.canOpen,
            isBusy = uiState.isLaunching || controller.getIsUnlocking(),
            isDailyLimitReached = uiState.isDailyLimitReached,
            error = controller.getStatusText(),
            records = controller.getRewardItems(),
            historyError = controller.getErrorText(),
            hasMore = controller.isCanClaim(),
            isLoadingMore = controller.isClaiming(),
            todayIncome = controller.getBoxInfo()?.todayIncome,
            isUnlocking = controller.getIsUnlocking()
        ),
        onPlay = { controller.play() },
        onRefresh = { controller.refresh() },
        onLedger = { txId -> controller.dismiss(); onLedger(txId) },
        onDismiss = { controller.dismiss() },
        onFinish = { controller.finishAnimation() },
        onLoadMore = { controller.loadMoreToday() }
    )
}

/**
 * Every coordinate is in a 100 by 100 unit grid scaled to the canvas width. progress runs from 0
 * (closed) to 1 (open), and the accessibility text switches as soon as progress is above 0.
 */
@Composable
fun QuaviFenArtwork(
    progress: Float = 0f,
    modifier: Modifier = Modifier
) {
    val colors = AppTheme.colors
    Canvas(
        modifier = modifier
            .size(104.dp)
            .semantics { contentDescription = if (progress > 0) "盲盒已打开" else "待开启的盲盒" }
    ) {
        // Drawing unit: one hundredth of the canvas width.
        val u = size.width / 100f
        // A 90 unit square with a 45 unit corner radius, so the backdrop is a full circle.
        drawRoundRect(
            color = colors.primaryContainer,
            topLeft = Offset(5f * u, 5f * u),
            size = Size(90f * u, 90f * u),
            cornerRadius = CornerRadius(45f * u)
        )
        val box = colors.primary; val dark = colors.accent
        // The box body spans 22 to 78 units; the 8 unit stripe at 46 to 54 sits on its centre line
        // at 50.
        drawRoundRect(box, Offset(22f * u, 45f * u), Size(56f * u, 38f * u), CornerRadius(6f * u))
        drawRect(dark, Offset(46f * u, 45f * u), Size(8f * u, 38f * u))
        // The lid rises as the box opens.
        val top = (33f - progress * 20f) * u
        // At progress 0 the lid top is at 33, so its 16 unit height overlaps the body top at 45 by
        // 4 units. At progress 1 the top is at 13, lifting the lid 20 units clear.
        drawRoundRect(box, Offset(18f * u, top), Size(64f * u, 16f * u), CornerRadius(4f * u))
        drawRect(dark, Offset(46f * u, top), Size(8f * u, 16f * u))
        if (progress > 0f) {
            // Eight dots at 45 degree steps around the centre. Their ring radius grows from 24 to
            // 46 units and their alpha drops from 1 to 0.6. At progress 0.5 the radius is 35 units
            // and the alpha is 0.8.
            repeat(8) { i ->
                val angle = i * PI / 4
                val radius = (progress * 22f + 24f) * u
                drawCircle(
                    dark.copy(alpha = 1f - progress * 0.4f),
                    2.5f * u,
                    Offset(size.width / 2 + cos(angle).toFloat() * radius, size.height / 2 + sin(angle).toFloat() * radius)
                )
            }
            // Three sparkles above the lid fade in with progress, reaching full opacity when the
            // box is fully open.
            drawCircle(dark.copy(alpha = progress), 7f * u, Offset(50f * u, 38f * u))
            drawCircle(dark.copy(alpha = progress), 3f * u, Offset(29f * u, 24f * u))
            drawCircle(dark.copy(alpha = progress), 3f * u, Offset(75f * u, 20f * u))
        }
    }
}

@Composable
fun QuaviFenDialogContent(
    state: QuaviFenDialogState,
    onPlay: () -> Unit = {},
    onRefresh: () -> Unit = {},
    onLedger: (String) -> Unit = {},
    onDismiss: () -> Unit = {},
    onFinish: () -> Unit = {},
    onLoadMore: () -> Unit = {}
) {
    val result = state.result
    val transactionId = result?.transactionId
    // A credited result that no longer needs animating has already been shown, so the box starts
    // fully open instead of replaying the animation.
    val credited = result?.status == "credited" && !result.shouldAnimate

    // Keyed on the transaction id, so each new transaction gets a fresh Animatable. The starting
    // value is read only when that Animatable is created.
    val openProgress = remember(transactionId) {
        Animatable(if (credited) 1f else 0f)
    }
    // The effect restarts when the transaction or the animate flag changes. If it is cancelled mid
    // animation, animateTo throws CancellationException, so onFinish runs only after a full 720 ms
    // run.
    LaunchedEffect(transactionId, result?.shouldAnimate) {
        if (result?.shouldAnimate == true) { openProgress.animateTo(1f, tween(720)); onFinish() }
    }
    // Bobs between 0 and -6 dp every 1500 ms, reversing each time. It runs constantly but is
    // applied only under the condition below.
    val float by rememberInfiniteTransition(label = "盲盒待开启").animateFloat(
        initialValue = 0f,
        targetValue = -6f,
        animationSpec = infiniteRepeatable(tween(1500), RepeatMode.Reverse),
        label = "盲盒漂浮"
    )

    AppDialog(
        title = "激励盲盒",
        content = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                QuaviFenArtwork(
                    progress = openProgress.value,
                    modifier = Modifier.size(72.dp).graphicsLayer {
                        // The box bobs only when it can be opened, nothing is in progress and no
                        // reward is credited. The dp to px conversion uses the density of the
                        // graphicsLayer scope.
                        translationY = if (state.isPlayable && !state.isBusy && result?.status != "credited") float.dp.toPx() else 0f
                        // The box scales up to 1.06 when fully open. scaleY copies scaleX so the
                        // growth stays uniform.
                        scaleX = 1f + openProgress.value * 0.06f
                        scaleY = scaleX
                    }
                )
                // A credited result with amount 0 falls through to the plain message text instead
                // of showing "+0".
                if (result?.status == "credited" && result.amount > 0) {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center) {
                        ConfiguredText("+${result.amount} ${AppConfig.brandName}", color = AppTheme.colors.primary, style = AppTheme.typography.headline)
                        result.transactionId?.let { txId -> RenderButton("查看流水", onClick = { onLedger(txId) }, style = ButtonStyle.Text, size = ButtonSize.Sm) }
                    }
                } else {
                    ConfiguredText(state.message, color = AppTheme.colors.textPrimary, align = TextAlign.Center, style = AppTheme.typography.title)
                }
                ConfiguredText(state.next, color = AppTheme.colors.textSecondary, align = TextAlign.Center, style = AppTheme.typography.caption)
                // The video and verification notice is hidden once a reward is credited.
                if (result?.status != "credited") {
                    ConfiguredText("打开后需完整观看视频，奖励以核验到账为准。", color = AppTheme.colors.textTertiary, align = TextAlign.Center, style = AppTheme.typography.caption)
                }
                state.error?.let { ConfiguredText(it, color = AppTheme.colors.textSecondary, style = AppTheme.typography.caption) }
                // Label precedence is busy, then daily limit, then the default. The daily limit
                // only changes the text; whether the button is enabled still depends on isPlayable
                // and isBusy.
                RenderBlockButton(
                    when { state.isBusy -> "正在准备…"; state.isDailyLimitReached -> "明天再来"; else -> "打开激励盲盒" },
                    enabled = state.isPlayable && !state.isBusy,
                    loading = state.isBusy, onClick = onPlay
                )

                if (state.records.isNotEmpty()) {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                        ConfiguredText("今日盲盒记录", color = AppTheme.colors.textPrimary, style = AppTheme.typography.title)
                        ConfiguredText(state.todayIncome?.let { "今日到账 · +$it ${AppConfig.brandName}" } ?: "今日到账 · —", color = AppTheme.colors.accent, style = AppTheme.typography.caption)
                    }
                    // The row count is the ceiling of size / 4 via (size + 3) / 4, at 80 dp per
                    // row, capped at 112 dp. For example, 3 records give 1 row and 80 dp; 5
                    // records give 2 rows, so 160 dp is capped to 112 and the grid scrolls.
                    LazyVerticalGrid(columns = GridCells.Fixed(4), modifier = Modifier.fillMaxWidth().height(minOf((state.records.size + 3) / 4 * 80, 112).dp), verticalArrangement = Arrangement.spacedBy(4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Lazy grid keys must be unique, so record ids must not repeat within the
                        // list. Any status not listed falls back to the verifying label.
                        items(state.records, key = { it.id }) { record ->
                            val label = when (record.status) {
                                "incomplete" -> "未完成"
                                "rejected" -> "未通过"
                                "held" -> "待审核"
                                "no_reward" -> "未发奖"
                                "credited" -> "已到账"
                                else -> "核验中"
                            }
                            val itemCredited = record.status == "credited"

                            // A record is clickable only when it has a transaction id, which is
                            // the id passed to the ledger callback.
                            Column(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .heightIn(min = 76.dp)
                                    .appClickable(
                                        onClick = { record.transactionId?.let { onLedger(it) } },
                                        enabled = record.transactionId != null
                                    )
                                    .semantics(mergeDescendants = true) {
                                        // Merges date, status label and income into one spoken
                                        // description, so screen readers treat each cell as a
                                        // single item.
                                        contentDescription = "${DateFormatter.format(record.startedAt)}，$label，" + if (record.status == "credited") {
                                            "收入 ${record.walletAmount} ${AppConfig.brandName}"
                                        } else {
                                            "暂无到账收入"
                                        }
                                    },
                                horizontalAlignment = Alignment.CenterHorizontally,
                                verticalArrangement = Arrangement.spacedBy(2.dp)
                            ) {
                                Box(
                                    modifier = Modifier
                                        .size(32.dp)
                                        .background(
                                            color = if (itemCredited) AppTheme.colors.primaryContainer else AppTheme.colors.surfaceVariant,
                                            shape = RoundedCornerShape(10.dp)
                                        ),
                                    contentAlignment = Alignment.Center
                                ) {
                                    ConfiguredIcon(
                                        name = AppIcons.trend,
                                        contentDescription = null,
                                        modifier = Modifier.size(20.dp),
                                        tint = if (itemCredited) AppTheme.colors.primary else AppTheme.colors.textTertiary
                                    )
                                }
                                ConfiguredText(
                                    if (itemCredited) "+${record.walletAmount} ${AppConfig.brandName}" else label,
                                    color = if (itemCredited) AppTheme.colors.accent else AppTheme.colors.textSecondary,
                                    align = TextAlign.Center,
                                    maxLines = 2,
                                    style = AppTheme.typography.caption.copy(
                                        fontSize = 10.sp,
                                        fontWeight = FontWeight.Normal,
                                        lineHeight = 13.sp
                                    )
                                )
                                ConfiguredText(
                                    DateFormatter.format(record.startedAt).drop(5),
                                    color = AppTheme.colors.textTertiary,
                                    style = AppTheme.typography.caption.copy(fontSize = 9.sp, lineHeight = 12.sp)
                                )
                            }
                        }
                    }
                    // Loading more is blocked while a load is already running or the dialog is
                    // busy, which prevents overlapping requests.
                    if (state.hasMore) RenderButton(if (state.isLoadingMore) "加载中…" else "加载更多今日记录", onClick = onLoadMore, style = ButtonStyle.Text, size = ButtonSize.Sm, enabled = !state.isLoadingMore && !state.isBusy, loading = state.isLoadingMore)
                }
                // The history error shows even when there are no records yet. Retry loads the next
                // page when more exist, otherwise it refreshes everything.
                state.historyError?.let { err ->
                    ConfiguredText(err, color = AppTheme.colors.textSecondary, style = AppTheme.typography.caption)
                    RenderButton("重试记录", onClick = if (state.hasMore) onLoadMore else onRefresh, style = ButtonStyle.Text, size = ButtonSize.Sm)
                }
            }
        },
        actions = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Manual refresh appears for results still pending or held, and for any status
                // error. It is disabled while busy.
                if (result?.status == "pending" || result?.status == "held" || state.error != null) {
                    RenderBlockButton("刷新核验状态", onClick = onRefresh, style = ButtonStyle.Quiet, enabled = !state.isBusy)
                }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
                    // Closing goes through the same onDismiss as dismissing the dialog itself, so
                    // both paths end in controller.dismiss().
                    RenderBlockButton("关闭", onClick = onDismiss, style = ButtonStyle.Text, size = ButtonSize.Sm)
                }
            }
        },
        onDismiss = onDismiss
    )
}
