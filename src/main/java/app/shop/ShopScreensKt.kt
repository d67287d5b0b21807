/*
 * Builds the Compose screens and helpers for exchanging a shop product. ShopProductRoute gets a
 * ProductDetailViewModel keyed by the product id. It passes the model's one-shot message and
 * placed-order values on to the app message host and to navigation, reloads data on each resume
 * after the first, and hands the state and callbacks to ShopProductScreen. ShopCheckoutScreen
 * draws the confirm step from the same ShopProductState, with a bottom button whose label gives
 * the first reason an order can't be placed yet. The remaining functions split product detail text
 * around img tags into text and image blocks, draw covers, address cards and tags, and read layout
 * values from the brand style's "shop_product" page model.
 */
package app.shop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.viewModel
import app.core.LocalSdkHost
import app.ui.components.LocalAppMessage
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.config.AppConfig
import app.text.TextBlock
import app.theme.AppTheme
import app.theme.Dimens
import app.ui.components.AppCard
import app.ui.components.AppNavBar
import app.ui.components.AppText
import app.ui.components.Block
import app.ui.components.NoticeBar
import app.ui.components.ScrollColumn
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import coil.compose.AsyncImage
import coil.compose.SubcomposeAsyncImage
import app.model.Address
import app.model.ShopProduct
import app.ui.components.AppIconButton
import app.ui.components.AppIcons
import app.ui.components.ConfiguredIcon
import app.ui.components.ConfiguredText
import app.ui.components.IconTile
import app.ui.components.StateChip
import app.ui.components.Tone
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.fromHtml
import androidx.compose.ui.text.style.TextDecoration
import app.locals.AppLocals
import app.model.ShopAddress
import app.ui.components.ConfiguredAnnotatedText
import app.ui.components.tappable

@Composable
fun ShopProductRoute(
    productId: String,
    onBack: () -> Unit,
    onOpenWechatLogin: () -> Unit,
    onOpenAddresses: () -> Unit,
    onOpenOrders: () -> Unit,
    onOpenOrder: (String) -> Unit,
    onOpenHouseAd: (app.ui.components.HouseAdItem) -> Unit
) {
    val sdkHost = LocalSdkHost.current
    // The key is productId, so opening a different product under the same store owner creates a
    // separate view model and does not reuse the previous product's instance. The factory ignores
    // modelClass and extras and always builds ProductDetailViewModel from the current SDK host and
    // product id.
    val viewModel: ProductDetailViewModel = viewModel(
        key = productId,
        factory = object : ViewModelProvider.Factory {
            // The unchecked cast holds because this viewModel call only ever asks for
            // ProductDetailViewModel.
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T =
                ProductDetailViewModel(container = sdkHost, productId = productId) as T
        }
    )
    val state = viewModel.state
    val messages = LocalAppMessage.current
    // The effect re-runs whenever state.message changes. clearMessage is called straight after
    // show, so each message is handled once. An identical message only fires again if the key
    // changes in between.
    LaunchedEffect(state.message) {
        state.message?.let {
            messages.show(it)
            viewModel.clearMessage()
        }
    }
    // clearPrompt runs before onOpenOrder, so the order number is consumed before navigation
    // starts. The callback gets the order number itself.
    LaunchedEffect(state.placedOrderNo) {
        state.placedOrderNo?.let {
            viewModel.clearPrompt()
            onOpenOrder(it)
        }
    }
    // The first resume only clears the flag; later resumes reload the data.
    var refreshOnResume by rememberSaveable { mutableStateOf(true) }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keying on lifecycleOwner means a new owner gets a fresh observer and the old one is removed
    // in onDispose, so the observer never leaks or double-fires. The lambda reads and writes the
    // delegated state, so it always sees the current flag.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                if (refreshOnResume) refreshOnResume = false else viewModel.refresh()
            }
        }
        // A lifecycle that is already resumed replays ON_RESUME to a newly added observer. That
        // first delivery only clears the flag, so entering the screen does not trigger a refresh.
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    ShopProductScreen(
        state = state,
        onBack = onBack,
        onLoad = viewModel::load,
        onSetQuantity = viewModel::selectAddress,
        onChangeQuantity = viewModel::changeQuantity,
        onExchange = viewModel::exchange,
        onDismissBindPrompt = viewModel::dismissBindPrompt,
        onOpenWechatLogin = onOpenWechatLogin,
        onOpenAddresses = onOpenAddresses,
        onOpenOrders = onOpenOrders,
        onShowNative = viewModel::showNative,
        onOpenHouseAd = onOpenHouseAd
    )
}

