/*
 * Holds the colour composition local; reads outside any provider fall back to defaultColors().
 */
package app.theme

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

val LocalColors: ProvidableCompositionLocal<AppColors> = staticCompositionLocalOf { defaultColors() }

fun defaultColors(): AppColors = AppColors.defaultColors()
