/*
 * Launches MainActivity in a 360×640 dp window and drives the settings screen and the first-run
 * flow: a switch kept across relaunches, the rotation dialog, key capture, the third-party
 * password, identity profiles with export and import, the welcome gate and the tutorial. Each test
 * snapshots the settings before it runs and writes that snapshot back afterwards, because the
 * settings store lives as long as the process. Results of background work are awaited with until,
 * which idles the main looper on every poll, because work posted to the main thread runs only
 * then. launchSettings sets the first-run marks before each launch that must skip those screens.
 */
package io.github.belnenor.app

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.WindowManager
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import io.github.belnenor.app.settings.AppSettingsRepository
import io.github.belnenor.app.update.AppUpdateStore
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The settings screen, identities, welcome gate and tutorial, through MainActivity. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class SettingsTest {
    /**
     * An empty rule, because ActivityScenario launches the activity; the rule only finds and
     * drives its Compose nodes.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Its marks decide which first-run screens a launch shows, so tests set them before launching.
     */
    private val store = AppUpdateStore(context)

    // The settings DataStore outlives a test (one instance per process): each test leaves it as it found it.
    private val before = AppSettingsRepository(context).currentBlocking()

    @Before
    fun setUp() {
        // Each test starts with its own view model factory.
        freshViewModelFactory()
        DialogLayoutIdling.register()
    }

    /** Also leaves the view model factory to the next test's Application. */
    @After
    fun restore() {
        // Writes back the whole snapshot, which undoes every field a test changed.
        runBlocking { AppSettingsRepository(context).update { before } }
        freshViewModelFactory()
    }

    private fun text(id: Int, vararg args: Any) = context.getString(id, *args)

    /** Past the first run (welcome gate, tutorial, what's new), then Settings. */
    private fun launchSettings(): ActivityScenario<MainActivity> {
        // All three marks are set before launch so that no first-run screen covers the settings
        // button.
        store.markWelcomeGateCompleted()
        store.markTutorialCompleted()
        store.markWhatsNewShown(AppVersion.name)
        // also opens settings once the activity is up; the caller closes the scenario with use.
        return ActivityScenario.launch(MainActivity::class.java).also { openSettings() }
    }

    /**
     * Settings opens from the icon whose content description is the settings title.
     */
    private fun openSettings() = compose.onNodeWithContentDescription(text(R.string.settings_title)).performClick()

    /** Runs what background work posted to the main thread until [condition] holds (5 s at most). */
    private fun until(condition: () -> Boolean) = compose.waitUntil(5000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    /**
     * Scrolls first, because rows below the window cannot be clicked; fails if no node has this
     * text.
     */
    private fun row(id: Int): SemanticsNodeInteraction = compose.onNodeWithText(text(id)).performScrollTo()

    private fun ActivityScenario<MainActivity>.activity(): MainActivity {
        var activity: MainActivity? = null
        onActivity { activity = it }
        return activity!!
    }

    @Test
    fun switchPersistsAcrossRestart() {
        launchSettings().use { scenario ->
            compose.waitForIdle()
            // Taken before the toggle, so the screenshot shows the settings as they were stored.
            scenario.onActivity { screenshot(it, "settings") }
            row(R.string.settings_keep_screen_on).performClick()
            // The switch writes in the background; the view model must hold the new value before
            // the first activity closes, so the second launch reads it.
            until { scenario.activity().settingsViewModel.settings.value.keepScreenOn }
        }
        launchSettings().use { scenario ->
            compose.onNode(hasText(text(R.string.settings_keep_screen_on)) and isToggleable()).performScrollTo().assertIsOn()
            // The stored value reaches the new window as FLAG_KEEP_SCREEN_ON.
            val flags = scenario.activity().window.attributes.flags
            assertTrue(flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        }
    }

    @Test
    fun choiceDialogChangesScreenRotation() {
        launchSettings().use { scenario ->
            row(R.string.settings_screen_rotation).performClick()
            // Found while the dialog is open, then clicked after the screenshot.
            val landscape = compose.onNodeWithText(text(R.string.settings_orientation_landscape)).assertExists()
            scenario.onActivity { screenshotWithDialog(it, "settings-rotation-dialog") }
            landscape.performClick()
            // The choice takes effect as the activity's requested orientation.
            until { scenario.activity().requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE }
            // The row now shows the chosen option's text; performScrollTo fails if it is missing.
            row(R.string.settings_orientation_landscape)
        }
    }

    @Test
    fun capturedKeyIsStoredAndSwapsOnConflict() {
        launchSettings().use { scenario ->
            val settings = scenario.activity().settingsViewModel.settings
            // Volume Down starts as the mute key, so capturing it for push-to-talk causes a
            // conflict.
            assertEquals(KeyEvent.KEYCODE_VOLUME_DOWN, settings.value.muteKeyCode)
            row(R.string.settings_ptt_key).performClick()
            compose.onNodeWithText(text(R.string.settings_key_capture_hint)).assertExists()
            // The key goes through the activity while the capture hint is shown.
            scenario.onActivity { it.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)) }
            until { settings.value.pttKeyCode == KeyEvent.KEYCODE_VOLUME_DOWN }
            // On the conflict the keys swap: mute moves to Volume Up, with its label, instead of
            // both keys being Volume Down.
            assertEquals(KeyEvent.KEYCODE_VOLUME_UP, settings.value.muteKeyCode)
            assertEquals("Volume Up", settings.value.muteKeyLabel)
            // A captured key closes the hint.
            compose.onNodeWithText(text(R.string.settings_key_capture_hint)).assertDoesNotExist()
        }
    }

    @Test
    fun thirdPartyUnlockRefusesWrongPassword() {
        launchSettings().use { scenario ->
            row(R.string.settings_third_party).performClick()
            // The lower-case entry is refused, and the setting stays off.
            compose.onNodeWithText(text(R.string.password)).performTextReplacement("gts")
            compose.onNodeWithText(text(R.string.dialog_ok)).performClick()
            compose.onNodeWithText(text(R.string.settings_third_party_wrong_password)).assertExists()
            assertFalse(scenario.activity().settingsViewModel.settings.value.thirdPartySoftwareEnabled)
            // The same letters in upper case with spaces around them are accepted, so the check
            // trims the input but is case-sensitive.
            compose.onNodeWithText(text(R.string.password)).performTextReplacement(" GTS ")
            compose.onNodeWithText(text(R.string.dialog_ok)).performClick()
            until { scenario.activity().settingsViewModel.settings.value.thirdPartySoftwareEnabled }
        }
    }

    @Test
    fun identityIsCreatedSelectedExportedAndImported() {
        launchSettings().use { scenario ->
            val activity = scenario.activity()
            row(R.string.settings_identity_manager).performClick()
            val create = compose.onNodeWithText(text(R.string.settings_identity_create))
            val identity = { n: Int -> text(R.string.identity_profile_label, n) }
            // substring, because the selected profile's label has a ✓ in front of it.
            fun shown(label: String) = until { compose.onAllNodes(hasText(label, substring = true)).fetchSemanticsNodes().isNotEmpty() }
            create.performClick()
            // The first profile created is selected at once.
            shown("✓ ${identity(1)}")
            create.performClick()
            shown(identity(2))
            // Clicking the second profile selects it, and its label gains the ✓.
            compose.onNodeWithText(identity(2), substring = true).performClick()
            shown("✓ ${identity(2)}")
            compose.onNodeWithText(text(R.string.close)).performClick()

            // The vault keys profiles by server endpoint; export and import both work on the
            // current one.
            val (host, port) = activity.currentIdentityEndpoint()
            val selected = runBlocking { activity.identityVault.selectedMaterial(host, port) }
            val file = File(context.cacheDir, "identity.ini")
            row(R.string.settings_identity_export).performClick()
            // The export's document request is answered with a URI to a file in the cache
            // directory.
            answerDocumentRequest(activity, Uri.fromFile(file))
            until { file.length() > 0 }
            // The file holds exactly the selected profile's material.
            assertEquals(selected, file.readText())

            row(R.string.settings_identity_import).performClick()
            answerDocumentRequest(activity, Uri.fromFile(file))
            // Importing that file adds a third profile, which becomes selected and has the same
            // material as the exported one.
            until { runBlocking { activity.identityVault.listProfilesForServer(host, port) }.size == 3 }
            val profiles = runBlocking { activity.identityVault.listProfilesForServer(host, port) }
            assertEquals(identity(3), profiles.single { it.selected }.label)
            assertEquals(selected, runBlocking { activity.identityVault.selectedMaterial(host, port) })
        }
    }

    @Test
    fun welcomeGateShowsOnce() {
        // Only what's new is marked, so the welcome gate shows on this launch.
        store.markWhatsNewShown(AppVersion.name)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText(text(R.string.welcome_continue)).performClick()
            compose.onNodeWithText(text(R.string.welcome_login)).assertDoesNotExist()
        }
        // A second launch must not show the gate again.
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText(text(R.string.welcome_continue)).assertDoesNotExist()
        }
    }

    @Test
    fun tutorialCompletesAndReplays() {
        store.markWelcomeGateCompleted()
        store.markWhatsNewShown(AppVersion.name)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText(text(R.string.tutorial_welcome_title)).assertExists()
            // Seven Next clicks lead from the welcome page to the forum inbox page, which ends
            // with Done.
            repeat(7) { compose.onNodeWithText(text(R.string.tutorial_next)).performClick() }
            compose.onNodeWithText(text(R.string.tutorial_forum_inbox_title)).assertExists()
            compose.onNodeWithText(text(R.string.tutorial_done)).performClick()
            compose.onNodeWithText(text(R.string.tutorial_forum_inbox_title)).assertDoesNotExist()
            assertTrue(store.isTutorialCompleted())

            openSettings()
            // Replaying from settings reopens the tutorial at its first page, and Skip closes it.
            row(R.string.settings_tutorial).performClick()
            compose.onNodeWithText(text(R.string.tutorial_welcome_title)).assertExists()
            compose.onNodeWithText(text(R.string.tutorial_skip)).performClick()
            compose.onNodeWithText(text(R.string.tutorial_welcome_title)).assertDoesNotExist()
        }
    }

    /** Returns [uri] to the document picker (create or open) the activity just started. */
    private fun answerDocumentRequest(activity: Activity, uri: Uri) {
        // Lets the click's request reach the activity shadow first.
        compose.waitForIdle()
        val request = shadowOf(activity).nextStartedActivityForResult
        // Delivered as if the picker had returned RESULT_OK with the URI as its data.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
    }
}
