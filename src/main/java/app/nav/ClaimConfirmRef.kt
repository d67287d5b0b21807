/*
 * No-argument callback that calls claim on the reward view model.
 */
package app.nav

import app.invite.NewUserRewardViewModel

internal class ClaimConfirmRef(
    private val vm: NewUserRewardViewModel,
) : () -> Unit {
    override fun invoke() {
        vm.claim()
    }
}
