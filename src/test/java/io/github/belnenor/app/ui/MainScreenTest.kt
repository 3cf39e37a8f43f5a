/*
 * Drives MainActivity's main screen against a local StandInServer: adding, editing, deleting and
 * reordering saved servers, connecting and cancelling, opening a session from a link, closing tabs
 * and marking a favourite contact. Each test seeds the SavedServersRepository, launches the
 * activity through launch() and closes the scenario with use. Connecting goes through the voice
 * service, whose started-service intents the test delivers itself with deliverServiceCommands()
 * before waiting on the phase in the service state. Results are read both from the screen and from
 * the view model's flows inside onActivity.
 */
package io.github.belnenor.app.ui

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import io.github.belnenor.app.AppVersion
import io.github.belnenor.app.DialogLayoutIdling
import io.github.belnenor.app.MainActivity
import io.github.belnenor.app.R
import io.github.belnenor.app.freshViewModelFactory
import io.github.belnenor.app.screenshot
import io.github.belnenor.app.screenshotWithDialog
import io.github.belnenor.app.service.TeamSpeakService
import io.github.belnenor.app.settings.SavedServer
import io.github.belnenor.app.settings.SavedServersRepository
import io.github.belnenor.app.update.AppUpdateStore
import io.github.belnenor.protocol.ConnectionPhase
import java.net.DatagramSocket
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.ts3server.StandInServer

