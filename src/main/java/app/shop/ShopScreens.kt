/*
 * Jetpack Compose screens for a shop priced in coins: a product directory of filters and grid
 * rows, a product detail page with a gallery, a checkout switch and a buy footer, an order list
 * with order rows and cards, and an address list with its editor. Screens that take a state object
 * and callbacks do the drawing. Wrapper composables build their ViewModel through a factory that
 * captures LocalSdkHost and pass its methods in as those callbacks. Local UI state (checkout mode,
 * editor visibility, pending delete, form fields) is kept in remember or rememberSaveable. That
 * state decides which branch is drawn, and an early return lets an editor or checkout replace the
 * whole screen. Top-level lists pair labels with keys by index, and two regexes match HTML markup.
 */
package app.shop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import app.components.AppIconButton
import app.ui.components.AppIcons
import app.components.AppNavBar
import app.ui.components.RefreshBox
import app.components.appDimens
import app.components.stableKey
import app.config.AppConfig
import app.dimens.ScreenSetup
import app.model.Address
import app.model.Page
import app.model.Product
import app.theme.AppLocals
import app.theme.LocalShowErrors
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.viewModel
import app.bootstrap.LocalSdkHost
import app.bootstrap.SdkHost
import app.theme.AppTheme
import app.theme.Dimens
import app.ui.components.RealtimeRefresh
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import app.format.DateFormatter
import app.model.ShopOrder
import app.ui.components.AppCard
import app.ui.components.ConfiguredIcon
import app.ui.components.ConfiguredText
import app.ui.components.appDivider
import app.ui.components.coinDetailsModifier
import app.ui.components.formatCompactInt
import app.ui.components.formatInt
import app.ui.components.stateChip
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import app.ui.components.AppIcon
import app.ui.components.AppIconButton
import app.ui.components.AppNavBar
import app.ui.components.PageSkeleton
import app.ui.components.itemKey
import app.ui.components.pageWidth
import androidx.compose.runtime.remember
import app.ui.components.ErrorState
import app.ui.components.LocalAppMessage
import app.ui.components.ScrollColumn
import app.ui.components.SkeletonStyle
import app.ui.components.confirmDialog
import app.ui.components.listKey
import androidx.compose.foundation.layout.navigationBarsPadding
import app.ui.components.AppBarWidth
import app.ui.components.RenderBlockButton
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import app.auth.BindPromptCopy
import app.components.AppButton
import app.components.AppCard
import app.components.AppDialog
import app.components.ButtonVariant
import app.components.ErrorState
import app.components.LoadingPlaceholder
import app.components.NativeAdSlot
import app.components.PlaceholderStyle
import app.components.iconAction
import app.locals.LocalBrandStyle
import app.theme.Spacing
import androidx.compose.ui.layout.ContentScale
import app.model.ShopProduct
import app.ui.components.groupDigitsInt
import coil.compose.SubcomposeAsyncImage as AsyncImage
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.width
import app.ui.components.BannerLevel
import app.ui.components.tappable
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import app.locals.LocalBrandStyle as LocalUiConfig
import app.model.ShopAddress
import app.theme.AppDimens
import app.ui.components.AppButton

/**
 * Four sort labels, paired by position with defaultItems: index 0 with "default", 1 with
 * "price_asc", 2 with "price_desc" and 3 with "redeemable". AppConfig.getBrandName() runs once,
 * when this top-level list is first initialized, so the two arrow labels keep the brand name
 * returned at that moment.
 */
val emptyItems = listOf(
    "综合",
    "${AppConfig.getBrandName()} ↑",
    "${AppConfig.getBrandName()} ↓",
    "可兑换",
)

/**
 * Sort keys in the same order as emptyItems, so one index picks both a label and its key.
 */
val defaultItems = listOf("default", "price_asc", "price_desc", "redeemable")

/**
 * Matches an HTML img tag in any letter case and captures the src value in group 1, whether it is
 * in double quotes, single quotes or none. For example, <IMG class="a" src='x.png'> gives group 1
 * = x.png. The lazy [^>]*? stops at the first \bsrc, and \b also matches after a hyphen, so an
 * attribute such as data-src placed before src is the one captured.
 */
val cardShape = "<img\\b[^>]*?\\bsrc\\s*=\\s*[\"']?([^\"'\\s>]+)[\"']?[^>]*>".toRegex(
    RegexOption.IGNORE_CASE,
)

/**
 * Matches any opening, closing or self-closing tag whose name starts with a letter, such as <p>,
 * </div> or <br/>. Comments and <!DOCTYPE> do not match, because '!' is not a letter.
 */
val cardTextStyle = "</?[a-zA-Z][^>]*>".toRegex()

/**
 * Four filters: the first has a null status and the others carry the codes PENDING, SHIPPED and
 * DONE. The codes and their order match OrderFilters, but the PENDING label differs.
 */
val sampleList = listOf(
    ItemFilter("全部", null), ItemFilter("待处理", "PENDING"), ItemFilter("已发货", "SHIPPED"), ItemFilter(
        "已完成", "DONE"
    )
)

/**
 * Reading .value during composition subscribes the caller, so it recomposes when the state is
 * written.
 */
private fun stringStateValue(state: MutableState<String>): String {
    return state.value
}

/**
 * Returns the list size, floored at 1: an empty list gives 1 and three items give 3, so the result
 * is never zero.
 */
private fun atLeastOneSize(list: List<*>): Int {
    return list.size.coerceAtLeast(1)
}

/**
 * Stateless product directory. It draws a nav bar and a pull-to-refresh area whose lazy list
 * holds, in order: the filter header, optional category and directory errors, a loading or empty
 * placeholder, product rows of `columns` cards, and a pagination footer. Every action goes up
 * through the callbacks. The only local state is the scroll position and the last filter key seen.
 */
