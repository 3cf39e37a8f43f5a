/*
 * Drives the voice service the way the app does, through MainActivity's binder, against
 * StandInServer. The tests cover channels, chat, pokes, moderation, server edits, file transfer,
 * whisper lists, reconnecting, call-away, proximity routing and settings that take effect while
 * running. Alice connects by queueing a start intent and delivering it to the service. Second
 * clients are Peer objects that talk to the server directly, so their view confirms what Alice
 * actually sent. Binder effects mostly arrive asynchronously, so checks poll state through await,
 * which also runs the main looper. Settings live in a DataStore shared across tests, and stop()
 * restores them.
 */
package io.github.belnenor.app.service

import android.Manifest
import android.content.ComponentName
import android.hardware.Sensor
import android.hardware.SensorManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Looper
import android.telephony.TelephonyManager
import com.github.manevolent.ts3j.command.SingleCommand
import com.github.manevolent.ts3j.command.parameter.CommandSingleParameter
import com.github.manevolent.ts3j.protocol.ProtocolRole
import com.github.manevolent.ts3j.protocol.socket.client.LocalTeamspeakClientSocket
import io.github.belnenor.app.MainActivity
import io.github.belnenor.app.R
import io.github.belnenor.app.settings.AppSettings
import io.github.belnenor.app.settings.AppSettingsRepository
import io.github.belnenor.app.settings.GreenTeaAccountRepository
import io.github.belnenor.audio.opus.AudioRouteKind
import io.github.belnenor.protocol.ChatMessage
import io.github.belnenor.protocol.ChatTargetMode
import io.github.belnenor.protocol.ClientPokeNotification
import io.github.belnenor.protocol.ConnectionDiagnosticLog
import io.github.belnenor.protocol.ConnectionPhase
import io.github.belnenor.protocol.ConnectionStatus
import io.github.belnenor.protocol.ForumBadge
import io.github.belnenor.protocol.ForumBadgesState
import io.github.belnenor.protocol.ServerConfig
import io.github.belnenor.protocol.SessionSnapshot
import io.github.belnenor.protocol.Ts3GroupKind
import io.github.belnenor.protocol.Ts3GroupPermTarget
import io.github.belnenor.protocol.Ts3IdentityCodec
import io.github.belnenor.protocol.Ts3SessionListener
import io.github.belnenor.protocol.Ts3jSessionClient
import io.github.belnenor.protocol.VoiceFrame
import io.github.belnenor.protocol.WhisperEntryKind
import io.github.belnenor.protocol.WhisperTargetEntry
import java.net.InetSocketAddress
import java.nio.file.Path
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import stubs.ts3server.StandInServer

