/*
 * No-argument callback that calls refresh on the invite list view model.
 */
package app.nav

import app.invite.InviteListViewModel

class InviteListRefreshRef(
    private val vm: InviteListViewModel,
) : () -> Unit {
    override fun invoke() {
        vm.refresh()
    }
}