@Composable
fun ShopScreen(
    state: ShopState,
    onRefresh: () -> Unit,
    onLoadMore: () -> Unit,
    onSelectCategory: (Int) -> Unit,
    onSelectSort: (Int) -> Unit,
    onOpenSearch: () -> Unit,
    onOpenProduct: (Product) -> Unit,
    onOpenOrders: () -> Unit,
    onOpenAddresses: () -> Unit,
    onOpenWallet: () -> Unit,
    onRetry: () -> Unit,
    onBack: (() -> Unit)?,
) {
    ScreenSetup.Apply()
    // Copies the shared dimensions but replaces cardGap with the "shop" page's item_gap, falling
    // back to item_gap from the default style. The raw number is wrapped in Dp, so an item_gap of
    // 12 becomes 12.dp between list items.
    val d = appDimens().copy(
        cardGap = Dp(
            AppLocals.current.pageStyle("shop")
                .dimenOr("item_gap", AppLocals.current.getDefaultStyle().dimen("item_gap"))
        ),
    )
    val style = AppLocals.current
    val showErrors = LocalShowErrors.current

    val listState = rememberLazyListState()
    // Used both to chunk products into rows and to shape the loading skeleton. A value of 0 would
    // make chunked throw IllegalArgumentException, because chunked needs a positive size.
    val columns = style.pageLayout(Page.Shop).columns

    // Joins filter keys, category and keyword with ':', so changing any of them gives a new key.
    // For example, category 2 with keyword "tea" gives a key ending in ":2:tea".
    val s0 = state.filterKeys + ":" + state.currentCategory + ":" + state.keyword
    // Kept with rememberSaveable so it survives configuration change and state restoration.
    // Because it starts equal to s0, the first composition does not scroll, and a restored screen
    // keeps its scroll position.
    val lastLoadKey = rememberSaveable { mutableStateOf(s0) }

    // Scroll back to the top whenever the filter key changes.
    LaunchedEffect(s0) {
            // The comparison stops the effect from scrolling when it runs for a key that was
            // already handled, for example after the screen comes back into composition.
            if (s0 != lastLoadKey.value) {
                listState.scrollToItem(0)
                lastLoadKey.value = s0
            }
    }

    Column(modifier = Modifier
        .fillMaxSize()
        .background(Color.Transparent)
        , verticalArrangement = Arrangement.Top
        , horizontalAlignment = Alignment.CenterHorizontally
    )
    {
        // A blank subtitle becomes null, so the nav bar gets no subtitle instead of an empty one.
        val ps = style.pageStyle("shop")
        // The search callback goes both into the actions map and into the first icon button below.
        AppNavBar(
            title = ps.title,
            subtitle = ps.subtitle.takeIf { it.isNotBlank() },
            onBack = onBack,
            testTagName = "shop-screens.shop-screen.header",
            actions = mapOf("search" to onOpenSearch),
        ){
            AppIconButton(AppIcons.personActive, "搜索商品", onOpenSearch)
            AppIconButton(AppIcons.getList, "兑换订单", onOpenOrders)
        }

        // weight(1f) lets the refresh area take all the height the nav bar leaves inside the
        // Column.
        RefreshBox(
            refreshing = state.refreshing,
            onRefresh = onRefresh,
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
        ) {
            LazyColumn(
                modifier = Modifier.pageWidth().fillMaxSize().testTag("curation-directory"),
                state = listState,
                contentPadding = PaddingValues(d.padX,
                    d.contentTop,
                    d.padX,
                    d.bottomPadding),
                verticalArrangement = Arrangement.spacedBy(d.cardGap),
            ) {
                // The filter header is always first and is drawn even while loading or after an
                // error, so the category and sort can still be changed.
                item(key = "filters") {
                    ShopFilters(state, onSelectCategory, onSelectSort)
                }
                // The category error shows whenever it is set. The directory error below also
                // needs the showErrors flag.
                if (state.categoriesError != null) {
                    item(key = "categories-error") {
                        CategoriesError(onRetry, state)
                    }
                }
                if (state.error != null && showErrors) {
                    item(key = "directory-error") {
                        DirectoryError(onRetry, state)
                    }
                }
                // Loading takes priority, and the empty item needs no loading, no products and no
                // error. If an error is set while showErrors is false and the list is empty, none
                // of the error, loading or empty items appear, and only the filters show.
                if (state.loading) {
                    item(key = "directory-loading") {
                        DirectoryLoading(columns)
                    }
                } else if (state.products.isEmpty() && state.error == null) {
                    item(key = "directory-empty") {
                        DirectoryEmpty(state)
                    }
                }
                // Products are laid out in rows of `columns` items each.
                val rows = state.products.chunked(columns)
                // Rows are drawn whatever the loading flag says, so existing products stay under
                // the skeleton. chunked never yields an empty row, so row.first() is always
                // present. With columns = 2, five products become rows of 2, 2 and 1, keyed from
                // each row's first id and its index.
                itemsIndexed(
                    rows,
                    key = { index, row -> "shop-list-" + stableKey(row.first().id, index) },
                ) { _, row ->
                    ProductGridRow(row, d, columns, onOpenProduct)
                }
                // The pagination footer exists only once at least one product is listed.
                if (state.products.isNotEmpty()) {
                    item(key = "directory-pagination") {
                        DirectoryPagination(state, onLoadMore)
                    }
                }
            }
        }
    }
}

/**
 * Writing .value makes every composable that read this state recompose.
 */
private fun writeText(state: MutableState<String>, text: String){
    state.value = text
}

/**
 * Returns a bare state holder that is not remembered. Calling it directly during composition would
 * create a fresh state on every recomposition, so callers have to wrap it in remember.
 */
internal fun createStringState(a:String):MutableState<String>{
    return mutableStateOf(a)
}

/**
 * Starts from the address district, or from an empty string when there is no address.
 */
internal fun categoryNameState(address: Address?): MutableState<String> {
    return androidx.compose.runtime.mutableStateOf(address?.district ?: "")
}

/**
 * A display label paired with an optional status code. The first entry of sampleList uses null.
 */
data class ItemFilter(
    val label: String,
    val status: String?,
)

/**
 * Square box of sizeDp, clipped to rounded corners, with the remote image filling it and centered.
 */
@Composable
private fun ShopImage(url: String, sizeDp: Dp) {
    Box(
        modifier = Modifier
            .size(sizeDp)
            .clip(RoundedCornerShape(Dimens.Spacing12Third)),
        contentAlignment = Alignment.Center,
    ) {
        RemoteImage(url, Modifier.fillMaxSize(), true)
    }
}

/**
 * Decorative bag icon, so it has no content description. requiredSize ignores the incoming
 * constraints, so the icon stays sizeDp (36.dp by default) even when the parent is smaller or
 * larger.
 */
@Composable
internal fun ShopImagePlaceholder(sizeDp: Dp = 36.dp) {
    Icon(
        imageVector = AppIcons.bag,
        contentDescription = null,
        modifier = Modifier.requiredSize(sizeDp),
        tint = AppTheme.colors.placeholderTint,
    )
}

