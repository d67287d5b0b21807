package app.ui.settings

import androidx.compose.runtime.Composable
import app.ui.components.Switch

class SettingsItemFirst(
    private val state: SettingsState,
    private val onChange: (Boolean) -> Unit
) {
    @Composable
    fun renderContent() {
        // Reflects themeDark from the state given at construction.
        Switch(checked = state.themeDark, onCheckedChange = onChange)
    }
}
