/*
 * Drives MainActivity against a local StandInServer through Robolectric and the Compose test rule,
 * checking the connected screen's action bar: channel and private chat, whisper lists, channel
 * files, voice recording and the push-to-talk button. Setup binds the activity to a
 * TeamSpeakService built by a ServiceController, saves one server entry, taps it and hands each
 * started-service intent to that controller, then waits until the service state is CONNECTED with
 * a current channel. Tests act through the UI and assert on the service state, on the binder, or
 * on what a second session client named Bob receives. The await and until helpers poll for up to
 * 15 seconds, since server traffic lands asynchronously.
 */
package io.github.belnenor.app.ui

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.media.AudioRecord
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import io.github.belnenor.app.AppVersion
import io.github.belnenor.app.DialogLayoutIdling
import io.github.belnenor.app.MainActivity
import io.github.belnenor.app.R
import io.github.belnenor.app.freshViewModelFactory
import io.github.belnenor.app.screenshotWithDialog
import io.github.belnenor.app.service.TeamSpeakService
import io.github.belnenor.app.settings.AppSettingsRepository
import io.github.belnenor.app.settings.SavedServer
import io.github.belnenor.app.settings.SavedServersRepository
import io.github.belnenor.app.update.AppUpdateStore
import io.github.belnenor.protocol.ChatMessage
import io.github.belnenor.protocol.ChatTargetMode
import io.github.belnenor.protocol.ConnectionPhase
import io.github.belnenor.protocol.ConnectionStatus
import io.github.belnenor.protocol.ServerConfig
import io.github.belnenor.protocol.SessionSnapshot
import io.github.belnenor.protocol.Ts3IdentityCodec
import io.github.belnenor.protocol.Ts3SessionListener
import io.github.belnenor.protocol.Ts3jSessionClient
import io.github.belnenor.protocol.VoiceFrame
import java.io.File
import java.nio.file.Path
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.math.sin
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAudioRecord
import stubs.ts3server.StandInServer

