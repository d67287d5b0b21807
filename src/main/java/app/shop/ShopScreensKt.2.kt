package app.shop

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
import androidx.compose.runtime.Composable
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

// 命中 blockPattern 的段落仅去首尾空白，否则逐行处理后用换行拼接；去掉匹配内容后仍有文字才加入
fun appendTextBlock(blocks: MutableList<TextBlock>, raw: String) {
    val pattern = blockPattern
    val matched = pattern.containsMatchIn(raw)
    val text = if (matched) {
        raw.trim()
    } else {
        // Only trailing whitespace is trimmed per line, so indentation survives and blank lines
        // are dropped: "  a  \n\n b" becomes "  a\n b".
        raw.lineSequence()
            .map { it.trimEnd() }
            .filter { it.isNotBlank() }
            .joinToString("\n")
    }
    // Text made only of pattern matches or whitespace adds no block.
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
    // With no product the screen draws nothing and registers no back handler.
    val product = state.product ?: return
    // System back goes to the same onBack as the nav bar arrow.
    BackHandler(onBack = onBack)
    Column(modifier = Modifier.fillMaxSize().background(Color.Transparent)) {
        AppNavBar(title = "确认兑换", onBack = onBack, testTag = "shop-screens.shop-checkout-screen.header")
        // weight(1f) gives the scroll area the leftover height, keeping the bottom bar pinned
        // below it.
        ScrollColumn(
            modifier = Modifier
                .weight(1f)
                .padding(start = AppTheme.dimens.spacing16Third, end = AppTheme.dimens.spacing18Alt)
        ) {
            // Virtual products skip the address card and its spacer; the button label also skips
            // the stock and address checks for them.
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
            NoticeBar(text = "确认后扣除" + AppConfig.instance.brandName + "，库存、余额及发货地区以服务端核验结果为准。")
        }
        // Background comes before navigationBarsPadding, so the bar colour reaches under the
        // system navigation bar while the button sits above it. The label only explains; enabled
        // comes from canPlaceOrder alone. A load error is checked before balanceKnown, so a failed
        // load is never shown as still loading.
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
