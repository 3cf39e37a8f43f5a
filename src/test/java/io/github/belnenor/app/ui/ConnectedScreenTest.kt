/*
 * Drives MainActivity's connected screen against a local StandInServer: privilege-key redemption,
 * server info and bans, passworded channels, channel create, edit and delete, pokes and kicks, the
 * music bot, and server and channel groups. start() only prepares the service binding and the
 * onboarding flags; each test calls connect(), which saves the server entry, launches the
 * activity, taps the entry and feeds started-service intents to the ServiceController until the
 * state is CONNECTED. Other clients are Peer objects built after connect(), each a session client
 * that waits until Alice's state and screen list it. Tests act through the UI and check the
 * service state, the binder or what a Peer receives.
 */
package io.github.belnenor.app.ui

import android.content.ComponentName
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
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
import io.github.belnenor.protocol.ChatMessage
import io.github.belnenor.protocol.ClientPokeNotification
import io.github.belnenor.protocol.ConnectionPhase
import io.github.belnenor.protocol.ConnectionStatus
import io.github.belnenor.protocol.ServerConfig
import io.github.belnenor.protocol.SessionSnapshot
import io.github.belnenor.protocol.Ts3GroupKind
import io.github.belnenor.protocol.Ts3GroupPermTarget
import io.github.belnenor.protocol.Ts3IdentityCodec
import io.github.belnenor.protocol.Ts3SessionListener
import io.github.belnenor.protocol.Ts3jSessionClient
import io.github.belnenor.protocol.VoiceFrame
import java.nio.file.Path
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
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

