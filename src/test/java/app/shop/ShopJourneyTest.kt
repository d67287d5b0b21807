/*
 * Drives the shop through the UI as 小明, usually calling backend.loginAs before startApp so the app
 * opens already logged in. Setup that a user would not do by hand, such as a saved address, extra
 * coins or a shipped order, goes straight to the SDK or to backend.server. Checks read the
 * server's store back under a lock on that store. tapIcon and tapButton wait for their node, tap
 * the first match and settle the UI, so each step starts from a quiet screen.
 */
package app.shop

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import app.account.awaitUntil
import app.account.sdk
import app.account.value
import app.invite.loginAs
import app.invite.see
import app.invite.startApp
import app.invite.tap
import app.start.Ui
import app.testing.StubBackendRule
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The shop jobs as a user reaches them: 小明 (1200 coins) passes the first run and opens 商城. */
@RunWith(RobolectricTestRunner::class)
class ShopJourneyTest {
    @get:Rule val backend = StubBackendRule()
    @get:Rule val compose = androidx.compose.ui.test.junit4.createEmptyComposeRule()

    /**
     * The signed-in user's id. The !! throws if no one is logged in, so this is only used after
     * loginAs.
     */
    private fun uid() = sdk.session.currentUserId()!!
    /**
     * Reads the wallet balance from the server's store under its lock, not through the app, so it
     * shows what the server actually debited.
     */
    private fun balance() = synchronized(backend.server.store) { backend.server.store.wallet(uid()).balance }

