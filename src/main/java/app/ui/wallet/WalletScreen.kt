/*
 * Renders the wallet page by handing the scaffold, title, refresh, filters, paging and transaction
 * list to WalletTxScreen, and passing the wallet summary in as its content slot. WalletState picks
 * what the summary shows: a skeleton while loading, an error with retry when nothing has loaded,
 * or the loaded figures. The page's summary_style setting then chooses between one compact coin
 * card and three WalletStatCard tiles. Each tile shows a label, a compact number and the brand
 * unit, and gives a single accessible name to its clickable area.
 */
package app.ui.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.config.AppConfig
import app.model.CapabilityKind
import app.theme.AppTheme
import app.ui.components.AppCard
import app.ui.components.AppIcon
import app.ui.components.ButtonStyle
import app.ui.components.CoinAssetCard
import app.ui.components.ConfiguredText
import app.ui.components.PageSkeleton
import app.ui.components.RenderBlockButton
import app.ui.components.coinDetailsModifier
import app.ui.components.errorState
import app.ui.components.formatCompactInt
import app.ui.components.formatInt
import app.ui.components.offlineBanner
import app.ui.locals.LocalBrandStyle
import app.ui.locals.LocalSessionState

/**
 * onRetry reloads the wallet summary and backs both its error state and its offline banner.
 * onRetryTransactions becomes WalletTxScreen's onRetry. onRetryWallet falls back to onRetry when
 * the caller omits it.
 */
@Composable
fun WalletScreen(
    state: WalletState,
    transactions: WalletTxState,
    onBack: () -> Unit,
    onRetry: () -> Unit,
    onOpenCoinLedger: () -> Unit,
    onSelectFilter: (String) -> Unit,
    onLoadMore: () -> Unit,
    onRetryTransactions: () -> Unit,
    onRefresh: () -> Unit = {},
    modifier: Modifier = Modifier,
    onRetryWallet: () -> Unit = onRetry,
    onShop: (() -> Unit)? = null,
) {
    // The wallet page settings supply the title, the section gap (falling back to the shared page
    // section_gap) and summary_style.
    val page = LocalBrandStyle.current.pageModel("wallet")
    val sessionState = LocalSessionState.current
    // The exchange button needs both this capability and a non-null onShop.
    val canShop = sessionState.featureSet().enabled(CapabilityKind.Shop)
    // 兑换入口仅在商城功能开启时提供
    val shopAction = if (canShop) onShop else null
    // 钱包刷新时交易列表同样显示刷新状态
    val txState = transactions.copy(isRefreshing = transactions.isRefreshing || state.isRefreshing)
    // The caller's modifier goes to the outer screen, not to the summary Column.
    WalletTxScreen(
        state = txState,
        onRefresh = onRefresh,
        onSelectFilter = onSelectFilter,
        onLoadMore = onLoadMore,
        onBack = onBack,
        onRetry = onRetryTransactions,
        modifier = modifier,
        onRetryWallet = onRetryWallet,
        title = page.readString("page_title"),
        content = {
            Column(
                modifier = Modifier,
                verticalArrangement = Arrangement.spacedBy(page.readIntOr("section_gap", LocalBrandStyle.current.pageState().readInt("section_gap")).dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Branch order matters: loading wins even when data is already loaded, so
                // loading=true, loaded=true still shows the skeleton; when loaded=false and error
                // is null, a fixed fallback message is used.
                when {
                    state.loading -> PageSkeleton(iconName = AppIcon.Asset)
                    !state.loaded -> errorState(state.error ?: "资产加载失败", onRetry)
                    else -> {
                        // Any other value gives the three-card layout.
                        if (page.readString("summary_style") == "compact") {
                            CoinAssetCard(summary = state.summary, onClick = onOpenCoinLedger, demoId = "wallet-screen.wallet-screen.hero")
                        } else {
                            // Only this card gets onClick, so only it opens the coin ledger and
                            // uses the semibold value style.
                            WalletStatCard(
                                label = "可用${AppConfig.brandName}",
                                value = state.summary.available,
                                onClick = onOpenCoinLedger,
                                extra = {
                                    shopAction?.let { action ->
                                        RenderBlockButton(
                                            label = "去兑换",
                                            onClick = action,
                                            tone = ButtonStyle.Ghost,
                                        )
                                    }
                                },
                            )
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(AppTheme.dimens.columnGap),
                                verticalAlignment = Alignment.Top,
                            ) {
                                // Equal weights split the row width evenly between the two tiles.
                                WalletStatCard(label = "今日收益", value = state.summary.todayEarned, modifier = Modifier.weight(1f))
                                WalletStatCard(label = "待解锁", value = state.summary.pending, modifier = Modifier.weight(1f))
                            }
                        }
                        // An error on already loaded data appears as a banner below the cards, so
                        // the last summary stays visible.
                        state.error?.let { message ->
                            offlineBanner(message = message, onRetry = onRetry)
                        }
                    }
                }
            }
        },
    )
}

@Composable
private fun WalletStatCard(
    label: String,
    value: Int,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    extra: (@Composable () -> Unit)? = null,
) {
    AppCard(
        modifier = modifier,
        demoId = "wallet-screen.wallet-stat-card.card",
        verticalArrangement = Arrangement.spacedBy(AppTheme.dimens.itemGap),
    ) {
        // The accessible name uses the full formatInt value, while the visible number uses the
        // compact formatter, so screen readers get the exact figure.
        val cardName = "$label ${formatInt(value)} ${AppConfig.brandName}"
        Column(
            modifier = coinDetailsModifier(
                Modifier.fillMaxWidth(),
                accessibleName = cardName,
                onClick = onClick,
            ),
            verticalArrangement = Arrangement.spacedBy(AppTheme.dimens.itemGap),
            horizontalAlignment = Alignment.Start,
        ) {
            ConfiguredText(
                text = label,
                color = AppTheme.colors.mutedForeground(),
                style = AppTheme.type.caption(),
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Bottom,
            ) {
                ConfiguredText(
                    text = formatCompactInt(value),
                    color = AppTheme.colors.foreground(),
                    style = if (onClick != null) AppTheme.type.bodySemibold() else AppTheme.type.cardTitle(),
                    modifier = Modifier.weight(1f, fill = false),
                )
                ConfiguredText(
                    text = "${AppConfig.brandName}",
                    color = AppTheme.colors.subtleForeground(),
                    style = AppTheme.type.caption(),
                )
            }
        }
        // Extra content sits outside the Column that carries the click modifier, so it is not part
        // of the card's click area or its accessible name.
        extra?.invoke()
    }
}
