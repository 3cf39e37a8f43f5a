/*
 * Runs one TeamSpeak client session on ts3j and serves the app's commands over it. connect tries
 * each handshake profile in turn, and each try opens a fresh socket; that socket's raw events go
 * to RawEvents and TeamspeakEventListener, which update snapshotStore and the shared sets, and
 * publishSnapshotWhenConnected then passes the result to the listener. Commands go through run,
 * which takes the current socket, blocks until the reply rows arrive and holds switchLock for
 * commands that must not overlap a channel switch. File transfers pair a command with a
 * notifystart notification taken from fileEvents, then move the bytes over a separate TCP socket.
 * dropSocket clears all per-connection state; the whisper target and the microphone are kept and
 * set again on each new socket.
 */
package io.github.belnenor.protocol

import com.github.manevolent.ts3j.audio.Microphone
import com.github.manevolent.ts3j.command.CommandException
import com.github.manevolent.ts3j.command.SingleCommand
import com.github.manevolent.ts3j.command.parameter.CommandSingleParameter
import com.github.manevolent.ts3j.event.ClientJoinEvent
import com.github.manevolent.ts3j.event.ClientMovedEvent
import com.github.manevolent.ts3j.event.TS3Listener
import com.github.manevolent.ts3j.event.UnknownTeamspeakEvent
import com.github.manevolent.ts3j.identity.LocalIdentity
import com.github.manevolent.ts3j.protocol.ProtocolRole
import com.github.manevolent.ts3j.protocol.client.ClientConnectionState
import com.github.manevolent.ts3j.protocol.packet.PacketBody1VoiceWhisper
import com.github.manevolent.ts3j.protocol.socket.client.LocalTeamspeakClientSocket
import com.github.manevolent.ts3j.util.Ts3Crypt
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executors
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * The [Ts3SessionClient] on ts3j: one [GtsTeamspeakClientSocket] per connect, whose events
 * [TeamspeakEventListener] turns into snapshot changes and [Ts3SessionListener] calls. Every connect
 * or disconnect starts a new [generation]; events of an older one change nothing.
 */
internal class Ts3jSessionClient : Ts3SessionClient {
    /**
     * Each connect takes one token from this counter and hands it to its socket's listeners and
     * handlers; a later connect or disconnect raises it. Example: connect gets 1, disconnect
     * raises it to 2, and an event still carrying 1 then changes nothing.
     */
    val generation = AtomicLong()
    /**
     * Null between connects; methods read it once into a local, so a concurrent dropSocket cannot
     * swap it out in the middle of a call.
     */
    @Volatile var socket: GtsTeamspeakClientSocket? = null
    /**
     * Set only after a connect succeeded while its token was still current; cleared by dropSocket.
     */
    @Volatile var connectedHost: String? = null
    /**
     * Set at the start of connect and never cleared, so the DISCONNECTING and DISCONNECTED
     * statuses still reach it.
     */
    @Volatile var listener: Ts3SessionListener? = null
    /** False while the initial client list arrives, so it raises no join notifications. */
    @Volatile var liveClientEvents = false
    /** Set while a (un)subscribe brings clients into or out of view without them moving. */
    val suppressLiveJoinNotifications = AtomicBoolean()
    /**
     * Holds the channels, participants and server info built from events; it is published only
     * through publishSnapshotWhenConnected and emptied on each dropSocket.
     */
    val snapshotStore = SessionSnapshotStore()
    /**
     * Filled on the first listGroupPermissions call and reused until the connection is dropped.
     */
    val permissionNameById: MutableMap<Int, String> = ConcurrentHashMap()
    /** Each music bot's status as its notifymusic… notifications tell it, by bot id. */
    val musicBots: MutableMap<Int, MusicBotStatus> = ConcurrentHashMap()

    /**
     * Ids of clients whose last voice frame was non-empty; add and remove report a change, so the
     * snapshot is touched only when a client starts or stops talking.
     */
    private val talking = ConcurrentHashMap.newKeySet<Int>()
    /**
     * Gives toChannel the starting value of isSubscribed and gives scheduleVisibleChannelRefresh
     * the list of channels to subscribe again.
     */
    private val subscribedChannels = ConcurrentHashMap.newKeySet<Int>()
    /**
     * Raw file notifications from RawEvents; listChannelFiles and awaitFileEvent take entries out,
     * and RawEvents trims it when it grows too long.
     */
    private val fileEvents = ConcurrentLinkedQueue<UnknownTeamspeakEvent>()
    /**
     * The first transfer gets id 1; the id goes out as clientftfid, so each transfer finds its own
     * notifystart among the queued events.
     */
    private val transferIds = AtomicInteger()
    /**
     * Held by joinChannel and by run for the commands in
     * ChannelSwitchPolicy.forbiddenJoinSideEffects, so the two never overlap.
     */
    private val switchLock = Any()
    /**
     * One daemon thread, so refresh jobs run one at a time in the order they were queued, off the
     * caller's thread, and do not keep the process alive.
     */
    private val background = Executors.newSingleThreadExecutor { Thread(it, "ts3-session").apply { isDaemon = true } }
    /**
     * Set from the handshake of the most recent open call; it decides RTC video support, the
     * vanilla-handshake answer, the subscribe-all policy and stream info requests.
     */
    @Volatile private var teaSpeak = true
    /**
     * The microphone object reads this on every poll, so a change takes effect with the next
     * frame.
     */
    @Volatile private var inputMuted = false
    /**
     * Kept across connects: open hands it to every new socket.
     */
    @Volatile private var microphone: Microphone? = null
    /**
     * Kept across connects like the microphone, and set on every new socket in open.
     */
    @Volatile private var whisperTarget: PacketBody1VoiceWhisper.WhisperTarget? = null
    /**
     * Null whenever no whisper target is set.
     */
    @Volatile private var whisperLabel: String? = null
    /**
     * The time of the last subscribe-all that was let through; ChannelSubscribePolicy uses it to
     * throttle further ones.
     */
    @Volatile private var lastSubscribeAllAtMs = 0L
    /**
     * The channel whose stream info was last asked for; dropSocket resets it, so a new connection
     * asks again.
     */
    @Volatile private var streamInfoChannelId: Int? = null

