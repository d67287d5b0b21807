/*
 * No-argument callback that calls load on the reward view model.
 */
package app.nav

import app.invite.NewUserRewardViewModel

internal class ClaimLoadRef(
    private val vm: NewUserRewardViewModel,
) : () -> Unit {
    override fun invoke() {
        vm.load()
    }
}
