package app.shop

import app.account.awaitUntil
import app.account.sdk
import app.api.ApiException
import app.bootstrap.Result
import app.invite.loginAs
import app.testing.StubBackendRule
import stub.backend.ship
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

/** Shop jobs (JOBS 22–27) against the backend stand-in, as 小明 (1200 coins, no address yet). */
@RunWith(RobolectricTestRunner::class)
class ShopTest {
    @get:Rule val backend = StubBackendRule()
    @get:Rule val compose = androidx.compose.ui.test.junit4.createEmptyComposeRule()

    private fun balance() = runBlocking { (sdk.walletRepository.refresh() as Result.Success).value.balance }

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

    @Test fun browseTheShopFromTheShopTab() {
        org.robolectric.Robolectric.buildActivity(com.ad.app.MainActivity::class.java).setup()
        val ui = app.start.Ui(compose)
        ui.passLaunch()
        // The shop tab's content builds this view model with the brand style (kt/ShopCategoryScreen).
        val vm = ShopViewModel(sdk) { app.model.BrandStyle.DEFAULT }
        awaitUntil { vm.state.loaded }
        assertTrue(vm.state.items.any { it.title == "抽纸 10 包" })
        assertEquals(listOf("全部", "日用百货", "话费卡券"), vm.state.categoryLabels)
        vm.selectCategory(2)
        awaitUntil { !vm.state.loading && vm.state.currentCategory == "sc2" }
        assertEquals(setOf("10 元话费券", "视频会员周卡"), vm.state.items.map { it.title }.toSet())
    }

    @Test fun searchFindsProductsByKeyword() {
        backend.loginAs("13800000001")
        val vm = ShopSearchViewModel(sdk)
        vm.submitSearch("  保温杯 ")
        awaitUntil { vm.uiState.searched && !vm.uiState.loading }
        assertEquals(listOf("保温杯 500ml"), vm.uiState.results.map { it.title })
        assertEquals(listOf("保温杯"), sdk.session.getHistory(app.invite2.AdSession.Destination.Shop))
    }

    @Test fun orderAProductWithQuantityAndAddress() {
        backend.loginAs("13800000001")
        backend.server.store.move(sdk.session.currentUserId()!!, 1000, "ADJUST")
        addAddress()
        val vm = product("p1")
        vm.changeQuantity(+1)
        assertTrue(vm.uiState.canPlaceOrder)
        vm.submitExchange()
        awaitUntil { vm.uiState.placedOrderNo != null }
        assertEquals(2200 - 2 * 800, balance())
        val orders = ShopOrdersViewModel(sdk)
        awaitUntil { !orders.state.loading }
        assertEquals(listOf(vm.uiState.placedOrderNo), orders.state.items.map { it.orderNo })
        assertEquals(2, orders.state.items.single().quantity)
    }

    @Test fun aRetriedOrderWithTheSameKeyMakesOneOrder() {
        backend.loginAs("13800000001")
        val address = addAddress().state.items.single()
        // An earlier attempt was saved and reached the server, but its answer was lost.
        val request = JSONObject().put("quantity", 1).put("address_id", address.id).put("idempotency_key", "k-1")
        assertTrue(sdk.session.savePendingOrder("p1", sdk.session.currentUserId(), request))
        runBlocking { sdk.shopService.placeOrder("p1", 1, address.id, "k-1") }
        val vm = product("p1")
        assertTrue(vm.uiState.pendingOrder)
        vm.submitExchange()
        awaitUntil { vm.uiState.placedOrderNo != null }
        assertEquals(1200 - 800, balance())
        assertEquals(1, backend.server.store.orders.size)
        assertEquals(null, sdk.session.findPendingOrder("p1", sdk.session.currentUserId()))
    }

    @Test fun anOrderNeedsEnoughCoinsAndAnAddress() {
        backend.loginAs("13800000001")
        val noAddress = product("p1", withAddress = false)
        assertFalse("no address yet", noAddress.uiState.canPlaceOrder)
        addAddress()
        val tooDear = product("p2")
        assertFalse("2500 > 1200 coins", tooDear.uiState.canPlaceOrder)
        // The server refuses too, and nothing is debited.
        val refused = runBlocking { sdk.shopService.placeOrder("p2", 1, tooDear.uiState.selectedAddress!!.id, "k-2") }
        assertEquals(40000, ((refused as Result.Failure).error as ApiException).code)
        assertEquals(1200, balance())
    }

    @Test fun cancelRefundsAPendingOrderOnlyOnce() {
        backend.loginAs("13800000001")
        addAddress()
        val vm = product("p1").apply { submitExchange() }
        awaitUntil { vm.uiState.placedOrderNo != null }
        val detail = OrderDetailViewModel(sdk, vm.uiState.placedOrderNo!!)
        awaitUntil { detail.state.order != null }
        detail.cancelOrder()
        awaitUntil { detail.state.order?.status == "CANCELED" }
        assertEquals(1200, balance())
        detail.cancelOrder()
        awaitUntil { !detail.state.busy && detail.state.message != null }
        assertEquals("当前状态不可取消", detail.state.message)
        assertEquals(1200, balance())
    }

    @Test fun confirmReceiptOfAShippedOrder() {
        backend.loginAs("13800000001")
        addAddress()
        val vm = product("p1").apply { submitExchange() }
        awaitUntil { vm.uiState.placedOrderNo != null }
        val orderNo = vm.uiState.placedOrderNo!!
        val detail = OrderDetailViewModel(sdk, orderNo)
        awaitUntil { detail.state.order != null }
        assertFalse(detail.state.order!!.isAwaitingConfirm)
        backend.server.ship(orderNo)
        detail.loadOrder()
        awaitUntil { detail.state.order?.isAwaitingConfirm == true }
        detail.confirmReceipt()
        awaitUntil { detail.state.order?.status == "DONE" }
    }

    @Test fun addressesAreAddedCheckedAndDeleted() {
        backend.loginAs("13800000001")
        val vm = addAddress()
        assertTrue(vm.state.items.single().isDefault)
        vm.saveAddress(null, "小明", "12345", "广东省", "深圳市", "南山区", "2 号", false)
        awaitUntil { !vm.state.submitting && vm.state.message != null }
        assertEquals("手机号格式不正确", vm.state.message)
        vm.deleteAddress(vm.state.items.single())
        awaitUntil { vm.state.items.isEmpty() && !vm.state.submitting }
        assertNotNull(vm.state.message)
    }
}
