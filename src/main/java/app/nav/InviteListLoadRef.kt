/*
 * No-argument callback that calls load on the invite list view model.
 */
package app.nav

import app.invite.InviteListViewModel

class InviteListLoadRef(
    private val vm: InviteListViewModel,
) : () -> Unit {
    override fun invoke() {
        vm.load()
    }
}
