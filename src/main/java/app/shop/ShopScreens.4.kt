package app.shop

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.viewModel
import app.bootstrap.LocalSdkHost
import app.model.ShopOrder
import app.ui.components.AppIcon
import app.ui.components.AppIconButton
import app.ui.components.AppIcons
import app.ui.components.AppNavBar
import app.ui.components.PageSkeleton
import app.ui.components.RefreshBox
import app.ui.components.RealtimeRefresh
import app.ui.components.itemKey
import app.ui.components.pageWidth
import app.theme.AppTheme

/**
 * Orders list with a status filter tab row and cursor-paged scrolling.
 */
@Composable
fun ShopOrdersScreen(
    onOpenOrder: (order: ShopOrder) -> Unit,
    onBack: () -> Unit,
    onOpenAddresses: () -> Unit,
) {
    val sdk = LocalSdkHost.current
    // viewModel() calls this factory only when no ShopOrdersViewModel is stored yet, so the view
    // model keeps the sdk it was first built with, even if the composition later provides another.
    val vm: ShopOrdersViewModel = viewModel(factory = object : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
            @Suppress("UNCHECKED_CAST")
            return ShopOrdersViewModel(sdk) as T
        }
    })
    RealtimeRefresh { vm.load() }
    ShopOrdersScreen(
        state = vm.state,
        onOpenOrder = onOpenOrder,
        onBack = onBack,
        onRefresh = vm::refresh,
        onRetry = vm::load,
        onLoadMore = vm::loadMore,
        onSelectFilter = vm::selectFilter,
        onOpenAddresses = onOpenAddresses,
    )
}

/**
 * This overload holds no state of its own. It reads everything from state and sends every action
 * out through a callback.
 */
