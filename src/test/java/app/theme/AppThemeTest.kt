/*
 * Checks the theme layer under Robolectric by composing small content inside AppTheme2 on real
 * ComponentActivity screens and reading back the colours, dark flag and animation switch it
 * observes. It also calls AppColors.from, ProfileEditState and TextStyleSpec directly. The brand
 * style is loaded from the app's assets before each test. Every screen show builds is kept in
 * screens, so the @After step can pause, stop and destroy it. Values are captured into local vars
 * from inside the composition and asserted only after show has idled the main looper.
 */
package app.theme

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import app.model.BrandStyle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import android.app.Application
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import org.junit.After
import org.junit.Before
import org.robolectric.annotation.Config
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

// A plain Application: the theme needs only the bundled brand style, not the app's services.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppThemeTest {
    /**
     * Holds every activity controller show creates, in order; a test that calls show twice has
     * both torn down by closeScreens.
     */
    private val screens = mutableListOf<org.robolectric.android.controller.ActivityController<ComponentActivity>>()

    /**
     * Runs before each test, ahead of any composition or AppColors.from call that reads the brand
     * style.
     */
    @Before fun loadBrandStyle() = BrandStyle.loadFromAssets(RuntimeEnvironment.getApplication().assets)

    // Closes the screens, so nothing still animating (a loading spinner) outlives the test.
    @After fun closeScreens() = screens.forEach { it.pause().stop().destroy() }

    /**
     * Each call builds and fully sets up a fresh activity and wraps content in AppTheme2 with the
     * default brand style and the given dark flag.
     */
    private fun show(dark: Boolean, content: @Composable () -> Unit) {
        screens += Robolectric.buildActivity(ComponentActivity::class.java).setup()
        screens.last().get().setContent {
            AppTheme2(darkTheme = dark, brandStyle = BrandStyle.DEFAULT) {
                content()
                // A node to lay out, so the composition has a frame to settle on.
                Box(Modifier)
            }
        }
        // Runs what setContent posted to the main looper, so the content's captures are made
        // before show returns.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun darkThemeProvidesTheBrandsDarkColoursAndLightTheLightOnes() {
        var darkColors: AppColors? = null
        var lightColors: AppColors? = null
        // Each flag starts at the opposite of what its theme should report, so a composition that
        // never ran fails the assertions instead of passing by default.
        var darkFlag = false
        var lightFlag = true
        show(true) { darkColors = AppTheme.colors; darkFlag = LocalIsDark.current }
        show(false) { lightColors = AppTheme.colors; lightFlag = LocalIsDark.current }
        assertTrue(darkFlag)
        assertFalse(lightFlag)
        assertTrue(darkColors!!.isDark)
        // The theme's colours must match what AppColors.from builds for the same brand and mode,
        // compared on background.
        assertEquals(AppColors.from(BrandStyle.DEFAULT, true).background, darkColors!!.background)
        assertEquals(AppColors.from(BrandStyle.DEFAULT, false).background, lightColors!!.background)
        assertNotEquals(darkColors!!.background, lightColors!!.background)
        assertNotEquals(darkColors!!.textPrimary, lightColors!!.textPrimary)
    }

    @Test fun brandColoursOverrideTheDefaultsKeyByKey() {
        val brand = BrandStyle.DEFAULT
        for (dark in listOf(false, true)) {
            val colors = AppColors.from(brand, dark)
            // Both modes are checked: in each, danger and reward are the brand's semantic hex
            // strings for that mode, parsed by the platform Color and wrapped in a Compose Color.
            val semantic = brand.buildSemantic(dark)
            // The semantic colours always come from the brand style.
            assertEquals(Color(android.graphics.Color.parseColor(semantic.getValue("danger"))), colors.danger)
            assertEquals(Color(android.graphics.Color.parseColor(semantic.getValue("reward"))), colors.reward)
        }
    }

    @Test fun theAnimationOverrideWinsOverTheSystemSetting() {
        var plain = false
        var overridden = true
        show(false) {
            // The system scale is 1 here, so without an override animations are on.
            plain = Motion.animationsEnabled()
            // Inside this provider LocalAnimationsOverride is false, so the same call must now
            // report false despite the system scale.
            CompositionLocalProvider(LocalAnimationsOverride provides false) { overridden = Motion.animationsEnabled() }
        }
        assertTrue(plain)
        assertFalse(overridden)
    }

    /**
     * A fresh environment starts with dark mode off; a second ProfileEditState on the same context
     * reading true shows setDarkMode kept the choice beyond the first instance.
     */
    @Test fun darkModeChoiceIsKeptAcrossInstances() {
        val context = RuntimeEnvironment.getApplication()
        val first = ProfileEditState(context)
        assertFalse(first.isDark())
        first.setDarkMode(true)
        assertTrue(first.darkMode)
        assertTrue(ProfileEditState(context).isDark())
    }

    @Test fun textStyleSpecEqualityFollowsFloatCompare() {
        // NaN must equal NaN while 0.0f and -0.0f must differ, which is Float.compare semantics;
        // plain == on floats gives the opposite result for both pairs.
        assertEquals(TextStyleSpec(Float.NaN, 1f, 400, 0f), TextStyleSpec(Float.NaN, 1f, 400, 0f))
        assertNotEquals(TextStyleSpec(14f, 24f, 400, 0.0f), TextStyleSpec(14f, 24f, 400, -0.0f))
        // The readBody style is expected to equal the body style under that same equality.
        assertEquals(Typography.textStyles["body"], Typography.textStyles["readBody"])
    }
}
