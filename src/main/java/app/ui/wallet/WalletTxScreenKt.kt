/*
 * Renders a wallet ledger screen in Compose. It shows a nav bar, an optional caller-supplied
 * summary, a filter row, loading/error/empty/offline states, transactions grouped under month
 * headers, a pagination footer and an amount-unit note. WalletTxScreen holds no list state of its
 * own: it reads everything from a WalletTxState and reports filter taps, paging, retry and refresh
 * through callbacks. monthKeyOf picks each transaction's month group, formatMonthTitle turns that
 * key into the header text, and LedgerTxRow draws each transaction with a local flag for its
 * detail dialog. The order of the filter table defines the filter indices used by
 * state.filterIndex and onSelectFilter.
 */
package app.ui.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.config.AppConfig
import app.display.DateFormatter
import app.model.CapabilityKind
import app.model.WalletTransaction
import app.theme.AppTheme
import app.theme.Dimens
import app.ui.LocalSessionState
import app.ui.components.AppBlockButton
import app.ui.components.AppCard
import app.ui.components.AppDialog
import app.ui.components.AppNavBar
import app.ui.components.PaginationFooter
import app.ui.components.RefreshBox
import app.ui.components.Text
import app.ui.components.TxFilterRow
import app.ui.wallet.accessibilityLabel
import app.ui.components.emptyState
import app.ui.components.errorState
import app.ui.components.formatCompactInt
import app.ui.components.formatGroupedInt
import app.ui.components.loadingState
import app.ui.components.offlineBanner
import app.ui.components.pageWidth

/**
 * 钱包流水：交易记录。
 */
// 流水筛选项：显示名 + 对应流水类型（null 为全部）。
private val filters = listOf(
    TxFilter("全部", null),
    TxFilter("任务", "TASK_REWARD"),
    TxFilter("阅读", "READ_REWARD"),
    TxFilter("优惠券", "COUPON_REWARD"),
    TxFilter("签到", "SIGN_IN_REWARD"),
    TxFilter("邀请", "INVITE_REWARD"),
    TxFilter("新人奖励", "REGISTER_REWARD"),
    TxFilter("新手加成", "MARKETING_BONUS"),
    TxFilter("好物兑换", "SHOP_EXCHANGE"),
    TxFilter("兑换退回", "SHOP_REFUND"),
    TxFilter("家庭划出", "FAMILY_TRANSFER_OUT"),
    TxFilter("家庭提取", "FAMILY_EXTRACT_IN"),
    TxFilter("区域返佣", "REGION_REBATE"),
    TxFilter("平台调整", "ADJUST"),
)

