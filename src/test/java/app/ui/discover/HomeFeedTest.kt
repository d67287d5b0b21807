package app.ui.discover

import app.account.awaitUntil
import app.account.sdk
import app.account.startAsMember
import app.account.value
import app.testing.StubBackendRule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeFeedTest {
    @get:Rule val backend = StubBackendRule()

    @Test fun feedLoadsItsSections() {
        startAsMember()
        val vm = FeedViewModel(sdk)
        awaitUntil { !vm.getUiState().loading }
        val state = vm.getUiState()
        val me = runBlocking { sdk.authService.me() }.value()
        assertEquals(me.nickname, state.nickname)
        assertFalse(state.isGuest)
        assertTrue(state.walletLoaded)
        assertEquals(runBlocking { sdk.walletRepository.refresh() }.value().balance, state.wallet.balance)
        assertTrue(state.banners.isNotEmpty())
    }

    @Test fun pullToRefreshReloads() {
        startAsMember()
        val vm = FeedViewModel(sdk)
        awaitUntil { !vm.getUiState().loading }
        val revision = vm.getUiState().contentRevision
        vm.refresh()
        assertTrue(vm.getUiState().refreshing)
        awaitUntil { !vm.getUiState().refreshing }
        assertEquals(revision + 1, vm.getUiState().contentRevision)
    }
}
