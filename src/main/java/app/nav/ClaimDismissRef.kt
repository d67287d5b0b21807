/*
 * No-argument callback that calls dismissConfirm on the reward view model.
 */
package app.nav

import app.invite.NewUserRewardViewModel

internal class ClaimDismissRef(
    private val vm: NewUserRewardViewModel,
) : () -> Unit {
    override fun invoke() {
        vm.dismissConfirm()
    }
}
