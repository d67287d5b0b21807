package app.dimens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import ui.LocalWindowThemeState

object ScreenSetup {
    /** Puts the window back to the theme's own status-bar look for the screen that calls it. */
    @Composable
    fun Apply() {
        val windowTheme = LocalWindowThemeState.current
        SideEffect { windowTheme.theme = null }
    }
}
