package io.github.belnenor.app

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start of the app: the launcher activity of the manifest, through the real Application, on a first run.
 * `mvn -B test -Dtest=AppStartTest` writes target/screenshots/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStartTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun launcherShowsWelcomeGateOnFirstRun() {
        val context = ApplicationProvider.getApplicationContext<android.app.Application>()
        assertTrue(context is BelneNorApplication)
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        ActivityScenario.launch<MainActivity>(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).use { scenario ->
            compose.onNodeWithText(context.getString(R.string.welcome_login)).assertIsDisplayed()
            compose.onNodeWithText(context.getString(R.string.welcome_continue)).assertIsDisplayed()
            scenario.onActivity { screenshot(it, "start") }
        }
    }
}

/** Draws the activity's window into target/screenshots/NAME.png (captureToImage() times out under Robolectric). */
fun screenshot(activity: android.app.Activity, name: String) {
    val view = activity.window.decorView
    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    view.draw(Canvas(bitmap))
    val png = File("target/screenshots/$name.png").apply { parentFile!!.mkdirs() }
    png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    println("screenshot: ${png.absolutePath} ${bitmap.width}x${bitmap.height}")
}
