/*
 * Maps the names the shop screens and view models call onto the shop package's own declarations.
 * These take the form of type aliases, one-line property and function forwards, composable
 * wrappers that rename or reorder arguments, and a few composables with their own layout: the
 * product image, the chip, the address form fields and the order detail page. Almost no member
 * keeps state, and each one forwards on every call, so its behavior follows the target. Several
 * wrappers convert between Long and Int indices, between an index and an address, or swap region
 * and detail. A change must therefore follow the argument mapping, not the names.
 */
package app.shop

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.api.ApiException
import app.auth.ShopService
import app.bootstrap.LocalSdkHost
import app.bootstrap.Result
import app.config.AppConfig
import app.model.BrandStyle
import app.model.JsonWrapper
import app.model.ListSettings
import app.model.PageKind
import app.model.ShopOrder
import app.model.ShopOrderProduct
import app.model.ShopProduct
import app.text.TextBlock
import app.theme.AppColors
import app.theme.AppTheme
import app.theme.Dimens
import app.theme.LocalColors
import app.ui.components.AppBlockButton
import app.ui.components.AppCard
import app.ui.components.AppCheckbox
import app.ui.components.AppIcons
import app.ui.components.AppTextArea
import app.ui.components.AppTextField
import app.ui.components.ButtonStyle
import app.ui.components.ConfiguredIcon
import app.ui.components.ConfiguredText
import app.ui.components.PageSkeleton
import app.ui.components.RefreshBox
import app.ui.components.ScrollColumn
import app.ui.components.SkeletonKind
import app.ui.components.StateChip
import app.ui.components.LocalAppMessage
import app.ui.components.Tone
import app.ui.components.tappable
import coil.compose.SubcomposeAsyncImage
import org.json.JSONObject

// The names the shop screens and view models call, joined to the declarations that do the work
// (decompiled call sites name the same things in several ways).

internal typealias ShopAddress = app.model.ShopAddress
/**
 * ShopAddressesRoot and ShopAddressesState are one type, as are ShopAddressesViewModel and
 * AddressViewModel, so a change to either side changes both names.
 */
internal typealias ShopAddressesRoot = ShopAddressesState
internal typealias ShopAddressesViewModel = AddressViewModel
/**
 * The native ad payload that onShowNative receives further down is the reward package's AdHost.
 */
internal typealias NativeAdInfo = reward.AdHost

// ---- state helpers that decompilation pulled out of lambdas ----
internal fun <T> setOrder(state: MutableState<T>, value: T) { state.value = value }
/**
 * These helpers only read or write the state's value. As with any MutableState write, setting a
 * value notifies composables that read it; updateState is the Boolean case of setStateValue.
 */