    /**
     * Blocks until the socket is connected or every handshake attempt has failed. Any failure is
     * rethrown to the caller, but the ERROR status goes out only when no newer connect or
     * disconnect has started in the meantime.
     */
    override fun connect(config: ServerConfig, identityMaterial: String, listener: Ts3SessionListener) {
        this.listener = listener
        // Raising the token before the old socket is closed makes that socket's late events stale
        // at once.
        val token = generation.incrementAndGet()
        dropSocket()
        emitStatus(token, ConnectionStatus(ConnectionPhase.CONNECTING))
        val cfg = config.normalized()
        try {
            val identity = Ts3IdentityCodec.decode(identityMaterial)
            val attempts = GreenTeaSpeakConnecting.handshakeAttempts(
                cfg.host, cfg.allowVanillaTeamSpeak, clientVersionName = cfg.greenTeaSpeak.clientVersionName,
            )
            // Example with two attempts: if the first is refused for its version, the second is
            // tried; any failure of the second is thrown, because it is the last one. A successful
            // open returns at once.
            for ((index, attempt) in attempts.withIndex()) {
                // Only a rejected client version moves on to the next handshake profile.
                try {
                    return open(cfg, identity, attempt.first, attempt.second, token)
                } catch (error: Exception) {
                    if (index == attempts.lastIndex || !error.isVersionRejected()) throw error
                }
            }
        } catch (error: Exception) {
            // A newer generation owns the socket and the status, so a stale failure only
            // propagates to the caller.
            if (token == generation.get()) {
                dropSocket()
                emitStatus(
                    token,
                    ConnectionStatus(ConnectionPhase.ERROR, error.connectionErrorMessage(), error.isRetryableConnectionFailure()),
                )
            }
            throw error
        }
    }

    /**
     * Builds and configures a fresh socket for one handshake attempt, connects it and, if the
     * token is still current, reports CONNECTED and publishes the first snapshot.
     */
    private fun open(cfg: ServerConfig, identity: LocalIdentity, handshake: String, profile: GreenTeaSpeakVersionProfile, token: Long) {
        val s = GtsTeamspeakClientSocket()
        s.setIdentity(identity)
        s.setNickname(cfg.nickname)
        // Set before configure, so the GreenTeaSpeak options are enabled exactly when this
        // handshake is the TeaSpeak one.
        teaSpeak = GreenTeaSpeakConnecting.isTeaSpeakHandshake(handshake)
        GreenTeaSpeakConnecting.configure(s, cfg.greenTeaSpeak.copy(enabled = teaSpeak), cfg.host)
        GreenTeaSpeakVersionProfiles.apply(s, profile)
        GreenTeaSpeakConnecting.configureProxy(s, cfg)
        // The server applies the privilege key while the client connects.
        if (cfg.privilegeKey.isNotBlank()) s.setOption("client.default_token", cfg.privilegeKey.trim())
        s.setExceptionHandler { ConnectionDiagnosticLog.append("ts3j: $it") }
        s.addListener(RawEvents(token, s))
        s.addListener(TeamspeakEventListener(token, this, s))
        // The handlers capture token and s, so onVoice drops frames from a socket that has since
        // been replaced.
        s.setVoiceHandler { onVoice(token, s, it.clientId, it.codec, it.codecData, whisper = false) }
        s.setWhisperHandler { onVoice(token, s, it.clientId, it.codec, it.codecData, whisper = true) }
        s.setWhisperTarget(whisperTarget)
        s.setMicrophone(microphone)
        // Assigned before connect, so events that arrive during the handshake already pass the s
        // === socket checks.
        socket = s
        try {
            s.connect(InetSocketAddress.createUnresolved(cfg.host, cfg.port), cfg.password, CONNECT_TIMEOUT_MS)
        } catch (error: Exception) {
            // Clears the field only if no newer connect has replaced it.
            if (socket === s) socket = null
            runCatching { s.close() }
            throw error
        }
        // A disconnect or a new connect during the blocking connect makes this socket stale: it is
        // closed and nothing is reported.
        if (token != generation.get()) return s.close()
        connectedHost = cfg.host
        liveClientEvents = true
        emitStatus(token, ConnectionStatus(ConnectionPhase.CONNECTED))
        // Publishes what the handshake events put into the store; earlier publish calls were
        // skipped because the state was not yet CONNECTED.
        publishSnapshotWhenConnected(s, token)
    }

    /**
     * The field is nulled before the old socket is closed, so events raised by the close fail the
     * s === socket checks. Whisper target, microphone, teaSpeak and the subscribe-all throttle are
     * not reset here.
     */
    private fun dropSocket() {
        val old = socket
        socket = null
        connectedHost = null
        liveClientEvents = false
        old?.let { runCatching { it.close() } }
        snapshotStore.clear()
        permissionNameById.clear()
        musicBots.clear()
        subscribedChannels.clear()
        talking.clear()
        fileEvents.clear()
        streamInfoChannelId = null
    }

    /**
     * Raising the token first makes events raised while the socket shuts down stale. Failures of
     * the disconnect command are swallowed, so the DISCONNECTED status always follows.
     */
    override fun disconnect(reason: String) {
        val token = generation.incrementAndGet()
        val s = socket
        if (s != null) emitStatus(token, ConnectionStatus(ConnectionPhase.DISCONNECTING))
        runCatching { s?.disconnect(reason) }
        dropSocket()
        // Sent directly because publishSnapshotWhenConnected needs a connected socket, which no
        // longer exists at this point.
        listener?.onSnapshotChanged(SessionSnapshot.Empty)
        emitStatus(token, ConnectionStatus(ConnectionPhase.DISCONNECTED, disconnectReasonDetail(8), reasonId = 8))
    }

    /**
     * Uses the interface's default reason.
     */
    override fun close() = disconnect()

    // ---- what TeamspeakEventListener calls ----

    fun emitStatus(token: Long, status: ConnectionStatus) {
        // Drops any status that belongs to an older connect.
        if (token == generation.get()) listener?.onStatusChanged(status)
    }

    fun publishSnapshotWhenConnected(s: LocalTeamspeakClientSocket, token: Long) {
        // Publishes only for the current token, the current socket and a CONNECTED socket state,
        // so nothing goes out during the handshake.
        if (token != generation.get() || s !== socket || s.state != ClientConnectionState.CONNECTED) return
        listener?.onSnapshotChanged(snapshotStore.snapshot().copy(ownClientId = s.clientId))
    }

    /**
     * Starts from parentId 0, order 0, an empty name, maxUsers -1, no password and the
     * subscription state in subscribedChannels, then lays the event's fields over it.
     */
    fun toChannel(map: Map<String, String>, channelId: Int): Ts3Channel =
        withUpdates(Ts3Channel(channelId, 0, 0, "", -1, false, channelId in subscribedChannels), map)

