/*
 * Renders the two action buttons of the account deletion dialog into a caller's Row. The caller
 * owns the dialog flag and the deletion action; this class only writes the flag and calls the
 * action.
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
 * Two equal-width buttons; both close the dialog by clearing dialogState.
 */
class AccountDeletionButtonRow(
    private val onConfirm: () -> Unit,
    private val dialogState: MutableState<Boolean>
) {
    /**
     * This is a RowScope extension so that Modifier.weight is available, which gives each button
     * half the row. It must be called inside a Row with this object in scope.
     */
    @Composable
    fun RowScope.renderButtons() {
        AppButton(
            text = "取消",
            onClick = remember { { dialogState.value = false } },
            modifier = Modifier.weight(1f),
            variant = ButtonStyle.Ghost,
            size = ButtonSize.Lg,
            testTag = "settings-screen.account-deletion-screen.button"
        )
        // The flag is cleared before onConfirm runs, so the dialog is already hidden when deletion
        // starts. The lambda is remembered per onConfirm.
        AppButton(
            text = "永久注销",
            onClick = remember(onConfirm) { { dialogState.value = false; onConfirm() } },
            modifier = Modifier.weight(1f),
            size = ButtonSize.Lg,
            testTag = "settings-screen.account-deletion-screen.button-2"
        )
    }
}