    /** Taps the first node described as [label] (an icon button). */
    private fun tapIcon(label: String) {
        // The wait and the tap use the same unmerged matcher, and the first match is taken when
        // several icons share a label.
        Ui(compose).await { compose.onAllNodes(hasContentDescription(label), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(hasContentDescription(label), useUnmergedTree = true).onFirst().performClick()
        Ui(compose).settle()
    }

    /** Taps the button labelled [text], not a title of the same words. */
    private fun tapButton(text: String) {
        compose.see(text)
        // Matching with hasClickAction picks the clickable button. see() above only waits for the
        // text to appear anywhere.
        compose.onAllNodes(hasText(text) and hasClickAction()).onFirst().performClick()
        Ui(compose).settle()
    }

    /**
     * Each call creates another default address for 小明 through the SDK and returns the created
     * address.
     */
    private fun addAddress() = runBlocking {
        sdk.shopService.createAddress(
            JSONObject().put("receiver", "小明").put("phone", "13800000001").put("province", "广东省")
                .put("city", "深圳市").put("district", "南山区").put("detail", "科技园 1 号").put("is_default", true),
        ).value()
    }

    private fun order(productId: String) = runBlocking {
        // Places a one-item order for productId at a freshly created address, with the idempotency
        // key k-productId, and returns the order number.
        sdk.shopService.placeOrder(productId, 1, addAddress().id, "k-$productId").value().orderNo
    }

    private fun openShop() {
        // Logged in before startApp, so the first screen already belongs to 小明.
        backend.loginAs("13800000001")
        compose.startApp()
        compose.tap("商城")
    }

    @Test fun browseTheShopByCategoryAndOpenAProduct() {
        openShop()
        compose.see("抽纸 10 包")
        compose.tap("话费卡券")
        // Once 抽纸 10 包 is gone, the list has switched to the 话费卡券 category, and only then is a
        // product there opened.
        Ui(compose).await { !Ui(compose).shows("抽纸 10 包") }
        compose.tap("10 元话费券")
        compose.see("有效期 30 天", substring = true)
        compose.see("立即兑换")
    }

    @Test fun searchProductsFromTheShopTab() {
        openShop()
        tapIcon("搜索商品")
        compose.onNode(hasSetTextAction()).performTextInput("保温杯")
        tapButton("搜索")
        compose.see("“保温杯”的搜索结果")
        assertEquals(listOf("保温杯"), sdk.session.getHistory(app.invite2.AdSession.Destination.Shop))
        compose.tap("保温杯 500ml")
        compose.see("容量 500ml，保温 12 小时", substring = true)
    }

    @Test fun orderAProductWithQuantityAndAddress() {
        backend.loginAs("13800000001")
        addAddress()
        // The top-up is written to the store before startApp, raising 小明's 1200 coins to 2200.
        synchronized(backend.server.store) { backend.server.store.move(uid(), 1000, "ADJUST") }
        compose.startApp()
        compose.tap("商城")
        compose.tap("抽纸 10 包")
        tapButton("立即兑换")
        compose.see("南山区", substring = true)
        tapIcon("增加兑换数量")
        compose.see("数量 2", substring = true)
        tapButton("确认兑换")
        compose.see("订单详情")
        compose.see("取消兑换")
        // 2200 minus two items at 800 leaves 600. The store holds one order, with quantity 2 from
        // the single + tap.
        assertEquals(2200 - 2 * 800, balance())
        assertEquals(2, synchronized(backend.server.store) { backend.server.store.orders.single().getInt("quantity") })
        // back from the order detail returns to the product page and stays there
        tapIcon("返回")
        compose.see("立即兑换")
        Ui(compose).settle()
        // After settling, the product page must still be showing, with no bounce back to 订单详情.
        assertEquals(false, Ui(compose).shows("订单详情"))
    }

    @Test fun myOrdersByStatus() {
        backend.loginAs("13800000001")
        synchronized(backend.server.store) { backend.server.store.move(uid(), 1000, "ADJUST") }
        // p1 is shipped on the server while p3 stays pending. The 已发货 filter below therefore keeps
        // 抽纸 10 包 and drops 10 元话费券.
        backend.server.ship(order("p1"))
        order("p3")
        compose.startApp()
        compose.tap("商城")
        tapIcon("兑换订单")
        compose.see("抽纸 10 包")
        compose.see("10 元话费券")
        compose.tap("已发货")
        // Waiting for the pending order to vanish shows the filter has applied before the shipped
        // order is checked.
        Ui(compose).await { !Ui(compose).shows("10 元话费券") }
        compose.see("抽纸 10 包")
    }

    @Test fun orderDetailConfirmsReceipt() {
        backend.loginAs("13800000001")
        val orderNo = order("p1")
        backend.server.ship(orderNo)
        compose.startApp()
        compose.tap("商城")
        tapIcon("兑换订单")
        compose.tap("抽纸 10 包")
        tapButton("确认收货")
        // Polls the store until the server records DONE; only then must the UI drop its 确认收货
        // button.
        awaitUntil { synchronized(backend.server.store) { backend.server.store.orders.single().getString("status") } == "DONE" }
        Ui(compose).await { !Ui(compose).shows("确认收货") }
    }

    @Test fun manageAddressesWithTheRegionPicker() {
        openShop()
        tapIcon("兑换订单")
        tapIcon("收货地址")
        compose.tap("新增收货地址")
        // The three text fields are filled by index: receiver, phone and street detail.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("小明")
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("13800000001")
        compose.onAllNodes(hasSetTextAction())[2].performTextInput("科技园 1 号")
        // The region picker is tapped level by level, province, then city, then district, before
        // 确认地区.
        compose.tap("请选择省 / 市 / 区")
        compose.tap("广东省")
        compose.tap("深圳市")
        compose.tap("南山区")
        tapButton("确认地区")
        tapButton("保存地址")
        compose.see("科技园 1 号", substring = true)
        tapIcon("编辑收货地址")
        // Field 2 holds the street detail, so replacing its text edits only that line.
        compose.onAllNodes(hasSetTextAction())[2].performTextReplacement("科技园 2 号")
        tapButton("保存地址")
        compose.see("科技园 2 号", substring = true)
        // The edit is checked on the server through listAddresses: there is still a single
        // address, and it carries the new detail.
        assertEquals("科技园 2 号", runBlocking { sdk.shopService.listAddresses() }.value().single().detail)
        tapIcon("编辑收货地址")
        tapIcon("删除地址")
        // tapButton picks the clickable 删除 confirmation rather than another node with that word.
        tapButton("删除")
        compose.see("还没有收货地址")
    }
}
