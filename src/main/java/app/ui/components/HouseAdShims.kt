package app.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

// The names the house-ad and banner code calls, each delegating to the one real declaration.

typealias HouseAd = HouseAdItem

@Composable
fun pressable(modifier: Modifier, onClick: () -> Unit): Modifier = modifier.pressable(onClick = onClick)

val BannerViewModel.state: app.model.AdState get() = getState()