/**
 * Ignores modelClass and always builds OrderDetailViewModel from the host and order number. The
 * unchecked cast only works when this factory is asked for that class.
 */
private class OrderDetailViewModelFactory(
    private val sdkHost: SdkHost,
    private val rawOrderNo: String,
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
        @Suppress("UNCHECKED_CAST")
        return OrderDetailViewModel(sdkHost, rawOrderNo) as T
    }
}

/**
 * Order detail wrapper. The ViewModel is keyed by orderNo, so each order gets its own instance in
 * the store and returning to the same order reuses it. The factory is rebuilt on every
 * recomposition but is only consulted when no instance exists for that key. A realtime developer
 * message closes the screen, and the other ViewModel methods become the route's callbacks.
 */
@Composable
fun ShopOrderDetailScreen(orderNo: String, onBack: () -> Unit) {
    val sdkHost = LocalSdkHost.current
    val detailViewModel: OrderDetailViewModel = viewModel(
        key = orderNo,
        factory = OrderDetailViewModelFactory(sdkHost, orderNo),
    )
    RealtimeRefresh(onDevMessage = detailViewModel::closeScreen)
    val uiState = detailViewModel.state
    ShopOrderDetailRoute(
        uiState = uiState,
        onBack = onBack,
        onRefresh = detailViewModel::load,
        onCancel = detailViewModel::cancel,
        onConfirm = detailViewModel::complete,
        onDismissMessage = detailViewModel::consumeMessage,
    )
}

/**
 * One order as a tappable card in four parts: a header with the creation time and a status chip, a
 * product line with image, name, count and kind, and the coin amount, then a divider, and a footer
 * with the total and a "view details" link. The onClick is on the whole card, so the link text is
 * not separately clickable.
 */
@Composable
internal fun ShopOrderRow(
    order: ShopOrder,
    onClick: () -> Unit
) {
    val colors = AppTheme.colors
    AppCard(
        onClick = onClick,
        test = "shop-screens.shop-order-row.card"
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // weight(1f) lets the date take the spare width and pushes the status chip to the end.
            ConfiguredText(
                text = DateFormatter.formatDateTime(order.createdAt),
                modifier = Modifier.weight(1f),
                style = AppTheme.type.body,
                color = colors.textPrimary
            )
            stateChip(
                order.statusLabel,
                textStyle = createTextStyle(order.statusCode),
                type = "shop-screens.shop-order-row.tag"
            )
        }
        Spacer(Modifier.height(Dimens.spacing10))

        Row(
            horizontalArrangement = Arrangement.spacedBy(Dimens.spacing12),
            verticalAlignment = Alignment.CenterVertically
        ) {
            ProductImage(order.product.imageUrl, 64.dp)
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(3.dp)
            ) {
                ConfiguredText(
                    order.product.name,
                    style = AppTheme.type.bodyStrong.copy(fontWeight = FontWeight.SemiBold),
                    color = colors.textMuted,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                // Shows the quantity and whether the product is virtual or physical. Quantity 3 of
                // a physical product reads "共 3 件 · 实物".
                ConfiguredText(
                    "共 ${order.quantity} 件 · ${if (order.product.isVirtual) "虚拟" else "实物"}",
                    style = AppTheme.type.body,
                    color = colors.textSecondary
                )

            }
            Column(
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalAlignment = Alignment.End
            ) {
                // The visible text uses the compact formatter. coinDetailsModifier receives the
                // full formatInt value plus the brand name as the content description.
                ConfiguredText(
                    formatCompactInt(order.coinAmount),
                    modifier = coinDetailsModifier(
                        Modifier,
                        contentDescription = "${formatInt(order.coinAmount)} ${AppConfig.brandName}"
                    ),
                    style = AppTheme.type.title.copy(fontWeight = FontWeight.Bold),
                    color = colors.accent
                )
                ConfiguredText(
                    AppConfig.brandName.toString(),
                    style = AppTheme.type.caption,
                    color = colors.textSecondary
                )
            }
        }

        Spacer(Modifier.height(Dimens.spacing10))
        appDivider()
        Spacer(Modifier.height(Dimens.spacing8))

        Row(verticalAlignment = Alignment.CenterVertically) {
            // Footer total: the same compact amount followed by the brand name, with weight(1f)
            // pushing the link to the end.
            ConfiguredText(
                "合计 ${
                    formatCompactInt(
                        order.coinAmount
                    )
                } ${AppConfig.brandName}", style = AppTheme.type.body, color = colors.textSecondary,
                modifier = Modifier.weight(1f)
            )
            ConfiguredText(
                "查看详情", style = AppTheme.type.body.copy(fontWeight = FontWeight.SemiBold),
                color = colors.link
            )
            // The chevron is decorative, so it has no content description.
            ConfiguredIcon(
                icon = AppIcons.chevronRight,
                contentDescription = null,
                modifier = Modifier.size(Dimens.spacing18Alt),
                tint = colors.link
            )
        }
    }
}


/** current_state **/
private fun readState(property1: MutableState<String>): String {
    // Reads through getStateValue instead of .value.
    return getStateValue(property1)
}

/** 变更state **/
private inline fun writeState(property2: MutableState<String>, arg: String) {
    // Inline, so each call site writes .value directly.
    property2.value = arg
}

/** 更新state **/
private inline fun updateState(property2: MutableState<String>, arg: String) {
    // Writes through setStateValue instead of assigning .value.
    setStateValue(property2, arg)
}

/**
 * True only for a non-null address whose isDefault is true; a null address gives false.
 */
private fun createCheckedState(address: Address?): MutableState<Boolean> {
    return mutableStateOf(address?.isDefault == true)
}

/**
 * Orders list with a status filter tab row and cursor-paged scrolling.
 */
