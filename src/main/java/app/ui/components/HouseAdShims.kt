package app.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import reward.AdHost

// The names the house-ad and banner code calls, each delegating to the one real declaration.

typealias HouseAd = HouseAdItem

val HouseAdItem.isGold: Boolean get() = gold

@Composable
fun pressable(modifier: Modifier, onClick: () -> Unit): Modifier = modifier.pressable(onClick = onClick)

val BannerViewModel.state: app.model.AdState get() = getState()
fun BannerViewModel.show(host: AdHost) = showTabBanner(host)
fun BannerViewModel.dismiss() = clearState()
