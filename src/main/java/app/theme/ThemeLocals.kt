package app.theme

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.compositionLocalOf

/** Page layout tokens of the current brand style; AppTheme.dimens reads it. */
val LocalAppShapes: ProvidableCompositionLocal<AppDimens> = staticCompositionLocalOf { AppDimens() }

/** Text styles; AppTheme.type reads it. */
val LocalAppTextStyles: ProvidableCompositionLocal<AppTypography> = staticCompositionLocalOf { AppTypography() }

/** True under AppTheme2(darkTheme = true). */
val LocalIsDark: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { false }

/** Whether list screens show a load error in place of their content. */
val LocalShowErrors: ProvidableCompositionLocal<Boolean> = compositionLocalOf { true }