/** 统一 AppCard：点击展开收支完整详情（入账/结余用品牌名）。 */
@Composable
private fun LedgerTxRow(tx: WalletTransaction) {
    val colors = AppTheme.colors
    // The row shows the compact signed amount from the text extension, while the dialog and the
    // accessibility label use the full grouped amount and balance.
    val amountText = tx.text
    // Plain remember, so the open dialog is kept per row composition but not across a saved-state
    // restore; the card click sets it and both the button and dismiss clear it.
    var showDetail by remember { mutableStateOf(false) }
    if (showDetail) {
        AppDialog(
            title = "收支详情",
            content = {
                val direction = if (tx.isCredit) "入账" else "支出"
                Text(
                    text = "${tx.title}\n$direction ${formatGroupedInt(tx.amount)} ${AppConfig.brandName}\n结余 ${formatGroupedInt(tx.balance)} ${AppConfig.brandName}",
                    color = AppTheme.colors.textPrimary,
                    style = AppTheme.type.body,
                )
            },
            confirmButton = {
                AppBlockButton(text = "我知道了", onClick = { showDetail = false })
            },
            onDismiss = { showDetail = false },
            testTag = "wallet-tx-screen.ledger-tx-row.dialog",
        )
    }
    // Tapping anywhere on the card opens the detail dialog.
    AppCard(
        onClick = { showDetail = true },
        testTag = "wallet-tx-screen.ledger-tx-row.card",
    ) {
        // The whole row gets one spoken description (direction, full amount, balance) instead of
        // the compact text that is drawn.
        Row(
            modifier = Modifier.fillMaxWidth().accessibilityLabel(
                (if (tx.isCredit) "入账 " else "支出 ") + formatGroupedInt(tx.amount) + " " + AppConfig.brandName +
                    "\n结余 " + formatGroupedInt(tx.balance) + " " + AppConfig.brandName
            ),
            horizontalArrangement = Arrangement.spacedBy(Dimens.spacing12),
            verticalAlignment = Alignment.Top,
        ) {
            // 方向图标：入账 +，支出 −。
            Box(
                modifier = Modifier
                    .size(42.dp)
                    .background(
                        if (tx.isCredit) colors.incomeContainer else colors.expenseContainer,
                        RoundedCornerShape(10.dp),
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // The icon uses the Unicode minus sign for debits, while the amount text built by
                // the text extension uses an ASCII hyphen.
                Text(
                    text = if (tx.isCredit) "+" else "\u2212",
                    color = if (tx.isCredit) colors.income else colors.textTertiary,
                    style = AppTheme.type.title.copy(fontWeight = FontWeight.Bold),
                )
            }
            // weight(1f) gives the middle column all leftover width, so the amount text on the
            // right keeps its natural width and long titles wrap or ellipsize instead.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Text(
                    text = tx.title,
                    color = colors.textPrimary,
                    style = AppTheme.type.title.copy(fontWeight = FontWeight.SemiBold),
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // 备注为空或与标题相同时不重复显示。
                val note = tx.description?.trim()?.takeIf { it.isNotBlank() && it != tx.title }
                // Example: a description of " 签到奖励 " with title "签到奖励" trims to the title and is
                // hidden; a null or blank description is hidden too.
                if (note != null) {
                    Text(
                        text = note,
                        color = colors.textTertiary,
                        style = AppTheme.type.caption,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // The raw createdAt string is formatted for display; grouping uses the separate
                // monthKeyOf parse.
                Text(
                    text = DateFormatter.formatDisplay(tx.createdAt),
                    color = colors.textSecondary,
                    style = AppTheme.type.caption,
                    maxLines = 2,
                )
            }
            // Credits take the income color; debits stay in the primary text color rather than a
            // warning color.
            Text(
                text = amountText,
                color = if (tx.isCredit) colors.income else colors.textPrimary,
                style = AppTheme.type.amount,
                maxLines = 1,
            )
        }
    }
}

/**
 * Draws the ledger from state and routes every user action back through the callbacks; onRefresh
 * falls back to onRetry when not given, and passing actions replaces the count subtitle and the
 * bottom unit note with the caller's summary item.
 */
@Composable
fun WalletTxScreen(
    state: WalletTxState,
    onRead: (() -> Unit)? = null,
    onSelectFilter: (Int) -> Unit,
    onLoadMore: () -> Unit,
    onBack: () -> Unit,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
    // 下拉刷新，默认同重试。
    onRefresh: () -> Unit = onRetry,
    title: String = "${AppConfig.brandName}明细",
    actions: (@Composable () -> Unit)? = null,
) {
    val colors = AppTheme.colors
    // onRead is only honored when the session enables the Reading capability; otherwise the empty
    // state never offers the read button, even if a callback was passed.
    val readAction = if (LocalSessionState.current.featureSet.isFeatureEnabled(CapabilityKind.Reading)) onRead else null
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Transparent),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        AppNavBar(
            title = title,
            // 副标题：有 actions 时不显示。
            subtitle = if (actions == null) state.countLabel else null,
            onBack = onBack,
            testTag = "wallet-tx-screen.wallet-tx-screen.header",
        )

        // 按月给流水分组：先在屏幕层算好各月条数（"已加载 N 笔"），再交给懒列表。
        val grouped = state.items.groupBy { monthKeyOf(it.createdAt) }
        // groupBy keeps keys in the order they first appear, so month sections follow the order of
        // state.items, and every unparseable date lands in a single "更早" section placed where the
        // first such item appears.
        RefreshBox(refreshing = state.refreshing, onRefresh = onRefresh, modifier = Modifier.weight(1f)) {
            LazyColumn(
                modifier = Modifier.pageWidth().fillMaxSize(),
                contentPadding = PaddingValues(
                    start = AppTheme.dimens.pageHorizontal,
                    top = AppTheme.dimens.pageTop,
                    end = AppTheme.dimens.pageEnd,
                    bottom = AppTheme.dimens.pageBottom,
                ),
                verticalArrangement = Arrangement.spacedBy(AppTheme.dimens.listGap),
            ) {
                // 顶部汇总区（由调用方提供）。
                if (actions != null) {
                    // Fixed keys such as "summary", "filters" and "loading" must not collide with
                    // the "month-..." keys or the transaction ids, since lazy list keys must be
                    // unique.
                    item(key = "summary") { actions() }
                }
                // The row appears only if some filter's reason is in filterKeys; the "全部" entry
                // has a null reason, so it counts only when filterKeys contains null.
                if (filters.any { it.reason in state.filterKeys }) {
                    // 筛选只展示当前账号可用的类型。
                    item(key = "filters") {
                        // All labels are always passed so indices stay aligned with the filters
                        // table; only indices whose reason is in filterKeys are tappable, e.g.
                        // keys {TASK_REWARD, ADJUST} enable indices 1 and 13.
                        val enabled = filters.indices.filter { filters[it].reason in state.filterKeys }
                        TxFilterRow(
                            labels = filters.map { it.label },
                            selectedIndex = state.filterIndex,
                            onSelect = onSelectFilter,
                            enabledIndices = enabled,
                        )
                    }
                }
                // A. 加载中：显示加载行。
                if (state.loading) {
                    // This is not exclusive: during a reload with existing items, the loading row
                    // shows above the existing month sections.
                    item(key = "loading") { loadingState() }
                }
                // B. 首次加载失败且无任何数据：立即呈现全页 errorState 带重试。
                if (!state.loading && state.error != null && state.items.isEmpty()) {
                    // Only when there is nothing to show does the error take over, and its retry
                    // goes to onRetry.
                    item(key = "error") {
                        errorState(message = state.error, onRetry = onRetry)
                    }
                }
                // C. 后台静默刷新失败但已有旧数据：列表上方显示离线条。
                if (state.error != null && state.items.isNotEmpty()) {
                    // With data present the error becomes a banner whose retry calls onRefresh
                    // instead; this item has no key, so it is tracked by position.
                    item { offlineBanner(onRetry = onRefresh, message = state.error) }
                }
                // D. 空态：只在没有错误且流水为空时出现。
                //    按筛选给出更符合上下文的说明和可执行引导。
                if (!state.loading && state.error == null && state.items.isEmpty()) {
                    item {
                        // Index 0 is the "全部" entry, so any other index means a specific filter
                        // matched nothing.
                        val title = if (state.filterIndex == 0) "暂无收支记录" else "该分类暂无收支记录"
                        val body = if (state.filterIndex == 0) "完成任务、签到或兑换后，记录会出现在这里" else "切换筛选条件，或查看全部记录"
                        // Example: on filter 3 the button reads "查看全部记录" and resets to index 0; on
                        // index 0 with reading enabled it reads "去读一篇" and calls onRead; otherwise
                        // there is no button.
                        val actionLabel = when {
                            state.filterIndex != 0 -> "查看全部记录"
                            readAction != null -> "去读一篇"
                            else -> null
                        }
                        val onAction = when {
                            // The double braces build a lambda that resets the filter, rather than
                            // calling onSelectFilter during composition.
                            state.filterIndex != 0 -> { { onSelectFilter(0) } }
                            readAction != null -> readAction
                            else -> null
                        }
                        emptyState(title = title, body = body, actionLabel = actionLabel, onAction = onAction)
                    }
                }
                // 各月区：月份小标题（"YYYY 年 M 月" + "N 笔"）+ 该月的流水行。
                grouped.forEach { (monthKey, monthTx) ->
                    // 右侧：还有更多页时，最后一个月注明「已加载」（可能还有更早的记录未拉全）。
                    item(key = "month-$monthKey") {
                        Row(
                            modifier = Modifier.fillMaxWidth()
                                .padding(top = Dimens.spacing8, bottom = 2.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Start,
                        ) {
                            Text(
                                text = formatMonthTitle(monthKey),
                                modifier = Modifier.weight(1f),
                                color = colors.textPrimary,
                                style = AppTheme.type.label,
                            )
                            // With hasMore true and two month groups, only the second (last)
                            // header reads "已加载 N 笔", since later pages may add more rows to that
                            // month; keys.last() is safe here because forEach only runs when
                            // grouped is non-empty.
                            val loadedSome = state.hasMore && (monthKey == grouped.keys.last())
                            Text(
                                text = (if (loadedSome) "已加载 " else "") + "${monthTx.size} 笔",
                                color = colors.textSecondary,
                                style = AppTheme.type.caption,
                            )
                        }
                    }
                    // Rows are keyed by transaction id, so ids must be unique across the loaded
                    // pages or the lazy list rejects the duplicate key.
                    items(monthTx.size, key = { monthTx[it].id }) { index ->
                        LedgerTxRow(monthTx[index])
                    }
                }
                // 分页收尾。
                if (state.items.isNotEmpty()) {
                    // The footer is omitted when there are no items, leaving the empty or error
                    // state alone on screen.
                    item(key = "pagination") {
                        PaginationFooter(
                            hasMore = state.hasMore,
                            loadingMore = state.loadingMore,
                            pageError = state.pageError,
                            page = state.page,
                            onLoadMore = onLoadMore,
                            // 首屏 loading / 下拉刷新 中别让用户点「加载更多」去拉下一页。
                            enabled = !state.loading && !state.refreshing,
                        )
                    }
                }
                // 无 actions 时，底部声明金额单位。
                if (actions == null) {
                    // Shown only when no summary was supplied.
                    item {
                        Text(
                            text = "金额单位：${AppConfig.brandName}",
                            modifier = Modifier.fillMaxWidth()
                                .padding(vertical = Dimens.spacing12),
                            color = colors.textSecondary,
                            style = AppTheme.type.caption,
                            textAlign = TextAlign.Center,
                        )
                    }
                }
            }
        }
    }
}

/**
 * 把 YYYY-MM 格式化成"YYYY 年 M 月"小标题。未知格式原样返回。
 */
private fun formatMonthTitle(monthKey: String): String {
    // "07" -> "7"：去掉月份前导零。
    val parts = monthKey.split("-")
    // Example: "YYYY-07" splits into two parts and becomes "YYYY 年 7 月"; "更早" has no dash, yields
    // one part and is returned unchanged.
    return if (parts.size == 2) {
        // trimStart strips every leading zero, so "07" gives "7" while "10" and "12" stay intact.
        val m = parts[1].trimStart('0')
        "${parts[0]} 年 $m 月"
    } else monthKey
}

/**
 * 从 created_at 取 YYYY-MM 作为分组键；解析不了归"更早"。
 */
private fun monthKeyOf(createdAt: String): String {
    // Any createdAt that DateFormatter.parse rejects goes into the shared "更早" group.
    val d = DateFormatter.parse(createdAt) ?: return "更早"
    // This relies on the parsed value's string form starting with a four-digit year and a
    // two-digit month, so items group by exact prefix match.
    return d.toString().take(7) // "YYYY-MM-DD" -> "YYYY-MM"
}

// 带符号的简写金额：入账为 +，支出为 -。
val WalletTransaction.text: String
    get() = (if (isCredit) "+" else "-") + formatCompactInt(amount)

/** The ledger filters in their tab order; FilterViewModel reads a tab's reason from here. */
internal val walletTxFilters: List<TxFilter> get() = filters

/**
 * On the JVM, String and String? share one type, so the nullable overload needs its own JvmName;
 * it passes a null createdAt on as an empty string to the non-null version.
 */
@JvmName("monthKeyOfNullable")
private fun monthKeyOf(createdAt: String?): String = monthKeyOf(createdAt.orEmpty())
