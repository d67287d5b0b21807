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
    // Keyed by productId so each product gets its own ViewModel; the factory captures the current
    // sdkHost and productId.
    val viewModel: ProductDetailViewModel = viewModel(
        key = productId,
        factory = object : ViewModelProvider.Factory {
            // The cast is unchecked because this factory only ever builds ProductDetailViewModel,
            // whatever class is asked for.
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T =
                ProductDetailViewModel(container = sdkHost, productId = productId) as T
        }
    )
    val state = viewModel.state
    val messages = LocalAppMessage.current
    // Runs again only when the message value changes; clearMessage follows show.
    LaunchedEffect(state.message) {
        state.message?.let {
            messages.show(it)
            viewModel.clearMessage()
        }
    }
    // Keyed on the order number, so each new order opens once; the prompt is cleared before
    // navigating away.
    LaunchedEffect(state.placedOrderNo) {
        state.placedOrderNo?.let {
            viewModel.clearPrompt()
            onOpenOrder(it)
        }
    }
    // The first resume only clears the flag; later resumes reload the data.
    var refreshOnResume by rememberSaveable { mutableStateOf(true) }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Re-registers if the lifecycle owner changes; onDispose removes the observer so a stale one
    // never triggers refresh.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                if (refreshOnResume) refreshOnResume = false else viewModel.refresh()
            }
        }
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