@Composable
fun ShopOrdersScreen(
    state: ShopOrdersState,
    onOpenOrder: (ShopOrder) -> Unit,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    onRetry: () -> Unit,
    onLoadMore: () -> Unit,
    onSelectFilter: (Int) -> Unit,
    onOpenAddresses: () -> Unit,
) {
    AppTheme.colors
    val listState = rememberLazyListState()
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Transparent),
    ) {
        AppNavBar(
            title = "兑换订单",
            onBack = onBack,
            key = "shop-screens.shop-orders-screen.header",
            dependencies = mapOf(
                "addresses" to onOpenAddresses,
            ),
        ) {
            AppIconButton(
                icon = AppIcons.location,
                contentDescription = "收货地址",
                onClick = onOpenAddresses,
            )
        }

        RefreshBox(refreshing = state.refreshing, onRefresh = onRefresh) {
            when {
                // The skeleton shows only while nothing has loaded yet. A reload over existing
                // items keeps the list on screen, and loading wins over an error.
                state.loading && state.items.isEmpty() ->
                    PageSkeleton(
                        kind = AppIcon.Record,
                        modifier = Modifier.pageWidth().padding(
                            start = AppTheme.dimens.pageStartPadding,
                            top = AppTheme.dimens.spacingLarge,
                            end = AppTheme.dimens.pageEndPadding,
                            bottom = AppTheme.dimens.spacingLarge,
                        ),
                    )
                // The full-screen error appears only when there is nothing to show. Once items
                // exist, a failure stays off-screen here, and only loadMoreError reaches the
                // footer.
                state.error != null && state.items.isEmpty() ->
                    StateContainer {
                        ErrorState(
                            title = "订单加载失败",
                            subtitle = state.error,
                            actionLabel = "重试",
                            onAction = onRetry,
                        )
                    }
                else -> {
                    LazyColumn(
                        state = listState,
                        contentPadding = PaddingValues(
                            start = AppTheme.dimens.pageStartPadding,
                            top = AppTheme.dimens.spacingLarge,
                            end = AppTheme.dimens.pageEndPadding,
                            bottom = AppTheme.dimens.listBottomPadding,
                        ),
                        verticalArrangement = Arrangement.spacedBy(AppTheme.dimens.spacingSmall),
                        modifier = Modifier.pageWidth().fillMaxSize(),
                    ) {
                        // The tab row is added only when at least one filter's status is in
                        // filterKeys. The "全部" entry counts only if filterKeys holds null.
                        if (OrderFilters.any { it.status in state.filterKeys }) {
                            item {
                                OrderTabs(state = state, onSelect = onSelectFilter)
                            }
                        }

                        when {
                            // The empty state sits below the tabs, so a filter that returns
                            // nothing can still be switched back.
                            state.items.isEmpty() -> {
                                item {
                                    EmptyState(
                                        title = "暂无兑换订单",
                                        subtitle = "成功兑换后会展示在这里",
                                    )
                                }
                            }
                            else -> {
                                // itemKey gets the index as well as the id, and every key in a
                                // LazyColumn must be unique.
                                itemsIndexed(
                                    items = state.items,
                                    key = { index, order -> itemKey(order.id, index) },
                                ) { _, order ->
                                    OrderCard(order = order, onClick = { onOpenOrder(order) })
                                }
                                // The footer is added only in this non-empty branch, so
                                // hasVisibleItems is always true here.
                                item(key = "pagination") {
                                    PaginationFooter(
                                        loadingMore = state.loadingMore,
                                        hasVisibleItems = true,
                                        nextCursor = state.nextCursor,
                                        failed = state.loadMoreError != null,
                                        onLoadMore = onLoadMore,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Positions in this list are the filter indices that go to onSelect and are compared with
 * selectedFilter. Reordering it changes what a stored selection means. A null status is the
 * unfiltered tab.
 */
private val OrderFilters: List<OrderFilter> = listOf(
    OrderFilter(status = null, label = "全部"),
    OrderFilter(status = "PENDING", label = "待发货"),
    OrderFilter(status = "SHIPPED", label = "已发货"),
    OrderFilter(status = "DONE", label = "已完成"),
)

@Composable
private fun OrderCard(order: ShopOrder, onClick: () -> Unit) {
    val code = ShopStatusCode.call(order.status)
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = androidx.compose.foundation.shape.RoundedCornerShape(app.theme.Dimens.cardRadius),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(AppTheme.dimens.spacingLarge),
            verticalArrangement = Arrangement.spacedBy(AppTheme.dimens.spacingMedium),
        ) {
            // Order code + status chip
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // When the order has no code, the id's display value is shown instead.
                Text(
                    text = "#${order.code.ifEmpty { order.id.displayValue }}",
                    style = AppTheme.type.body,
                    modifier = Modifier.weight(1f),
                )
                // The chip is always selected and its click does nothing. It only displays the
                // status text from code. StatusBadge below takes the raw status instead.
                AppChip(selected = true, onClick = {}) { Text(code.statusText()) }
            }

            // Item description
            if (!order.description.isNullOrEmpty()) {
                Text(
                    text = order.description,
                    style = AppTheme.type.body,
                    color = LocalAppColor.current.textTertiary,

                )
            }

            // Price row
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                PriceInfo(
                    amount = order.price,
                    coinTypeId = order.coinTypeId,

                )
                StatusBadge(status = order.status)
            }
        }
    }
}

@Composable
private fun OrderTabs(state: ShopOrdersState, onSelect: (Int) -> Unit) {
    // This repeats the caller's check, so OrderTabs draws nothing when no filter status is in
    // filterKeys.
    if (OrderFilters.none { it.status in state.filterKeys }) return
    ScrollRow(spacing = AppTheme.dimens.spacingMedium) {
        // The tab index is reported, not the status, and selectedFilter is matched against that
        // same index.
        OrderFilters.forEachIndexed { index, filter ->
            AppChip(
                selected = state.selectedFilter == index,
                onClick = { onSelect(index) },
                modifier = Modifier.animateContentSize(),
            ) {
                Text(filter.label)
            }
        }
    }
}
