package app.locals

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.staticCompositionLocalOf
import app.bootstrap.LocalSdkHost
import app.invite2.SessionState
import app.model.BrandStyle

/** The server-driven brand/page style; MainActivity provides the cached one, scopes narrow it. */
val LocalBrandStyle: ProvidableCompositionLocal<BrandStyle> = staticCompositionLocalOf { BrandStyle.DEFAULT }

/** The signed-in session's state (feature set); MainActivity provides it. */
internal val LocalSessionState: ProvidableCompositionLocal<SessionState> =
    compositionLocalOf { error("LocalSessionState is not provided") }

/** The app's composition locals in one place. */
object AppLocals {
    val brandStyle get() = LocalBrandStyle
    val sdkHost get() = LocalSdkHost
    internal val sessionState get() = LocalSessionState

    /** True while the reading page is expanded. */
    val IsExpanded: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { false }

    // Other names callers use for the members above.
    @get:JvmName("localBrandStyle") val LocalBrandStyle get() = app.locals.LocalBrandStyle
    @get:JvmName("brandStyleLocal") val BrandStyle get() = app.locals.LocalBrandStyle
    internal val session get() = LocalSessionState

    /** The current brand style. */
    val current: app.model.BrandStyle
        @Composable @ReadOnlyComposable get() = app.locals.LocalBrandStyle.current
}
