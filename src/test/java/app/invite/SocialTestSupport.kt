package app.invite

import android.content.Intent
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import app.account.sdk
import app.bootstrap.Result
import app.start.Ui
import app.testing.StubBackendRule
import com.ad.app.MainActivity
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/** Signs in as the stand-in's account that owns [phone] (seed: 13800000001 = 小明, agent with code 100001). */
internal fun StubBackendRule.loginAs(phone: String) = runBlocking {
    check(sdk.authService.sendSmsCode(phone, "login") is Result.Success)
    check(sdk.authService.phoneSession(phone, lastSmsCode(phone)) is Result.Success)
}

/** Waits until a node with [text] (or containing it, with [substring]) shows, then taps the first one. */
internal fun ComposeTestRule.tap(text: String, substring: Boolean = false) {
    see(text, substring)
    onAllNodes(hasText(text, substring = substring), useUnmergedTree = true).onFirst()
        .also { runCatching { it.performScrollTo() } }.performClick()
    Ui(this).settle()
}

/** Waits until a node with [text] shows. */
internal fun ComposeTestRule.see(text: String, substring: Boolean = false) =
    Ui(this).await { onAllNodes(hasText(text, substring = substring), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

/** Starts the app as a user does and passes the first run to the home tab; returns the activity. */
internal fun ComposeTestRule.startApp(intent: Intent? = null): MainActivity {
    // a phone-sized screen: Robolectric's default 470dp height leaves a form's last button and a list's second row off screen
    RuntimeEnvironment.setQualifiers("+h800dp")
    val activity = (if (intent == null) Robolectric.buildActivity(MainActivity::class.java) else Robolectric.buildActivity(MainActivity::class.java, intent)).setup().get()
    Ui(this).passLaunch()
    return activity
}
