/*
 * Starts the app the way the launcher does and checks the first screen on a first run, and
 * provides helpers that save a window as a PNG under target/screenshots. The test takes the launch
 * intent from the package manager, so the manifest's launcher entry is what gets started. It then
 * checks the welcome gate's two actions through the Compose rule before saving a screenshot.
 * screenshot draws only the activity's decor view, while screenshotWithDialog also paints the
 * other shown windows, centred over a dimmed copy.
 */
package io.github.belnenor.app

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.inspector.WindowInspector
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
    /**
     * createEmptyComposeRule launches nothing itself, so the test starts the activity through
     * ActivityScenario and the rule only finds and checks nodes in the Compose content that is on
     * screen.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun launcherShowsWelcomeGateOnFirstRun() {
        val context = ApplicationProvider.getApplicationContext<android.app.Application>()
        // Fails if the runtime built some Application class other than the app's own, so the start
        // path under test includes the app's own startup code.
        assertTrue(context is BelneNorApplication)
        // The !! throws if the manifest declares no launcher activity for the package.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        // use closes the scenario when the block ends, so the activity is torn down even when an
        // assertion inside throws.
        ActivityScenario.launch<MainActivity>(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).use { scenario ->
            compose.onNodeWithText(context.getString(R.string.welcome_login)).assertIsDisplayed()
            compose.onNodeWithText(context.getString(R.string.welcome_continue)).assertIsDisplayed()
            // onActivity runs the block on the main thread with the live activity, after both
            // assertions, so the image shows the state that was checked.
            scenario.onActivity { screenshot(it, "start") }
        }
    }
}

/** Draws the activity's window into target/screenshots/NAME.png (captureToImage() times out under Robolectric). */
fun screenshot(activity: android.app.Activity, name: String) {
    val view = activity.window.decorView
    // The bitmap takes the decor view's laid-out size: at the xhdpi 360x640dp qualifier that is
    // 720x1280 pixels; a view not yet measured has a size of 0, for which createBitmap throws.
    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    view.draw(Canvas(bitmap))
    // The path is relative to the working directory, and mkdirs creates target/screenshots on the
    // first call and does nothing when it already exists.
    val png = File("target/screenshots/$name.png").apply { parentFile!!.mkdirs() }
    // The quality of 100 has no effect on the lossless PNG encoding.
    png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    println("screenshot: ${png.absolutePath} ${bitmap.width}x${bitmap.height}")
}

/** Like [screenshot], with the open dialogs and popups drawn over the dimmed window. */
fun screenshotWithDialog(activity: android.app.Activity, name: String) {
    val root = activity.window.decorView
    val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
    Canvas(bitmap).apply {
        root.draw(this)
        // Every global window except the activity's own that is shown and has a nonzero width is
        // drawn, and each adds another half-transparent black layer before it, so with two open
        // the window beneath is darkened twice.
        WindowInspector.getGlobalWindowViews().filter { it !== root && it.isShown && it.width > 0 }.forEach { dialog ->
            drawARGB(0x80, 0, 0, 0)
            save()
            // Each window is centred: a 600-pixel-wide dialog on a 720-pixel bitmap moves right by
            // 60, and save and restore keep the shift from adding up across windows.
            translate((bitmap.width - dialog.width) / 2f, (bitmap.height - dialog.height) / 2f)
            dialog.draw(this)
            restore()
        }
    }
    File("target/screenshots/$name.png").apply { parentFile!!.mkdirs() }.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
}
