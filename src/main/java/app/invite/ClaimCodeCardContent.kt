/*
 * Renders the body of the card for claiming an invite code: a title, a notice that applying
 * requires login, and an apply button driven by InviteState. claimCodePanel builds the private
 * class and runs its ColumnScope extension Content inside with, so the class only carries its
 * parameters for that one call. A tap either calls onInvite straight away or sets the shared
 * dialogShown flag to true, and whoever observes that flag shows the dialog.
 */
package app.invite

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.theme.AppColors
import app.theme.AppTheme
import app.theme.Dimens
import app.ui.components.ConfiguredText
import app.ui.components.RenderBlockButton

private class ClaimCodeCardContent(
    private val colors: AppColors,
    private val inviteState: InviteState,
    private val onInvite: () -> Unit,
    private val dialogShown: androidx.compose.runtime.MutableState<Boolean>
) {
    @Composable
    fun ColumnScope.Content() {
        ConfiguredText(
            "领取专属邀请码",
            style = AppTheme.type.titleStyle,
            color = colors.primaryColor
        )
        ConfiguredText(
            "申请邀请码需要微信登录。",
            color = colors.secondaryColor,
            style = AppTheme.type.bodyStyle
        )
        Spacer(Modifier.height(Dimens.spacing8))
        // While inviteState.applying is true, the button is disabled and shows loading with an
        // in-progress label, so repeated taps cannot start a second request. It re-enables once
        // applying turns false again.
        RenderBlockButton(
            text = if (inviteState.applying) "申请中…" else "申请我的邀请码",
            onClick = {
                // Apply directly only when logged in and not a guest; otherwise show the dialog
                if (inviteState.loggedIn && !inviteState.guest) {
                    onInvite()
                } else {
                    // Only raises the flag. Nothing here sets it back to false, so the observer of
                    // this state must close the dialog. For example, a logged-in guest lands here
                    // rather than in onInvite.
                    dialogShown.value = true
                }
            },
            enable = !inviteState.applying,
            loading = inviteState.applying
        )
    }
}

/** The claim card's content, as the column content calls it. */
@Composable
internal fun ColumnScope.claimCodePanel(
    colors: AppColors,
    inviteState: InviteState,
    onClaim: () -> Unit,
    claimState: androidx.compose.runtime.MutableState<Boolean>,
) = with(ClaimCodeCardContent(colors, inviteState, onClaim, claimState)) { Content() }

