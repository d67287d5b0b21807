package app.shop

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import app.auth.BindPromptCopy
import app.components.AppButton
import app.components.AppCard
import app.components.AppDialog
import app.ui.components.AppIcons
import app.components.AppNavBar
import app.components.ButtonVariant
import app.components.ErrorState
import app.components.LoadingPlaceholder
import app.components.NativeAdSlot
import app.components.PlaceholderStyle
import app.ui.components.ScrollColumn
import app.components.iconAction
import app.locals.LocalBrandStyle
import app.theme.AppTheme
import app.theme.Spacing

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

    // Keyed on the message, so this runs only when the message changes. Any non-null message drops
    // back from checkout to the product page, where it can be seen. The same message arriving
    // twice in a row does not run this again.
    LaunchedEffect(state.message) {
        if (state.message != null) checkoutMode = false
    }

    // A pending order outranks every other state: the early return below skips the bind prompt,
    // checkout and the product page. Both buttons stay disabled while a submit is in flight, so
    // the exchange cannot be sent twice.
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
                    with(PendingResultContent(colors = colors)) { renderContent() }
                }
                Spacer(Modifier.height(Spacing.medium))
                AppButton(
                    text = if (state.submitting) "确认中…" else "确认原兑换结果",
                    onClick = onExchange,
                    enabled = !state.submitting,
                    loading = state.submitting,
                )
                Spacer(Modifier.height(Spacing.medium))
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
        // This is drawn on top of whichever page follows, not in place of it. Confirm clears the
        // prompt first, so it is gone when the user returns from login.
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

    // Checkout needs a loaded product. If the product becomes null, checkoutMode stays true and
    // the product page shows instead. Checkout comes back on its own once a product is present
    // again.
    if (checkoutMode && product != null) {
        BackHandler(enabled = false) { if (!state.submitting) checkoutMode = false }
        // Back is ignored while submitting, so the user cannot leave checkout with a request still
        // running.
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
            // The skeleton shows only when nothing is loaded yet. A reload with a product already
            // present falls to the else branch and keeps the current content on screen.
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
                // The footer is given a null product and a no-op click, so checkout cannot be
                // entered from the skeleton.
                ShopProductFooter(product = null, submitting = false, onSectionClick = {})
            }
            product == null -> {
                Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                    // The error view is reached when not loading and there is no product. A null
                    // error still shows the generic load-failure text.
                    ErrorState(state.error ?: "商品加载失败", onRetry, Modifier.fillMaxSize())
                }
            }
            else -> {
                Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                    ScrollColumn(horizontalPadding = 0.dp) {
                        val galleryImages = product.images
                        // With no gallery images, the cover is shown as the only image.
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
                            Spacer(
                                Modifier.height(
                                    LocalBrandStyle.current.page("shop_product")
                                        .dimen("section_gap", LocalBrandStyle.current.globals().dimen("section_gap")).dp,
                                ),
                            )
                            AppCard(testTag = "shop-screens.shop-product-screen.card-3") {
                                ExchangeInfoContent(colors = colors, state = state, onRetry = onRetry, product = product)
                            }
                            val parsedDetail = remember(product.detail) {
                                // detail 为空时回退 description，再回退占位文案
                                val rawDetail = product.detail.ifBlank { product.description.ifBlank { "暂无详情" } }
                                parseDetail(rawDetail)
                            }
                            if (parsedDetail.isNotEmpty()) {
                                Spacer(
                                    Modifier.height(
                                        LocalBrandStyle.current.page("shop_product")
                                            .dimen("section_gap", LocalBrandStyle.current.globals().dimen("section_gap")).dp,
                                    ),
                                )
                                ProductDetailBlocks(parsedDetail)
                            }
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
                // This only sets the flag. Checkout renders on the next recomposition, and only
                // while the product is non-null.
                val onEnterCheckout = { checkoutMode = true }
                ShopProductFooter(product, submitting, onEnterCheckout)
            }
        }
    }
}
