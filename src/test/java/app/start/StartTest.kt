/*
 * Exercises the app's start, settings and update paths on a fixed 360x740dp screen against the
 * backend rule's server. Some tests launch MainActivity through Robolectric and drive it with Ui
 * and the compose rule. Others call LaunchViewModel, the settings view models and
 * sdk.updateManager directly. Seed edits on backend.server.store, such as the version entry, are
 * made before the call that reads them. The update tests follow the manager's stateFlow from the
 * prompt through the download to INSTALLING or FAILED. In these tests cancelDownload clears that
 * state for an optional update and leaves it for a forced one.
 */
package app.start

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import app.bootstrap.Result
import app.bootstrap.SdkHost
import app.launch.LaunchViewModel
import app.testing.StubBackendRule
import app.theme.ProfileEditState
import app.ui.settings.SettingsViewModel
import app.ui.settings.SettingsViewModel2
import app.update.UpdatePhase
import com.ad.app.AdApp
import com.ad.app.MainActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToneGenerator
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
class StartTest {
    @get:Rule val backend = StubBackendRule()
    @get:Rule val compose = createEmptyComposeRule()
    private val ui = Ui(compose)
    /**
     * A getter, so every use reads the container of the application currently running, not one
     * captured when the test class was built.
     */
    private val sdk: SdkHost get() = (RuntimeEnvironment.getApplication() as AdApp).container

    /**
     * Runs the activity through create, start and resume and returns the controller, so a test can
     * later pause, stop and destroy it or get the activity.
     */
    private fun launch(intent: Intent? = null) =
        (if (intent == null) Robolectric.buildActivity(MainActivity::class.java) else Robolectric.buildActivity(MainActivity::class.java, intent)).setup()

    /** A signed-in (non-guest) account through the phone login the backend offers. */
    private fun member() = runBlocking {
        val phone = "13800000001"
        assertTrue(sdk.authService.sendSmsCode(phone, "login") is Result.Success)
        // lastSmsCode reads the code the backend recorded for the send above, so it must come
        // after sendSmsCode.
        assertTrue(sdk.authService.phoneSession(phone, backend.lastSmsCode(phone)) is Result.Success)
        assertTrue(sdk.authService.me() is Result.Success)
        assertFalse(sdk.session.isGuest)
    }

    @Test fun firstRunShowsAgreementsAndOnboardingThenHomeAndSecondStartGoesStraightHome() {
        val first = launch()
        ui.awaitText("隐私与服务协议")
        // the sheet lists both documents; one opens with the stand-in's text and back returns to the sheet
        compose.onNode(hasText("用户协议"), useUnmergedTree = true).assertIsDisplayed()
        ui.tap("隐私政策")
        ui.awaitText("二、信息的使用：不会向第三方出售你的个人信息。")
        // Back goes through the activity's dispatcher and must land on the agreement sheet again.
        first.get().onBackPressedDispatcher.onBackPressed()
        ui.awaitText("隐私与服务协议")
        ui.passLaunch()
        // Passing the first run marks guidance completed and leaves a session key; this is what
        // the second launch below finds.
        assertTrue(sdk.session.isGuidanceCompleted())
        assertNotNull(sdk.session.sessionKey)
        // The first activity goes through pause, stop and destroy before the second launch.
        first.pause().stop().destroy()

        launch()
        ui.awaitText(Ui.HOME)
        assertFalse(ui.shows("隐私与服务协议"))
        assertFalse(ui.shows(Ui.NEXT))
        // Across both starts, today's splash_main count stands at 1.
        assertEquals("the splash ad was shown", 1, sdk.session.todayCount("splash_main"))
    }

    @Test fun inviteLinkSetsThePendingCode() {
        launch(Intent(Intent.ACTION_VIEW, Uri.parse("adapp://invite?code=123456")))
        // setup() has already handled the ACTION_VIEW intent, so the code from the link's query is
        // stored by the time launch returns.
        assertEquals("123456", sdk.inviteLinkStore.pendingCode.value)
    }