// 命中 blockPattern 的段落仅去首尾空白，否则逐行处理后用换行拼接；去掉匹配内容后仍有文字才加入
fun appendTextBlock(blocks: MutableList<TextBlock>, raw: String) {
    // The local pattern is blockPattern; it is not the file-level img pattern used by parseDetail.
    val pattern = blockPattern
    val matched = pattern.containsMatchIn(raw)
    val text = if (matched) {
        raw.trim()
    } else {
        // For example, the non-matching raw "  a  \n\n b " becomes "  a\n b": trailing spaces are
        // cut, blank lines are dropped and leading indentation stays.
        raw.lineSequence()
            .map { it.trimEnd() }
            .filter { it.isNotBlank() }
            .joinToString("\n")
    }
    // Text that is empty, or made up only of pattern matches and whitespace, adds no block. The
    // second TextBlock argument records whether the pattern matched.
    if (!pattern.replace(text, "").isBlank()) {
        blocks.add(TextBlock(text, matched))
    }
}

@Composable
fun ProductTag(text: String) {
    val colors = AppTheme.colors
    Box(
        modifier = Modifier
            .background(colors.tagBackground, RoundedCornerShape(Dimens.tagRadius))
            .padding(horizontal = 7.dp, vertical = 3.dp)
    ) {
        // The tag is limited to one line so it keeps a fixed height inside rows.
        AppText(text, color = colors.tagContent, maxLines = 1, style = AppTheme.type.tag)
    }
}

@Composable
fun ShopCheckoutScreen(
    state: ShopProductState,
    onBack: () -> Unit,
    onSelectAddress: (Int) -> Unit,
    onQuantity: (Int) -> Unit,
    onExchange: () -> Unit,
    onOpenAddresses: () -> Unit,
    onConfirm: () -> Unit = {}
) {
    // While product is null, nothing is drawn and no BackHandler is registered.
    val product = state.product ?: return
    // System back goes to the same onBack as the nav bar arrow.
    BackHandler(onBack = onBack)
    Column(modifier = Modifier.fillMaxSize().background(Color.Transparent)) {
        AppNavBar(title = "确认兑换", onBack = onBack, testTag = "shop-screens.shop-checkout-screen.header")
        ScrollColumn(
            modifier = Modifier
                .weight(1f)
                .padding(start = AppTheme.dimens.spacing16Third, end = AppTheme.dimens.spacing18Alt)
        ) {
            // Virtual products skip the address card and the spacer below it; only physical goods
            // need a delivery address.
            if (!product.isVirtual) {
                AppCard(testTag = "shop-screens.shop-checkout-screen.card") {
                    ProductSummaryContent(
                        product = product,
                        state = state,
                        onSelectAddress = onSelectAddress,
                        onOpenAddresses = onOpenAddresses
                    )
                }
                Spacer(modifier = Modifier.height(Dimens.spacing12))
            }
            AppCard(testTag = "shop-screens.shop-checkout-screen.card-2") {
                AmountDetailContent(
                    state = state,
                    onQuantity = onQuantity,
                    submitLabel = onConfirm,
                    product = product
                )
            }
            Spacer(modifier = Modifier.height(Dimens.spacing12))
            // The notice is built from the configured brand name, so it matches the currency name
            // shown on the button.
            NoticeBar(text = "确认后扣除" + AppConfig.instance.brandName + "，库存、余额及发货地区以服务端核验结果为准。")
        }
        // The button's enabled flag comes only from state.canPlaceOrder, separately from the label
        // checks. The label takes the first matching case. For example, with submitting false, the
        // balance known, stock 2, quantity 3 and no address, it shows "库存不足" rather than the
        // address prompt.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(AppTheme.colors.bottomBar)
                .navigationBarsPadding()
                .padding(
                    start = AppTheme.dimens.spacing16Third,
                    top = 16.dp,
                    end = AppTheme.dimens.spacing18Alt,
                    bottom = 16.dp
                )
        ) {
            // 按钮文案按优先级显示当前不能下单的原因
            Block(
                label = if (state.submitting) {
                    "提交中…"
                } else if (state.error != null) {
                    "余额加载失败"
                } else if (!state.balanceKnown) {
                    "余额加载中…"
                } else if (!product.isVirtual && product.stock < state.quantity) {
                    "库存不足"
                } else if (!product.isVirtual && state.selectedAddress == null) {
                    "请先添加收货地址"
                } else if (state.balance < state.totalCost) {
                    "" + AppConfig.instance.brandName + "不足"
                } else {
                    "确认兑换"
                },
                enabled = state.canPlaceOrder,
                onClick = onExchange
            )
        }
    }
}

