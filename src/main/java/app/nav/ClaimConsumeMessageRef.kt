/*
 * No-argument callback that calls consumeMessage on the reward view model.
 */
package app.nav

import app.invite.NewUserRewardViewModel

internal class ClaimConsumeMessageRef(
    private val vm: NewUserRewardViewModel,
) : () -> Unit {
    override fun invoke() {
        vm.consumeMessage()
    }
}