    @Test fun settingsPersistAcrossARestart() {
        val app = RuntimeEnvironment.getApplication()
        val vm = SettingsViewModel2(sdk, ProfileEditState(app))
        vm.setDarkMode(true)
        vm.setFontScale(1.15f)
        vm.setAutoUpdate(false)
        // The second view model and its ProfileEditState are new instances, so each value must
        // come back from what the first one stored.
        val again = SettingsViewModel2(sdk, ProfileEditState(app))
        assertTrue(again.state.themeDark)
        assertEquals(1.15f, again.state.readerScale)
        assertFalse(again.state.clickSound)
        // The stored settings above are read at once, but the legal documents load asynchronously,
        // so they are checked only after loading ends.
        ui.await { !again.state.loading }
        assertTrue("legal documents listed", again.state.documents.any { it.code == "privacy_policy" && it.body.isNotBlank() })
    }

    @Test fun logoutClearsTheSessionAndTheNextStartIsAGuest() {
        member()
        val vm = SettingsViewModel2(sdk, ProfileEditState(RuntimeEnvironment.getApplication()))
        vm.logout()
        ui.await { vm.state.loggedOut }
        assertNull(sdk.session.sessionKey)
        // A fresh LaunchViewModel plays the next start. Its agreements come back pending, and only
        // after syncProducts does identity become ready, as a guest.
        val launch = LaunchViewModel(sdk)
        ui.await { !launch.uiState.loading && launch.uiState.pendingAgreements.isNotEmpty() }
        launch.syncProducts()
        ui.await { launch.uiState.identityReady }
        assertTrue(sdk.session.isGuest)
    }

    @Test fun guestsCannotDeleteTheAccountMembersCanFromSettings() {
        runBlocking { sdk.authService.loginAsGuest() }
        val guest = SettingsViewModel(sdk)
        guest.logout()
        // SettingsViewModel refuses a guest's logout with this error and keeps isLoggedOut false.
        assertEquals("游客账户不能注销", guest.error)
        assertFalse(guest.isLoggedOut)

        member()
        // The member's id is kept so that completion shows up as a switch to a different id that
        // is a guest.
        val uid = sdk.session.currentUserId()
        launch()
        ui.passLaunch()
        ui.tap("我的")
        ui.tap("系统设置")
        ui.tap("注销账号")
        // The typed phrase and the statement tap both come before 确认注销账号 opens the dialog.
        compose.onNode(hasSetTextAction()).performTextInput("确认注销")
        ui.tap("我已阅读注销说明，并确认申请注销此账号。")
        ui.tap("确认注销账号")
        // the dialog's button; the field holds the same text, so the button is the last node with it
        compose.onAllNodes(hasText("确认注销"), useUnmergedTree = true).onLast().performClick()
        ui.await { sdk.session.currentUserId() != uid && sdk.session.isGuest }
    }

    @Test fun optionalUpdateDownloadsVerifiesAndHandsTheApkToTheInstaller() {
        // Raising the seeded version_code to 2 makes the check report an update; with no min_build
        // set here, it comes back optional.
        backend.server.store.seed.getJSONObject("version").put("version_code", 2)
        val manager = sdk.updateManager
        val check = runBlocking { sdk.configRepository.fetchVersionCheck() } as Result.Success
        assertTrue(check.value.hasUpdate)
        assertFalse(check.value.forceUpdate)
        manager.showPrompt(check.value.latest!!, check.value.forceUpdate)
        // Installs are allowed before startDownload, so the download can go on to the installer
        // hand-off.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setCanRequestPackageInstalls(true)
        manager.startDownload()
        ui.await { manager.stateFlow.value?.phase == UpdatePhase.INSTALLING }
        // nextStartedActivity takes the intent the manager started; its action and the APK MIME
        // type mark it as the install request.
        val installer = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
        manager.cancelDownload()
        // After INSTALLING, cancelDownload on this optional update clears the state to null.
        assertNull(manager.stateFlow.value)
    }