@Composable
fun ShopOrdersScreen(
    onOpenOrder: (order: ShopOrder) -> Unit,
    onBack: () -> Unit,
    onOpenAddresses: () -> Unit,
) {
    // The host is captured by the factory below.
    val sdk = LocalSdkHost.current
    // The factory has no key, so there is one instance per ViewModelStoreOwner, created on first
    // use with this host.
    val vm: ShopOrdersViewModel = viewModel(factory = object : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
            @Suppress("UNCHECKED_CAST")
            return ShopOrdersViewModel(sdk) as T
        }
    })
    // Each realtime refresh reloads the whole order list.
    RealtimeRefresh { vm.load() }
    // The named state parameter resolves this call to the stateless overload below.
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
 * Stateless order list. The loading skeleton shows only when there are no items yet, and the full
 * error view shows only when the list is empty. Once items exist, a load error leaves the list in
 * place, and only a load-more failure is reported, in the footer.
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
                // With no items, an ongoing load draws the record skeleton, padded like the list
                // content.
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
                        // Tabs appear only if some filter status is in filterKeys. The first
                        // filter's null status counts only if filterKeys itself contains null.
                        if (OrderFilters.any { it.status in state.filterKeys }) {
                            item {
                                OrderTabs(state = state, onSelect = onSelectFilter)
                            }
                        }

                        when {
                            // Reaching this branch with no items means neither loading nor an
                            // error was set, so the empty state is shown only after a clean empty
                            // load.
                            state.items.isEmpty() -> {
                                item {
                                    EmptyState(
                                        title = "暂无兑换订单",
                                        subtitle = "成功兑换后会展示在这里",
                                    )
                                }
                            }
                            else -> {
                                // Items are keyed by itemKey(order.id, index), and each card opens
                                // its own order.
                                itemsIndexed(
                                    items = state.items,
                                    key = { index, order -> itemKey(order.id, index) },
                                ) { _, order ->
                                    OrderCard(order = order, onClick = { onOpenOrder(order) })
                                }
                                // This branch only runs with items, so hasVisibleItems is always
                                // true here. The footer gets the cursor and a flag for a failed
                                // load-more.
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
 * A filter's position in this list is the index passed to onSelectFilter and compared with
 * selectedFilter, so reordering it changes what stored indexes mean.
 */
private val OrderFilters: List<OrderFilter> = listOf(
    OrderFilter(status = null, label = "全部"),
    OrderFilter(status = "PENDING", label = "待发货"),
    OrderFilter(status = "SHIPPED", label = "已发货"),
    OrderFilter(status = "DONE", label = "已完成"),
)

@Composable
private fun OrderCard(order: ShopOrder, onClick: () -> Unit) {
    // The status is mapped once per composition, and its text fills the chip.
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
                // Falls back to the id's display value when the code is empty, so an empty code
                // with id shown as 42 reads "#42".
                Text(
                    text = "#${order.code.ifEmpty { order.id.displayValue }}",
                    style = AppTheme.type.body,
                    modifier = Modifier.weight(1f),
                )
                // A selected chip with a no-op click, used only to show the status.
                AppChip(selected = true, onClick = {}) { Text(code.statusText()) }
            }

            // Item description
            if (!order.description.isNullOrEmpty()) {
                // Skipped when the description is null or empty, so no blank line is left for it.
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
                // The price sits on the left and the status badge on the right, because the row
                // uses SpaceBetween.
                PriceInfo(
                    amount = order.price,
                    coinTypeId = order.coinTypeId,

                )
                StatusBadge(status = order.status)
            }
        }
    }
}

/**
 * Draws nothing unless some filter status is in filterKeys. Otherwise it draws one chip per filter
 * in a horizontal scroll row. A chip is selected when its index equals selectedFilter, and a tap
 * sends that index up.
 */
@Composable
private fun OrderTabs(state: ShopOrdersState, onSelect: (Int) -> Unit) {
    if (OrderFilters.none { it.status in state.filterKeys }) return
    ScrollRow(spacing = AppTheme.dimens.spacingMedium) {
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

/**
 * Product card with no content padding, so the image reaches the card edges. Horizontal mode puts
 * image and info in a Row, where the info takes the remaining width. Otherwise the image sits
 * above full-width info. Both layouts use the same two composables, and isHorizontal and isCompact
 * are passed through so they can size themselves.
 */
@Composable
fun ShopProductCard(
    product: Product,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    isHorizontal: Boolean = false,
    isCompact: Boolean = false,
) {
    val colors = AppTheme.colors
    AppCard(
        modifier = modifier,
        onClick = onClick,
        contentPadding = PaddingValues(0.dp),
        interactionId = "shop-screens.shop-product-card.card",
    ) {
        if (isHorizontal) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                ProductCardImage(isHorizontal, product, isCompact, colors)
                ProductCardInfo(isCompact, product, colors, Modifier.weight(1f))
            }
        } else {
            ProductCardImage(isHorizontal, product, isCompact, colors)
            ProductCardInfo(isCompact, product, colors, Modifier.fillMaxWidth())
        }
    }
}

/**
 * Stateless address list. It owns three pieces of local state: the address being edited, whether
 * the editor is open, and an address waiting for delete confirmation. While the editor is open it
 * replaces the list. The delete confirmation is drawn above either the editor or the list. The
 * ViewModel's messages are shown once and then cleared.
 */