internal fun trimText(value: String): String = value.trim()

/**
 * This checks emptiness, not blankness, so "  " counts as text.
 */
internal fun hasText(value: String): Boolean = value.isNotEmpty()

internal fun noOp() {}

/**
 * The share sends only the product title as plain text.
 */
internal fun shareText(product: ShopProduct?, context: Context) {
    // The function returns without sharing when the product, its title, or a blank title leaves
    // nothing to send.
    val title = product?.title?.takeIf { it.isNotBlank() } ?: return
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, title)
    }
    // startActivity can throw, for example when no app handles the chooser. The failure is logged
    // under the tag "share" instead of crashing.
    runCatching { context.startActivity(Intent.createChooser(intent, "分享给好友")) }
        .onFailure { Log.w("share", "拉不起系统分享", it) }
}

// Maps an order status to the tone of its chip.
private fun statusTone(status: String): Tone = when (status) {
    "DONE" -> Tone.Success
    "PENDING" -> Tone.Warn
    "REFUNDED", "CANCELED" -> Tone.Muted
    else -> Tone.Brand
}

/**
 * This card shows one saved address with an edit action; it is used through AddressListItem.
 */
@Composable
private fun ShopAddressCard(
    address: Address,
    onEdit: () -> Unit,
) {
    val colors = AppTheme.colors
    AppCard(testTag = "shop-screens.shop-address-card.card") {
        Row(
            horizontalArrangement = Arrangement.spacedBy(11.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconTile(AppIcons.location, size = 36.dp)
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The receiver takes the leftover width and wraps at two lines, so the default
                    // chip beside it is never pushed off the row.
                    ConfiguredText(address.receiver, style = AppTheme.type.body.copy(fontWeight = FontWeight.SemiBold), color = colors.textPrimary, modifier = Modifier.weight(1f), maxLines = 2, overflow = TextOverflow.Ellipsis)
                    if (address.isDefault) {
                        StateChip(text = "默认", tone = Tone.Brand, testTag = "shop-screens.shop-address-card.tag")
                    }
                }
                ConfiguredText(address.phone, style = AppTheme.type.caption, color = colors.textSecondary)
                ConfiguredText(address.fullAddress(), style = AppTheme.type.caption, color = colors.textSecondary, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
            AppIconButton(imageVector = AppIcons.edit, contentDescription = "编辑收货地址", onClick = onEdit)
        }
    }
}

@Composable
private fun ShopCover(
    url: String?,
    modifier: Modifier = Modifier,
    thumbnail: Boolean = false,
    compact: Boolean = false,
    contentScale: ContentScale = ContentScale.Crop,
    progressive: Boolean = false,
) {
    val colors = AppTheme.colors
    Box(
        modifier = modifier.background(colors.surfaceMuted),
        contentAlignment = Alignment.Center,
    ) {
        // A null imageUrl shows a placeholder icon, 24dp when compact and 72dp otherwise, on the
        // muted background.
        val imageUrl = AppConfig.imageUrl(url, thumbnail)
        if (imageUrl == null) {
            ConfiguredIcon(
                AppIcons.image,
                contentDescription = null,
                modifier = Modifier.size((if (compact) 24 else 72).dp),
                tint = if (compact) colors.textSecondary else colors.iconMuted,
            )
        } else if (progressive) {
            val context = LocalContext.current
            // The request is rebuilt only when the context or either URL changes. Its placeholder
            // memory-cache key is the thumbnail URL, so a thumbnail already in Coil's memory cache
            // shows while the full image loads. Crossfade is off so the switch is not animated.
            val request = remember(context, imageUrl, url) {
                coil.request.ImageRequest.Builder(context).data(imageUrl).placeholderMemoryCacheKey(AppConfig.imageUrl(url, true)).crossfade(false).build()
            }
            AsyncImage(
                request,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = contentScale,
            )
        } else {
            // The loading and error slots are empty, so the muted box background stays visible
            // until the image arrives or fails.
            SubcomposeAsyncImage(
                imageUrl,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                loading = {},
                error = {},
                contentScale = contentScale,
            )
        }
    }
}

/**
 * This keeps the private ShopAddressCard overload reachable from other files in the module.
 */
@Composable
internal fun AddressListItem(address: Address, onEdit: () -> Unit) = ShopAddressCard(address, onEdit)

/**
 * The pattern captures the src value of an img tag in single or double quotes. For <img class="a"
 * src='x.png'>, group 1 is x.png.
 */
private val pattern: Regex = Regex("<img[^>]*\\bsrc=[\"']([^\"']+)[\"'][^>]*>")
/**
 * The link reads "去添加" when there are no addresses and "管理" otherwise; both call onManage.
 */
@Composable
internal fun ShopAddressCard(product: ShopProduct, addresses: List<ShopAddress>, selectedIndex: Int, onSelect: (Int) -> Unit, onManage: () -> Unit) {
    val colors = AppTheme.colors

    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // 标题行 + 右侧管理地址
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            ConfiguredText(text = "收货地址", modifier = Modifier.weight(1f), color = colors.primaryText, style = AppTheme.type.body)
            ConfiguredText(text = if (addresses.isEmpty()) "去添加" else "管理", modifier = Modifier.tappable { onManage() }, color = colors.secondaryText, style = AppTheme.type.body)
        }
        Spacer(Modifier.height(Dimens.spacing8))
        if (addresses.isEmpty()) {
            ConfiguredText(text = "还没有收货地址，先添加一个再兑换", color = colors.mutedText, style = AppTheme.type.body)
        } else {
            // Each option reports its own index. A selectedIndex outside the list, such as -1,
            // leaves no option marked.
            addresses.forEachIndexed { index, address ->
                ShopAddressOption(address, index == selectedIndex) { onSelect(index) }
            }
        }
    }
}

