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
import app.components.pageWidth
import app.components.stableKey
import app.config.AppConfig
import app.dimens.ScreenSetup
import app.model.Address
import app.model.Page
import app.model.Product
import app.theme.AppLocals
import app.theme.LocalShowErrors

val emptyItems = listOf(
    "综合",
    "${AppConfig.getBrandName()} ↑",
    "${AppConfig.getBrandName()} ↓",
    "可兑换",
)

val defaultItems = listOf("default", "price_asc", "price_desc", "redeemable")

/**
 * Group 1 captures the src value of an img tag, whether quoted or unquoted, in any case.
 */
val cardShape = "<img\\b[^>]*?\\bsrc\\s*=\\s*[\"']?([^\"'\\s>]+)[\"']?[^>]*>".toRegex(
    RegexOption.IGNORE_CASE,
)

/**
 * Matches any opening or closing tag; a '>' inside an attribute value ends the match early.
 */
val cardTextStyle = "</?[a-zA-Z][^>]*>".toRegex()

val sampleList = listOf(
    ItemFilter("全部", null), ItemFilter("待处理", "PENDING"), ItemFilter("已发货", "SHIPPED"), ItemFilter(
        "已完成", "DONE"
    )
)

private fun stringStateValue(state: MutableState<String>): String {
    return state.value
}

/**
 * An empty list yields 1, never 0.
 */
private fun atLeastOneSize(list: List<*>): Int {
    return list.size.coerceAtLeast(1)
}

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
    // The card gap comes from the shop page style's "item_gap", falling back to the default
    // style's value.
    val d = appDimens().copy(
        cardGap = Dp(
            AppLocals.current.pageStyle("shop")
                .dimenOr("item_gap", AppLocals.current.getDefaultStyle().dimen("item_gap"))
        ),
    )
    val style = AppLocals.current
    val showErrors = LocalShowErrors.current

    val listState = rememberLazyListState()
    val columns = style.pageLayout(Page.Shop).columns

    // Composite key: a change to the filter keys, category or keyword changes it. It is saved
    // across recreation so the list is not reset after a rotation.
    val s0 = state.filterKeys + ":" + state.currentCategory + ":" + state.keyword
    val lastLoadKey = rememberSaveable { mutableStateOf(s0) }

    // Scroll back to the top whenever the filter key changes.
    LaunchedEffect(s0) {
            // The effect also runs on first composition, when the key equals the saved value. This
            // check keeps a restored scroll position instead of jumping to the top.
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
        val ps = style.pageStyle("shop")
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
                item(key = "filters") {
                    ShopFilters(state, onSelectCategory, onSelectSort)
                }
                if (state.categoriesError != null) {
                    item(key = "categories-error") {
                        CategoriesError(onRetry, state)
                    }
                }
                // With an error present but showErrors off, neither this item nor the empty-state
                // item is shown.
                if (state.error != null && showErrors) {
                    item(key = "directory-error") {
                        DirectoryError(onRetry, state)
                    }
                }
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
                itemsIndexed(
                    rows,
                    key = { index, row -> "shop-list-" + stableKey(row.first().id, index) },
                ) { _, row ->
                    ProductGridRow(row, d, columns, onOpenProduct)
                }
                // Pagination appears only once at least one product is listed.
                if (state.products.isNotEmpty()) {
                    item(key = "directory-pagination") {
                        DirectoryPagination(state, onLoadMore)
                    }
                }
            }
        }
    }
}

private fun writeText(state: MutableState<String>, text: String){
    state.value = text
}

internal fun createStringState(a:String):MutableState<String>{
    return mutableStateOf(a)
}

/**
 * Gives an empty string when the address is null or its district is null.
 */
internal fun categoryNameState(address: Address?): MutableState<String> {
    return androidx.compose.runtime.mutableStateOf(address?.district ?: "")
}

data class ItemFilter(
    val label: String,
    val status: String?,
)
