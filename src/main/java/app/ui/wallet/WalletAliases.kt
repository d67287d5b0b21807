/*
 * Joins the names the wallet screens call to existing declarations. Extension properties rename
 * summary and transaction fields, the AppCard and PaginationFooter overloads translate parameter
 * names, and the WalletTxScreen and WalletScreen overloads map nav callbacks onto the real
 * screens' parameters. The first WalletTxScreen overload treats the state as refreshing if either
 * refresh flag is set. It also turns the screen's filter index into a string. An index past the
 * end of walletTxFilters does nothing. A filter with a null reason is reported by its label, which
 * FilterViewModel.selectFilter(String) also matches.
 */
package app.ui.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import app.model.CapabilityKind
import app.model.FeatureFlags
import app.model.WalletSummary
import app.model.WalletTransaction
import app.ui.components.AppCard

// The names the wallet screens and their nav content call, joined to the declarations that do the work.

internal val WalletSummary.available: Int get() = balance
/**
 * pending is the summary's locked amount.
 */
internal val WalletSummary.pending: Int get() = locked
internal val WalletTransaction.title: String get() = reasonLabel
internal val WalletTransaction.description: String? get() = remark
internal val WalletTransaction.balance: Int get() = balanceAfter
internal val WalletState.isRefreshing: Boolean get() = refreshing
/**
 * Calling flags() returns the same object, so code written as a function call compiles against the
 * value.
 */
internal operator fun FeatureFlags.invoke(): FeatureFlags = this
internal fun FeatureFlags.enabled(kind: CapabilityKind): Boolean = isEnabled(kind)
internal fun FeatureFlags.isFeatureEnabled(kind: CapabilityKind): Boolean = isEnabled(kind)

/** Gives the row one spoken description in place of its parts. */
internal fun Modifier.accessibilityLabel(text: String): Modifier = semantics(mergeDescendants = true) { contentDescription = text }

/**
 * demoId is used as the card's test tag; the second overload does the same and also passes a
 * modifier.
 */
@Composable
internal fun AppCard(demoId: String, verticalArrangement: Arrangement.Vertical, content: @Composable ColumnScope.() -> Unit) =
    AppCard(testTag = demoId, arrangement = verticalArrangement, content = content)

@Composable
internal fun AppCard(modifier: Modifier, demoId: String, verticalArrangement: Arrangement.Vertical, content: @Composable ColumnScope.() -> Unit) =
    AppCard(modifier = modifier, testTag = demoId, arrangement = verticalArrangement, content = content)

/**
 * The wallet's page number goes in as the footer's requestKey, and pageError as its retryText.
 */
@Composable
internal fun PaginationFooter(hasMore: Boolean, loadingMore: Boolean, pageError: String?, page: Int, onLoadMore: () -> Unit, enabled: Boolean) =
    app.ui.components.PaginationFooter(hasMore = hasMore, loading = loadingMore, retryText = pageError, requestKey = page, onLoadMore = onLoadMore, enabled = enabled)


/** The ledger as the wallet page embeds it: the wallet summary goes in as the ledger's header. */
@Composable
fun WalletTxScreen(
    state: WalletTxState,
    onRefresh: () -> Unit,
    onSelectFilter: (String) -> Unit,
    onLoadMore: () -> Unit,
    onBack: () -> Unit,
    onRetry: () -> Unit,
    modifier: Modifier,
    onRetryWallet: () -> Unit,
    title: String,
    content: @Composable () -> Unit,
) = WalletTxScreen(
    state = state.copy(refreshing = state.refreshing || state.isRefreshing),
    onSelectFilter = { index -> walletTxFilters.getOrNull(index)?.let { onSelectFilter(it.reason ?: it.label) } },
    onLoadMore = onLoadMore,
    onBack = onBack,
    onRetry = onRetry,
    modifier = modifier,
    onRefresh = onRefresh,
    title = title,
    actions = content,
)

/** The ledger page as its nav content calls it. */
@Composable
fun WalletTxScreen(
    state: WalletTxState,
    onOpenFiles: () -> Unit,
    onSelectFilter: (Int) -> Unit,
    onLoadMore: () -> Unit,
    onViewMore: () -> Unit,
    onRefreshFilter: () -> Unit,
    onRefresh: () -> Unit,
) = WalletTxScreen(
    state = state,
    onRead = onOpenFiles,
    onSelectFilter = onSelectFilter,
    onLoadMore = onLoadMore,
    onBack = onViewMore,
    onRetry = onRefreshFilter,
    onRefresh = onRefresh,
)

/** The wallet page as its nav content calls it. */
@Composable
fun WalletScreen(
    state: WalletState,
    filterState: WalletTxState,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    onViewMore: () -> Unit,
    onSelectFilter: (String) -> Unit,
    onLoadMore: () -> Unit,
    onRefreshFilter: () -> Unit,
    onLogVisits: () -> Unit,
    onBootstrap: () -> Unit,
    onGoShop: () -> Unit,
) = WalletScreen(
    state = state,
    transactions = filterState,
    onBack = onBack,
    onRetry = onRefresh,
    onOpenCoinLedger = onViewMore,
    onSelectFilter = onSelectFilter,
    onLoadMore = onLoadMore,
    onRetryTransactions = onRefreshFilter,
    onRefresh = onBootstrap,
    onShop = onGoShop,
)