    /**
     * A missing key or an unparseable number keeps the old value. Example: unlimited "0" with
     * channel_maxclients "25" gives 25; unlimited "1" gives -1 whatever the count says.
     */
    fun withUpdates(channel: Ts3Channel, map: Map<String, String>): Ts3Channel = channel.copy(
        parentId = map["cpid"]?.toIntOrNull() ?: channel.parentId,
        order = map["channel_order"]?.toIntOrNull() ?: channel.order,
        name = map["channel_name"] ?: channel.name,
        maxUsers = if (map["channel_flag_maxclients_unlimited"] == "1") -1 else map["channel_maxclients"]?.toIntOrNull() ?: channel.maxUsers,
        hasPassword = map.flag("channel_flag_password") ?: channel.hasPassword,
        iconId = map["channel_icon_id"]?.let { Ts3IconIds.normalize(it) } ?: channel.iconId,
        isDefault = map.flag("channel_flag_default") ?: channel.isDefault,
    )

    /**
     * A join carries its channel as clientTargetId, a move as targetChannelId.
     */
    fun toParticipant(event: ClientJoinEvent) = newParticipant(event.clientId, event.clientTargetId, event.map)

    fun toParticipant(event: ClientMovedEvent) = newParticipant(event.clientId, event.targetChannelId, event.map)

    /**
     * isTalking comes from the talking set, so a client who is already sending voice keeps the
     * indicator.
     */
    private fun newParticipant(id: Int, channelId: Int, map: Map<String, String>) =
        withUpdates(Ts3Participant(id, channelId, "", id in talking, false, false), map)

    /**
     * Same partial update as for channels: absent keys keep the field; a present flag is true only
     * when it is "1".
     */
    fun withUpdates(p: Ts3Participant, m: Map<String, String>): Ts3Participant = p.copy(
        nickname = m["client_nickname"] ?: p.nickname,
        isInputMuted = m.flag("client_input_muted") ?: p.isInputMuted,
        isOutputMuted = m.flag("client_output_muted") ?: p.isOutputMuted,
        uniqueIdentifier = m["client_unique_identifier"] ?: p.uniqueIdentifier,
        countryCode = m["client_country"] ?: p.countryCode,
        iconId = m["client_icon_id"]?.let { Ts3IconIds.normalize(it) } ?: p.iconId,
        serverGroupIds = m["client_servergroups"]?.let(::parseTs3IdList) ?: p.serverGroupIds,
        channelGroupId = m["client_channel_group_id"]?.toIntOrNull() ?: p.channelGroupId,
        avatarFlag = m["client_flag_avatar"] ?: p.avatarFlag,
        talkPower = m["client_talk_power"]?.toIntOrNull() ?: p.talkPower,
        isChannelCommander = m.flag("client_is_channel_commander") ?: p.isChannelCommander,
        isPrioritySpeaker = m.flag("client_is_priority_speaker") ?: p.isPrioritySpeaker,
        forumUserId = m["client_teaforo_id"]?.toLongOrNull() ?: p.forumUserId,
        forumName = m["client_teaforo_name"] ?: p.forumName,
        forumFlags = m["client_teaforo_flags"]?.toIntOrNull() ?: p.forumFlags,
        forumBadges = m["client_badges"]?.let(ForumBadgeCodec::parse) ?: p.forumBadges,
        platform = m["client_platform"] ?: p.platform,
        version = m["client_version"] ?: p.version,
        clientType = m["client_type"]?.let(::parseClientListType) ?: p.clientType,
    )

    /** Another client seen outside our own channel means the server shows us that channel: it is subscribed. */
    fun rememberOccupiedChannel(s: LocalTeamspeakClientSocket, token: Long, channelId: Int, clientId: Int) {
        // Ignores stale events, non-positive channel ids and our own client.
        if (token != generation.get() || s !== socket || channelId <= 0 || clientId == s.clientId) return
        // Null while our own participant is not yet in the store; then any positive channel counts
        // as subscribed.
        val ownChannel = snapshotStore.snapshot().participants.firstOrNull { it.id == s.clientId }?.channelId
        if (channelId != ownChannel) markSubscribed(channelId, true)
    }

    /** New server groups may open channels to us: subscribed channels are asked for again. */
    fun scheduleVisibleChannelRefresh(s: LocalTeamspeakClientSocket, token: Long, reason: String) {
        // The log entry is written at once, even if the job then finds the connection gone.
        ConnectionDiagnosticLog.append("visible channels refresh: $reason")
        background.execute {
            // Checked again on the background thread, because the connection may have been dropped
            // or replaced before the job runs.
            if (token != generation.get() || s !== socket) return@execute
            // Iterates over a copy; each subscribe is quiet, and a failing one is skipped without
            // stopping the rest.
            subscribedChannels.toList().forEach { id -> runCatching { quietly { run("channelsubscribe", "cid" to id) } } }
            publishSnapshotWhenConnected(s, token)
        }
    }

    /** Only regular groups (type 1, or no type) with a positive id. */
    fun parseServerGroup(id: String?, name: String?, iconId: String?, order: String?, type: String?, needsModifyPower: String?): Ts3ServerGroup? {
        // Example: id "6" with type "1" or no type gives group 6; type "2", id "0" or a non-number
        // gives null. A missing name becomes empty, and a missing order or power becomes 0.
        val groupId = id?.toIntOrNull()?.takeIf { it > 0 && (type == null || type == "1") } ?: return null
        return Ts3ServerGroup(groupId, name.orEmpty(), Ts3IconIds.normalize(iconId), order?.toIntOrNull() ?: 0, needsModifyPower?.toIntOrNull() ?: 0)
    }

    fun parseChannelGroup(id: String?, name: String?, iconId: String?, order: String?, type: String?): Ts3ChannelGroup? {
        // Channel groups pass the same id and type checks, without a modify power.
        val group = parseServerGroup(id, name, iconId, order, type, null) ?: return null
        return Ts3ChannelGroup(group.id, group.name, group.iconId, group.sortId)
    }

    fun dispatchIncomingPoke(invokerId: Int, invokerName: String?, message: String?) {
        // Null invoker name or message becomes an empty string.
        listener?.onClientPoked(ClientPokeNotification(invokerId, invokerName.orEmpty(), message.orEmpty()))
    }