internal fun updateState(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun <T> getStateValue(state: MutableState<T>): T = state.value
internal fun <T> setStateValue(state: MutableState<T>, value: T) { state.value = value }

// ---- lists and keys ----
internal val defaultList: List<String> get() = defaultItems
/**
 * Both filter lists return the same sampleList, so order filters and order tabs show the same
 * entries in the same order.
 */
internal val shopOrderFilters: List<ItemFilter> get() = sampleList
internal val orderTabs: List<ItemFilter> get() = sampleList
/**
 * blockPattern returns the Regex held in cardTextStyle.
 */
internal val blockPattern: Regex get() = cardTextStyle

// ---- model members under the names the screens use ----
internal val ShopOrder.code: String get() = orderNo
internal val ShopOrder.statusCode: String get() = status
/**
 * description is the ordered product's title and not a separate text.
 */
internal val ShopOrder.description: String get() = product.title
internal val ShopOrder.price: Int get() = coinAmount
/**
 * coinTypeId ignores the order and always returns the app-wide coin name from AppConfig.
 */
internal val ShopOrder.coinTypeId: String get() = AppConfig.coinName
/**
 * displayValue returns the string unchanged.
 */
internal val String.displayValue: String get() = this
internal val ShopOrderProduct.name: String get() = title
/**
 * label and imageUrl both read cover, so a screen showing label shows the cover string.
 */
internal val ShopOrderProduct.label: String? get() = cover
internal val ShopOrderProduct.imageUrl: String? get() = cover
internal val ShopProduct.isRecommended: Boolean get() = recommended
internal val app.model.ShopAddress.name: String get() = receiver
internal fun app.model.ShopAddress.fullAddress(): String = fullAddress
internal val ShopState.products: List<ShopProduct> get() = items
internal val ShopOrdersState.nextCursor: Int get() = page
internal val ShopOrdersState.loadMoreError: String? get() = pageError
internal val ShopOrdersState.selectedFilter: Int get() = filterIndex
internal val ShopProductState.exchangeCost: Long get() = totalCost
internal val ShopProductState.balanceLoadFailed: String? get() = balanceError
/**
 * The selection is held as an index, and this widens it to Long: index 2 becomes 2L. ShopItemList
 * narrows it back with toInt.
 */
internal val ShopProductState.selectedAddressId: Long get() = selectedAddressIndex.toLong()
internal val Content.Text.isHtml: Boolean get() = html
/**
 * columns reads viewMode directly, so the view mode's Int is used as the column count.
 */
internal val ListSettings.columns: Int get() = viewMode
internal val ListSettings.defaultSort: String get() = sort
/**
 * Page.Shop is reached through the Page companion but returns PageKind.Shop.
 */
internal val app.model.Page.Companion.Shop: PageKind get() = PageKind.Shop
internal fun BrandStyle.pageLayout(page: PageKind): ListSettings = pageStyleFor(page)
internal fun BrandStyle.page(key: String): JsonWrapper = getPageModel(key)
/**
 * getLabel, getString and string all call readString, so they behave alike for any key.
 */
internal fun JsonWrapper.getLabel(key: String): String = readString(key)
internal fun JsonWrapper.getString(key: String): String = readString(key)
internal fun JsonWrapper.string(key: String): String = readString(key)
/**
 * getFloat reads an Int and widens it, so a value of 12 comes back as 12.0f.
 */
internal fun JsonWrapper.getFloat(key: String): Float = readInt(key).toFloat()
/**
 * The Float default is truncated with toInt before it reaches readIntOr, so 8.7f is offered as 8,
 * and the result always comes back as a whole-number Float.
 */
internal fun JsonWrapper.dimen(key: String, default: Float): Float = readIntOr(key, default.toInt()).toFloat()
internal fun JsonWrapper.dimen(key: String, default: Int): Float = readIntOr(key, default).toFloat()
/**
 * Each read calls the member function of the same name again; no result is kept.
 */
internal val <T> app.model.Page<T>.hasMorePages: Boolean get() = hasMorePages()
internal val AppColors.valueText: Color get() = primary
/**
 * LocalAppColor is the LocalColors composition local under another name.
 */
internal val LocalAppColor get() = LocalColors
internal val AppIcons.Add: ImageVector get() = Plus
internal val AppIcons.Delete: ImageVector get() = Trash
/**
 * Orders and getList both return the List icon.
 */
internal val AppIcons.Orders: ImageVector get() = List
internal val AppIcons.getList: ImageVector get() = List

/** An ApiException's code; any other failure counts as -1 (its outcome is not known). */
internal val Throwable.code: Int get() = (this as? ApiException)?.code ?: -1

/** ApiException carries no HTTP status: a 5xx answer already arrives as a negative code. */
internal val Throwable.status: Int? get() = null

/**
 * orderStateTextStyle returns "tag" for every status, and createTextStyle returns null for every
 * status.
 */
internal fun orderStateTextStyle(status: String): String = "tag"
internal fun createTextStyle(status: String): TextStyle? = null

// ---- the shop service under the argument names its callers use ----
internal suspend fun ShopService.listProducts(page: Int, pageSize: Int, q: String?) =
    listProducts(page = page, pageSize = pageSize, query = q)

/**
 * Maps keyword to query and sortBy to sort, sending "default" as the sort when the caller passes
 * none. The three-argument form above sends no category or sort.
 */
internal suspend fun ShopService.listProducts(
    page: Int,
    pageSize: Int,
    categoryId: String? = null,
    keyword: String? = null,
    sortBy: String? = "default",
) = listProducts(page = page, pageSize = pageSize, categoryId = categoryId, query = keyword, sort = sortBy)

// ---- detail text blocks ----
internal fun MutableList<Content>.addCleanedLine(raw: String) {
    // appendTextBlock fills a fresh list from the raw text. Each block then becomes one
    // Content.Text with its text and matched flag, appended in order; raw text that yields no
    // blocks adds nothing.
    val blocks = mutableListOf<TextBlock>()
    appendTextBlock(blocks, raw)
    blocks.forEach { add(Content.Text(it.text, it.matched)) }
}

/**
 * call builds a new ShopStatusText on each use, holding only the status string.
 */
internal object ShopStatusCode {
    fun call(status: String): ShopStatusText = ShopStatusText(status)
}

internal class ShopStatusText(private val status: String) {
    /**
     * Matching is exact and case-sensitive, so "pending" or any unknown code falls to the else
     * branch and shows 处理中.
     */
    fun statusText(): String = when (status) {
        "PENDING" -> "待确认"
        "CONFIRMED" -> "已确认"
        "SHIPPED" -> "已发货"
        "DONE" -> "已完成"
        "REFUNDED" -> "已退回"
        "CANCELED" -> "已取消"
        else -> "处理中"
    }
}

/**
 * Each function returns a ShopSearchComposables value for the loading, empty or search-start
 * state; nothing is drawn here.
 */
internal object ShopPlaceholders {
    fun loadingPlaceholder() = ShopSearchComposables.SearchGridLambda1
    fun emptyPlaceholder() = ShopSearchComposables.SearchGridLambda2
    fun searchStartPlaceholder() = ShopSearchComposables.SearchGridLambda3
}

// ---- small composables the screens call by another name ----
@Composable
internal fun ImagePlaceholder() = ShopImagePlaceholder()

/**
 * ShopPreview draws ShopDetailImageFallback.
 */
@Composable
internal fun ShopPreview() = ShopDetailImageFallback()

/**
 * galleryRatio and galleryAspectRatio return the same shopGalleryRatio value.
 */
@Composable
internal fun galleryRatio(): Float = shopGalleryRatio()

@Composable
internal fun galleryAspectRatio(): Float = shopGalleryRatio()

@Composable
internal fun shopDetailImage(url: String) = ShopDetailImage(url)

@Composable
internal fun productSection(product: ShopProduct) = ShopProductSummary(product)

/**
 * Null entries are dropped before the gallery sees them, so [a, null, b] shows two images.
 */
@Composable
internal fun ProductGallery(images: List<String?>) = ShopGallery(images.filterNotNull())

@Composable
internal fun ProductDetailBlocks(blocks: List<Content>) = ShopDetailBody(blocks)

@Composable
internal fun itemCard(item: ShopOrder, onClick: () -> Unit) = ShopOrderRow(item, onClick)

/**
 * selectedId is narrowed to Int for ShopAddressCard, and selections are widened back to Long, so
 * the two sides exchange the same number in different types.
 */
@Composable
internal fun ShopItemList(
    product: ShopProduct,
    addresses: List<app.model.ShopAddress>,
    selectedId: Long,
    onSelect: (Long) -> Unit,
    onManage: () -> Unit,
) = ShopAddressCard(product, addresses, selectedId.toInt(), { onSelect(it.toLong()) }, onManage)

@Composable
internal fun showCheckoutContent(state: ShopProductState, onChange: (Long) -> Unit) =
    ShopQuantityCard(state) { onChange(it.toLong()) }

/**
 * Builds the holder with each selection converted by toInt and runs its renderContent inside this
 * column scope.
 */
@Composable
internal fun ColumnScope.ProductSummaryContent(
    product: ShopProduct,
    state: ShopProductState,
    onSelectAddress: (Int) -> Unit,
    onOpenAddresses: () -> Unit,
) = with(ProductSummaryContent(product = product, state = state, onSelect = { onSelectAddress(it.toInt()) }, onAction = onOpenAddresses)) { renderContent() }

/**
 * submitLabel is passed as onReload, so it runs wherever the content asks for a reload, and
 * quantity changes are narrowed to Int.
 */
@Composable
internal fun ColumnScope.AmountDetailContent(
    state: ShopProductState,
    onQuantity: (Int) -> Unit,
    submitLabel: () -> Unit,
    product: ShopProduct,
) = with(AmountDetailContent(state = state, onSelect = { onQuantity(it.toInt()) }, onReload = submitLabel, product = product)) { renderContent() }

/**
 * colors, state and product go straight into ExchangeInfoContent, and onRetry becomes its
 * onReload.
 */
@Composable
internal fun ColumnScope.ExchangeInfoContent(
    colors: AppColors,
    state: ShopProductState,
    onRetry: () -> Unit,
    product: ShopProduct,
) = with(ExchangeInfoContent(colors = colors, state = state, onReload = onRetry, product = product)) { renderContent() }

/** The product cover through the shop's image settings; a missing url shows the placeholder. */
@Composable
internal fun ShopProductImage(
    modifier: Modifier = Modifier,
    source: String? = null,
    dark: Boolean = false,
    dimmed: Boolean = false,
    url: String? = null,
    contentScaleOverride: ContentScale? = null,
    useStoreUrl: Boolean = false,
) {
    // source wins over url when both are set. useStoreUrl is inverted before AppConfig.imageUrl
    // sees it, and a null result shows the placeholder without starting a load.
    val imageUrl = AppConfig.imageUrl(source ?: url, !useStoreUrl)
    // dimmed halves the alpha of the whole box, so the background and image fade together.
    Box(
        modifier = modifier.background(AppTheme.colors.surfaceVariant).alpha(if (dimmed) 0.5f else 1f),
        contentAlignment = Alignment.Center,
    ) {
        if (imageUrl == null) {
            ShopImagePlaceholder()
        } else {
            // Loading and error states reuse the placeholder, so a failed url looks the same as a
            // missing one. Scaling is Crop unless an override is given.
            SubcomposeAsyncImage(
                imageUrl,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                loading = { ShopImagePlaceholder() },
                error = { ShopImagePlaceholder() },
                contentScale = contentScaleOverride ?: ContentScale.Crop,
            )
        }
    }
}

/**
 * thumbnail is inverted into useStoreUrl and inverted again inside ShopProductImage, so
 * thumbnail=true reaches AppConfig.imageUrl as true.
 */
@Composable
internal fun RemoteImage(url: String?, modifier: Modifier, thumbnail: Boolean) =
    ShopProductImage(modifier = modifier, url = url, useStoreUrl = !thumbnail)

/**
 * Square at size and clipped to rounded corners of Dimens.spacing12Third.
 */
@Composable
internal fun ProductImage(url: String?, size: Dp) =
    ShopProductImage(modifier = Modifier.size(size).clip(RoundedCornerShape(Dimens.spacing12Third)), url = url)

/**
 * The label is used as an image url and drawn as a ProductImage.
 */
@Composable
internal fun spacedLabel(label: String?, size: Dp) = ProductImage(label, size)

/**
 * Builds ShopSortTabs from the state and both callbacks, then calls SortTabsContent with the item
 * scope as receiver.
 */
@Composable
internal fun LazyItemScope.ShopFilters(state: ShopState, onSelectCategory: (Int) -> Unit, onSelectSort: (Int) -> Unit) =
    with(ShopSortTabs(state, onSelectCategory, onSelectSort)) { SortTabsContent() }

/**
 * CategoriesError draws the title holder and DirectoryError the message holder; both take the
 * state and the retry callback.
 */
@Composable
internal fun LazyItemScope.CategoriesError(onRetry: () -> Unit, state: ShopState) =
    with(CategoryErrorTitle(state, onRetry)) { TitleContent() }

@Composable
internal fun LazyItemScope.DirectoryError(onRetry: () -> Unit, state: ShopState) =
    with(CategoryErrorMessage(state, onRetry)) { MessageContent() }

@Composable
internal fun LazyItemScope.DirectoryLoading(columns: Int) = with(ProductItem(columns)) { ProductContent() }

/**
 * EmptyStateItem returns content that is invoked here with the item scope as receiver;
 * DirectoryPagination does the same with ProductItemContent.
 */
@Composable
internal fun LazyItemScope.DirectoryEmpty(state: ShopState) = EmptyStateItem(state)(this)

@Composable
internal fun LazyItemScope.DirectoryPagination(state: ShopState, onLoadMore: () -> Unit) =
    ProductItemContent(state, onLoadMore)(this)

/**
 * The row is wrapped as a one-row list and drawn at index 0. A clicked id is looked up in this row
 * only, and it is ignored if absent; with duplicate ids the first match opens.
 */
@Composable
internal fun LazyItemScope.ProductGridRow(row: List<ShopProduct>, dims: app.theme.AppDimens, columns: Int, onOpenProduct: (ShopProduct) -> Unit) =
    ProductRow(listOf(row), dims, columns) { id -> row.firstOrNull { it.id == id }?.let(onOpenProduct) }(this, 0)

/**
 * StateContainer is a ScrollColumn holding the given column content.
 */
@Composable
internal fun StateContainer(content: @Composable ColumnScope.() -> Unit) = ScrollColumn(content = content)

/**
 * The row scrolls horizontally with its own remembered state and spaces children by spacing.
 */
@Composable
internal fun ScrollRow(spacing: Dp, content: @Composable RowScope.() -> Unit) =
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(spacing), content = content)

