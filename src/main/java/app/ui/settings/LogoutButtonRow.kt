/*
 * Renders the cancel and logout buttons of the logout dialog into a caller's Row. The caller owns
 * the dialog flag and the logout action; this class only writes the flag and calls onLogout.
 */
package app.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import app.ui.components.AppButton
import app.ui.components.ButtonSize
import app.ui.components.ButtonStyle

/**
 * Two equal-width buttons; both hide the dialog by clearing dialogState.
 */
class LogoutButtonRow(
    private val dialogState: MutableState<Boolean>,
    private val onLogout: () -> Unit
) {
    /**
     * This is a RowScope extension so that Modifier.weight splits the row evenly between the two
     * buttons. It must be called inside a Row with this object in scope.
     */
    @Composable
    fun RowScope.renderButtons() {
        AppButton(
            text = "取消",
            onClick = remember(dialogState) { { dialogState.value = false } },
            modifier = Modifier.weight(1f),
            variant = ButtonStyle.Ghost,
            size = ButtonSize.Lg,
            testTag = "settings-screen.settings-screen.button"
        )
        // The flag is cleared before onLogout runs. Keying the remember on both values rebuilds
        // the lambda when either one changes.
        AppButton(
            text = "退出登录",
            onClick = remember(dialogState, onLogout) { { dialogState.value = false; onLogout() } },
            modifier = Modifier.weight(1f),
            size = ButtonSize.Lg,
            testTag = "settings-screen.settings-screen.button-2"
        )
    }
}