    fun clearTalkingIndicator(clientId: Int) {
        // Only an id that was in the set changes the store, so clearing twice does nothing;
        // nothing is published here.
        if (talking.remove(clientId)) snapshotStore.updateParticipant(clientId) { it.copy(isTalking = false) }
    }

    /**
     * Iterates over a copy, because clearTalkingIndicator removes ids from the set.
     */
    fun clearAllTalkingIndicators() = talking.toList().forEach(::clearTalkingIndicator)

    /**
     * Every frame reaches the listener; the store changes only when talking starts or stops.
     * Example: three non-empty frames from client 7 mark it talking once and publish once; a
     * following empty frame unmarks it and publishes again.
     */
    private fun onVoice(token: Long, s: LocalTeamspeakClientSocket, clientId: Int, codec: Int, data: ByteArray, whisper: Boolean) {
        if (token != generation.get()) return
        listener?.onVoiceFrame(VoiceFrame(clientId, codec, data, whisper))
        // An empty frame ends the sender's talk spurt.
        val speaking = data.isNotEmpty()
        if (if (speaking) talking.add(clientId) else talking.remove(clientId)) {
            snapshotStore.updateParticipant(clientId) { it.copy(isTalking = speaking) }
            publishSnapshotWhenConnected(s, token)
        }
    }

    private fun markSubscribed(channelId: Int, subscribed: Boolean) {
        // Non-positive ids, and changes the set already reflects, return early, so the listener
        // hears each real change once.
        if (channelId <= 0 || !(if (subscribed) subscribedChannels.add(channelId) else subscribedChannels.remove(channelId))) return
        snapshotStore.updateChannel(channelId) { it.copy(isSubscribed = subscribed) }
        listener?.onChannelSubscriptionChanged(channelId, subscribed)
    }

    /** Notifications without a typed ts3j event that the session itself reads: server info, subscriptions, files. */
    private inner class RawEvents(private val token: Long, private val s: LocalTeamspeakClientSocket) : TS3Listener {
        override fun onUnknownEvent(e: UnknownTeamspeakEvent) {
            // Stale notifications are ignored entirely.
            if (token != generation.get()) return
            when (e.command) {
                "initserver" -> {
                    // initserver fills the server info and properties and records whether the
                    // server asks for a privilege key.
                    snapshotStore.setServerInfo(
                        name = e.get("virtualserver_name").orEmpty(),
                        iconId = Ts3IconIds.normalize(e.get("virtualserver_icon_id")),
                        version = e.get("virtualserver_version").orEmpty(),
                        platform = e.get("virtualserver_platform").orEmpty(),
                    )
                    snapshotStore.applyServerProperties(e.map)
                    snapshotStore.setAsksForPrivilegeKey(s.isAskingForPrivilegeKey)
                }
                "notifychannelsubscribed", "notifychannelunsubscribed" -> {
                    // A missing or bad cid becomes 0, which markSubscribed ignores; the snapshot
                    // is still published.
                    markSubscribed(e.get("cid")?.toIntOrNull() ?: 0, e.command == "notifychannelsubscribed")
                    publishSnapshotWhenConnected(s, token)
                }
                else -> if (e.command.startsWith("notifyfilelist") || e.command.startsWith("notifystart") ||
                    e.command == "notifystatusfiletransfer"
                ) {
                    // Example: when the queue passes 64 entries, the oldest entry that is not a
                    // list row goes. If only list rows remain, the loop breaks and the queue stays
                    // above 64.
                    fileEvents.add(e)
                    // List rows stay until listChannelFiles takes them; only other events are trimmed.
                    while (fileEvents.size > 64) fileEvents.firstOrNull { !it.command.startsWith("notifyfilelist") }?.let(fileEvents::remove) ?: break
                }
            }
        }
    }

    // ---- commands ----

    private fun command(name: String, params: Map<String, Any?>) = SingleCommand(name, ProtocolRole.CLIENT).apply {
        // Null values are left out of the command, so optional parameters disappear; all others
        // are sent as their toString.
        params.forEach { (key, value) -> if (value != null) add(CommandSingleParameter(key, value.toString())) }
    }

    /** Sends and waits for the reply rows; commands that must not run around a clientmove wait for it. */
    private fun run(command: SingleCommand): List<Map<String, String>> {
        // The socket is read once, so the command goes to the connection that was current at this
        // call.
        val s = socket ?: throw IOException("Not connected")
        // Blocks on the future until the reply arrives; each reply row becomes a key–value map.
        val send = { s.executeCommand(command).get().map { it.toMap() } }
        return if (command.name in ChannelSwitchPolicy.forbiddenJoinSideEffects) synchronized(switchLock, send) else send()
    }

    private fun run(name: String, vararg params: Pair<String, Any?>) = run(command(name, mapOf(*params)))

    /**
     * A server reply of an empty result set becomes an empty list; every other command error
     * propagates.
     */
    private fun rowsOrEmpty(block: () -> List<Map<String, String>>): List<Map<String, String>> = try {
        block()
    } catch (error: CommandException) {
        if (error.isEmptyResultSet()) emptyList() else throw error
    }

    /** Clients entering or leaving view because of a (un)subscribe are no joins or leaves. */
    private fun <T> quietly(block: () -> T): T {
        // The flag is cleared in finally, even when the command throws.
        suppressLiveJoinNotifications.set(true)
        try {
            return block()
        } finally {
            suppressLiveJoinNotifications.set(false)
        }
    }

    /**
     * Uses the current token; does nothing when no socket is present.
     */
    private fun publish() = socket?.let { publishSnapshotWhenConnected(it, generation.get()) }

    /**
     * 0 when client_database_id is missing or not a number.
     */
    private fun databaseId(clientId: Int) = clientInfo(clientId).int("client_database_id")

    /**
     * An empty map when the server returns no row.
     */
    private fun clientInfo(clientId: Int) = run("clientinfo", "clid" to clientId).firstOrNull().orEmpty()

    override fun sendTextMessage(targetMode: ChatTargetMode, targetId: Int, message: String) {
        // TS3 targetmode: 1 client, 2 channel, 3 server, in ChatTargetMode's order.
        run("sendtextmessage", "targetmode" to targetMode.ordinal + 1, "target" to targetId, "msg" to message)
    }

    /** Muting holds back the microphone at once; the server only learns of it while connected. */
    override fun setInputMuted(muted: Boolean) {
        inputMuted = muted
        // Failures, including the IOException thrown when not connected, are swallowed, so the
        // local mute always holds.
        runCatching { run("clientupdate", "client_input_muted" to muted.bit) }
    }

