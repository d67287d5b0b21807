/*
 * No-argument callback that calls loadMore on the invite list view model.
 */
package app.nav

import app.invite.InviteListViewModel

class InviteListLoadMoreRef(
    private val vm: InviteListViewModel,
) : () -> Unit {
    override fun invoke() {
        vm.loadMore()
    }
}