// Splits the detail text around image tags into text and image blocks.
internal fun parseDetail(detail: String): List<Content> {
    // Blank detail text returns an empty list, so the body draws no blocks.
    if (detail.isBlank()) return emptyList()
    // last is the start of the not-yet-consumed text. For "ab<img src='u'>cd", the function adds
    // "ab" via addCleanedLine, then Image("u"), then moves last past '>' and adds "cd". A src that
    // is blank after trimming adds no image block.
    val out = mutableListOf<Content>(); var last = 0
    pattern.findAll(detail).forEach { match ->
        out.addCleanedLine(detail.substring(last, match.range.first)); match.groupValues[1].trim().let { if (it.isNotEmpty()) out += Content.Image(it) }; last = match.range.last + 1
    }
    out.addCleanedLine(detail.substring(last)); return out
}

@Composable
internal fun ShopDetailBody(blocks: List<Content>) {
    val colors = AppTheme.colors
    // The gap between detail blocks is the brand page model's "detail_image_gap" value, read as
    // dp.
    Column(verticalArrangement = Arrangement.spacedBy(AppLocals.LocalBrandStyle.current.getPageModel("shop_product").getFloat("detail_image_gap").dp), horizontalAlignment = Alignment.Start) {
        // HTML text goes through fromHtml with links drawn in secondaryText and underlined; other
        // text is shown as is.
        blocks.forEach { block -> when (block) {
            is Content.Text -> ConfiguredAnnotatedText(text = if (block.isHtml) AnnotatedString.fromHtml(block.text, linkStyles = TextLinkStyles(style = SpanStyle(color = colors.secondaryText, textDecoration = TextDecoration.Underline))) else AnnotatedString(block.text), color = colors.mutedText, style = AppTheme.type.body)
            is Content.Image -> shopDetailImage(block.url)
        } }
    }
}

@Composable
internal fun shopGalleryRatio(): Float = when (AppLocals.LocalBrandStyle.current.getPageModel("shop_product").getString("gallery_ratio")) {
    "landscape" -> 4f / 3f
    "wide" -> 3f / 2f
    else -> 1f
}