    @Test fun dismissingAnOptionalUpdateMidDownloadStopsItAndOpensNoInstaller() {
        backend.server.store.seed.getJSONObject("version").put("version_code", 2)
        val manager = sdk.updateManager
        val check = runBlocking { sdk.configRepository.fetchVersionCheck() } as Result.Success
        manager.showPrompt(check.value.latest!!, false)
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setCanRequestPackageInstalls(true)
        // the stand-in holds the package back until the prompt is dismissed
        synchronized(backend.server.store) {
            // requestCount is read before the download starts. Waiting for it to rise shows the
            // request reached the server, so the cancel lands mid-download while this lock is
            // still held.
            val sent = backend.server.requestCount
            manager.startDownload()
            ui.await { backend.server.requestCount > sent }
            manager.cancelDownload()
        }
        // Lets the released download finish its work before the checks that no state and no
        // installer remain.
        ui.settle()
        assertNull(manager.stateFlow.value)
        assertNull("no installer for the dismissed update", shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
    }

    @Test fun aDownloadWhoseSha256DiffersIsRejected() {
        val version = backend.server.store.seed.getJSONObject("version")
        // file_hash is replaced with a value the download is checked against; the test expects
        // that check to fail.
        version.put("version_code", 2).put("file_hash", "0".repeat(64))
        val check = runBlocking { sdk.configRepository.fetchVersionCheck() } as Result.Success
        sdk.updateManager.showPrompt(check.value.latest!!, false)
        sdk.updateManager.startDownload()
        ui.await { sdk.updateManager.stateFlow.value?.phase == UpdatePhase.FAILED }
        assertEquals("安装包校验不通过，已丢弃，请重试", sdk.updateManager.stateFlow.value?.notice)
        // The rejected package is removed from updates in cacheDir, not kept for a later install.
        assertFalse(File(RuntimeEnvironment.getApplication().cacheDir, "updates/ad-2.apk").exists())
    }

    @Test fun anOptionalUpdateIsOfferedAfterTheAgreementsWithoutBlockingTheLaunch() {
        backend.server.store.seed.getJSONObject("version").put("version_code", 2)
        val launch = LaunchViewModel(sdk)
        ui.await { !launch.uiState.loading }
        assertNull(launch.uiState.forceUpdate)
        // Only after syncProducts, once identity is ready, does the optional prompt appear, and it
        // is not forced.
        assertNull("held back while the agreements are pending", sdk.updateManager.stateFlow.value)
        launch.syncProducts()
        ui.await { launch.uiState.identityReady }
        assertFalse(sdk.updateManager.stateFlow.value!!.force)
        sdk.updateManager.cancelDownload()
        assertNull(sdk.updateManager.stateFlow.value)
    }

    @Test fun aForcedUpdateBlocksTheLaunchAndCannotBeDismissed() {
        // version_code 3 together with min_build 2 turns the offer into a forced one.
        backend.server.store.seed.getJSONObject("version").put("version_code", 3).put("min_build", 2)
        val launch = LaunchViewModel(sdk)
        ui.await { !launch.uiState.loading }
        assertNotNull(launch.uiState.forceUpdate)
        // A forced update keeps identity from becoming ready, and cancelDownload leaves its state
        // in place.
        assertFalse(launch.uiState.identityReady)
        assertTrue(sdk.updateManager.stateFlow.value!!.force)
        sdk.updateManager.cancelDownload()
        assertNotNull(sdk.updateManager.stateFlow.value)
    }

    @Test fun settingsLegalDocumentsAndAboutFromTheMineTab() {
        val activity = launch().get()
        ui.online()
        ui.passLaunch()
        ui.tap("我的")
        ui.tap("系统设置")
        // taps play the tone until 点击音效 is switched off
        assertTrue(ShadowToneGenerator.getPlayedTones().isNotEmpty())
        ui.tap("点击音效")
        // The count is taken right after the switch, so later taps are measured against it.
        val tones = ShadowToneGenerator.getPlayedTones().size
        ui.tap("隐私政策")
        ui.awaitText("二、信息的使用：不会向第三方出售你的个人信息。")
        activity.onBackPressedDispatcher.onBackPressed()
        ui.tap("显示模式")
        // A fresh ProfileEditState reads the stored preference, so the 显示模式 tap must already be
        // saved.
        assertTrue("dark mode kept for the next start", ProfileEditState(RuntimeEnvironment.getApplication()).darkMode)
        activity.onBackPressedDispatcher.onBackPressed()
        ui.tap("关于我们")
        ui.await { compose.onAllNodes(hasText("专注于用户激励", substring = true), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        // The taps on 隐私政策, 显示模式 and 关于我们 added no tones after 点击音效 was switched off.
        assertEquals("no tone with 点击音效 off", tones, ShadowToneGenerator.getPlayedTones().size)
    }
}