    override fun setOutputMuted(muted: Boolean) {
        // Failures are swallowed here too.
        runCatching { run("clientupdate", "client_output_muted" to muted.bit) }
    }

    override fun setAway(away: Boolean, message: String) {
        // When away is false the message is null and is left out of the command.
        run("clientupdate", "client_away" to away.bit, "client_away_message" to message.takeIf { away })
    }

    override fun joinChannel(channelId: Int, password: String) {
        val s = socket ?: throw IOException("Not connected")
        // Held so that commands in forbiddenJoinSideEffects cannot run while the join is in
        // progress.
        synchronized(switchLock) { s.joinChannel(channelId, password) }
    }

    override fun setWhisperToClient(clientId: Int, nickname: String) =
        setWhisperFromSpec(WhisperTargetSpec(listOf(WhisperTargetEntry(WhisperEntryKind.CLIENT, clientId, nickname))), nickname)

    override fun setWhisperToChannel(channelId: Int, channelName: String) =
        setWhisperFromSpec(WhisperTargetSpec(listOf(WhisperTargetEntry(WhisperEntryKind.CHANNEL, channelId, channelName))), channelName)

    /**
     * The stored target and label are set even without a socket, so the next open applies them. A
     * null target gives a null label; a blank label falls back to spec.displayLabel().
     */
    override fun setWhisperFromSpec(spec: WhisperTargetSpec, label: String) {
        val target = WhisperTargetBuilder.build(spec)
        whisperTarget = target
        whisperLabel = target?.let { label.trim().ifEmpty { spec.displayLabel() } }
        socket?.setWhisperTarget(target)
        listener?.onWhisperTargetChanged(whisperLabel)
    }

    /**
     * An empty spec goes the same path, so the stored target, the socket and the listener all get
     * the builder's result for it.
     */
    override fun clearWhisper() = setWhisperFromSpec(WhisperTargetSpec(), "")

    override fun activeWhisperLabel(): String? = whisperLabel

    override fun pokeClient(clientId: Int, message: String) {
        run(buildClientPokeCommand(clientId, message))
    }

    override fun banClient(clientId: Int, reason: String, durationSeconds: Int) {
        run("banclient", "clid" to clientId, "time" to durationSeconds, "banreason" to reason)
    }

    override fun complainAboutClient(clientId: Int, message: String) {
        // Costs an extra clientinfo round trip to get the database id, which is 0 when unknown.
        run(buildComplainAddCommand(databaseId(clientId), message))
    }

    override fun banIdentity(uniqueId: String, ip: String, name: String, reason: String, durationSeconds: Int) {
        // Validated before anything is sent; a uid, ip or name that is empty after normalizing
        // becomes null and is left out.
        BanIdentity.validationError(uniqueId, ip)?.let { throw IllegalArgumentException("Invalid ban target: $it") }
        run(
            "banadd",
            "uid" to BanIdentity.normalizeUid(uniqueId).ifEmpty { null },
            "ip" to BanIdentity.normalizeIp(ip).ifEmpty { null },
            "name" to name.trim().ifEmpty { null },
            "time" to durationSeconds,
            "banreason" to reason,
        )
    }

    /**
     * An empty ban list yields an empty list; created is in seconds and is multiplied by 1000, so
     * "5" becomes 5000.
     */
    override fun listBans(): List<Ts3Ban> = rowsOrEmpty { run("banlist") }.map {
        Ts3Ban(
            id = it.int("banid"),
            ip = it["ip"].orEmpty(),
            name = it["name"].orEmpty(),
            uniqueId = it["uid"].orEmpty(),
            lastNickname = it["lastnickname"].orEmpty(),
            reason = it["reason"].orEmpty(),
            invokerName = it["invokername"].orEmpty(),
            createdAtEpochMs = it.long("created") * 1000,
            durationSeconds = it.long("duration"),
            enforcements = it.int("enforcements"),
        )
    }.sortedWith(BansByCreatedAtDescending<Any>())

    override fun deleteBan(banId: Int) {
        run("bandel", "banid" to banId)
    }

    override fun getChannelDetail(channelId: Int): ChannelDetailInfo {
        // With no reply row every text field is empty and the password flag is false.
        val row = run("channelinfo", "cid" to channelId).firstOrNull().orEmpty()
        return ChannelDetailInfo(
            channelId, row["channel_name"].orEmpty(), row["channel_topic"].orEmpty(),
            row["channel_description"].orEmpty(), row["channel_flag_password"] == "1",
        )
    }

    override fun getClientDetail(clientId: Int): ClientDetailInfo {
        val row = clientInfo(clientId)
        // Channel 0 is passed only to reuse the participant field parsing; the description is read
        // from the row directly.
        val p = newParticipant(clientId, 0, row)
        return ClientDetailInfo(
            clientId, p.nickname, p.uniqueIdentifier, row["client_description"].orEmpty(), p.platform, p.version,
            p.countryCode, p.avatarFlag, p.avatarFlag, p.talkPower, p.channelGroupId, p.serverGroupIds,
            p.forumUserId, p.forumName, p.forumFlags, p.forumBadges,
        )
    }

    override fun setNickname(nickname: String) {
        run("clientupdate", "client_nickname" to nickname.trim())
    }

    override fun usePrivilegeKey(token: String) {
        run("tokenuse", "token" to token.trim())
    }

    // ---- channel files: a command announces the transfer, the bytes go over TCP with its ftkey ----

    private fun hashedPassword(password: String) = if (password.isBlank()) "" else Ts3Crypt.hashPassword(password)

    /**
     * Synchronized on the queue, so only one listing runs at a time. All notifyfilelist… rows for
     * this channel are removed, but only the plain notifyfilelist rows become entries; type "0" is
     * the TS3 directory type.
     */
    override fun listChannelFiles(channelId: Int, path: String, channelPassword: String): List<RemoteFileEntry> =
        synchronized(fileEvents) {
            val dir = ChannelFilePaths.normalize(path)
            rowsOrEmpty { run("ftgetfilelist", "cid" to channelId, "cpw" to hashedPassword(channelPassword), "path" to dir) }
            // The list rows arrive before the reply, so they are all here now.
            val rows = fileEvents.filter { it.command.startsWith("notifyfilelist") && it.get("cid") == "$channelId" }
            fileEvents.removeAll(rows.toSet())
            rows.filter { it.command == "notifyfilelist" }.map {
                val name = it.get("name").orEmpty()
                RemoteFileEntry(ChannelFilePaths.join(dir, name), name, it.map.long("size"), it.get("type") == "0")
            }.sortedWith(FileNameThenByComparator(DirectoriesFirstComparator<Any>()))
        }