/** The voice service through MainActivity's binder, against the stand-in voice server on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class TeamSpeakServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * This is a var because the reconnect test replaces it with a new server on the same port.
     */
    private var server = StandInServer(0, 0, Path.of("stubs/server/channels.txt"))
    private lateinit var service: ServiceController<TeamSpeakService>
    private lateinit var activity: MainActivity
    private val peers = mutableListOf<Peer>()
    /**
     * This is only valid once MainActivity has bound; until then the !! throws.
     */
    private val binder get() = activity.serviceBinder!!
    private val state get() = binder.state.value
    /**
     * This stays null until the server has placed Alice in a channel.
     */
    private val ownChannel get() = state.snapshot.currentChannelId

    /** A second client, straight on the session client. */
    private inner class Peer(nickname: String) : Ts3SessionListener {
        val client = Ts3jSessionClient()
        /**
         * Holds chat messages and pokes in arrival order; no other callback adds to it.
         */
        val events = LinkedBlockingQueue<Any>()
        /**
         * These are volatile because the session client's callbacks write them while the test
         * thread polls them.
         */
        @Volatile var snapshot = SessionSnapshot()
        @Volatile var status = ConnectionStatus()
        /**
         * Throws until the server has assigned this client an id.
         */
        val id get() = snapshot.ownClientId!!

        init {
            // The peer is registered before connecting, so stop() still closes one whose connect
            // throws, as Carol's does in the server-edit test.
            peers += this
            client.connect(ServerConfig("127.0.0.1", server.port, nickname), Ts3IdentityCodec.generate(8), this)
            // Blocks the constructor for up to 15 seconds until the server has assigned an id.
            await { snapshot.ownClientId != null }
        }

        override fun onStatusChanged(status: ConnectionStatus) { this.status = status }
        override fun onSnapshotChanged(snapshot: SessionSnapshot) { this.snapshot = snapshot }
        override fun onTextMessage(message: ChatMessage) { events += message }
        override fun onClientPoked(notification: ClientPokeNotification) { events += notification }
        override fun onVoiceFrame(frame: VoiceFrame) {}

        /**
         * Skips queued events of other types. If nothing arrives for 10 seconds, poll returns
         * null, the sequence ends and first() throws NoSuchElementException.
         */
        fun <T> next(type: Class<T>): T = generateSequence { events.poll(10, TimeUnit.SECONDS) }.filterIsInstance(type).first()
    }

    @Before fun start() {
        server.start()
        service = Robolectric.buildService(TeamSpeakService::class.java).create()
        // The server starts first, and the binder is registered before MainActivity is set up, so
        // the activity's bind lands on this service.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, TeamSpeakService::class.java), service.get().onBind(null))
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @After fun stop() {
        // Peers close before the service and server go down, and settings are restored last.
        peers.forEach { it.client.close() }
        service.destroy()
        server.stop()
        // before was read when the test object was built, ahead of start(), so it holds the
        // settings as this test found them.
        setSettings { before }
    }

    /** Settings as a test finds them; the DataStore outlives the test, so stop() puts them back. */
    private val before = AppSettingsRepository(app).currentBlocking()

    private fun connect() {
        TeamSpeakService.connect(activity, ServerConfig(host = "127.0.0.1", port = server.port, nickname = "Alice"))
        startCommand()
        // Waiting for a channel id as well ensures the server has placed Alice before any channel
        // call is made.
        await { state.status.phase == ConnectionPhase.CONNECTED && ownChannel != null }
    }

    private fun startCommand() {
        // Delivers the first queued start intent that carries an action, dropping queued ones
        // without one; first() throws if none is found.
        service.withIntent(generateSequence { shadowOf(app).nextStartedService }.first { it.action != null }).startCommand(0, 0)
    }

    private fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            // The timeout message carries the binder state, or null if the activity is not bound.
            if (System.currentTimeMillis() > end) throw AssertionError("timed out: ${activity.serviceBinder?.state?.value}")
            // Idling the main looper lets work the service posted there run between checks.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test fun joinsChannelsChatsAndPokesWithASecondClient() {
        connect()
        assertEquals(listOf("Lobby", "Gaming", "Squad A", "Squad B", "Music", "AFK"), state.snapshot.channels.map { it.name })
        val bob = Peer("Bob")
        binder.joinChannel(2, "")
        await { ownChannel == 2 }
        // Channel 4 takes the password secret. A wrong password sets channelError and leaves Alice
        // in channel 2.
        binder.joinChannel(4, "wrong")
        await { state.channelError != null }
        assertEquals(2, ownChannel)
        binder.joinChannel(4, "secret")
        // Waiting for switchingChannelId to clear as well means the switch has finished, after
        // which the earlier error must be gone.
        await { ownChannel == 4 && state.switchingChannelId == null }
        assertNull(state.channelError)

        binder.openChat(ChatTargetMode.PRIVATE, bob.id, "Bob")
        // Surrounding spaces are trimmed before sending, as Bob's copy shows.
        binder.sendChatMessage(" hello Bob ")
        assertEquals("hello Bob", bob.next(ChatMessage::class.java).message)
        bob.client.sendTextMessage(ChatTargetMode.PRIVATE, state.snapshot.ownClientId!!, "hi Alice")
        await { state.chat.messages.any { it.message == "hi Alice" && !it.outgoing } }
        // Opening the chat and then receiving from Bob leaves a single entry for him, not two.
        assertEquals(listOf(OpenPrivateChat(bob.id, "Bob")), state.chat.openPrivateChats)

        bob.client.pokeClient(state.snapshot.ownClientId!!, "wake up")
        await { state.incomingPoke?.message == "wake up" }
        // Dismissing clears the poke at once, with no wait.
        binder.dismissIncomingPoke()
        assertNull(state.incomingPoke)
        binder.pokeClient(bob.id, "ping")
        assertEquals("ping", bob.next(ClientPokeNotification::class.java).message)

        val bobId = bob.id
        bob.client.close()
        // Once Alice's snapshot no longer lists Bob, the next private message goes to a client the
        // server no longer has.
        await { state.snapshot.participants.none { it.id == bobId } }
        binder.openChat(ChatTargetMode.PRIVATE, bobId, "Bob")
        binder.sendChatMessage("still there?") // the server refuses a message to a client who has left
        await { state.channelError != null }
    }

    @Test fun notificationTalkActionFollowsTheMicrophoneMode() {
        connect()
        // Reads the title of the first action on the service's latest foreground notification.
        val talk = { shadowOf(service.get()).lastForegroundNotification.actions[0].title.toString() }
        assertEquals(app.getString(R.string.notification_ptt), talk())
        setSettings { it.copy(defaultMicMode = AppSettings.MODE_VOICE_ACTIVATION) }
        // A settings change while connected relabels that action from push-to-talk to mute.
        await { talk() == app.getString(R.string.notification_mute) }
    }

    @Test fun equippedForumBadgesGoWithTheClient() {
        // The badge state is saved before connecting, and Bob must then see badge id 2 on Alice's
        // entry in his own participant list.
        GreenTeaAccountRepository(app).saveBadgesState(ForumBadgesState(badges = listOf(ForumBadge(2, "Helper", "https://forum.example/b/2.png"))))
        connect()
        val bob = Peer("Bob")
        await { bob.snapshot.participants.find { it.id == state.snapshot.ownClientId }?.forumBadges?.map { it.id } == listOf(2) }
    }

    @Test fun moderationNeedsConnectionAndPermission() = runBlocking {
        // Without a connection, createChannel returns null and reports not-connected through
        // channelError.
        assertNull(binder.createChannel("Temp", 0, "", ""))
        assertEquals(app.getString(R.string.error_not_connected), state.channelError)
        connect()
        assertNull(binder.createChannel("Temp", 0, "", ""))
        assertTrue(state.channelError!!.contains("permission"))
        // A wrong privilege key is refused, while adminkey123 grants the rights the later calls
        // need.
        assertFalse(binder.usePrivilegeKey("nokey"))
        assertTrue(binder.usePrivilegeKey("adminkey123"))

        // The channel is created with password pw and topic about; the snapshot shows hasPassword
        // and loadChannelDetail returns the topic.
        val id = binder.createChannel("Temp", 0, "pw", "about")!!
        await { state.snapshot.channels.any { it.id == id && it.hasPassword } }
        assertEquals("about", binder.loadChannelDetail(id)!!.topic)
        assertTrue(binder.editChannel(id, "Temp 2", "", "news"))
        await { state.snapshot.channels.any { it.id == id && it.name == "Temp 2" } }
        assertTrue(binder.deleteChannel(id))
        await { state.snapshot.channels.none { it.id == id } }

        // The ban is found in listBans by its unique id and is gone after deleteBan.
        assertTrue(binder.banIdentity("abcdefghijklmnop", null, null, "spam", 60))
        val ban = binder.listBans().single { it.uniqueId == "abcdefghijklmnop" }
        assertTrue(binder.deleteBan(ban.id))
        assertTrue(binder.listBans().none { it.uniqueId == "abcdefghijklmnop" })

        val bob = Peer("Bob")
        binder.kickClient(bob.id, "bye")
        await { bob.status.phase == ConnectionPhase.DISCONNECTED }
        assertEquals(5, bob.status.reasonId)
    }

    @Test fun editsTheServerAndAppliesThePermittedChangesWhenOneIsRefused() = runBlocking {
        connect()
        assertTrue(binder.usePrivilegeKey("adminkey123"))
        assertTrue(binder.editServer("Home", "Hi", "pw", 20, false))
        await { state.snapshot.serverName == "Home" && state.snapshot.serverMaxClients == 20 }
        // With a server password now set, a client connecting without it fails with the server's
        // message.
        assertEquals("invalid server password", assertThrows(Exception::class.java) { Peer("Carol") }.message)
        // Taking the password-modify permission from server group 6 makes the next edit partly
        // refused.
        assertTrue(binder.removeGroupPermission(Ts3GroupPermTarget(Ts3GroupKind.SERVER, 6), "b_virtualserver_modify_password"))
        // editServer reports false and a permission error, yet the name, welcome message and max
        // clients still change.
        assertFalse(binder.editServer("Home 2", "Hello", "pw2", 30, false))
        assertTrue(state.channelError!!.contains("permission"))
        await { state.snapshot.serverName == "Home 2" && state.snapshot.serverWelcomeMessage == "Hello" && state.snapshot.serverMaxClients == 30 }
    }

    @Test fun uploadsThenResumesADownload() = runBlocking {
        connect()
        assertTrue(binder.usePrivilegeKey("adminkey123"))
        // 50,000 bytes of a repeating 0-to-250 pattern, so a byte misplaced by the resume shows up
        // as a mismatch.
        val data = ByteArray(50_000) { (it % 251).toByte() }
        assertTrue(binder.uploadChannelFile(1, "/notes.bin", data))
        assertTrue(binder.listChannelFiles(1, "/").any { it.name == "notes.bin" && it.size == 50_000L })
        // A part file left by an interrupted download: the rest is fetched from its end.
        service.get().fileTransferRepository.downloadPartFile("notes.bin").writeBytes(data.copyOf(20_000))
        // The result must equal all 50,000 bytes, so the 20,000 from the part file and the 30,000
        // fetched must join without gap or overlap; progress ends at 1.
        val file = binder.downloadChannelFileResumable(1, "/notes.bin", "notes.bin")!!
        assertArrayEquals(data, file.readBytes())
        assertEquals(1f, state.channelFileTransferProgress)
        assertTrue(binder.deleteChannelFile(1, "/notes.bin"))
        assertTrue(binder.listChannelFiles(1, "/").none { it.name == "notes.bin" })
    }

    @Test fun keepsWhisperListsPerServer() = runBlocking {
        connect()
        val list = binder.createWhisperList("Team")!!
        // A channel entry for Gaming, id 2, is stored with the list and read back by
        // loadWhisperLists.
        binder.addWhisperListEntry(list.id, WhisperTargetEntry(WhisperEntryKind.CHANNEL, 2, "Gaming"))
        val stored = binder.loadWhisperLists().single()
        assertEquals(listOf(2), stored.entries.map { it.targetId })
        binder.activateWhisperList(stored)
        // Activating shows the list's name as the active whisper label, and clearWhisper removes
        // it.
        await { state.activeWhisperLabel == "Team" }
        binder.clearWhisper()
        await { state.activeWhisperLabel == null }
        // Like connect, disconnect is a queued intent that must be delivered; afterwards the
        // channel tree is emptied.
        TeamSpeakService.disconnect(activity)
        startCommand()
        await { state.status.phase == ConnectionPhase.DISCONNECTED && state.snapshot.channels.isEmpty() }
    }

    @Test fun reconnectsToTheLastChannelAfterTheServerDropsIt() {
        connect()
        binder.joinChannel(3, "")
        await { ownChannel == 3 && state.switchingChannelId == null }
        // The port is kept so the replacement server comes back where the client reconnects.
        val port = server.port
        server.stop()
        await { state.status.phase == ConnectionPhase.RECONNECTING }
        // While reconnecting, the last channel tree stays visible and channelTreeCachedAtMs marks
        // it as cached.
        assertNotNull(state.channelTreeCachedAtMs)
        assertTrue(state.snapshot.channels.isNotEmpty())
        server = StandInServer(port, 0, Path.of("stubs/server/channels.txt")).also { it.start() }
        // After the reconnect Alice is back in channel 3, and the cached marker is cleared.
        await { state.status.phase == ConnectionPhase.CONNECTED && ownChannel == 3 }
        assertNull(state.channelTreeCachedAtMs)
    }

    @Test fun aPhoneCallSetsAwayOnTheServerUntilItEnds() {
        // Grants READ_PHONE_STATE so the service can follow the call state.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        setSettings { it.copy(setAwayOnCall = true, awayMessage = "On the phone") }
        // Waits until the app has picked up the new settings before connecting.
        await { activity.settingsViewModel.settings.value.awayMessage == "On the phone" }
        connect()
        // Carol is a raw ts3j client, used here only to read Alice's server-side away flags with
        // clientinfo.
        val carol = LocalTeamspeakClientSocket().apply { connect(InetSocketAddress("127.0.0.1", server.port), "", 10_000) }
        val clientInfo = SingleCommand("clientinfo", ProtocolRole.CLIENT, CommandSingleParameter("clid", "${state.snapshot.ownClientId}"))
        // Returns client_away and client_away_message for Alice as the server reports them.
        fun away() = carol.executeCommand(clientInfo).get().single().toMap().let { it["client_away"] to it["client_away_message"] }
        val phone = shadowOf(activity.getSystemService(TelephonyManager::class.java))
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING)
        // Ringing sets away with the configured message, and returning to idle clears it.
        await { away() == ("1" to "On the phone") }
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE)
        await { away().first == "0" }
        carol.close()
    }

    @Test fun nearMovesPlaybackToTheEarpieceAndFarMovesItBack() {
        val sensors = shadowOf(activity.getSystemService(SensorManager::class.java))
        // With a maximum range of 5, the test sends 0 as near and 5 as far.
        val proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY).also { shadowOf(it).setMaximumRange(5f); sensors.addSensor(it) }
        shadowOf(app.getSystemService(AudioManager::class.java))
            .setOutputDevices(listOf(device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, 1), device(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, 2)))
        setSettings { it.copy(useProximitySensor = true) }
        connect()
        // Route 1, the speaker, is chosen first so the far reading has a route to return to.
        binder.selectAudioRoute(1)
        // Events are sent only once the service's proximity listener is registered.
        await { sensors.listeners.isNotEmpty() }
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(proximity).setValues(floatArrayOf(0f)).build())
        assertEquals(AudioRouteKind.EARPIECE, state.audioRouting.selectedRoute.kind)
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(proximity).setValues(floatArrayOf(5f)).build())
        // Far restores the route selected before, speaker id 1.
        assertEquals(1, state.audioRouting.selectedRouteId)
    }

    @Test fun unlockedThirdPartyServersMayTakeTheTeamSpeakHandshake() {
        connect()
        // By default the session does not use the vanilla TeamSpeak handshake.
        assertFalse(service.get().session!!.usesVanillaTeamSpeakHandshake())
        TeamSpeakService.disconnect(activity)
        startCommand()
        // The new setting is taken at the next connect, so the session is first taken down
        // completely.
        await { state.status.phase == ConnectionPhase.DISCONNECTED }
        setSettings { it.copy(thirdPartySoftwareEnabled = true) }
        // Waits until the service itself holds the new setting, not only the DataStore.
        await { service.get().appSettings.thirdPartySoftwareEnabled }
        connect()
        assertTrue(service.get().session!!.usesVanillaTeamSpeakHandshake())
    }

    @Test fun debugLogFollowsItsSwitchWhileTheAppRuns() {
        setSettings { it.copy(enableDebugLog = false) }
        // ConnectionDiagnosticLog.enabled is global and follows the setting both ways while the
        // app runs.
        await { !ConnectionDiagnosticLog.enabled }
        setSettings { it.copy(enableDebugLog = true) }
        await { ConnectionDiagnosticLog.enabled }
    }
}