/** The connected screen through MainActivity, connected to a saved stand-in server on 127.0.0.1, with other clients. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class ConnectedScreenTest {
    /**
     * An empty rule: connect() launches the activity, and the rule only finds and drives its
     * nodes.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = RuntimeEnvironment.getApplication()
    private val server = StandInServer(0, 0, Path.of("stubs/server/channels.txt"))
    private lateinit var service: ServiceController<TeamSpeakService>
    private lateinit var scenario: ActivityScenario<MainActivity>
    /**
     * Every Peer adds its client here so stop() closes all of them.
     */
    private val peers = mutableListOf<Ts3jSessionClient>()
    private val state get() = service.get().mutableState.value

    /** Another client, straight on the session client; what it is sent lands in [events]. */
    private inner class Peer(nickname: String) : Ts3SessionListener {
        val client = Ts3jSessionClient().also { peers += it }
        /**
         * Holds both chat messages and pokes; next() picks one kind out of it.
         */
        val events = LinkedBlockingQueue<Any>()
        /**
         * Written by the client's callbacks and read by the test's waits, hence volatile.
         */
        @Volatile var snapshot = SessionSnapshot()
        @Volatile var status = ConnectionStatus()
        /**
         * Throws until the server has assigned this client an id.
         */
        val id get() = snapshot.ownClientId!!

        init {
            // The Peer is its own listener, so the callbacks below fill snapshot, status and
            // events.
            client.connect(ServerConfig("127.0.0.1", server.port, nickname), Ts3IdentityCodec.generate(8), this)
            // Construction blocks until the peer has an id and Alice's snapshot lists it, then
            // until its nickname is on screen; a Peer can only be made after connect().
            compose.waitUntil(15_000) { snapshot.ownClientId != null && state.snapshot.participants.any { it.id == id } }
            until(nickname)
        }

        override fun onStatusChanged(status: ConnectionStatus) { this.status = status }
        override fun onSnapshotChanged(snapshot: SessionSnapshot) { this.snapshot = snapshot }
        override fun onTextMessage(message: ChatMessage) { events += message }
        override fun onClientPoked(notification: ClientPokeNotification) { events += notification }
        override fun onVoiceFrame(frame: VoiceFrame) {}

        /**
         * Skips events of other types; poll returns null after 10 s of silence, which ends the
         * sequence, and first() then throws NoSuchElementException instead of hanging.
         */
        fun <T> next(type: Class<T>): T = generateSequence { events.poll(10, TimeUnit.SECONDS) }.filterIsInstance(type).first()
    }

    @Before fun start() {
        DialogLayoutIdling.register()
        freshViewModelFactory()
        server.start()
        service = Robolectric.buildService(TeamSpeakService::class.java).create()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, TeamSpeakService::class.java), service.get().onBind(null))
        AppUpdateStore(app).apply { markWelcomeGateCompleted(); markTutorialCompleted(); markWhatsNewShown(AppVersion.name) }
    }

    @After fun stop() {
        peers.forEach { it.close() }
        // scenario is lateinit and closed here, so every test must call connect() first.
        scenario.close()
        service.destroy()
        server.stop()
    }

    /** MainActivity with the stand-in saved (with [privilegeKey]), connected by a tap on it. */
    private fun connect(privilegeKey: String = "adminkey123") {
        // This is the only saved entry, which the privilege-key test reads back with single().
        runBlocking { SavedServersRepository(app).upsert(SavedServer(id = "stand-in", name = "Stand-in", host = "127.0.0.1", port = server.port, nickname = "Alice", privilegeKey = privilegeKey)) }
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // click() needs exactly one clickable node with this text.
        click("Stand-in")
        compose.waitForIdle()
        // Started-service intents are queued rather than run, so each is passed to startCommand
        // until none remain.
        while (true) service.withIntent(shadowOf(app).nextStartedService ?: break).startCommand(0, 0)
        compose.waitUntil(15_000) { state.status.phase == ConnectionPhase.CONNECTED && state.snapshot.currentChannelId != null }
        // Squad B on screen means the channel tree is drawn.
        until("Squad B")
    }

    private fun until(text: String) =
        compose.waitUntil(15_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Exact text match, unlike until's substring match, so a longer text holding the same words
     * does not keep it waiting.
     */
    private fun gone(text: String) =
        compose.waitUntil(15_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }

    private fun text(id: Int, vararg args: Any) = app.getString(id, *args)

    /**
     * onNode throws if several nodes match, so the text must be unique among clickable nodes.
     */
    private fun click(text: String) = compose.onNode(hasText(text) and hasClickAction()).performClick()

    private fun longClick(text: String) = compose.onNodeWithText(text).performTouchInput { longClick() }

    /**
     * Finds the field by its label text and replaces its whole content.
     */
    private fun type(label: Int, value: String) = compose.onNodeWithText(text(label)).performTextReplacement(value)

    /**
     * True once Alice's own participant lists server group id 6; first() throws if her id is not
     * among the participants.
     */
    private fun isAdmin() = state.snapshot.let { s -> s.participants.first { it.id == s.ownClientId }.serverGroupIds.contains(6) }

    /** The header's icon buttons, which carry no label: as admin ban list, permissions, edit, info, favourites, switch, leave. */
    private fun headerButton(index: Int) = compose.onAllNodes(
        SemanticsMatcher("unlabelled button") {
            // Matches buttons with neither a content description nor text, so the index counts
            // only the unlabelled icons, in tree order.
            it.config.getOrNull(SemanticsProperties.Role) == Role.Button &&
                SemanticsProperties.ContentDescription !in it.config && SemanticsProperties.Text !in it.config
        },
    )[index]

    @Test fun redeemsThePrivilegeKeyThenShowsServerInfoAndBans() {
        // Connects with an empty key field, then waits for the prompt asking for a key.
        connect(privilegeKey = "")
        until(text(R.string.privilege_key_message))
        type(R.string.privilege_key_optional, "adminkey123")
        click(text(R.string.privilege_key_use))
        // Redeeming the key must put Alice in the group that isAdmin checks.
        compose.waitUntil(15_000) { isAdmin() }
        gone(text(R.string.privilege_key_message))
        // The redeemed key must also be written back to the saved entry, read here through the
        // view model.
        compose.waitUntil(5_000) {
            var key = ""
            scenario.onActivity { key = it.mainViewModel.savedServers.value.single().privilegeKey }
            key == "adminkey123"
        }

        // The server's name opens its info dialog, which shows the version and the slots row.
        click("TS3 Stand-in Server")
        until("3.13.7 [Build: 1655727713]")
        compose.onNodeWithText(text(R.string.server_info_slots)).assertExists()
        click(text(R.string.cd_close))

        // First unlabelled header button: the ban list, empty at first.
        headerButton(0).performClick()
        until(text(R.string.ban_list_empty))
        click(text(R.string.ban_add))
        type(R.string.ban_uid, "abcdefghijklmnop")
        type(R.string.client_complain_label, "spam")
        // The add label is on both the opening button and the dialog's confirm; the last one
        // confirms.
        compose.onAllNodes(hasText(text(R.string.ban_add)) and hasClickAction()).onLast().performClick()
        until("spam")
        scenario.onActivity { screenshotWithDialog(it, "connected-ban-list") }
        compose.onNodeWithContentDescription(text(R.string.ban_delete)).performClick()
        until(text(R.string.ban_list_empty))
        // The binder is fetched again from the service; after the delete the server's ban list
        // must be empty.
        assertEquals(emptyList<Any>(), runBlocking { (service.get().onBind(null) as TeamSpeakService.SessionBinder).listBans() })
    }

    @Test fun joinsAPasswordedChannelThroughThePrompt() {
        connect(privilegeKey = "")
        // Dismisses the privilege-key prompt that connecting without a key brings up.
        click(text(R.string.cancel))
        scenario.onActivity { screenshot(it, "connected-tree") }
        click("Squad B")
        type(R.string.password, "wrong")
        click(text(R.string.join_channel))
        // The error string formatted with an empty detail and trimmed leaves its fixed part, which
        // until matches as a substring.
        until(text(R.string.error_switch_channel_failed, "").trim())
        // A wrong password leaves Alice in channel 1.
        assertEquals(1, state.snapshot.currentChannelId)
        click("Squad B")
        type(R.string.password, "secret")
        click(text(R.string.join_channel))
        // With the right password she reaches channel 4, Squad B.
        compose.waitUntil(15_000) { state.snapshot.currentChannelId == 4 }
    }

    @Test fun createsEditsAndDeletesAChannel() {
        connect()
        longClick("Lobby")
        click(text(R.string.channel_create_sub))
        type(R.string.channel_name_label, "Temp")
        type(R.string.channel_topic_optional, "about")
        click(text(R.string.channel_create))
        until("Temp")
        val temp = state.snapshot.channels.single { it.name == "Temp" }
        // The sub-channel was made from Lobby's menu, so its parent must be channel 1.
        assertEquals(1, temp.parentId)
        longClick("Temp")
        // Long-pressing shows the channel's topic, so the topic was saved.
        until("about")
        click(text(R.string.channel_edit))
        type(R.string.channel_name_label, "Temp 2")
        click(text(R.string.save))
        until("Temp 2")
        longClick("Temp 2")
        click(text(R.string.channel_delete))
        // The second tap on the same label is the dialog's confirmation.
        click(text(R.string.channel_delete))
        gone("Temp 2")
        // The tree is back to the channels it started with, in the same order.
        assertEquals(listOf("Lobby", "Gaming", "Squad A", "Squad B", "Music", "AFK"), state.snapshot.channels.map { it.name })
    }

    @Test fun pokesAndKicksAClient() {
        connect()
        val bob = Peer("Bob")
        longClick("Bob")
        click(text(R.string.client_poke))
        type(R.string.client_poke_message, "hello")
        // The second tap is the dialog's send button, which carries the same label.
        click(text(R.string.client_poke))
        // Bob's client must receive the poke with its message.
        assertEquals("hello", bob.next(ClientPokeNotification::class.java).message)

        bob.client.pokeClient(state.snapshot.ownClientId!!, "wake up")
        // The incoming poke shows as the nickname, a colon and the message.
        until("Bob: wake up")
        click(text(R.string.poke_acknowledge))
        // Acknowledging clears incomingPoke in the state.
        compose.waitUntil(5_000) { state.incomingPoke == null }

        longClick("Bob")
        click(text(R.string.client_kick_server))
        type(R.string.client_complain_label, "bye")
        click(text(R.string.client_kick_server))
        // The kicked Peer's own status ends DISCONNECTED and his name leaves Alice's tree.
        compose.waitUntil(15_000) { bob.status.phase == ConnectionPhase.DISCONNECTED }
        gone("Bob")
    }

    /** The stand-in's bot (Music channel, volume 35, playing) answers the dialog's commands with its own state. */
    @Test fun showsTheMusicBotsOwnStatus() {
        connect()
        click("Music")
        until("DJ Bot")
        click("DJ Bot")
        // The dialog shows the bot's volume and track from its replies; pausing turns the button
        // into play.
        until(text(R.string.client_action_volume, 35))
        until("Morning Tune")
        click(text(R.string.musicbot_pause))
        until(text(R.string.musicbot_play))
        scenario.onActivity { screenshotWithDialog(it, "connected-music-bot") }
    }

    private fun inDialog(role: Role) =
        compose.onAllNodes(SemanticsMatcher("role") { it.config.getOrNull(SemanticsProperties.Role) == role } and hasAnyAncestor(isDialog()))

    @Test fun createsAGroupAndGrantsItAPermission() {
        connect()
        compose.waitUntil(15_000) { isAdmin() }
        // Index 1 among the admin's unlabelled header buttons: permissions.
        headerButton(1).performClick()
        click("+ " + text(R.string.group_create_server))
        type(R.string.group_name, "Mods")
        click(text(R.string.save))
        until(text(R.string.back))
        // The saved group opens on its permission list; the first checkbox is expected to grant
        // b_virtualserver_modify_name, which the wait below looks for on the server.
        inDialog(Role.Checkbox).onFirst().performClick()
        // The group's id is taken from the snapshot by its name, which must be unique.
        val mods = Ts3GroupPermTarget(Ts3GroupKind.SERVER, state.snapshot.serverGroups.single { it.name == "Mods" }.id)
        val binder = service.get().onBind(null) as TeamSpeakService.SessionBinder
        compose.waitUntil(10_000) { runBlocking { binder.listGroupPermissions(mods) }.any { it.name == "b_virtualserver_modify_name" } }
    }

    @Test fun assignsAClientsChannelGroup() {
        connect()
        compose.waitUntil(15_000) { isAdmin() }
        val bob = Peer("Bob")
        longClick("Bob")
        click(text(R.string.client_groups))
        // The radio buttons are taken to follow the order of state.snapshot.channelGroups, so
        // Operator's index there picks its button.
        inDialog(Role.RadioButton)[state.snapshot.channelGroups.indexOfFirst { it.name == "Operator" }].performClick()
        click(text(R.string.save))
        // Polls Bob's participant entry as the server sends the change back.
        compose.waitUntil(10_000) { state.snapshot.participants.single { it.id == bob.id }.channelGroupId == 6 }
    }
}
