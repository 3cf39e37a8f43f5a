/*
 * Runs Ts3jSessionClient sessions against a StandInServer started before and stopped after each
 * test, closing every session connect() opened. Each session gets a fresh identity and its own
 * Recorder. The server answers asynchronously, so tests act through one session and poll a
 * Recorder for up to five seconds for the expected snapshot, status or event.
 */
package io.github.belnenor.protocol

import com.github.manevolent.ts3j.command.CommandException
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.ts3server.StandInServer

/** Sessions through Ts3jSessionClient against the stand-in voice server (stubs/server) on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class Ts3jSessionClientTest {
    /**
     * Port 0 lets the OS choose free UDP and file-transfer ports; connect() reads the bound UDP
     * port through server.port.
     */
    private val server = StandInServer(0, 0, Path.of("stubs/server/channels.txt"))
    private val sessions = mutableListOf<Ts3jSessionClient>()

    private class Recorder : Ts3SessionListener {
        @Volatile var snapshot = SessionSnapshot.Empty
        val statuses = CopyOnWriteArrayList<ConnectionStatus>()
        // await() takes events off in arrival order, so any event it skips is gone for later
        // calls.
        val events = LinkedBlockingQueue<Any>()
        override fun onStatusChanged(status: ConnectionStatus) { statuses += status }
        override fun onSnapshotChanged(snapshot: SessionSnapshot) { this.snapshot = snapshot }
        override fun onTextMessage(message: ChatMessage) { events += message }
        override fun onClientJoined(notification: ClientJoinNotification) { events += notification }
        override fun onClientLeft(notification: ClientLeaveNotification) { events += notification }
        override fun onClientMoved(notification: ClientMovedNotification) { events += notification }
        override fun onVoiceFrame(frame: VoiceFrame) {}

        // Polls in 100 ms slices for up to five seconds. An event of another type, or one that
        // match rejects, is discarded rather than put back.
        inline fun <reified T> await(match: (T) -> Boolean = { true }): T {
            val end = System.currentTimeMillis() + 5000
            while (System.currentTimeMillis() < end) {
                val e = events.poll(100, TimeUnit.MILLISECONDS)
                if (e is T && match(e)) return e
            }
            throw AssertionError("no ${T::class.simpleName}")
        }

        fun awaitSnapshot(match: (SessionSnapshot) -> Boolean) = eventually { snapshot.takeIf(match) }

        // Looks only at the latest status, so a phase that a later status has already replaced is
        // not found.
        fun awaitStatus(phase: ConnectionPhase) = eventually { statuses.lastOrNull()?.takeIf { it.phase == phase } }

        // Retries every 20 ms; on timeout the message shows the current snapshot.
        fun <T> eventually(value: () -> T?): T {
            val end = System.currentTimeMillis() + 5000
            while (true) {
                value()?.let { return it }
                if (System.currentTimeMillis() > end) throw AssertionError("timed out: $snapshot")
                Thread.sleep(20)
            }
        }
    }

    @Before fun start() = server.start()

    @After fun stop() {
        sessions.forEach { it.close() }
        server.stop()
    }

    /**
     * Tests read statuses and ownClientId right after this returns, so they rely on client.connect
     * having finished the handshake by then.
     */
    private fun connect(nickname: String, privilegeKey: String = ""): Pair<Ts3jSessionClient, Recorder> {
        val client = Ts3jSessionClient().also { sessions += it }
        val events = Recorder()
        val config = ServerConfig(host = "127.0.0.1", port = server.port, nickname = nickname, privilegeKey = privilegeKey)
        client.connect(config, Ts3IdentityCodec.generate(8), events)
        return client to events
    }

    @Test
    fun connectsWithTreeAndClientsJoinsAChannelAndChats() {
        val (alice, a) = connect("Alice")
        assertEquals(ConnectionPhase.CONNECTED, a.statuses.last().phase)
        val tree = a.awaitSnapshot { it.participants.isNotEmpty() }
        assertEquals("TS3 Stand-in Server", tree.serverName)
        assertEquals(listOf("Lobby", "Gaming", "Squad A", "Squad B", "Music", "AFK"), tree.channels.map { it.name })
        assertTrue(tree.channels.first { it.name == "Squad B" }.hasPassword)
        assertEquals(listOf("Alice" to 1), tree.participants.map { it.nickname to it.channelId })
        val (bob, b) = connect("Bob")
        val bobId = b.awaitSnapshot { it.ownClientId != null }.ownClientId!!
        assertEquals(setOf("Alice", "Bob"), b.snapshot.participants.map { it.nickname }.toSet())

        alice.joinChannel(2)
        assertEquals(2, a.awaitSnapshot { it.currentChannelId == 2 }.currentChannelId)

        // The pipe tests TS3 command escaping, where an unescaped | would split the row.
        alice.sendTextMessage(ChatTargetMode.PRIVATE, bobId, "hello | Bob")
        val received = b.await<ChatMessage>()
        assertEquals(listOf("Alice", "hello | Bob", ChatTargetMode.PRIVATE), listOf(received.invokerName, received.message, received.targetMode))
        assertFalse(received.outgoing)
        // The server sends a private message to both the sender and the target, so Alice gets her
        // own message back, flagged outgoing.
        assertTrue(a.await<ChatMessage>().outgoing)
        bob.sendTextMessage(ChatTargetMode.SERVER, 0, "all")
        assertEquals("all", a.await<ChatMessage> { it.targetMode == ChatTargetMode.SERVER }.message)
    }

    @Test
    fun secondClientsJoinMoveAndLeaveReachTheFirst() {
        val (alice, a) = connect("Alice")
        val (bob, b) = connect("Bob")
        // Alice has not subscribed yet, so she sees Bob only because he arrives in her channel, 1.
        assertEquals("Bob", a.await<ClientJoinNotification>().nickname)
        val bobId = b.snapshot.ownClientId!!
        // Without the subscription, the server would report Bob's move to channel 3 as leaving
        // Alice's view, not as a move.
        alice.subscribeAllPermittedChannels()
        assertTrue(a.awaitSnapshot { s -> s.channels.all { it.isSubscribed } }.channels.isNotEmpty())
        bob.joinChannel(3)
        val moved = a.await<ClientMovedNotification>()
        assertEquals(listOf(bobId, 3, 1, "Bob"), listOf(moved.clientId, moved.targetChannelId, moved.sourceChannelId, moved.nickname))
        bob.disconnect("bye")
        val left = a.await<ClientLeaveNotification>()
        // Reason 8 is what the server uses for a client's own disconnect, and it passes the
        // client's message on as reasonmsg.
        assertEquals(listOf(bobId, 8, "Bob", "bye"), listOf(left.clientId, left.reasonId, left.nickname, left.reasonMessage))
        assertEquals(listOf("Alice", "DJ Bot"), a.awaitSnapshot { it.participants.size == 2 }.participants.map { it.nickname })
    }

    @Test
    fun adminKicksAndTransfersFiles() {
        val (admin, _) = connect("Admin", privilegeKey = "adminkey123")
        val (_, g) = connect("Guest")
        val guestId = g.snapshot.ownClientId!!

        // 18 bytes × 4000 = 72,000 bytes, more than 64 KiB.
        val body = "channel file body\n".repeat(4000).toByteArray()
        assertTrue(admin.uploadChannelFile(1, "/notes.txt", body))
        assertEquals(listOf("notes.txt", "readme.txt"), admin.listChannelFiles(1).map { it.name })
        assertArrayEquals(body, admin.downloadChannelFile(1, "/notes.txt"))
        // a directory of more than 64 entries is listed whole
        repeat(70) { assertTrue(admin.createChannelDirectory(1, "/folder$it")) }
        // 70 directories plus the two files give 72 entries.
        assertEquals(72, admin.listChannelFiles(1).size)

        admin.kickClient(guestId, "out")
        val status = g.awaitStatus(ConnectionPhase.DISCONNECTED)
        // Reason 5 is a kick from the server.
        assertEquals(listOf(5, false), listOf(status.reasonId, status.retryable))
    }

    @Test
    fun wrongChannelPasswordAndMissingPermissionGiveTheAppsErrors() {
        val (guest, _) = connect("Guest")
        val (_, o) = connect("Other")
        // Channel 4 needs a password; the last line shows that the right one is accepted.
        val password = runCatching { guest.joinChannel(4, "wrong") }.exceptionOrNull()!!
        assertTrue(password is CommandException && password.isChannelPasswordError())
        // Without a privilege key, Guest lacks the server-kick permission.
        val permission = runCatching { guest.kickClient(o.snapshot.ownClientId!!) }.exceptionOrNull()!!
        assertTrue(permission.isInsufficientPermission())
        guest.joinChannel(4, "secret")
    }
}