/**
 * Selected chips use primaryContainer and others use surfaceVariant. The clip comes first, so the
 * background and tap follow the pill shape, and padding comes after tappable, so the tap area
 * includes it.
 */
@Composable
internal fun AppChip(selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    val colors = AppTheme.colors
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(Dimens.pillRadius))
            .background(if (selected) colors.primaryContainer else colors.surfaceVariant)
            .tappable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        contentAlignment = Alignment.Center,
    ) { content() }
}

/**
 * The amount goes through formatInt and is followed by the coin type string, in the reward color
 * and price style.
 */
@Composable
internal fun PriceInfo(amount: Int, coinTypeId: String) =
    ConfiguredText("${app.ui.components.formatInt(amount)} $coinTypeId", color = AppTheme.colors.reward, style = AppTheme.type.price)

/**
 * Every status shows its ShopStatusText label in a muted chip, so the chip's tone does not vary by
 * status.
 */
@Composable
internal fun StatusBadge(status: String) = StateChip(ShopStatusCode.call(status).statusText(), tone = Tone.Muted)

/**
 * With a subtitle, the subtitle is the message and title stays the title; without one, the title
 * fills both.
 */
@Composable
internal fun ErrorState(title: String, subtitle: String?, actionLabel: String, onAction: () -> Unit) =
    app.ui.components.ErrorState(message = subtitle ?: title, onRetry = onAction, title = title)

