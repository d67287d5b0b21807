package app.ui.settings

import androidx.compose.runtime.Composable
import app.ui.components.Switch

class SettingsItemSecond(
    private val state: SettingsState,
    private val onChange: (Boolean) -> Unit
) {
    @Composable
    fun renderContent() {
        // Reflects clickSound from the state given at construction.
        Switch(checked = state.clickSound, onCheckedChange = onChange)
    }
}
