/*
 * Drives the wallet screens on Robolectric against the stub backend. The @Before step signs in and
 * writes two credits straight into the stub store, so each test starts with both reasons in the
 * ledger. Two tests click through Compose; the third checks FilterViewModel alone.
 */
package app.ui.wallet

import app.account.awaitUntil
import app.account.sdk
import app.invite.loginAs
import app.invite.see
import app.invite.startApp
import app.invite.tap
import app.start.Ui
import app.testing.StubBackendRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Wallet jobs (JOBS 28–29) as 小明 (1200 coins, then a task and a sign-in reward) reaches them: the 钱包 card on the home tab, then the coin ledger. */
@RunWith(RobolectricTestRunner::class)
class WalletTest {
    @get:Rule val backend = StubBackendRule()
    @get:Rule val compose = androidx.compose.ui.test.junit4.createEmptyComposeRule()

    @Before fun twoCredits() {
        backend.loginAs("13800000001")
        // The !! fails the setup at once if loginAs left no signed-in user.
        val uid = sdk.session.currentUserId()!!
        backend.server.store.move(uid, 10, "TASK_REWARD")
        // The expected 1,240 holds only if the account starts at 1,200, since these add 40.
        backend.server.store.move(uid, 30, "SIGN_IN_REWARD")
    }

    @Test fun walletSummaryWithItsTransactionsFromTheHomeCard() {
        compose.startApp()
        compose.tap("钱包")
        compose.see("可用金币")
        compose.see("1,240")
        compose.see("今日收益")
        compose.see("签到奖励")
        compose.see("任务奖励")
    }

    @Test fun ledgerFiltersByReasonAndShowsATransaction() {
        compose.startApp()
        compose.tap("钱包")
        compose.tap("可用金币")
        compose.see("金币明细")
        compose.tap("签到")
        // Waiting for the 任务奖励 row to vanish shows the 签到 filter has taken effect before a sign-in
        // row is opened.
        Ui(compose).await { !Ui(compose).shows("任务奖励") }
        compose.tap("签到奖励")
        compose.see("收支详情")
        compose.see("结余 1,240 金币", substring = true)
    }

    @Test fun ledgerFiltersByReason() {
        val vm = FilterViewModel(sdk)
        awaitUntil { !vm.state.loading }
        assertTrue(vm.state.items.map { it.reason }.containsAll(listOf("TASK_REWARD", "SIGN_IN_REWARD")))
        vm.selectFilter("SIGN_IN_REWARD")
        // The non-empty check is needed because all() is true on an empty list.
        awaitUntil { !vm.state.loading && vm.state.items.isNotEmpty() && vm.state.items.all { it.reason == "SIGN_IN_REWARD" } }
        // indexOfFirst gives -1 when no filter has that reason.
        assertEquals(walletTxFilters.indexOfFirst { it.reason == "SIGN_IN_REWARD" }, vm.state.filterIndex)
    }
}