@Composable
fun ShopAddressesScreen(
    state: ShopAddressesState, onBack: () -> Unit, onRefresh: () -> Unit, onRetry: () -> Unit, onSave: (Address?, String, String, String, String, String, String, Boolean) -> Unit, onDelete: (Address) -> Unit, onConsumeMessage: () -> Unit, onOpenOrder: ((Address) -> Unit)? = null,
) {
    AppTheme.colors
    val host = LocalAppMessage.current
    // Holds the address being edited; null means a new address.
    val selected = remember { mutableStateOf<Address?>(null) }
    val dialog = remember { mutableStateOf(false) }
    // A non-null value shows the delete confirmation for that address.
    val pendingDelete = remember { mutableStateOf<Address?>(null) }

    // Each non-null message is shown and then cleared through onConsumeMessage. Because the effect
    // is keyed on the message, the same text arriving twice in a row only shows again if it was
    // cleared in between.
    LaunchedEffect(state.message) {
        state.message?.let {
            host.show(it)
            onConsumeMessage()
        }
    }
    // Any change to either counter relaunches the effect, and a positive value closes the editor
    // after a save or delete finishes.
    LaunchedEffect(state.savedTick, state.deletedTick) {
        if (state.savedTick > 0 || state.deletedTick > 0) dialog.value = false
    }

    // Confirming calls onDelete before clearing pendingDelete. Dismissing is ignored while a
    // submit is running, so the dialog stays open during the delete.
    pendingDelete.value?.let { address ->
        confirmDialog(
            title = "删除地址",
            message = "删除「${address.receiver}」这条收货地址？删除后不可恢复。",
            onConfirm = {
                onDelete(address)
                pendingDelete.value = null
            },
            onDismiss = { if (!state.submitting) pendingDelete.value = null },
            confirmText = "删除",
            destructive = true,
            loading = state.submitting
        )
    }

    // While the editor is open it replaces the whole list screen.
    if (dialog.value) {
        // The save lambda puts selected.value in front of the field values, where null asks for a
        // new address and an existing one for an update. Delete is offered only when editing an
        // existing address. It sets pendingDelete, so the confirmation appears over the editor,
        // and back is ignored while submitting.
        ShopAddressScreen(
            address = selected.value,
            submitting = state.submitting,
            onBack = { if (!state.submitting) dialog.value = false },
            onSave = { receiver, phone, province, city, district, detail, isDefault ->
                onSave(selected.value, receiver, phone, province, city, district, detail, isDefault)
            },
            onDelete = if (selected.value != null) {
                { pendingDelete.value = selected.value }
            } else {
                null
            },
            onSelect = onOpenOrder
        )
        // The return skips the list entirely while the editor is open.
        return
    }

    Column(modifier = Modifier.fillMaxSize().background(Color.Transparent), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The add button clears the selection before opening, so the editor starts empty and not
        // on the last address edited.
        AppNavBar(
            title = "收货地址",
            onBack = onBack,
            testTag = "shop-screens.shop-addresses-screen.header",
            actions = {
                AppIconButton(
                    icon = AppIcons.Add,
                    contentDescription = "新增收货地址",
                    onClick = {
                        selected.value = null
                        dialog.value = true
                    }
                )
            }
        )
        RefreshBox(refreshing = state.refreshing, onRefresh = onRefresh) {
            // Same order as the orders screen: a skeleton, or the error view, only while no items
            // exist.
            if (state.loading && state.items.isEmpty()) {
                PageSkeleton(
                    SkeletonStyle.Record,
                    Modifier.pageWidth().padding(
                        start = AppTheme.spacing.pageStart,
                        end = AppTheme.spacing.pageEnd,
                        top = AppTheme.spacing.pageTop,
                        bottom = AppTheme.spacing.pageTop
                    )
                )
            } else if (state.error != null && state.items.isEmpty()) {
                ScrollColumn {
                    ErrorState(message = state.error, onRetry = onRetry)
                }
            } else {
                LazyColumn(
                    modifier = Modifier.pageWidth().fillMaxSize(),
                    contentPadding = PaddingValues(
                        start = AppTheme.spacing.pageStart,
                        end = AppTheme.spacing.pageEnd,
                        top = AppTheme.spacing.pageTop,
                        bottom = AppTheme.spacing.pageBottom
                    ),
                    verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.itemGap)
                ) {
                    // An empty list shows a single add prompt. Otherwise each address opens the
                    // editor on itself, and a trailing row adds a new address.
                    if (state.items.isEmpty()) {
                        item {
                            EmptyAddressItem(onAdd = {
                                selected.value = null
                                dialog.value = true
                            })
                        }
                    } else {
                        // Keyed by listKey(address.id, index), so item state follows each address
                        // when the list changes.
                        itemsIndexed(state.items, key = { index, address -> listKey(address.id, index) }) { _, address ->
                            AddressListItem(address = address, onEdit = {
                                selected.value = address
                                dialog.value = true
                            })
                        }
                        item(key = "add-address") {
                            AddAddressItem(onClick = {
                                selected.value = null
                                dialog.value = true
                            })
                        }
                    }
                }
            }
        }
    }
}

/**
 * Address wrapper. It builds the ViewModel from the SDK host and passes its state, refresh, load,
 * save, delete and message-clearing methods to ShopAddressesContent by position, followed by the
 * host's region lookup. The argument order therefore has to match that function's parameter order.
 */
@Composable
fun ShopAddressesScreen(onBack: () -> Unit) {
    val host = LocalSdkHost.current
    val viewModel: ShopAddressesViewModel = viewModel(
        factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T =
                ShopAddressesViewModel(host) as T
        },
    )
    ShopAddressesContent(
        viewModel.uiState,
        onBack,
        viewModel::refresh,
        viewModel::load,
        viewModel::save,
        viewModel::delete,
        viewModel::consumeMessage,
        host.shopService::regions,
    )
}

@Composable
fun ShopProductFooter(product: Product?, isCreating: Boolean, onBuy: () -> Unit) {
    // Full-width footer on the surface color. navigationBarsPadding keeps the button above the
    // system navigation bar.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("shop-product-footer")
            .background(AppTheme.colors.surface)
            .navigationBarsPadding(),
    ) {
        AppBarWidth(
            Modifier.padding(
                start = AppTheme.dimens.pagePaddingStart,
                end = AppTheme.dimens.pagePaddingEnd,
                top = Dimens.footerVerticalPadding,
                bottom = Dimens.footerVerticalPadding,
            ),
        ) {
            // Loading while the product is missing, otherwise sold out or redeem now.
            val text = if (product == null) "加载中…" else if (product.soldOut) "已兑完" else "立即兑换"
            // Enabled only when a product is loaded, not sold out and no order is being created.
            // While creating, it shows loading and is disabled.
            RenderBlockButton(
                text,
                onBuy,
                enabled = product != null && !product.soldOut && !isCreating,
                loading = isCreating,
            )
        }
    }
}

/**
 * Product detail, checked in this order: a pending order takes the whole screen, a bind prompt
 * overlays whatever follows, checkout mode takes over when a product exists, and otherwise the
 * detail view shows a loading, error or content layout. The footer switches to checkout mode
 * instead of exchanging directly. The exchange itself starts from checkout.
 */
