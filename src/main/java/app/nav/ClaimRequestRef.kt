/*
 * No-argument callback that calls requestClaim on the reward view model.
 */
package app.nav

import app.invite.NewUserRewardViewModel

class ClaimRequestRef(
    private val vm: NewUserRewardViewModel,
) : () -> Unit {
    override fun invoke() {
        vm.requestClaim()
    }
}
