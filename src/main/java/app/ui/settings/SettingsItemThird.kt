/*
 * Shows rewardSound from the given SettingsState as a switch and passes each toggle to onChange.
 */
package app.ui.settings

import androidx.compose.runtime.Composable
import app.ui.components.AppSwitch

class SettingsItemThird(
    private val state: SettingsState,
    private val onChange: (Boolean) -> Unit
) {
    @Composable
    fun renderContent() {
        AppSwitch(checked = state.rewardSound, onCheckedChange = onChange)
    }
}
