/*
 * Checks the shop rules through the view models and shopService, as 小明 starting with 1200 coins.
 * product() waits until a ProductDetailViewModel has loaded the product, the balance and, when
 * asked, the addresses, so canPlaceOrder and pendingOrder are read on settled state. balance()
 * asks the server through walletRepository, while order counts are read from backend.server.store.
 */
package app.shop

import app.account.awaitUntil
import app.account.sdk
import app.api.ApiException
import app.bootstrap.Result
import app.invite.loginAs
import app.testing.StubBackendRule
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The shop's rules (order key, coins and address, cancel, address checks) against the backend stand-in, as 小明 (1200 coins, no address yet); the jobs themselves run in ShopJourneyTest. */
@RunWith(RobolectricTestRunner::class)
class ShopTest {
    @get:Rule val backend = StubBackendRule()

    /**
     * Refreshes the wallet through walletRepository and casts the answer to Success, so a failed
     * refresh fails the test.
     */
    private fun balance() = runBlocking { (sdk.walletRepository.refresh() as Result.Success).value.balance }

    /**
     * Saves one default address in the given province through AddressViewModel. It waits first for
     * the list to load, then for the save to finish, and returns the view model for further edits.
     */
    private fun addAddress(province: String = "广东省"): AddressViewModel {
        val vm = AddressViewModel(sdk)
        awaitUntil { !vm.state.loading }
        vm.saveAddress(null, "小明", "13800000001", province, "深圳市", "南山区", "科技园 1 号", true)
        awaitUntil { vm.state.items.isNotEmpty() && !vm.state.submitting }
        return vm
    }

    /** The product page once product, balance and (when [withAddress]) the saved addresses have loaded. */
    private fun product(id: String, withAddress: Boolean = true) = ProductDetailViewModel(sdk, id).also { vm ->
        awaitUntil { vm.uiState.product != null && vm.uiState.balanceKnown && !vm.uiState.loading && (!withAddress || vm.uiState.addresses.isNotEmpty()) }
    }

    @Test fun aRetriedOrderWithTheSameKeyMakesOneOrder() {
        backend.loginAs("13800000001")
        val address = addAddress().state.items.single()
        // An earlier attempt was saved and reached the server, but its answer was lost.
        val request = JSONObject().put("quantity", 1).put("address_id", address.id).put("idempotency_key", "k-1")
        // The pending order is saved in the session under p1 and the current user, carrying key
        // k-1.
        assertTrue(sdk.session.savePendingOrder("p1", sdk.session.currentUserId(), request))
        // Sends the same key k-1, so the server already holds this order when the view model
        // starts.
        runBlocking { sdk.shopService.placeOrder("p1", 1, address.id, "k-1") }
        val vm = product("p1")
        // On load the view model finds the saved pending order for p1.
        assertTrue(vm.uiState.pendingOrder)
        vm.submitExchange()
        awaitUntil { vm.uiState.placedOrderNo != null }
        // Resubmitting reuses key k-1. 1200 minus one 800-coin order leaves 400, the store still
        // has a single order, and the pending entry is gone.
        assertEquals(1200 - 800, balance())
        assertEquals(1, backend.server.store.orders.size)
        assertEquals(null, sdk.session.findPendingOrder("p1", sdk.session.currentUserId()))
    }

    @Test fun anOrderNeedsEnoughCoinsAndAnAddress() {
        backend.loginAs("13800000001")
        val noAddress = product("p1", withAddress = false)
        // Without an address the order stays blocked, even though 1200 covers p1's 800.
        assertFalse("no address yet", noAddress.uiState.canPlaceOrder)
        addAddress()
        val tooDear = product("p2")
        assertFalse("2500 > 1200 coins", tooDear.uiState.canPlaceOrder)
        // The server refuses too, and nothing is debited.
        val refused = runBlocking { sdk.shopService.placeOrder("p2", 1, tooDear.uiState.selectedAddress!!.id, "k-2") }
        // The refusal carries ApiException code 40000, and the wallet stays at 1200.
        assertEquals(40000, ((refused as Result.Failure).error as ApiException).code)
        assertEquals(1200, balance())
    }

    @Test fun cancelRefundsAPendingOrderOnlyOnce() {
        backend.loginAs("13800000001")
        addAddress()
        // submitExchange debits 800; the cancel below must bring the balance back to 1200.
        val vm = product("p1").apply { submitExchange() }
        awaitUntil { vm.uiState.placedOrderNo != null }
        val detail = OrderDetailViewModel(sdk, vm.uiState.placedOrderNo!!)
        awaitUntil { detail.state.order != null }
        detail.cancelOrder()
        awaitUntil { detail.state.order?.status == "CANCELED" }
        assertEquals(1200, balance())
        // A second cancel on the CANCELED order is refused with a message and leaves the balance
        // at 1200, so the refund is made once.
        detail.cancelOrder()
        awaitUntil { !detail.state.busy && detail.state.message != null }
        assertEquals("当前状态不可取消", detail.state.message)
        assertEquals(1200, balance())
    }

    @Test fun addressesAreAddedCheckedAndDeleted() {
        backend.loginAs("13800000001")
        val vm = addAddress()
        assertTrue(vm.state.items.single().isDefault)
        // The phone 12345 fails the format check, so the save ends with the error message;
        // items.single() below shows nothing was added.
        vm.saveAddress(null, "小明", "12345", "广东省", "深圳市", "南山区", "2 号", false)
        awaitUntil { !vm.state.submitting && vm.state.message != null }
        assertEquals("手机号格式不正确", vm.state.message)
        vm.deleteAddress(vm.state.items.single())
        awaitUntil { vm.state.items.isEmpty() && !vm.state.submitting }
        // Deleting the only address empties the list and sets a message.
        assertNotNull(vm.state.message)
    }
}
