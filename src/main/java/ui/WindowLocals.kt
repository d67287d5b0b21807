package ui

import android.view.Window
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.core.view.WindowCompat
import app.theme.LocalIsDark
import app.theme.ProfileEditState

/** The window's status-bar look; a screen may set [theme] to force light (false) or dark (true) bar content. */
class WindowThemeState {
    var theme: Boolean? by mutableStateOf(null)
}

/** Status-bar icons dark on a light theme and light on a dark one, unless [theme] says otherwise. */
@Composable
fun SetupWindow(window: Window, theme: Boolean?) {
    val darkContent = theme ?: !LocalIsDark.current
    SideEffect {
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        controller.isAppearanceLightStatusBars = darkContent
        controller.isAppearanceLightNavigationBars = darkContent
    }
}

val LocalWindowThemeState: ProvidableCompositionLocal<WindowThemeState> = staticCompositionLocalOf { WindowThemeState() }

/** The dark-mode holder (settings switch it). */
val LocalInviteProfile: ProvidableCompositionLocal<ProfileEditState?> = staticCompositionLocalOf { null }

/** The container's cache store. */
val LocalCacheStore: ProvidableCompositionLocal<Any?> = staticCompositionLocalOf { null }

// The app's locals under the names MainActivity and screens use here; each is the same object.
val LocalBrandStyle get() = app.locals.LocalBrandStyle
val LocalContext2 get() = app.bootstrap.LocalSdkHost
val LocalAppMessage get() = app.ui.components.LocalAppMessage