    /**
     * Polls every 20 ms for up to TRANSFER_TIMEOUT_MS, then throws TimeoutException. The matched
     * event is removed so it cannot match twice.
     */
    private fun awaitFileEvent(match: (UnknownTeamspeakEvent) -> Boolean): Map<String, String> {
        val end = System.currentTimeMillis() + TRANSFER_TIMEOUT_MS
        while (true) {
            fileEvents.firstOrNull(match)?.let { fileEvents.remove(it); return it.map }
            if (System.currentTimeMillis() > end) throw TimeoutException("file transfer not answered")
            Thread.sleep(20)
        }
    }

    /**
     * Sends the init command with a new clientftfid, waits for the matching notifystart, connects
     * over TCP to the voice server's address at the port it names and writes the ftkey as the
     * first bytes. The TCP socket is closed if that setup fails.
     */
    private fun startTransfer(init: String, channelId: Int, password: String, vararg params: Pair<String, Any?>): Pair<Map<String, String>, Socket> {
        val id = transferIds.incrementAndGet().toString()
        run(init, "clientftfid" to id, "cid" to channelId, "cpw" to hashedPassword(password), *params)
        val start = awaitFileEvent { it.command.startsWith("notifystart") && it.get("clientftfid") == id }
        val host = socket?.remoteSocketAddress?.address ?: throw IOException("Not connected")
        val tcp = Socket(host, start.int("port"))
        try {
            tcp.soTimeout = TRANSFER_TIMEOUT_MS.toInt()
            tcp.getOutputStream().write(start.getValue("ftkey").toByteArray(Charsets.US_ASCII))
        } catch (error: Exception) {
            runCatching { tcp.close() }
            throw error
        }
        return start to tcp
    }

    /** False when the connection ended before the whole file arrived. */
    private fun download(channelId: Int, path: String, password: String, seekPos: Long, out: OutputStream, onProgress: ((Long, Long) -> Unit)?): Boolean {
        // The count starts at seekPos, and progress reports include it. Example: size 100 with
        // seekPos 40: if the stream ends after 50 more bytes, received is 90 and false is
        // returned.
        val (start, tcp) = startTransfer("ftinitdownload", channelId, password, "name" to path, "seekpos" to seekPos)
        val size = start.long("size")
        var received = seekPos
        tcp.use {
            val input = it.getInputStream()
            val buffer = ByteArray(64 * 1024)
            while (received < size) {
                val n = input.read(buffer)
                if (n < 0) break
                out.write(buffer, 0, n)
                received += n
                onProgress?.invoke(received, size)
            }
        }
        return received == size
    }

    override fun downloadChannelFile(channelId: Int, remotePath: String, channelPassword: String): ByteArray {
        val out = ByteArrayOutputStream()
        // An incomplete download becomes an IOException instead of a false.
        if (!download(channelId, remotePath, channelPassword, 0, out, null)) throw IOException("Download of $remotePath incomplete")
        return out.toByteArray()
    }

    /**
     * Appends when seekPos > 0, so the resumed bytes follow what the file already holds.
     */
    override fun downloadChannelFileTo(
        channelId: Int,
        remotePath: String,
        destination: File,
        channelPassword: String,
        seekPos: Long,
        onProgress: ((received: Long, size: Long) -> Unit)?,
    ): Boolean = FileOutputStream(destination, seekPos > 0).use { download(channelId, remotePath, channelPassword, seekPos, it, onProgress) }

    /**
     * Returns true once the server confirms the transfer; a missing confirmation ends in
     * TimeoutException.
     */
    override fun uploadChannelFile(
        channelId: Int,
        remotePath: String,
        data: ByteArray,
        channelPassword: String,
        overwrite: Boolean,
        resumeFrom: Long,
        onProgress: ((sent: Long, total: Long) -> Unit)?,
    ): Boolean {
        // resumeFrom only sets the resume flag; the actual offset comes from the server's seekpos.
        val (start, tcp) = startTransfer(
            "ftinitupload", channelId, channelPassword,
            "name" to remotePath, "size" to data.size, "overwrite" to overwrite.bit, "resume" to (resumeFrom > 0).bit,
        )
        // The server says where to go on from (0 unless it holds a shorter part of this file).
        var sent = start.long("seekpos")
        tcp.use {
            val output = it.getOutputStream()
            while (sent < data.size) {
                // Writes at most 64 KiB at a time. Example: 150 KiB from offset 0 goes as 64, 64
                // and 22 KiB.
                val n = minOf(64 * 1024L, data.size - sent).toInt()
                output.write(data, sent.toInt(), n)
                sent += n
                onProgress?.invoke(sent, data.size.toLong())
            }
            output.flush()
            // Blocks until the server's status for this transfer id arrives.
            awaitFileEvent { e -> e.command == "notifystatusfiletransfer" && e.get("clientftfid") == start["clientftfid"] }
        }
        return true
    }

    /**
     * Returns true or throws.
     */
    override fun createChannelDirectory(channelId: Int, remotePath: String, channelPassword: String): Boolean {
        run("ftcreatedir", "cid" to channelId, "cpw" to hashedPassword(channelPassword), "dirname" to remotePath)
        return true
    }

    /**
     * Returns true or throws.
     */
    override fun deleteChannelFile(channelId: Int, remotePath: String, channelPassword: String): Boolean {
        run("ftdeletefile", "cid" to channelId, "cpw" to hashedPassword(channelPassword), "name" to remotePath)
        return true
    }

    /** Icons and avatars live in channel 0; each candidate path is tried, empty when none exists. */
    override fun downloadIcon(iconId: Long): ByteArray =
        Ts3IconIds.remotePaths(iconId).firstNotNullOfOrNull { runCatching { downloadChannelFile(0, it) }.getOrNull() } ?: ByteArray(0)

    /**
     * Each candidate path is tried in order; failures are skipped, and an empty array means none
     * worked.
     */
    override fun downloadAvatar(avatarFlag: String, uniqueIdentifier: String): ByteArray =
        Ts3AvatarPaths.remotePaths(avatarFlag, uniqueIdentifier)
            .firstNotNullOfOrNull { runCatching { downloadChannelFile(0, it) }.getOrNull() } ?: ByteArray(0)

