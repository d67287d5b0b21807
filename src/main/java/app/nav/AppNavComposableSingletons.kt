package app.nav

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import app.ui.components.OfflineStrip

/**
 * 導航圖的可組合體單例管理。
 * 包含離線狀態條等共用組件。
 */
internal object AppNavComposableSingletons {
    /**
     * AnimatedVisibility 內顯示的離線狀態條。
     */
    val visibilityContent: @Composable AnimatedVisibilityScope.() -> Unit = {
        OfflineStrip()
    }
}