@Composable
fun ShopProductScreen(
    state: ShopProductState,
    onBack: () -> Unit,
    onRetry: () -> Unit,
    onSelectAddress: (ShopAddress) -> Unit,
    onQuantity: (Int) -> Unit,
    onExchange: () -> Unit,
    onDismissBindPrompt: () -> Unit,
    onOpenWechatLogin: () -> Unit,
    onOpenAddresses: () -> Unit,
    onOpenOrders: () -> Unit,
    onShowNative: (NativeAdInfo) -> Unit,
    onOpenHouseAd: (app.ui.components.HouseAdItem) -> Unit,
) {
    val product = state.product
    val context = LocalContext.current
    val colors = AppTheme.colors
    // 为 true 时展示结算页
    var checkoutMode by rememberSaveable { mutableStateOf(false) }

    // A new non-null message leaves checkout, so results are seen on the detail view. Keyed on the
    // message, so an identical message in a row does not run again.
    LaunchedEffect(state.message) {
        if (state.message != null) checkoutMode = false
    }

    // A pending order comes before the bind prompt and checkout, and the early return keeps them
    // from being drawn.
    if (state.pendingOrder) {
        Column(
            Modifier.fillMaxSize().background(Color.Transparent),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            AppNavBar(
                title = "确认兑换结果",
                onBack = onBack,
                testTag = "shop-screens.shop-product-screen.header",
            )
            ScrollColumn(
                Modifier.padding(
                    start = AppTheme.dimens.spacing16Third,
                    end = AppTheme.dimens.spacing18Alt,
                ),
            ) {
                AppCard(testTag = "shop-screens.shop-product-screen.card") {
                    // Calls renderContent with the PendingResultContent instance as its receiver.
                    with(PendingResultContent(colors = colors)) { renderContent() }
                }
                Spacer(Modifier.height(Spacing.medium))
                // Confirming reuses onExchange. The button is disabled and its label changes while
                // submitting.
                AppButton(
                    text = if (state.submitting) "确认中…" else "确认原兑换结果",
                    onClick = onExchange,
                    enabled = !state.submitting,
                    loading = state.submitting,
                )
                Spacer(Modifier.height(Spacing.medium))
                // The ghost button to the order list is disabled during submission as well.
                AppButton(
                    text = "查看兑换订单",
                    onClick = onOpenOrders,
                    variant = ButtonVariant.Ghost,
                    enabled = !state.submitting,
                )
            }
        }
        return
    }

    if (state.bindRequired) {
        // Confirming first clears the prompt and then opens WeChat login.
        AppDialog(
            title = "先微信登录",
            message = BindPromptCopy.message(),
            onConfirm = {
                onDismissBindPrompt()
                onOpenWechatLogin()
            },
            onDismiss = onDismissBindPrompt,
            confirmText = "去登录",
            cancelText = "稍后",
        )
    }

    // Checkout needs a loaded product. If the product becomes null, the detail view is drawn again
    // even though checkoutMode stays true.
    if (checkoutMode && product != null) {
        BackHandler(enabled = false) { if (!state.submitting) checkoutMode = false }
        // Leaving checkout is refused while an exchange is being submitted.
        ShopCheckoutScreen(
            state = state,
            onBack = { if (!state.submitting) checkoutMode = false },
            onSelectAddress = onSelectAddress,
            onQuantity = onQuantity,
            onExchange = onExchange,
            onOpenAddresses = onOpenAddresses,
            onRetry = onRetry,
        )
        return
    }

    val onShare = { shareText(product, context) }
    Column(
        Modifier.fillMaxSize().background(Color.Transparent),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The map's share action is null unless a product is loaded with no load or error in
        // progress, while the share icon button always gets onShare.
        AppNavBar(
            title = LocalBrandStyle.current.page("shop_product").getLabel("page_title"),
            modifier = Modifier.testTag("shop-product-header"),
            onBack = onBack,
            testTag = "shop-screens.shop-product-screen.header-2",
            actions = mapOf(
                "share" to (if (product != null && !state.loading && state.error == null) onShare else null),
                "orders" to onOpenOrders,
            ),
        ) {
            iconAction(AppIcons.Share, "分享商品", onShare)
            iconAction(AppIcons.Orders, "兑换订单", onOpenOrders)
        }
        when {
            // First load with no product: an empty gallery box at the gallery aspect ratio with a
            // detail placeholder, plus a footer given a null product, which shows the loading
            // label disabled.
            state.loading && product == null -> {
                Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                    ScrollColumn(horizontalPadding = 0.dp) {
                        Box(
                            Modifier
                                .fillMaxWidth()
                                .aspectRatio(galleryAspectRatio())
                                .background(colors.galleryBackground)
                                .testTag("shop-product-gallery"),
                        )
                        Column(
                            Modifier.padding(
                                start = AppTheme.dimens.spacing16Third,
                                end = AppTheme.dimens.spacing18Alt,
                            ),
                        ) {
                            Spacer(Modifier.height(Spacing.small))
                            LoadingPlaceholder(PlaceholderStyle.Detail)
                        }
                    }
                }
                ShopProductFooter(product = null, isCreating = false, onBuy = {})
            }
            // No product and not loading: a full-area error using the state's message or a default
            // text. This branch has no footer.
            product == null -> {
                Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                    ErrorState(state.error ?: "商品加载失败", onRetry, Modifier.fillMaxSize())
                }
            }
            else -> {
                Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                    ScrollColumn(horizontalPadding = 0.dp) {
                        val galleryImages = product.images
                        // An empty image list falls back to the single cover image, so the gallery
                        // always gets at least one entry.
                        ProductGallery(galleryImages.ifEmpty { listOf(product.cover) })
                        Column(
                            Modifier.padding(
                                start = AppTheme.dimens.spacing16Third,
                                end = AppTheme.dimens.spacing18Alt,
                            ),
                        ) {
                            Spacer(Modifier.height(Spacing.small))
                            AppCard(testTag = "shop-screens.shop-product-screen.card-2") {
                                with(ProductInfoContent(product = product)) { renderContent() }
                            }
                            // Section gap taken from the "shop_product" page dimension, falling
                            // back to the global section_gap, converted to dp.
                            Spacer(
                                Modifier.height(
                                    LocalBrandStyle.current.page("shop_product")
                                        .dimen("section_gap", LocalBrandStyle.current.globals().dimen("section_gap")).dp,
                                ),
                            )
                            AppCard(testTag = "shop-screens.shop-product-screen.card-3") {
                                ExchangeInfoContent(colors = colors, state = state, onRetry = onRetry, product = product)
                            }
                            // Remembered on product.detail only, so a change to description alone
                            // does not reparse while detail stays the same.
                            val parsedDetail = remember(product.detail) {
                                // detail 为空时回退 description，再回退占位文案
                                val rawDetail = product.detail.ifBlank { product.description.ifBlank { "暂无详情" } }
                                parseDetail(rawDetail)
                            }
                            // The spacer and blocks are added only when parsing produced
                            // something.
                            if (parsedDetail.isNotEmpty()) {
                                Spacer(
                                    Modifier.height(
                                        LocalBrandStyle.current.page("shop_product")
                                            .dimen("section_gap", LocalBrandStyle.current.globals().dimen("section_gap")).dp,
                                    ),
                                )
                                ProductDetailBlocks(parsedDetail)
                            }
                            // The native ad slot closes the scroll content, below the detail
                            // blocks.
                            NativeAdSlot(
                                nativeAd = state.nativeAd,
                                onShow = onShowNative,
                                onOpenHouseAd = onOpenHouseAd,
                                height = Spacing.medium,
                            )
                        }
                    }
                }
                val submitting = state.submitting
                // The footer only turns on checkout mode, and ordering happens from the checkout
                // screen.
                val onEnterCheckout = { checkoutMode = true }
                ShopProductFooter(product, submitting, onEnterCheckout)
            }
        }
    }
}

