/*
 * Tests two shared UI components under Robolectric: click gating in AppButton and AppBlockButton,
 * and how RegisterPageActions adds and removes entries in a PageActionRegistry as screens enter
 * and leave composition. Each test composes through show, on a fresh ComponentActivity whose
 * controller is kept for teardown. The content sits inside a light AppTheme2 with the default
 * brand style and a LocalSoundPlayer that does nothing. After each change, settle waits for
 * Compose to go idle before the test asserts.
 */
package app.ui.components

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import app.model.BrandStyle
import app.theme.AppTheme2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import android.app.Application
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.robolectric.annotation.Config
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

// A plain Application: the theme needs only the bundled brand style, not the app's services.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ComponentsTest {
    /**
     * An empty rule: it hosts no activity of its own and is used only to find nodes and wait for
     * idleness in the screens show builds.
     */
    @get:Rule val compose = createEmptyComposeRule()

    private val screens = mutableListOf<org.robolectric.android.controller.ActivityController<ComponentActivity>>()

    @Before fun loadBrandStyle() = BrandStyle.loadFromAssets(RuntimeEnvironment.getApplication().assets)

    // Closes the screens, so nothing still animating (a loading spinner) outlives the test.
    @After fun closeScreens() = screens.forEach { it.pause().stop().destroy() }

    private fun show(content: @Composable () -> Unit) {
        screens += Robolectric.buildActivity(ComponentActivity::class.java).setup()
        screens.last().get().setContent {
            AppTheme2(darkTheme = false, brandStyle = BrandStyle.DEFAULT) {
                // The click sound goes to a ClickFeedback whose playClick does nothing, so button
                // clicks reach no real sound player.
                CompositionLocalProvider(LocalSoundPlayer provides object : app.sound.ClickFeedback { override fun playClick() {} }) { content() }
            }
        }
        settle()
    }

    /**
     * Waits until Compose is idle, so recompositions and disposals caused by state changes have
     * run before the next assertion.
     */
    private fun settle() = compose.waitForIdle()

    @Test fun buttonClicksOnlyWhenEnabledNotLoadingAndNotTheDisabledStyle() {
        // Each button adds a different power of ten, so the total shows which ones fired: 1 means
        // only the enabled one did, while 101 would mean the Disabled style clicked as well.
        var clicks = 0
        show {
            Column {
                AppButton("可用", { clicks++ }, testTag = "ok")
                AppButton("禁用", { clicks += 10 }, enabled = false, testTag = "off")
                // Only the style is set to Disabled, with enabled left alone, yet the node must
                // still report itself not enabled.
                AppButton("禁用样式", { clicks += 100 }, variant = ButtonStyle.Disabled, testTag = "style")
                AppBlockButton("加载中", { clicks += 1000 }, loading = true, testTag = "busy")
            }
        }
        compose.onNodeWithTag("ok").assertIsEnabled().performClick()
        compose.onNodeWithTag("off").assertIsNotEnabled().performClick()
        compose.onNodeWithTag("style").assertIsNotEnabled().performClick()
        // The loading button is found in the unmerged tree, and its click must not add 1000.
        compose.onNodeWithTag("busy", useUnmergedTree = true).performClick()
        settle()
        assertEquals(1, clicks)
    }

    @Test fun pageActionsLeaveWithTheirScreenButKeepAReplacement() {
        val registry = PageActionRegistry()
        val first: () -> Unit = {}
        val second: () -> Unit = {}
        // Both flags are snapshot state, so setting them outside the composition recomposes the
        // content once settle waits for idle.
        var showFirst by mutableStateOf(true)
        var showSecond by mutableStateOf(false)
        show {
            CompositionLocalProvider(LocalPageActions provides registry) {
                if (showFirst) RegisterPageActions(mapOf("share" to first))
                if (showSecond) RegisterPageActions(mapOf("share" to second))
            }
        }
        // The first screen's registration is in place right after composing.
        assertSame(first, registry.actions["share"])
        showSecond = true
        settle()
        // The later screen overwrites the entry; disposing the earlier one must not remove it.
        showFirst = false
        settle()
        assertSame(second, registry.actions["share"])
        // Once the last registering screen leaves, the entry is removed and the lookup gives null.
        showSecond = false
        settle()
        assertNull(registry.actions["share"])
    }
}