@Composable
internal fun EmptyState(title: String, subtitle: String?) = app.ui.components.EmptyState(title, description = subtitle)

/**
 * This form always reports hasMore=true and draws nothing until items are visible. A failure swaps
 * in the fixed retry text, and a null cursor becomes request key 0.
 */
@Composable
internal fun PaginationFooter(loadingMore: Boolean, hasVisibleItems: Boolean, nextCursor: Any?, failed: Boolean, onLoadMore: () -> Unit) {
    if (hasVisibleItems) {
        app.ui.components.PaginationFooter(hasMore = true, loading = loadingMore, retryText = if (failed) "加载失败，点击重试" else null, requestKey = nextCursor ?: 0, onLoadMore = onLoadMore)
    }
}

/**
 * Drawn only when visible, with page as the request key.
 */
@Composable
internal fun PaginationFooter(hasMore: Boolean, loadingMore: Boolean, pageError: String?, page: Int, onLoadMore: () -> Unit, visible: Boolean) {
    if (visible) app.ui.components.PaginationFooter(hasMore = hasMore, loading = loadingMore, retryText = pageError, requestKey = page, onLoadMore = onLoadMore)
}

/**
 * Drawn only after the first load. pageSize, not a page number, is the request key, and onRetry
 * also serves as onLoadMore.
 */