/**
 * Price summary: a row with the compact coin price, the brand suffix and a "featured" tag pushed
 * to the right by a weighted spacer, then the title, a description cut to four lines, and two
 * tags. A virtual product shows "no shipping address needed"; a physical one shows its stock with
 * digit grouping.
 */
@Composable
fun ShopProductSummary(product: ShopProduct) {
    val colors = AppTheme.colors
    Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.Top) {
        Row(verticalAlignment = Alignment.Bottom) {
            // The compact price is what shows, while the full formatted price and brand go to
            // coinDetailsModifier.
            ConfiguredText(
                text = product.coinPrice.formatCompactInt(),
                modifier = Modifier.coinDetailsModifier(
                    originalContent = product.coinPrice.formatInt() + " " + AppConfig.brandName
                ),
                color = colors.primaryText(),
                style = AppTheme.type.priceStyle,
            )
            // The row aligns to the bottom, and the 3.dp bottom padding raises the smaller caption
            // beside the larger price.
            ConfiguredText(
                text = " ${AppConfig.brandName}",
                color = colors.secondaryText(),
                style = AppTheme.type.captionStyle,
                modifier = Modifier.padding(bottom = 3.dp),
            )
            Spacer(modifier = Modifier.weight(1f))
            if (product.isRecommended) {
                Box(
                    modifier = Modifier
                        .background(colors.tagBackground(), RoundedCornerShape(Dimens.tagCorner))
                        .padding(horizontal = 6.dp, vertical = 2.dp),
                ) {
                    ConfiguredText("精选", color = colors.tagText(), style = AppTheme.type.tagStyle)
                }
            }
        }
        Spacer(modifier = Modifier.height(6.dp))
        ConfiguredText(product.title, color = colors.titleText(), style = AppTheme.type.titleStyle)
        Spacer(modifier = Modifier.height(6.dp))
        ConfiguredText(
            text = product.description,
            color = colors.secondaryText(),
            style = AppTheme.type.captionStyle,
            maxLines = 4,
            overflow = TextOverflow.Ellipsis,
        )
        Spacer(modifier = Modifier.height(Dimens.spacing8))
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            ProductTag(if (product.isVirtual) "虚拟好物" else "实物好物")
            ProductTag(
                if (product.isVirtual) "无需收货地址"
                else "库存 ${product.stock.groupDigitsInt()}",
            )
        }
    }
}

@Composable
fun ShopDetailImage(image: String) {
    // A null resolved URL skips loading and draws the fallback straight away.
    val model = AppConfig.resolveUrl(image)
    val colors = AppTheme.colors
    Box(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(Dimens.spacing12Third)).background(colors.surface()),
        contentAlignment = Alignment.TopStart,
    ) {
        if (model == null) {
            ShopDetailImageFallback()
        } else {
        // The fallback shows during loading and on error. FillWidth scales the image to the box
        // width and keeps its aspect ratio, so the height follows the image.
        AsyncImage(
            model = model,
            contentDescription = null,
            loading = { ShopDetailImageFallback() },
            error = { ShopDetailImageFallback() },
            modifier = Modifier.fillMaxWidth(),
            contentScale = ContentScale.FillWidth,
        )
        }
    }
}