/** The main screen through MainActivity: saved servers, connecting to the stand-in server, links and tabs. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class MainScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = RuntimeEnvironment.getApplication()
    private val server = StandInServer(0, 0, Path.of("stubs/server/channels.txt"))
    private val repository by lazy { SavedServersRepository(app) }
    private lateinit var service: ServiceController<TeamSpeakService>

    private fun text(id: Int) = app.getString(id)

    @Before fun start() {
        DialogLayoutIdling.register()
        freshViewModelFactory()
        server.start()
        service = Robolectric.buildService(TeamSpeakService::class.java).create()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, TeamSpeakService::class.java), service.get().onBind(null))
        AppUpdateStore(app).apply { markWelcomeGateCompleted(); markTutorialCompleted(); markWhatsNewShown(AppVersion.name) }
    }

    @After fun stop() {
        // No scenario is held here: each test closes its own through use.
        service.destroy()
        server.stop()
    }

    private fun launch(vararg saved: SavedServer, intent: Intent = Intent(app, MainActivity::class.java)): ActivityScenario<MainActivity> {
        // Every entry is stored before launch, so the list is already filled when the activity
        // starts.
        runBlocking { saved.forEach { repository.upsert(it) } }
        return ActivityScenario.launch(intent)
    }

    /**
     * Points at the local server by default and sets no privilege key.
     */
    private fun standIn(name: String = "Stand-in", port: Int = server.port) = SavedServer(name = name, host = "127.0.0.1", port = port, nickname = "Alice")

    /** Runs the commands the app started the voice service with, as Android would. */
    private fun deliverServiceCommands() {
        compose.waitForIdle()
        // Returns once nextStartedService gives null, so any number of queued commands are run in
        // order.
        while (true) service.withIntent(shadowOf(app).nextStartedService ?: return).startCommand(0, 0)
    }

    private fun awaitPhase(phase: ConnectionPhase) =
        compose.waitUntil(10_000) { service.get().mutableState.value.status.phase == phase }

    /** Saving and deleting go through the view model's coroutines, so the list changes a moment later. */
    private fun awaitText(text: String) = compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Each saved row has a button with the reorder description that opens its menu; row counts
     * from the top.
     */
    private fun openMenu(row: Int) = compose.onAllNodesWithContentDescription(text(R.string.favorites_reorder))[row].performClick()

    private fun ActivityScenario<MainActivity>.savedNames(): List<String> {
        var names = emptyList<String>()
        // Read inside onActivity, on the main thread, from the view model's saved-servers value.
        onActivity { names = it.mainViewModel.savedServers.value.map { s -> s.name } }
        return names
    }

    @Test fun addServerIsListedAndEmptyHostRefused() {
        launch().use { scenario ->
            compose.onNodeWithText(text(R.string.favorites_add)).performClick()
            // Saving with no host is refused and the host error is shown.
            compose.onNodeWithText(text(R.string.favorites_save)).performClick()
            compose.onNodeWithText(text(R.string.server_host_error)).assertExists()
            compose.onNodeWithText(text(R.string.favorites_name_label)).performTextReplacement("Stand-in")
            // Host and port go in one field as host:port.
            compose.onNodeWithText(text(R.string.server_host_label)).performTextReplacement("127.0.0.1:${server.port}")
            compose.waitForIdle()
            scenario.onActivity { screenshotWithDialog(it, "main-editor") }
            compose.onNodeWithText(text(R.string.favorites_save)).performClick()
            awaitText("Stand-in")
            // The row's subtitle starts with host:port and a separator.
            compose.onNodeWithText("127.0.0.1:${server.port} · ", substring = true).assertExists()
            scenario.onActivity { screenshot(it, "main-list") }
        }
    }

    @Test fun editRenamesTheServer() {
        launch(standIn()).use { scenario ->
            openMenu(0)
            compose.onNodeWithText(text(R.string.favorites_edit)).performClick()
            compose.onNodeWithText(text(R.string.favorites_name_label)).performTextReplacement("Renamed")
            compose.onNodeWithText(text(R.string.favorites_save)).performClick()
            awaitText("Renamed")
            // The rename must reach the view model's saved list, not only the screen.
            assertEquals(listOf("Renamed"), scenario.savedNames())
        }
    }

    @Test fun deleteRemovesTheServer() {
        launch(standIn("A"), standIn("B")).use { scenario ->
            openMenu(0)
            compose.onNodeWithText(text(R.string.favorites_delete)).performClick()
            // A is the first row, so openMenu(0) deletes it.
            compose.onNodeWithText("A").assertDoesNotExist()
            assertEquals(listOf("B"), scenario.savedNames())
        }
    }

    @Test fun moveUpReordersTheServers() {
        launch(standIn("A"), standIn("B")).use { scenario ->
            openMenu(1)
            // The second row, B, moves above the first.
            compose.onNodeWithText(text(R.string.favorites_move_up)).performClick()
            // Waits, since the reorder reaches the list a moment later.
            compose.waitUntil { scenario.savedNames() == listOf("B", "A") }
        }
    }

    @Test fun connectShowsTheConnectedScreen() {
        launch(standIn()).use { scenario ->
            compose.onNodeWithText("Stand-in").performClick()
            deliverServiceCommands()
            awaitPhase(ConnectionPhase.CONNECTED)
            awaitText("Lobby")
            scenario.onActivity { screenshot(it, "main-connected") }
        }
    }

    @Test fun cancelStopsTheAttempt() {
        // A bound DatagramSocket that the test never reads or answers gives a port where the
        // attempt stays CONNECTING until cancelled; use closes it afterwards.
        DatagramSocket().use { silent ->
            launch(standIn("Silent", silent.localPort)).use {
                compose.onNodeWithText("Silent").performClick()
                deliverServiceCommands()
                awaitPhase(ConnectionPhase.CONNECTING)
                compose.onNodeWithText(text(R.string.cancel)).performClick()
                // Commands queued after the cancel are delivered before waiting for DISCONNECTED.
                deliverServiceCommands()
                awaitPhase(ConnectionPhase.DISCONNECTED)
            }
        }
    }

    @Test fun linkOpensASession() {
        // The link carries host, port and a nickname query; launching the activity with it
        // connects without a tap.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("gts2server://127.0.0.1:${server.port}?nickname=Bob")).setClass(app, MainActivity::class.java)
        launch(intent = link).use { scenario ->
            deliverServiceCommands()
            awaitPhase(ConnectionPhase.CONNECTED)
            // The own participant's nickname must be the one from the link.
            assertEquals("Bob", service.get().mutableState.value.snapshot.let { s -> s.participants.first { it.id == s.ownClientId }.nickname })
            // The session is named host:port, since the link gives no name.
            scenario.onActivity { assertEquals(listOf("127.0.0.1:${server.port}"), it.mainViewModel.openServerSessions.value.map { s -> s.name }) }
        }
    }

    @Test fun tabsLeaveOneAndSwitchToAnother() {
        // Two open sessions are persisted before launch, so the activity starts with both tabs.
        runBlocking { repository.persistOpenSessions(listOf(standIn("Tab A", 1), standIn("Tab B"))) }
        launch().use { scenario ->
            compose.onAllNodesWithContentDescription("Close server tab")[0].performClick()
            compose.onNodeWithText("Tab A").assertDoesNotExist()
            // A touch misses the tab that just slid into the closed one's place under Robolectric.
            compose.onNodeWithText("Tab B").performSemanticsAction(SemanticsActions.OnClick)
            deliverServiceCommands()
            awaitPhase(ConnectionPhase.CONNECTED)
            // Only Tab B stays open once its connection is up.
            scenario.onActivity { assertEquals(listOf("Tab B"), it.mainViewModel.openServerSessions.value.map { s -> s.name }) }
        }
    }

    @Test fun favouriteContactIsAddedAndRemoved() {
        launch(standIn()).use { scenario ->
            compose.onNodeWithText("Stand-in").performClick()
            deliverServiceCommands()
            awaitPhase(ConnectionPhase.CONNECTED)
            awaitText("Lobby")
            // The header's star button has no description: it is the button left of the audio-device one.
            val audio = compose.onNode(hasContentDescription(text(R.string.select_audio_device).substringBefore("%"), substring = true)).fetchSemanticsNode().boundsInRoot
            // Picks the clickable node whose right edge meets the audio button's left edge on the
            // same top line.
            compose.onNode(hasClickAction() and SemanticsMatcher("left of it") { it.boundsInRoot.right == audio.left && it.boundsInRoot.top == audio.top }).performClick()
            compose.onNodeWithText(text(R.string.contacts_favorites_title)).assertExists()
            // Reads the favourite nicknames from the view model on the main thread.
            fun favourites(): List<String> { var names = emptyList<String>(); scenario.onActivity { names = it.mainViewModel.favoriteContacts.value.map { c -> c.nickname } }; return names }
            // The dialog's row, not the channel tree's.
            compose.onAllNodesWithText("Alice").onLast().performClick()
            // Tapping the dialog's row adds Alice; the next tap on it removes her.
            compose.waitUntil { favourites() == listOf("Alice") }
            compose.onAllNodesWithText("Alice").onLast().performClick()
            compose.waitUntil { favourites().isEmpty() }
        }
    }
}