@Composable
internal fun PaginationFooter(hasMore: Boolean, loading: Boolean, error: String?, pageSize: Int, onRetry: () -> Unit, firstLoadComplete: Boolean, draw: Boolean = true) {
    if (firstLoadComplete) app.ui.components.PaginationFooter(hasMore = hasMore, loading = loading, retryText = error, requestKey = pageSize, onLoadMore = onRetry)
}

/**
 * dependencies become the bar's menus and key becomes its test tag.
 */
@Composable
internal fun AppNavBar(
    title: String,
    onBack: (() -> Unit)?,
    key: String,
    dependencies: Map<String, () -> Unit>,
    actions: @Composable RowScope.() -> Unit,
) = app.ui.components.AppNavBar(title = title, onBack = onBack, menus = dependencies, trailingContent = actions, testTag = key)

/**
 * Same bar with no menus, with testTag passed through.
 */
@Composable
internal fun AppNavBar(
    title: String,
    onBack: (() -> Unit)?,
    testTag: String,
    actions: @Composable RowScope.() -> Unit,
) = app.ui.components.AppNavBar(title = title, onBack = onBack, trailingContent = actions, testTag = testTag)

@Composable
internal fun AppCard(onClick: () -> Unit, test: String, content: @Composable ColumnScope.() -> Unit) =
    AppCard(onClick = onClick, testTag = test, content = content)

/**
 * The icon is always drawn without a content description.
 */
@Composable
internal fun ConfiguredIcon(imageVector: ImageVector, tint: Color, modifier: Modifier) =
    ConfiguredIcon(imageVector, contentDescription = null, modifier = modifier, tint = tint)

/**
 * This tappable form is always enabled.
 */
@Composable
internal fun Modifier.tappable(onClick: () -> Unit): Modifier = tappable(enabled = true, onClick = onClick)

@Composable
internal fun RealtimeRefresh(onDevMessage: () -> Unit) = app.ui.components.RealtimeRefresh(onDevMessage)

@Composable
internal fun SearchNavBar(keyword: String, placeholder: String, onKeywordChange: (String) -> Unit, onSubmit: (String) -> Unit, onBack: () -> Unit) =
    app.ui.components.SearchNavBar(keyword = keyword, placeholder = placeholder, onKeywordChange = onKeywordChange, onSubmit = onSubmit, onBack = onBack)

/**
 * submitting maps to isCreating and the section click becomes onBuy.
 */
