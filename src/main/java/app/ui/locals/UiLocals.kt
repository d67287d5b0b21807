package app.ui.locals

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/** Whether list screens show the offline banner when a refresh fails. */
val LocalOfflineBannerEnabled: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { true }

// The locals of app.locals under the names callers use here; each is the same object.
val LocalBrandStyle get() = app.locals.LocalBrandStyle
val LocalConfigBlocks get() = app.locals.LocalBrandStyle
internal val LocalSessionState get() = app.locals.LocalSessionState
typealias AppLocals = app.locals.AppLocals
