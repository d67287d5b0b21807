/*
 * Forwards each code string it is called with to the view model's onCodeChange.
 */
package app.nav

import app.invite.NewUserRewardViewModel

internal class ClaimCodeChangeHandler(
    private val vm: NewUserRewardViewModel,
) : (String) -> Unit {
    override fun invoke(code: String) {
        vm.onCodeChange(code)
    }
}
