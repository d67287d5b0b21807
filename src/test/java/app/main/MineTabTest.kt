/*
 * Checks the Mine tab's MainViewModel against the backend rule's server, without any UI. A guest
 * gets a user and the guest flag. A member gets invite data, and a refresh keeps the member state.
 */
package app.main

import app.account.awaitUntil
import app.account.sdk
import app.account.startAsGuest
import app.account.startAsMember
import app.testing.StubBackendRule
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MineTabTest {
    @get:Rule val backend = StubBackendRule()

    /**
     * Builds a MainViewModel on the shared sdk and blocks until its first load ends, so each test
     * reads settled uiState.
     */
    private fun loaded() = MainViewModel(sdk).also { vm -> awaitUntil { !vm.uiState.loading } }

    @Test fun guestSeesGuestCard() {
        startAsGuest()
        val vm = loaded()
        assertNotNull(vm.uiState.user)
        assertTrue(vm.uiState.isGuest)
    }

    @Test fun memberSeesProfileAndAssets() {
        startAsMember()
        val vm = loaded()
        assertFalse(vm.uiState.isGuest)
        assertNotNull(vm.uiState.invite)
        vm.refresh()
        awaitUntil { !vm.uiState.refreshing }
        assertFalse(vm.uiState.isGuest)
    }
}