/** The action bar and its dialogs (chat, whisper lists, files, recording, push-to-talk) through MainActivity on the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class ConnectedControlsTest {
    /**
     * An empty rule: ActivityScenario launches MainActivity in start(), and the rule only finds
     * and drives its Compose nodes.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val server = StandInServer(0, 0, Path.of("stubs/server/channels.txt"))
    private lateinit var service: ServiceController<TeamSpeakService>
    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var activity: MainActivity
    /**
     * Null until a test calls bob(), so stop() closes the second client only when one was made.
     */
    private var bob: Ts3jSessionClient? = null
    /**
     * Filled by Bob's onTextMessage callback and read with poll timeouts, so a missing message
     * ends the wait instead of blocking forever.
     */
    private val bobHears = LinkedBlockingQueue<ChatMessage>()
    /**
     * The activity's binder to the service; the !! throws if the activity has not bound yet.
     */
    private val binder get() = activity.serviceBinder!!
    /**
     * A getter, so each read fetches the service's latest state rather than a value captured once.
     */
    private val state get() = service.get().mutableState.value

    /** MainActivity, connected as Server Admin to the stand-in server by a tap on its saved entry. */
    @Before fun start() {
        DialogLayoutIdling.register()
        freshViewModelFactory()
        server.start()
        service = Robolectric.buildService(TeamSpeakService::class.java).create()
        // Makes bindService from the app return this controller's binder, so the activity talks to
        // the same service instance that startCommand is later run on.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, TeamSpeakService::class.java), service.get().onBind(null))
        AppUpdateStore(app).apply { markWelcomeGateCompleted(); markTutorialCompleted(); markWhatsNewShown(AppVersion.name) }
        // The entry uses the server's actual port and carries the privilege key, so the tap below
        // connects Alice with it.
        runBlocking { SavedServersRepository(app).upsert(SavedServer(name = "Stand-in", host = "127.0.0.1", port = server.port, nickname = "Alice", privilegeKey = "adminkey123")) }
        scenario = ActivityScenario.launch(MainActivity::class.java)
        scenario.onActivity { activity = it }
        // More than one clickable node can carry this text; the last one is tapped.
        compose.onAllNodes(hasText("Stand-in") and hasClickAction()).onLast().performClick()
        compose.waitForIdle()
        // Robolectric records started-service intents rather than running them, so each queued
        // intent is fed to startCommand until nextStartedService returns null.
        while (true) service.withIntent(shadowOf(app).nextStartedService ?: break).startCommand(0, 0)
        // Waits for a current channel as well as the CONNECTED phase, because tests read
        // currentChannelId right away.
        await { state.status.phase == ConnectionPhase.CONNECTED && state.snapshot.currentChannelId != null }
        // Lobby on screen means the channel tree has been drawn.
        until("Lobby")
    }

    @After fun stop() {
        bob?.close()
        scenario.close()
        service.destroy()
        server.stop()
        // Clears the audio source set by the push-to-talk test so it does not carry into later
        // tests.
        ShadowAudioRecord.clearSource()
    }

    /**
     * Polls every 20 ms, running the main looper's pending work each time so callbacks posted to
     * the main thread can change the state; after 15 s of wall time it fails with the current
     * state in the message.
     */
    private fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out: $state")
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * Waits up to 15 s for any node whose text contains the string; a substring match, so
     * formatted messages can be found by part.
     */
    private fun until(text: String) = compose.waitUntil(15_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    private fun text(id: Int, vararg args: Any) = app.getString(id, *args)

    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    /** Bob, a second client in Alice's channel; what he is sent lands in [bobHears]. */
    private fun bob(): Int {
        // Updated by the listener below; the await reads it to learn Bob's client id.
        var snapshot = SessionSnapshot()
        bob = Ts3jSessionClient().apply {
            connect(ServerConfig("127.0.0.1", server.port, "Bob"), Ts3IdentityCodec.generate(8), object : Ts3SessionListener {
                override fun onStatusChanged(status: ConnectionStatus) = Unit
                override fun onSnapshotChanged(s: SessionSnapshot) { snapshot = s }
                override fun onTextMessage(message: ChatMessage) { bobHears += message }
                override fun onVoiceFrame(frame: VoiceFrame) = Unit
            })
        }
        // Done when Bob knows his own id and Alice's snapshot lists that id, so both sides see
        // each other before the test goes on.
        await { snapshot.ownClientId != null && state.snapshot.participants.any { it.id == snapshot.ownClientId } }
        return snapshot.ownClientId!!
    }

    @Test fun channelMessageReachesASecondClientAndItsReplyShows() {
        bob()
        // Bob speaks first, so Alice has exactly one unread message before the chat is opened.
        bob!!.sendTextMessage(ChatTargetMode.CHANNEL, state.snapshot.currentChannelId!!, "anyone here?")
        await { state.chat.unreadCount == 1 }
        compose.onNodeWithContentDescription(text(R.string.chat_open)).performClick()
        // Opening the chat marks what was there as read.
        await { state.chat.unreadCount == 0 }
        compose.onNodeWithText(text(R.string.chat_hint)).performTextInput("hello Bob")
        click(text(R.string.chat_send))
        // poll gives null after 10 s with nothing queued, which ends the sequence, so a missing
        // message fails the assert instead of hanging.
        assertTrue(generateSequence { bobHears.poll(10, TimeUnit.SECONDS) }.any { it.message == "hello Bob" }) // after his own
        bob!!.sendTextMessage(ChatTargetMode.CHANNEL, state.snapshot.currentChannelId!!, "hi Alice, see https://example.org")
        until("hi Alice")
        scenario.onActivity { screenshotWithDialog(it, "chat") }
        click(text(R.string.cancel)) // what came in while the chat was open is read
        await { state.chat.unreadCount == 0 }
    }

    @Test fun privateChatOpensAndCloses() {
        val bobId = bob()
        until("Bob")
        // Tapping a client's name opens a private chat with him.
        compose.onNodeWithText("Bob").performClick()
        until(text(R.string.chat_private_with, "Bob"))
        // Bob sends to Alice's own client id, so the message lands in the private tab.
        bob!!.sendTextMessage(ChatTargetMode.PRIVATE, state.snapshot.ownClientId!!, "psst")
        until("psst")
        compose.onNodeWithContentDescription(text(R.string.chat_close_private, "Bob")).performClick()
        // Closing drops Bob's tab and falls back to channel mode.
        await { state.chat.openPrivateChats.none { it.clientId == bobId } && state.chat.activeMode == ChatTargetMode.CHANNEL }
    }

    @Test fun whisperListIsMadeFromAClientActivatedAndCleared() {
        bob()
        until("Bob")
        // The long press opens the client's menu, from which a new list named Team is created with
        // Bob in it.
        compose.onNodeWithText("Bob").performTouchInput { longClick() }
        click(text(R.string.whisper_lists_add))
        click(text(R.string.whisper_lists_new))
        compose.onNodeWithText(text(R.string.whisper_lists_name_label)).performTextInput("Team")
        click(text(R.string.dialog_ok))
        // Read through the binder: singleOrNull gives null for zero or several lists or entries,
        // so the wait holds until exactly one list holding only Bob is stored.
        await { runBlocking { binder.loadWhisperLists() }.singleOrNull()?.entries?.singleOrNull()?.label == "Bob" }
        click(text(R.string.whisper_lists_open))
        until("Team")
        click("Team")
        // Picking the list makes it the active whisper target; clearing sets it back to null.
        await { state.activeWhisperLabel == "Team" }
        click(text(R.string.whisper_clear))
        await { state.activeWhisperLabel == null }
    }

    @Test fun fileUploadsListsDownloadsAndDeletesAndAFolderIsMade() {
        // Long-pressing the channel opens its menu; the files dialog lists the channel's root,
        // which already holds readme.txt.
        compose.onNodeWithText("Lobby").performTouchInput { longClick() }
        click(text(R.string.channel_files))
        until("readme.txt")
        scenario.onActivity { screenshotWithDialog(it, "files") }
        // Written before the upload tap so the picked Uri points at a real file.
        val picked = File(app.cacheDir, "notes.txt").apply { writeText("meeting at 8") }
        click(text(R.string.channel_files_upload))
        // The upload button starts a picker for result; the test answers it with RESULT_OK and the
        // file's Uri as a user's pick would.
        scenario.onActivity { a ->
            val pick = shadowOf(a).nextStartedActivityForResult
            shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        }
        until(text(R.string.channel_files_uploaded, "notes.txt"))
        click("notes.txt")
        // Tapping the uploaded file leads to the share-saved action.
        until(text(R.string.channel_files_share_saved))
        click(text(R.string.channel_files_share_saved))
        // Sharing starts a chooser; the send intent sits in its EXTRA_INTENT and the file Uri in
        // that intent's EXTRA_STREAM.
        val shared = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val uri = shared.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The Uri comes from the app's FileProvider, whose authority is the package name plus
        // .fileprovider.
        assertEquals("${app.packageName}.fileprovider", uri.authority)
        assertTrue(uri.path!!.endsWith("/notes.txt"))
        // Only the delete button inside the notes.txt row is tapped; the next click on the same
        // label confirms.
        compose.onNode(hasContentDescription(text(R.string.channel_files_delete)) and hasAnyAncestor(hasText("notes.txt", substring = true))).performClick()
        click(text(R.string.channel_files_delete))
        until(text(R.string.channel_files_deleted, "notes.txt"))
        click(text(R.string.channel_files_create_folder))
        compose.onNodeWithText(text(R.string.channel_files_folder_name)).performTextInput("Maps")
        // The label is on both the opening button and the dialog's confirm button; the last node
        // is the confirm.
        compose.onAllNodes(hasText(text(R.string.channel_files_create_folder))).onLast().performClick()
        until(text(R.string.channel_files_folder_created))
        // Checked on the server through the binder: the root of channel 1 must hold a directory
        // named Maps.
        assertTrue(runBlocking { binder.listChannelFiles(1, "/") }.any { it.name == "Maps" && it.isDirectory })
    }

    @Test fun recordingIsShared() {
        // The button can sit outside the visible part of the bar, so it is scrolled to before the
        // tap.
        compose.onNodeWithContentDescription(text(R.string.record_voice)).performScrollTo().performClick()
        click(text(R.string.record_voice_self))
        await { state.recordingActive }
        compose.onNodeWithContentDescription(text(R.string.record_voice_stop)).performScrollTo().performClick()
        until(text(R.string.record_voice_saved))
        click(text(R.string.record_voice_share))
        val shared = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The shared intent declares WAV audio and streams the file named by lastRecordingPath.
        assertEquals("audio/x-wav", shared.type)
        assertTrue(shared.getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString().endsWith(File(state.lastRecordingPath!!).name))
    }

    @Test fun pushToTalkPressAndReleaseChangeTransmitting() {
        // Replaces the microphone with a generator: each read sleeps len/48 ms, e.g. 960 samples
        // take 20 ms, pacing reads as a 48 kHz source would, and fills the buffer with a sine of
        // amplitude 8000, which fits in a Short.
        ShadowAudioRecord.setSourceProvider { _: AudioRecord ->
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInShortArray(buf: ShortArray, off: Int, len: Int, blocking: Boolean): Int {
                    Thread.sleep(len / 48L)
                    for (i in 0 until len) buf[off + i] = (8000 * sin(i * 0.05)).toInt().toShort()
                    return len
                }
            }
        }
        val talk = compose.onNodeWithContentDescription(text(R.string.notification_ptt))
        // down without up keeps the button held, as a finger would.
        talk.performTouchInput { down(center) }
        // Transmitting must start while held and stop after the release.
        await { state.isTransmitting }
        talk.performTouchInput { up() }
        await { !state.isTransmitting }
    }

    @Test fun pushToTalkButtonFollowsADragAndKeepsItsPlace() {
        val talk = compose.onNodeWithContentDescription(text(R.string.notification_ptt))
        val before = talk.fetchSemanticsNode().boundsInRoot.left
        talk.performTouchInput { down(center) }
        // Ten moves of 20 px left and 10 px up, each settled with waitForIdle so the button
        // handles them one at a time.
        repeat(10) { talk.performTouchInput { moveBy(Offset(-20f, -10f)) }; compose.waitForIdle() }
        talk.performTouchInput { up() }
        val after = talk.fetchSemanticsNode().boundsInRoot.left
        // Ten 20 px steps make 200 px; the three steps inside the slop take 60, leaving the 140 px
        // the button moves, within 2 px.
        assertEquals(-140f, after - before, 2f) // the first three steps stay within the widened touch slop
        // the saved place is the overlay's, whose icon sits 26 dp in (8 dp padding, centred in the 64 dp button)
        await { AppSettingsRepository(app).currentBlocking().pttOverlayXDp >= 0f }
        // Converts the left edge to dp and subtracts the 26 dp offset; at xhdpi the density is 2,
        // so a left edge of 200 px gives 100 dp and a saved x of 74 dp, within 1 dp.
        assertEquals(after / app.resources.displayMetrics.density - 26f, AppSettingsRepository(app).currentBlocking().pttOverlayXDp, 1f)
    }
}
