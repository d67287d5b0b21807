package app.start

import android.graphics.Bitmap
import android.graphics.Canvas
import app.testing.StubBackendRule
import com.ad.app.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command: starts the backend stand-in, launches MainActivity under Robolectric as its
 * host, lets it settle (the first run's agreements and onboarding are accepted as a user would),
 * saves a picture of the screen to target/start.png and prints its path.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val backend = StubBackendRule()
    @get:Rule val compose = androidx.compose.ui.test.junit4.createEmptyComposeRule()

    @Test fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val ui = Ui(compose)
        ui.online()
        ui.passLaunch()
        ui.settle()
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/start.png").absoluteFile.also { it.parentFile?.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: $file")
    }
}