@Composable
internal fun ShopProductFooter(product: ShopProduct?, submitting: Boolean, onSectionClick: () -> Unit, draw: Boolean = true) =
    ShopProductFooter(product, isCreating = submitting, onBuy = onSectionClick)

/**
 * A blank label becomes null, so "" or spaces show no label. The placeholder is the third
 * positional argument.
 */
@Composable
internal fun TextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    placeholder: String,
    keyboardType: KeyboardType = KeyboardType.Text,
    error: String? = null,
    enabled: Boolean = true,
    testTag: String? = null,
) = AppTextField(value, onValueChange, placeholder, label = label.ifBlank { null }, keyboardType = keyboardType, error = error, enabled = enabled, testTag = testTag)

/**
 * label passes through as given, so a blank label is kept rather than dropped as in TextField.
 */
@Composable
internal fun TextArea(
    value: String,
    onValueChange: (String) -> Unit,
    unused: String,
    placeholder: String,
    enabled: Boolean = true,
    label: String? = null,
    testTag: String? = null,
) = AppTextArea(value, onValueChange, placeholder, enabled = enabled, label = label, testTag = testTag)

/** The region picker as the address form calls it: regions come from the shop service. */
@Composable
internal fun ShopRegionField(initial: List<String>, enabled: Boolean, onOpen: (List<String>) -> Unit, onSelect: (List<String>) -> Unit) {
    // initial seeds the picker and each pick goes to onSelect; regions load through the shop
    // service's loadRegions.
    val shop = LocalSdkHost.current.shopService
    ShopRegionField(value = initial, enabled = enabled, regionLoader = shop::loadRegions, onSelected = onSelect)
}

/** The address form fields: receiver, phone, region, detail and the default flag. */
@Composable
internal fun ShopAddressFields(
    name: String,
    onNameChange: (String) -> Unit,
    saving: Boolean,
    phone: String,
    onPhoneChange: (String) -> Unit,
    phoneValid: Boolean,
    onFieldAction: ((String) -> Unit)?,
    detail: String,
    onDetailChange: (String) -> Unit,
    province: String,
    onProvinceChange: (String) -> Unit,
    city: String,
    onCityChange: (String) -> Unit,
    district: String,
    onDistrictChange: (String) -> Unit,
    isDefault: Boolean,
    onDefaultChange: (Boolean) -> Unit,
) {
    // Every field here is disabled while saving, so nothing can change mid-save.
    AppTextField(name, onNameChange, "收货人", enabled = !saving, testTag = "shop-screens.shop-address-screen.input")
    Spacer(Modifier.height(Dimens.spacing12))
    // Only digits are kept, at most 11 of them.
    AppTextField(
        phone,
        { onPhoneChange(it.filter(Char::isDigit).take(11)) },
        "手机号",
        keyboardType = KeyboardType.Phone,
        error = if (phone.isNotBlank() && !phoneValid) "请填写 11 位手机号" else null,
        enabled = !saving,
        testTag = "shop-screens.shop-address-screen.input-2",
    )
    Spacer(Modifier.height(Dimens.spacing12))
    val shop = LocalSdkHost.current.shopService
    // The picked path is split by position, and a missing entry clears that part: a pick of ["广东",
    // "深圳"] sets district to an empty string.
    ShopRegionField(value = listOf(province, city, district), enabled = !saving, regionLoader = shop::loadRegions) { picked ->
        onProvinceChange(picked.getOrElse(0) { "" })
        onCityChange(picked.getOrElse(1) { "" })
        onDistrictChange(picked.getOrElse(2) { "" })
    }
    Spacer(Modifier.height(Dimens.spacing12))
    // The detail area carries both the placeholder and the 详细地址 label.
    AppTextArea(detail, onDetailChange, "街道、门牌号等", enabled = !saving, label = "详细地址", testTag = "shop-screens.shop-address-screen.input-3")
    Spacer(Modifier.height(Dimens.spacing8))
    // The default flag also locks while saving.
    AppCheckbox(isDefault, onDefaultChange, "设为默认地址", enabled = !saving)
}

/** The address editor as the address list opens it; the list's save callback takes region before detail. */
@Composable
internal fun ShopAddressScreen(
    address: app.model.ShopAddress?,
    submitting: Boolean,
    onBack: () -> Unit,
    onSave: (String, String, String, String, String, String, Boolean) -> Unit,
    onDelete: (() -> Unit)?,
    onSelect: ((app.model.ShopAddress) -> Unit)?,
) = ShopAddressScreen(
    address = address,
    saving = submitting,
    onDismiss = onBack,
    onSave = { name, phone, detail, province, city, district, isDefault -> onSave(name, phone, province, city, district, detail, isDefault) },
    onDelete = onDelete,
)

