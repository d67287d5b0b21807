package app.shop

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.viewModel
import app.bootstrap.LocalSdkHost
import app.bootstrap.SdkHost
import app.theme.AppTheme
import app.theme.Dimens
import app.ui.components.AppIcons
import app.ui.components.RealtimeRefresh


@Composable
private fun ShopImage(url: String, sizeDp: Dp) {
    // The clip rounds the corners of the image that fills this box.
    Box(
        modifier = Modifier
            .size(sizeDp)
            .clip(RoundedCornerShape(Dimens.Spacing12Third)),
        contentAlignment = Alignment.Center,
    ) {
        RemoteImage(url, Modifier.fillMaxSize(), true)
    }
}

@Composable
internal fun ShopImagePlaceholder(sizeDp: Dp = 36.dp) {
    Icon(
        imageVector = AppIcons.bag,
        contentDescription = null,
        modifier = Modifier.requiredSize(sizeDp),
        tint = AppTheme.colors.placeholderTint,
    )
}

private class OrderDetailViewModelFactory(
    private val sdkHost: SdkHost,
    private val rawOrderNo: String,
) : ViewModelProvider.Factory {
    /**
     * Builds an OrderDetailViewModel whatever modelClass is, so the cast holds only because the
     * one caller asks for that type.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
        @Suppress("UNCHECKED_CAST")
        return OrderDetailViewModel(sdkHost, rawOrderNo) as T
    }
}

@Composable
fun ShopOrderDetailScreen(orderNo: String, onBack: () -> Unit) {
    val sdkHost = LocalSdkHost.current
    // Keying by orderNo gives each order its own ViewModel in the store; without the key a second
    // order would get back the first order's instance, since the factory only runs on first
    // creation.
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
