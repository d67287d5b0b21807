package app.shop

import app.invite.loginAs
import app.invite.see
import app.invite.startApp
import app.invite.tap
import app.testing.StubBackendRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The shop as a user reaches it: 小明 (1200 coins) passes the first run, opens 商城, and opens a product from the list. */
@RunWith(RobolectricTestRunner::class)
class ShopJourneyTest {
    @get:Rule val backend = StubBackendRule()
    @get:Rule val compose = androidx.compose.ui.test.junit4.createEmptyComposeRule()

    @Test fun opensAProductFromTheShopTab() {
        backend.loginAs("13800000001")
        compose.startApp()
        compose.tap("商城")
        compose.tap("抽纸 10 包")
        compose.see("原生木浆，柔软亲肤。")
        compose.see("立即兑换")
    }
}