/**
 * The first seven arguments go positionally to ShopAddressesScreen, so their order must match that
 * screen's parameters.
 */
@Composable
internal fun ShopAddressesContent(
    state: ShopAddressesState,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    onRetry: () -> Unit,
    onSave: (app.model.ShopAddress?, String, String, String, String, String, String, Boolean) -> Unit,
    onDelete: (app.model.ShopAddress) -> Unit,
    onConsumeMessage: () -> Unit,
    regions: suspend () -> Result<JSONObject>,
) = ShopAddressesScreen(state, onBack, onRefresh, onRetry, onSave, onDelete, onConsumeMessage)

/**
 * The inner screen reports an index. An index outside addresses is dropped, so onSelectAddress
 * only receives an existing entry, and onRetry is wired to onConfirm.
 */
@Composable
internal fun ShopCheckoutScreen(
    state: ShopProductState,
    onBack: () -> Unit,
    onSelectAddress: (app.model.ShopAddress) -> Unit,
    onQuantity: (Int) -> Unit,
    onExchange: () -> Unit,
    onOpenAddresses: () -> Unit,
    onRetry: () -> Unit,
) = ShopCheckoutScreen(
    state = state,
    onBack = onBack,
    onSelectAddress = { index -> state.addresses.getOrNull(index)?.let(onSelectAddress) },
    onQuantity = onQuantity,
    onExchange = onExchange,
    onOpenAddresses = onOpenAddresses,
    onConfirm = onRetry,
)

/** The product page as its route calls it. */
@Composable
internal fun ShopProductScreen(
    state: ShopProductState,
    onBack: () -> Unit,
    onLoad: () -> Unit,
    onSetQuantity: (Int) -> Unit,
    onChangeQuantity: (Int) -> Unit,
    onExchange: () -> Unit,
    onDismissBindPrompt: () -> Unit,
    onOpenWechatLogin: () -> Unit,
    onOpenAddresses: () -> Unit,
    onOpenOrders: () -> Unit,
    onShowNative: (NativeAdInfo) -> Unit,
    onOpenHouseAd: (app.ui.components.HouseAdItem) -> Unit,
) = ShopProductScreen(
    state = state,
    onBack = onBack,
    onRetry = onLoad,
    onSelectAddress = { address -> onSetQuantity(state.addresses.indexOf(address)) },
    onQuantity = onChangeQuantity,
    onExchange = onExchange,
    onDismissBindPrompt = onDismissBindPrompt,
    onOpenWechatLogin = onOpenWechatLogin,
    onOpenAddresses = onOpenAddresses,
    onOpenOrders = onOpenOrders,
    onShowNative = onShowNative,
    onOpenHouseAd = onOpenHouseAd,
)

/** The order detail page: status, order facts, and cancel or confirm receipt where the status allows. */
@Composable
internal fun ShopOrderDetailRoute(
    uiState: ShopOrderDetailState,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    onCancel: () -> Unit,
    onConfirm: () -> Unit,
    onDismissMessage: () -> Unit,
) {
    // The effect restarts whenever message changes. It shows the message and then clears it
    // through onDismissMessage, so a later non-null message fires again.
    val host = LocalAppMessage.current
    LaunchedEffect(uiState.message) {
        uiState.message?.let {
            host.show(it)
            onDismissMessage()
        }
    }
    val order = uiState.order
    Column(modifier = Modifier.fillMaxSize()) {
        app.ui.components.AppNavBar(title = "订单详情", onBack = onBack, testTag = "shop-screens.shop-order-detail-screen.header")
        // The pull indicator runs only for a reload over an existing order; a first load shows the
        // skeleton instead.
        RefreshBox(isRefreshing = uiState.loading && order != null, onRefresh = onRefresh, modifier = Modifier.weight(1f)) {
            when {
                // The order of cases matters. No order while loading gives the skeleton, and no
                // order after loading gives the error with a default text. Only a loaded order
                // gives the detail.
                order == null && uiState.loading -> PageSkeleton(SkeletonKind.Detail)
                order == null -> ScrollColumn { app.ui.components.ErrorState(message = uiState.error ?: "订单加载失败", onRetry = onRefresh) }
                else -> ScrollColumn(modifier = Modifier.padding(horizontal = AppTheme.dimens.pageStart)) {
                    AppCard(testTag = "shop-screens.shop-order-detail-screen.card") {
                        with(OrderStatusContent(order)) { StatusContent() }
                    }
                    Spacer(Modifier.height(Dimens.spacing12))
                    AppCard(testTag = "shop-screens.shop-order-detail-screen.card-2") {
                        with(OrderInfoContent(order)) { InfoContent() }
                    }
                    Spacer(Modifier.height(Dimens.spacing12))
                    // Only a pending order can be cancelled; only a shipped physical order waits
                    // for its receipt to be confirmed.
                    if (order.isPending) {
                        // Both buttons share busy, so while either request runs both are disabled
                        // and show loading.
                        AppBlockButton("取消兑换", onClick = onCancel, variant = ButtonStyle.Ghost, enabled = !uiState.busy, loading = uiState.busy, testTag = "shop-order-cancel")
                    }
                    if (order.isAwaitingConfirm) {
                        AppBlockButton("确认收货", onClick = onConfirm, enabled = !uiState.busy, loading = uiState.busy, testTag = "shop-order-confirm")
                    }
                }
            }
        }
    }
}

