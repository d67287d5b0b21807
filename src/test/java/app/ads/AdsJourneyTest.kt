package app.ads

import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import app.invite.loginAs
import app.invite.see
import app.invite.startApp
import app.invite.tap
import app.start.Ui
import app.testing.StubBackendRule
import com.windmill.sdk.WindMillAd
import com.windmill.sdk.reward.WMRewardAd
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The reward box and the tab banner as 小明 meets them on the home tab, against the WindMill stand-in. */
@RunWith(RobolectricTestRunner::class)
class AdsJourneyTest {
    @get:Rule val backend = StubBackendRule()
    // Effects run on the main looper, as on a device (see app.ui.task.TaskTabTest): the rule's default dispatcher
    // would resume them on OkHttp's threads after a request.
    private val effects = StandardTestDispatcher()
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose = createEmptyComposeRule(effects)

    @Before fun runEffectsOnTheMainLooper() {
        val main = Handler(Looper.getMainLooper())
        main.post(object : Runnable { override fun run() { effects.scheduler.runCurrent(); main.postDelayed(this, 16) } })
    }

    @After fun fill() {
        WindMillAd.standInLoadError = 0
    }

    private fun balance() = synchronized(backend.server.store) { backend.server.store.wallet("u1").balance }

    @Test fun rewardBoxVideoUnlocksAndCreditsTheWallet() {
        backend.loginAs("13800000001")
        compose.startApp()
        val ui = Ui(compose)
        ui.await { compose.onAllNodes(hasContentDescription("宝箱") and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(hasContentDescription("宝箱") and hasClickAction()).onFirst().performClick()
        compose.see("激励盲盒")
        WMRewardAd.standInWatchToEnd = true // the stand-in plays the reward video to the end
        compose.tap("打开激励盲盒")
        // the box polls the reward's status with delays on the composition's clock
        ui.await { compose.mainClock.advanceTimeBy(100); ui.shows("+20 金币") }
        ui.await { balance() == 1220 }
        // today's ledger lists the credited view; its transaction opens
        compose.see("今日盲盒记录")
        compose.see("今日到账 · +20 金币")
        compose.tap("查看流水")
        compose.see("收支详情")
        compose.see("结余 1220 金币")
        compose.tap("我知道了")
        // the home header follows the wallet (its reload after the credit ends before the next test starts)
        compose.see("1,220")
    }

    @Test fun tabBannerShowsTheAdOrAHouseAdThatOpensItsPage() {
        backend.loginAs("13800000001")
        val activity = compose.startApp()
        // the banner ad under the home tab: the stand-in's placeholder view
        Ui(compose).await { activity.window.decorView.findText("广告") }
        // no ad fill: on 我的 a house ad stands in the banner's place and opens its page
        WindMillAd.standInLoadError = 600100
        compose.tap("我的")
        compose.tap("邀请好友得金币")
        compose.see("100001")
    }

    private fun View.findText(text: String): Boolean =
        (this is TextView && this.text.toString() == text && isAttachedToWindow) ||
            (this is ViewGroup && (0 until childCount).any { getChildAt(it).findText(text) })
}
