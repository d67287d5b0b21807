/*
 * Draws a tab banner that follows a BannerViewModel's state. It returns early in inspection mode
 * or while the state is idle. A loaded slot is shown only after its refresh interval; a failed
 * load shows the house-ad strip. The view model is created through a factory that passes in the
 * current sdkHost, and BannerAdFrame centers the content in a full-width box.
 */
package app.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.viewModel
import app.locals.sdkHost
import app.model.AdEligibility
import app.model.AdState
import app.model.LockedUiConstraints
import kotlinx.coroutines.delay

@Composable
private fun BannerAdFrame(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    Box(modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        Column(Modifier.pageWidth()) {
            content()
        }
    }
}

/**
 * Banner shown in a tab. Shows the loaded ad slot, or the house ad when
 * loading failed. Nothing is shown while the ad is idle, or until the
 * slot's refresh interval has passed.
 */
@Composable
fun TabBannerAd(
    onOpenHouseAd: (HouseAd) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Previews and inspection get nothing, so neither the SDK host nor the view model is read
    // there.
    if (LocalInspectionMode.current) return

    val host = sdkHost.current
    // The factory ignores modelClass and always builds a BannerViewModel from the host read at
    // creation; a cached instance keeps that host.
    val vm: BannerViewModel = viewModel(
        factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T =
                BannerViewModel(host) as T
        },
    )

    if (vm.state == AdState.AdIdle) return

    val slot = (vm.state as? AdState.AdLoaded)?.slot
    // Keyed on the slot code, so a new slot resets visibility: with no loaded slot it starts
    // visible, with one it starts hidden.
    var visible by remember(slot?.code) { mutableStateOf(slot == null) }
    LaunchedEffect(slot?.code) {
        if (slot == null) return@LaunchedEffect
        val interval = AdEligibility.getRefreshIntervalMillis(slot)
        // An interval of zero or less shows the slot at once; 30000 keeps it hidden for 30
        // seconds, and a code change cancels the pending delay.
        if (interval > 0L) delay(interval)
        visible = true
    }
    if (!visible) return

    BannerAdFrame(modifier = modifier) {
        // The AdIdle branch only makes the when exhaustive, since idle already returned above.
        when (val state = vm.state) {
            is AdState.AdLoaded -> NativeAdHost(
                vm::showTabBanner,
                Modifier
                    .height(bannerHeight())
                    .clipToBounds(),
                bannerHeight(),
                onDismiss = vm::clearState,
            )
            AdState.AdFailed -> drawHouseAdStrip(onOpenHouseAd)
            AdState.AdIdle -> Unit
        }
    }
}

internal fun bannerHeight() = LockedUiConstraints.bannerHeightDp.dp