/**
 * isAdsDisabled reads adsDisabled, and fetchMe calls me on the auth service.
 */
internal val app.model.AdConfig.isAdsDisabled: Boolean get() = adsDisabled
internal suspend fun app.auth.DefaultAuthService.fetchMe() = me()

/** A dimension read from the brand style as a whole number of dp. */
internal fun Dp(value: Int): Dp = value.dp

/**
 * The back-to-orders callback becomes the detail screen's onBack.
 */
@Composable
internal fun ShopOrderDetailScreen(orderNo: String, onBackToOrdersClick: () -> Unit, draw: Boolean = true) =
    ShopOrderDetailScreen(orderNo = orderNo, onBack = onBackToOrdersClick)

/**
 * An order row opens by its orderNo, and onListNotFound is wired to onOpenAddresses.
 */
@Composable
internal fun ShopOrdersScreen(onOpenOrderClick: (String) -> Unit, onExitOrdersModuleClick: () -> Unit, onListNotFound: () -> Unit) =
    ShopOrdersScreen(onOpenOrder = { onOpenOrderClick(it.orderNo) }, onBack = onExitOrdersModuleClick, onOpenAddresses = onListNotFound)

/**
 * onSearch becomes the screen's onSubmit, and the remaining callbacks keep their names.
 */
@Composable
internal fun ShopSearchScreen(
    state: ShopSearchState,
    onKeywordChange: (String) -> Unit,
    onSearch: (String) -> Unit,
    onClearHistory: () -> Unit,
    onOpenCategory: (String) -> Unit,
    onOpenProduct: (String) -> Unit,
    onBack: () -> Unit,
    onLoadMore: () -> Unit,
    onRefresh: () -> Unit,
    draw: Boolean = true,
) = ShopSearchScreen(state, onKeywordChange, onSubmit = onSearch, onClearHistory = onClearHistory, onOpenCategory = onOpenCategory, onOpenProduct = onOpenProduct, onBack = onBack, onLoadMore = onLoadMore, onRefresh = onRefresh)

/** The product route as the nav content calls it. */
@Composable
internal fun shopProductRoute(
    id: String,
    onBack: () -> Unit,
    onNavigateToLogin: () -> Unit,
    onNavigateToAddresses: () -> Unit,
    onNavigateToOrders: () -> Unit,
    onOpenDetail: (String) -> Unit,
    onOpenProduct: (app.ui.components.HouseAdItem) -> Unit,
) = ShopProductRoute(id, onBack, onNavigateToLogin, onNavigateToAddresses, onNavigateToOrders, onOpenDetail, onOpenProduct)

/** The shop tab as its nav content calls it. */
@Composable
internal fun ShopScreen(
    state: ShopState,
    onRefresh: () -> Unit,
    onLoadMore: () -> Unit,
    onSelectCategory: (Int) -> Unit,
    onSelectSort: (Int) -> Unit,
    onSearchClick: () -> Unit,
    onProductClick: (String) -> Unit,
    onOrdersClick: () -> Unit,
    onAddressesClick: () -> Unit,
    onWalletClick: () -> Unit,
    onRetryList: () -> Unit,
    onProfileClick: (() -> Unit)?,
) = ShopScreen(
    state = state,
    onRefresh = onRefresh,
    onLoadMore = onLoadMore,
    onSelectCategory = onSelectCategory,
    onSelectSort = onSelectSort,
    onOpenSearch = onSearchClick,
    onOpenProduct = { product -> onProductClick(product.id) },
    onOpenOrders = onOrdersClick,
    onOpenAddresses = onAddressesClick,
    onOpenWallet = onWalletClick,
    onRetry = onRetryList,
    onBack = onProfileClick,
)