    /** The avatar flag is the MD5 of the image; the file is stored as `/avatar_<flag>`. */
    override fun uploadAvatar(data: ByteArray): Boolean {
        // Each of the 16 digest bytes becomes two lowercase hex digits, giving a 32-character
        // flag.
        val flag = MessageDigest.getInstance("MD5").digest(data).joinToString("") { "%02x".format(it) }
        if (!uploadChannelFile(0, "/avatar_$flag", data)) return false
        // The flag is set only after the upload has returned.
        run("clientupdate", "client_flag_avatar" to flag)
        return true
    }

    // ---- groups, permissions, subscriptions, channels, server ----

    private fun groupCommand(target: Ts3GroupPermTarget, suffix: String, vararg params: Pair<String, Any?>) =
        if (target.kind == Ts3GroupKind.SERVER) run("servergroup$suffix", "sgid" to target.groupId, *params)
        else run("channelgroup$suffix", "cgid" to target.groupId, *params)

    override fun listGroupPermissions(target: Ts3GroupPermTarget): List<Ts3PermissionGrant> {
        // The name table is loaded once per connection and put into the shared concurrent map.
        if (permissionNameById.isEmpty()) {
            rowsOrEmpty { run("permissionlist") }.mapNotNull(Ts3PermissionParser::parseNameById).toMap(permissionNameById)
        }
        // Rows the parser cannot turn into a grant are dropped.
        return rowsOrEmpty { groupCommand(target, "permlist") }.mapNotNull { Ts3PermissionParser.parseGrant(it, permissionNameById) }
    }

    override fun setGroupPermission(target: Ts3GroupPermTarget, grant: Ts3PermissionGrant) {
        // Addressed by permission name; negated and skip go as 0 or 1.
        groupCommand(
            target, "addperm",
            "permsid" to grant.name, "permvalue" to grant.value, "permnegated" to grant.negated.bit, "permskip" to grant.skip.bit,
        )
    }

    override fun removeGroupPermission(target: Ts3GroupPermTarget, permissionName: String) {
        groupCommand(target, "delperm", "permsid" to permissionName)
    }

    override fun addServerGroupPermission(groupId: Int, permissionName: String, value: Int) =
        setGroupPermission(Ts3GroupPermTarget(Ts3GroupKind.SERVER, groupId), Ts3PermissionGrant(permissionName, value))

    override fun subscribeChannel(channelId: Int) {
        // When the policy leaves nothing to send for this channel, no command is sent and no state
        // changes.
        if (ChannelSubscribePolicy.nextBatch(listOf(channelId), subscribedChannels).isEmpty()) return
        quietly { run("channelsubscribe", "cid" to channelId) }
        // Reached only if the command succeeded, so a failure leaves the local state unchanged.
        markSubscribed(channelId, true)
        publish()
    }

    override fun unsubscribeChannel(channelId: Int) {
        // Sent without a pre-check; the state changes only after the command succeeds.
        quietly { run("channelunsubscribe", "cid" to channelId) }
        markSubscribed(channelId, false)
        publish()
    }

    override fun subscribeAllPermittedChannels() {
        val now = System.currentTimeMillis()
        if (!ChannelSubscribePolicy.allowsSubscribeAll(teaSpeak) ||
            !ChannelSubscribePolicy.shouldSendUserSubscribeAll(now, lastSubscribeAllAtMs)
        ) return
        // Stamped before the command, so a failed attempt still counts for the throttle.
        lastSubscribeAllAtMs = now
        quietly { run("channelsubscribeall") }
        // Every channel in the current snapshot is marked subscribed and reported to the listener.
        snapshotStore.snapshot().channels.forEach { markSubscribed(it.id, true) }
        publish()
    }

    override fun deleteChannel(channelId: Int, force: Boolean) {
        run("channeldelete", "cid" to channelId, "force" to force.bit)
    }

    /**
     * Null arguments are left out, so only the given fields change; a password is sent hashed, and
     * an empty one as empty.
     */
    override fun editChannel(channelId: Int, name: String?, password: String?, topic: String?) {
        run(
            "channeledit", "cid" to channelId, "channel_name" to name?.trim(),
            "channel_password" to password?.let(::hashedPassword), "channel_topic" to topic,
        )
    }

    /**
     * An empty password is left out; the new id is cid of the first reply row, or 0 if that field
     * is missing.
     */
    override fun createChannel(name: String, parentId: Int, password: String, topic: String, permanent: Boolean): Int = run(
        "channelcreate", "channel_name" to name.trim(), "cpid" to parentId,
        "channel_password" to hashedPassword(password).ifEmpty { null }, "channel_topic" to topic,
        "channel_flag_permanent" to permanent.bit,
    ).first().int("cid")

    /**
     * All changes in one serveredit; if that is refused, each change on its own, so the permitted ones still apply,
     * and then the first refusal is thrown.
     */
    override fun editServer(name: String?, welcomeMessage: String?, password: String?, maxClients: Int?, clearPassword: Boolean) {
        // The plan compares the requested values with the server values in the current snapshot.
        val current = snapshotStore.snapshot()
        val batches = ServerEditPlan.batches(
            current.serverName, current.serverWelcomeMessage, current.serverMaxClients,
            name, welcomeMessage, password, maxClients, clearPassword,
        )
        val combined = ServerEditPlan.combined(batches)
        // A null combined batch, or a refused one, falls through to the single batches.
        if (combined != null && runCatching { run(command("serveredit", combined.parameters)) }.isSuccess) return
        // Every batch is tried, even after a refusal; the first failure is thrown at the end.
        batches.map { runCatching { run(command("serveredit", it.parameters)) } }.firstNotNullOfOrNull { it.exceptionOrNull() }?.let { throw it }
    }

    /**
     * The new group's id is sgid of the first reply row.
     */
    override fun createServerGroup(name: String): Int = run("servergroupadd", "name" to name.trim()).first().int("sgid")

    override fun addClientToServerGroup(clientId: Int, groupId: Int) {
        // Needs the database id, looked up through clientinfo.
        run("servergroupaddclient", "sgid" to groupId, "cldbid" to databaseId(clientId))
    }

    override fun removeClientFromServerGroup(clientId: Int, groupId: Int) {
        run("servergroupdelclient", "sgid" to groupId, "cldbid" to databaseId(clientId))
    }

    /**
     * The new group's id is cgid of the first reply row.
     */
    override fun createChannelGroup(name: String): Int = run("channelgroupadd", "name" to name.trim()).first().int("cgid")

