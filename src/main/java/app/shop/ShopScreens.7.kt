package app.shop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.viewModel
import app.bootstrap.LocalSdkHost
import app.model.Product
import app.theme.AppTheme
import app.theme.Dimens
import app.ui.components.AppBarWidth
import app.ui.components.RenderBlockButton

@Composable
fun ShopAddressesScreen(onBack: () -> Unit) {
    val host = LocalSdkHost.current
    // The factory runs only when no ViewModel of this type is stored for the current owner, so the
    // instance keeps the host from its first creation even if LocalSdkHost later changes.
    val viewModel: ShopAddressesViewModel = viewModel(
        factory = object : ViewModelProvider.Factory {
            // The cast is unchecked because the factory ignores modelClass and always builds
            // ShopAddressesViewModel.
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
    // Background comes before navigationBarsPadding, so the surface color fills the area behind
    // the navigation bar while the button stays inset above it.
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
            RenderBlockButton(
                text,
                onBuy,
                enabled = product != null && !product.soldOut && !isCreating,
                loading = isCreating,
            )
        }
    }
}
