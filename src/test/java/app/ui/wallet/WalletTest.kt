package app.ui.wallet

import app.account.awaitUntil
import app.account.sdk
import app.invite.loginAs
import app.testing.StubBackendRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Wallet jobs (JOBS 28–29) against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class WalletTest {
    @get:Rule val backend = StubBackendRule()

    @Test fun walletSummaryFollowsACoinMove() {
        backend.loginAs("13800000001")
        val vm = ListViewModel(sdk)
        vm.load()
        awaitUntil { vm.state.loaded }
        assertEquals(1200, vm.state.summary.balance)
        backend.server.store.move(sdk.session.currentUserId()!!, 30, "ADJUST")
        vm.refresh()
        awaitUntil { vm.state.summary.balance == 1230 && !vm.state.refreshing }
    }

    @Test fun ledgerFiltersByReason() {
        backend.loginAs("13800000001")
        val uid = sdk.session.currentUserId()!!
        backend.server.store.move(uid, 10, "TASK_REWARD")
        backend.server.store.move(uid, 5, "SIGN_IN_REWARD")
        val vm = FilterViewModel(sdk)
        awaitUntil { !vm.state.loading }
        assertTrue(vm.state.items.map { it.reason }.containsAll(listOf("TASK_REWARD", "SIGN_IN_REWARD")))
        vm.selectFilter("SIGN_IN_REWARD")
        awaitUntil { !vm.state.loading && vm.state.items.isNotEmpty() && vm.state.items.all { it.reason == "SIGN_IN_REWARD" } }
        assertEquals(walletTxFilters.indexOfFirst { it.reason == "SIGN_IN_REWARD" }, vm.state.filterIndex)
    }
}