    override fun setClientBadges(encoded: String) {
        run("clientupdate", "client_badges" to encoded)
    }

    /**
     * Goes straight to ts3j, without switchLock.
     */
    override fun moveClient(clientId: Int, channelId: Int, password: String?) {
        (socket ?: throw IOException("Not connected")).clientMove(clientId, channelId, password)
    }

    override fun kickClient(clientId: Int, reason: String) {
        run(buildClientKickCommand(clientId, fromChannel = false, reason = reason))
    }

    override fun kickClientFromChannel(clientId: Int, reason: String) {
        run(buildClientKickCommand(clientId, fromChannel = true, reason = reason))
    }

    override fun setClientChannelCommander(clientId: Int, enabled: Boolean) {
        run(buildClientEditFlagCommand(clientId, "client_is_channel_commander", enabled))
    }

    override fun setClientTalker(clientId: Int, enabled: Boolean) {
        run(buildClientEditFlagCommand(clientId, "client_is_talker", enabled))
    }

    override fun setClientChannelGroup(clientId: Int, channelId: Int, channelGroupId: Int) {
        // Needs the database id, looked up through clientinfo.
        run("setclientchannelgroup", "cgid" to channelGroupId, "cid" to channelId, "cldbid" to databaseId(clientId))
    }

    /**
     * The bot takes its commands (MusicBots.chatArgs) as a private text message and answers with a notifymusic…
     * notification; the status returned is the one known for the bot once that answer is in (or the wait ends).
     */
    override fun controlMusicBot(request: MusicBotRequest): MusicBotStatus {
        // A null argument string, as when adding without a URL, is rejected before anything is
        // sent.
        val args = MusicBots.chatArgs(request.action, request.volume, request.url)
            ?: throw IllegalArgumentException("No URL to add")
        val known = { MusicBots.matchBot(musicBots.values.toList(), request.clientId, request.uniqueId) }
        val before = known()
        sendTextMessage(ChatTargetMode.PRIVATE, request.clientId, args)
        // The answer arrives on the event thread, which stores it as a new status object.
        val end = System.currentTimeMillis() + MUSIC_BOT_ANSWER_TIMEOUT_MS
        // Compares by reference: any new status object, even an equal one, ends the wait;
        // otherwise it ends after MUSIC_BOT_ANSWER_TIMEOUT_MS.
        while (known() === before && System.currentTimeMillis() < end) Thread.sleep(20)
        // After a timeout the last known status is still returned; only a bot with no status at
        // all causes the exception.
        return known() ?: throw TimeoutException("music bot not answered")
    }

    // ---- voice, video, connection ----

    override fun getConnectionQuality(): ConnectionQualitySnapshot? =
        socket?.ping?.takeIf { it >= 0 }?.let { ConnectionQualitySnapshot(pingMs = it.toInt()) }

    /**
     * False whenever no socket is present.
     */
    override fun supportsRtcVideo(): Boolean = socket != null && teaSpeak

    /**
     * False whenever no socket is present, as well as after a TeaSpeak handshake.
     */
    override fun usesVanillaTeamSpeakHandshake(): Boolean = socket != null && !teaSpeak

    /**
     * Uses the version from initserver, which stays empty until that notification arrives.
     */
    override fun connectedServerFamily(): TeamSpeakServerFamily =
        TeamSpeakServerFamilyResolver.fromServerVersion(snapshotStore.snapshot().serverVersion)

    /** Opus voice frames (codec 4) from [source], none while the input is muted. */
    override fun setVoiceSource(source: EncodedVoiceSource) {
        // The source is polled only while the input is not muted.
        microphone = object : Microphone {
            override fun isReady() = !inputMuted && source.isReady
            override fun getCodec() = 4
            override fun provide(): ByteArray? = if (inputMuted) null else source.pollEncodedFrame()
        }
        // Applied to the current socket at once; open hands it to later sockets.
        refreshVoiceTransmission()
    }

    override fun refreshVoiceTransmission() {
        // Sets the stored microphone, possibly null, on the current socket again.
        socket?.setMicrophone(microphone)
    }

    /**
     * Null when not connected or when the remote address is unresolved.
     */
    override fun voiceHost(): String? = socket?.remoteSocketAddress?.address?.hostAddress

    /** Once per channel (the current one when none is given), on TeaSpeak servers only. */
    override fun requestStreamInfoIfNeeded(channelId: Int?): String? {
        val s = socket ?: return null
        // Falls back to our own participant's channel, which is null until the store knows it.
        val channel = channelId ?: snapshotStore.snapshot().participants.firstOrNull { it.id == s.clientId }?.channelId
        if (!VideoRtcPolicy.shouldRequestStreamInfo(teaSpeak, streamInfoChannelId == channel)) return null
        // Recorded before sending, so a failed request still counts as the one for this channel.
        streamInfoChannelId = channel
        return sendRtcCommand("requeststreaminfo", emptyMap())
    }

    /** The server's error text, empty when the command succeeded. */
    override fun sendRtcCommand(name: String, params: Map<String, String>): String =
        runCatching { run(command(name, params)); "" }.getOrElse { it.rootTs3Message() }

    companion object {
        /** Kicked (5) or banned (6) from the server: connecting again would not help. */
        val TERMINAL_DISCONNECT_REASONS = setOf(5, 6)
        /**
         * Passed to the ts3j connect call.
         */
        private const val CONNECT_TIMEOUT_MS = 15_000L
        /**
         * Used both as the file-event wait limit and as the transfer socket's read timeout.
         */
        private const val TRANSFER_TIMEOUT_MS = 15_000L
        /**
         * How long controlMusicBot waits for a new status.
         */
        private const val MUSIC_BOT_ANSWER_TIMEOUT_MS = 3_000L

        /**
         * "1" gives true, any other present value false, and an absent key null, so callers can
         * keep the old field.
         */
        private fun Map<String, String>.flag(key: String): Boolean? = this[key]?.let { it == "1" }
        /**
         * The value is trimmed first; a missing or non-numeric value gives 0.
         */
        private fun Map<String, String>.int(key: String) = this[key]?.trim()?.toIntOrNull() ?: 0
        private fun Map<String, String>.long(key: String) = this[key]?.trim()?.toLongOrNull() ?: 0L
        /**
         * The 0/1 form in which these commands send booleans.
         */
        private val Boolean.bit get() = if (this) 1 else 0
    }
}
