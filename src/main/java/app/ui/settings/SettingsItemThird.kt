package app.ui.settings

import androidx.compose.runtime.Composable
import app.ui.components.Switch

class SettingsItemThird(
    private val state: SettingsState,
    private val onChange: (Boolean) -> Unit
) {
    @Composable
    fun renderContent() {
        // Reflects rewardSound from the state given at construction.
        Switch(checked = state.rewardSound, onCheckedChange = onChange)
    }
}