@Composable
internal fun ShopAddressOption(address: Address, selected: Boolean, onClick: () -> Unit) {
    // The whole row is tappable. Selection changes the background, the border color and the
    // leading icon together.
    Row(
        Modifier.fillMaxWidth().tappable(onClick).clip(RoundedCornerShape(Dimens.spacing12Third)).background(if (selected) AppTheme.colors.selectedSurface else AppTheme.colors.surface).border(1.dp, if (selected) AppTheme.colors.accent else AppTheme.colors.border, RoundedCornerShape(Dimens.spacing12Third)).padding(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        ConfiguredIcon(if (selected) AppIcons.checkCircle else AppIcons.info, tint = if (selected) AppTheme.colors.accent else AppTheme.colors.textSecondary, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(Dimens.spacing8))
        Column(Modifier.weight(1f)) {
            ConfiguredText("${address.receiver}  ${address.phone}", style = AppTheme.type.body, color = AppTheme.colors.textPrimary)
            ConfiguredText(address.fullAddress, style = AppTheme.type.caption, color = AppTheme.colors.textSecondary, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
        // Default addresses get an extra brand chip at the end.
        if (address.isDefault) stateChip("默认", BannerLevel.Brand, testTag = "shop-screens.shop-address-option.tag")
    }
}

/**
 * Quantity stepper. Both buttons are disabled while submitting or while an order is pending.
 * onChange gets a delta of -1 or +1, not the new quantity.
 */
@Composable
internal fun ShopQuantityCard(
    state: ShopProductState,
    onChange: (Int) -> Unit,
) {
    val colors = AppTheme.colors
    val type = AppTheme.type
    val controlsEnabled = !state.submitting && !state.pendingOrder

    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Dimens.spacing12),
    ) {
        ConfiguredText(
            text = "兑换数量",
            modifier = Modifier.weight(1f),
            color = colors.text,
            style = type.body,
        )
        Row(
            modifier = Modifier
                .testTag("shop-quantity-stepper")
                .clip(RoundedCornerShape(Dimens.spacing12Third))
                .border(
                    1.dp,
                    colors.border,
                    RoundedCornerShape(Dimens.spacing12Third),
                ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Decrease works only above 1, so a quantity of 1 greys out the minus button.
            val decreaseEnabled = controlsEnabled && state.quantity > 1
            Box(
                modifier = Modifier
                    .size(Dimens.minTouchTarget)
                    .background(if (decreaseEnabled) colors.accentSoft else colors.disabledSurface)
                    .tappable(
                        enabled = decreaseEnabled,
                        role = Role.Button,
                        onClick = { onChange(-1) },
                    ),
                contentAlignment = Alignment.Center,
            ) {
                ConfiguredIcon(
                    asset = AppIcons.minus,
                    contentDescription = "减少兑换数量",
                    modifier = Modifier.size(20.dp),
                    tint = if (decreaseEnabled) colors.accent else colors.disabledIcon,
                )
            }
            Box(
                modifier = Modifier
                    .width(Dimens.stepperValueWidth)
                    .height(Dimens.minTouchTarget),
                contentAlignment = Alignment.Center,
            ) {
                ConfiguredText(
                    text = state.quantity.toString(),
                    color = colors.text,
                    style = type.body,
                    textAlign = TextAlign.Center,
                )
            }
            // Increase works only below 99, so at 99 the plus button is greyed out. Together the
            // two buttons keep the value within 1..99.
            val increaseEnabled = controlsEnabled && state.quantity < 99
            Box(
                modifier = Modifier
                    .size(Dimens.minTouchTarget)
                    .background(if (increaseEnabled) colors.accentSoft else colors.disabledSurface)
                    .tappable(
                        enabled = increaseEnabled,
                        role = Role.Button,
                        onClick = { onChange(+1) },
                    ),
                contentAlignment = Alignment.Center,
            ) {
                ConfiguredIcon(
                    asset = AppIcons.plus,
                    contentDescription = "增加兑换数量",
                    modifier = Modifier.size(20.dp),
                    tint = if (increaseEnabled) colors.accent else colors.disabledIcon,
                )
            }
        }
    }
}

@Composable
internal fun ShopDetailImageFallback() {
    // A 4:3 box the width of its parent with the placeholder icon centered, so the layout keeps a
    // stable height before an image arrives.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(4f / 3f),
        contentAlignment = Alignment.Center,
    ) {
        ShopImagePlaceholder()
    }
}

@Composable
fun ShopGallery(images: List<String>) {
    // The "gallery_fit" setting is read once per composition. Only the value "cover" selects Crop;
    // anything else selects Fit.
    val shopConfig = LocalUiConfig.current.section("shop_product")
    val ratio = galleryRatio()
    // The page count comes from images.size, so an empty list gives zero pages while the box still
    // takes its aspect-ratio height. getOrNull guards the page index.
    HorizontalPager(
        state = rememberPagerState { images.size },
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(ratio)
            .testTag("shop-product-gallery"),
    ) { page ->
        ShopProductImage(
            url = images.getOrNull(page),
            modifier = Modifier.fillMaxSize(),
            contentScaleOverride = if (shopConfig.string("gallery_fit") == "cover") ContentScale.Crop else ContentScale.Fit,
            useStoreUrl = true,
        )
    }
}

/**
 * Address editor form. Each field is a rememberSaveable string seeded from the address, or empty
 * for a new one, and seeded only on first composition. Save stays disabled until all six text
 * fields are filled and the phone passes its check. Back, the nav bar back button and delete do
 * nothing while saving.
 */
@Composable
fun ShopAddressScreen(
    address: ShopAddress?,
    saving: Boolean,
    onDismiss: () -> Unit,
    onSave: (name: String, phone: String, detail: String, province: String, city: String, district: String, isDefault: Boolean) -> Unit,
    onDelete: (() -> Unit)? = null,
    onFieldAction: ((String) -> Unit)? = null,
) {
    var name by rememberSaveable { mutableStateOf(address?.name ?: "") }
    var phone by rememberSaveable { mutableStateOf(address?.phone ?: "") }
    var detail by rememberSaveable { mutableStateOf(address?.detail ?: "") }
    var province by rememberSaveable { mutableStateOf(address?.province ?: "") }
    var city by rememberSaveable { mutableStateOf(address?.city ?: "") }
    var district by rememberSaveable { mutableStateOf(address?.district ?: "") }
    var isDefault by rememberSaveable { mutableStateOf(address?.isDefault ?: false) }
    // Phone must be 11 digits and start with 1
    val phoneValid = phone.trim().length == 11 && phone.trim().startsWith("1")
    // All six text fields must be non-blank in addition to the phone check. For example, "1"
    // followed by ten digits with surrounding spaces still counts as valid, because it is trimmed
    // first.
    val canSave = name.isNotBlank() &&
        phoneValid &&
        detail.isNotBlank() &&
        province.isNotBlank() &&
        city.isNotBlank() &&
        district.isNotBlank()

    // System back is ignored while a save is in progress.
    BackHandler { if (!saving) onDismiss() }

    Column(
        modifier = Modifier.fillMaxSize().background(Color.Transparent),
    ) {
        AppNavBar(
            title = if (address == null) "新增地址" else "编辑地址",
            onBack = { if (!saving) onDismiss() },
            testTag = "shop-screens.shop-address-screen.header",
        ) {
            // The delete icon appears only when a delete callback is supplied.
            if (onDelete != null) {
                AppIconButton(
                    AppIcons.Delete,
                    "删除地址",
                    { if (!saving) onDelete() },
                )
            }
        }
        ScrollColumn(
            modifier = Modifier.padding(
                start = AppTheme.dimens.screenPaddingStart,
                end = AppTheme.dimens.screenPaddingEnd,
            ),
        ) {
            AppCard(testTag = "shop-screens.shop-address-screen.card") {
                // The field state lives here, and ShopAddressFields only reports changes through
                // the setter lambdas.
                ShopAddressFields(
                    name = name,
                    onNameChange = { name = it },
                    saving = saving,
                    phone = phone,
                    onPhoneChange = { phone = it },
                    phoneValid = phoneValid,
                    onFieldAction = onFieldAction,
                    detail = detail,
                    onDetailChange = { detail = it },
                    province = province,
                    onProvinceChange = { province = it },
                    city = city,
                    onCityChange = { city = it },
                    district = district,
                    onDistrictChange = { district = it },
                    isDefault = isDefault,
                    onDefaultChange = { isDefault = it },
                )
            }
            Spacer(Modifier.height(AppDimens.sectionSpacing))
            // Sends the fields in the order name, phone, detail, province, city, district,
            // isDefault, which matches this function's onSave signature.
            AppButton(
                text = if (saving) "保存中…" else "保存地址",
                onClick = { onSave(name, phone, detail, province, city, district, isDefault) },
                enabled = canSave && !saving,
                loading = saving,
            )
            Spacer(Modifier.height(AppDimens.sectionSpacing))
        }
    }
}
