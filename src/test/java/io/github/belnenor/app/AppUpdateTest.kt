/*
 * Drives the app-update flow end to end through MainActivity against a local HTTPS UpdateServer,
 * and checks AppUpdateApi's version and URL rules directly. Before each test, the JVM-wide HTTPS
 * proxy properties and default socket factory are pointed at the server, so the app's own
 * HttpsURLConnection calls reach it. After each test they are put back and the server is closed.
 * Tests publish a version, start the activity through start, and wait on Compose nodes, toasts,
 * started intents or the settings view model's update state.
 */
package io.github.belnenor.app

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import io.github.belnenor.app.update.AppUpdateApi
import io.github.belnenor.app.update.AppUpdateStore
import io.github.belnenor.app.update.AppUpdateUiState
import java.io.File
import javax.net.ssl.HttpsURLConnection
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.updates.UpdateServer

/** Update offer, download, "up to date", dismissal and what's new, through MainActivity against stubs/updates. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS talks to the stand-in; Robolectric's Conscrypt breaks its EC groups
class AppUpdateTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Application>()
    /**
     * JUnit makes a new instance for each test method, so each test gets its own server, which
     * restore closes.
     */
    private val server = UpdateServer()
    /**
     * Captured before pointAtStandIn replaces it, so that restore can put the platform's factory
     * back for the tests that run afterwards.
     */
    private val platformTls = HttpsURLConnection.getDefaultSSLSocketFactory()
    /**
     * Package content of 5002 bytes, which the download test compares with the saved file byte by
     * byte.
     */
    private val apk = "PK".toByteArray() + ByteArray(5000) { it.toByte() }

    /** The run's setting: the JVM's HTTPS proxy is the stand-in, whose certificate only this test trusts. */
    @Before
    fun pointAtStandIn() {
        // Runs before any activity starts, so the view models of this test are built against this
        // test's Application.
        freshViewModelFactory()
        System.setProperty("https.proxyHost", "127.0.0.1")
        System.setProperty("https.proxyPort", server.port().toString())
        HttpsURLConnection.setDefaultSSLSocketFactory(server.trustingContext().socketFactory)
    }

    @After
    fun restore() {
        // System properties and the default socket factory are JVM-wide and outlive the test, so
        // they must be undone before later test classes run.
        System.clearProperty("https.proxyHost")
        System.clearProperty("https.proxyPort")
        HttpsURLConnection.setDefaultSSLSocketFactory(platformTls)
        server.close()
    }

    private fun start(whatsNewSeen: Boolean = true): ActivityScenario<MainActivity> {
        // Marking the running version's what's-new as shown keeps that dialog from covering the
        // screen under test, and whatsNewShowsOnce passes false to see it.
        if (whatsNewSeen) AppUpdateStore(context).markWhatsNewShown(AppVersion.name)
        return ActivityScenario.launch(MainActivity::class.java)
    }

    /**
     * Polls for up to 15 seconds, reading on the main thread until read returns non-null; on a
     * timeout, waitUntil throws, so the final !! is reached only on success.
     */
    private fun <T> ActivityScenario<MainActivity>.waitFor(read: (MainActivity) -> T?): T {
        var value: T? = null
        compose.waitUntil(15_000) { onActivity { value = read(it) }; value != null }
        return value!!
    }

    /**
     * fetchSemanticsNodes returns an empty list rather than failing, which makes it usable as a
     * wait condition where a single-node lookup would throw.
     */
    private fun waitForText(text: String) =
        compose.waitUntil(15_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun newerVersionIsOfferedAndDownloadedForTheInstaller() {
        // The notes are published with "- " line prefixes, and the next assertion expects them
        // shown with a bullet instead.
        server.publish("2.10.0", "- Faster reconnect\n- Fixed chat scrolling", apk)
        start().use { scenario ->
            waitForText(context.getString(R.string.update_available_title, "2.10.0"))
            compose.onNodeWithText("• Faster reconnect").assertIsDisplayed()
            scenario.onActivity { screenshotDialog("update-offer") }
            compose.onNodeWithText(context.getString(R.string.update_download)).performClick()
            // Waits until the app has started an activity and reads that intent without consuming
            // it, which is the installer intent for the downloaded file.
            val install = scenario.waitFor { shadowOf(it).peekNextStartedActivity() }
            // The expected file is named after the published version, in the updates folder of the
            // cache directory.
            val file = File(context.cacheDir, "updates/GreenTeaSpeak-2.10.0.apk")
            assertEquals("application/vnd.android.package-archive", install.type)
            // The URI must come from the <package>.fileprovider authority, so that the installer
            // can open a file kept in the app's private cache.
            assertEquals(FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file), install.data)
            assertArrayEquals(apk, file.readBytes())
        }
    }

    @Test
    fun sameVersionSaysUpToDate() {
        // Publishing the running version means the server has nothing newer to offer.
        server.publish(AppVersion.name, "- this build", apk)
        start().use { scenario ->
            // the automatic check at start stays silent; the check from Settings (once that one is done) says so
            scenario.waitFor { it.settingsViewModel.appUpdate.value.takeIf { server.requests.isNotEmpty() && it == AppUpdateUiState.Idle } }
            // Changes screens by writing the activity's screen state directly rather than by
            // navigating through the UI.
            scenario.onActivity { it.screenState!!.value = AppScreen.Settings }
            compose.onNodeWithText(context.getString(R.string.settings_check_app_update)).performScrollTo().performClick()
            val upToDate = context.getString(R.string.update_up_to_date, AppVersion.name)
            // Polls until the latest toast carries exactly the up-to-date text for the running
            // version.
            scenario.waitFor { ShadowToast.getTextOfLatestToast().takeIf { it == upToDate } }
        }
    }

    @Test
    fun dismissedVersionIsNotOfferedAgain() {
        server.publish("2.10.0", "- Faster reconnect", apk)
        start().use {
            waitForText(context.getString(R.string.update_available_title, "2.10.0"))
            compose.onNodeWithText(context.getString(R.string.update_skip)).performClick()
        }
        // six hours later: the next start checks again
        context.getSharedPreferences("gts_app_updates", 0).edit().remove("last_check_ms").commit()
        // Removing last_check_ms above clears the wait between automatic checks, so the second
        // start queries again, and counting requests first lets the wait below tell the new check
        // from the earlier one.
        val checks = server.requests.size
        start().use { scenario ->
            scenario.waitFor { it.settingsViewModel.appUpdate.value.takeIf { server.requests.size > checks && it == AppUpdateUiState.Idle } }
            compose.onNodeWithText(context.getString(R.string.update_available_title, "2.10.0")).assertDoesNotExist()
        }
    }

    @Test
    fun whatsNewShowsOnce() {
        val title = context.getString(R.string.whats_new_title, AppVersion.name)
        start(whatsNewSeen = false).use {
            compose.onNodeWithText(title).assertIsDisplayed()
            compose.onNodeWithText("• Settings restored to classic list layout").assertIsDisplayed()
            compose.onNodeWithText(context.getString(R.string.dialog_ok)).performClick()
            compose.onNodeWithText(title).assertDoesNotExist()
        }
        // This start also passes false, so only what the first start recorded can keep the dialog
        // away.
        start(whatsNewSeen = false).use { compose.onNodeWithText(title).assertDoesNotExist() }
    }

    @Test
    fun versionRules() {
        val api = AppUpdateApi()
        // 2.10.0 ranks above 2.9.9, so the parts are compared as numbers and not as text.
        assertTrue(AppUpdateApi.isNewer("2.10.0", "2.9.9"))
        assertTrue(AppUpdateApi.compareVersions("2.9.9", "2.9.9") == 0)
        // A lettered version ranks below the bare one, and later letters rank above earlier ones:
        // 2.7.2a < 2.7.2b < 2.7.2.
        assertTrue(AppUpdateApi.isNewer("2.7.2", "2.7.2b") && AppUpdateApi.isNewer("2.7.2b", "2.7.2a"))
        // Normalizing trims surrounding whitespace but rejects a leading v, returning null for it.
        assertEquals("2.7.2b", AppUpdateApi.normalizeVersion(" 2.7.2b "))
        assertNull(AppUpdateApi.normalizeVersion("v2.9.9"))
        // A pointer body that holds no version string parses to null.
        assertNull(api.parseLatestPointer("latest\n"))
        // The parent link is skipped, an absolute href counts by its version segment, and the
        // highest version wins, here 2.10.0 over 2.9.9.
        val listing = """<a href="../">../</a> <a href="2.9.9/">2.9.9/</a> <a href="/client/android/2.10.0/">x</a>"""
        assertEquals("2.10.0", api.parseDirectoryListing(listing)!!.versionName)
        // A suffixed directory such as 2.10.0-beta does not win over the plain 2.10.0.
        assertEquals("2.10.0", api.parseDirectoryListing("""<a href="2.10.0/">x</a> <a href="2.10.0-beta/">y</a>""")!!.versionName)
        assertNull(api.sanitizeApkUrl("http://repo.updates.example/client/android/2.10.0/GreenTeaSpeak.apk"))
        assertNull(api.sanitizeApkUrl("https://127.0.0.1/client/android/2.10.0/GreenTeaSpeak.apk"))
    }

    /** The dialog has a window of its own, which screenshot(activity, name) does not draw. */
    private fun screenshotDialog(name: String) {
        // getLatestDialog gives the dialog that was shown last, and the bitmap takes that dialog
        // window's size, not the screen's.
        val view = ShadowDialog.getLatestDialog().window!!.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/screenshots/$name.png").apply { parentFile!!.mkdirs() }.outputStream()
            .use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}

/**
 * AndroidViewModelFactory keeps the first test's Application in a static, and FileProvider its data directory;
 * each Robolectric test has its own.
 */
fun freshViewModelFactory() {
    // With the static cleared by reflection, the next ViewModel lookup creates a factory bound to
    // the current Application, and emptying the FileProvider cache makes the authority resolve
    // paths against this test's data directory.
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
}
