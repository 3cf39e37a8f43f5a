/*
 * Mirrors ts3j client events for one socket into the session client's snapshot store and forwards
 * selected ones to the session listener. Each handler first checks that the token captured at
 * construction still equals the client's generation counter. If it does not, the event is dropped,
 * so callbacks from an older connection attempt cannot change newer state. After updating the
 * store, a handler calls publishSnapshotWhenConnected with this socket and token. Join, leave and
 * move notifications are sent only while liveClientEvents is set. Unknown events are routed by
 * command name and parameter keys, and one event can reach several branches.
 */
package io.github.belnenor.protocol

import com.github.manevolent.ts3j.api.TextMessageTargetMode
import com.github.manevolent.ts3j.event.ChannelCreateEvent
import com.github.manevolent.ts3j.event.ChannelDeletedEvent
import com.github.manevolent.ts3j.event.ChannelEditedEvent
import com.github.manevolent.ts3j.event.ChannelGroupListEvent
import com.github.manevolent.ts3j.event.ChannelListEvent
import com.github.manevolent.ts3j.event.ChannelMovedEvent
import com.github.manevolent.ts3j.event.ClientJoinEvent
import com.github.manevolent.ts3j.event.ClientLeaveEvent
import com.github.manevolent.ts3j.event.ClientMovedEvent
import com.github.manevolent.ts3j.event.ClientPokeEvent
import com.github.manevolent.ts3j.event.ClientUpdatedEvent
import com.github.manevolent.ts3j.event.DisconnectedEvent
import com.github.manevolent.ts3j.event.ServerEditedEvent
import com.github.manevolent.ts3j.event.ServerGroupClientAddedEvent
import com.github.manevolent.ts3j.event.ServerGroupClientDeletedEvent
import com.github.manevolent.ts3j.event.ServerGroupListEvent
import com.github.manevolent.ts3j.event.TS3Listener
import com.github.manevolent.ts3j.event.TextMessageEvent
import com.github.manevolent.ts3j.event.UnknownTeamspeakEvent
import com.github.manevolent.ts3j.protocol.socket.client.LocalTeamspeakClientSocket

/**
 * The token and clientSocket together identify the connection this listener belongs to, and every
 * handler compares them against the client's current generation and socket.
 */
internal class TeamspeakEventListener(
    private val token: Long,
    private val client: Ts3jSessionClient,
    private val clientSocket: LocalTeamspeakClientSocket,
) : TS3Listener {
    override fun onDisconnected(event: DisconnectedEvent) {
        // A generation mismatch means a newer connection attempt has started, so this disconnect
        // must not wipe that attempt's state.
        if (token != client.generation.get()) return
        // The generation still matches but the client already holds a different socket, so only
        // this socket is closed and the shared session state stays intact.
        if (client.socket !== clientSocket) {
            runCatching { clientSocket.close() }
            return
        }
        // Tear down all session state that belongs to the current socket.
        client.socket = null
        client.connectedHost = null
        client.clearAllTalkingIndicators()
        runCatching { clientSocket.close() }
        client.snapshotStore.clear()
        client.permissionNameById.clear()
        // Listeners receive the empty snapshot right away, so channels and participants from the
        // closed session are not shown until a new snapshot is published.
        client.listener?.onSnapshotChanged(SessionSnapshot.Empty)
        // The disconnect is marked non-retryable only when its reason id is in
        // TERMINAL_DISCONNECT_REASONS, and the raw reason id is passed along for callers to
        // inspect.
        client.emitStatus(
            token,
            ConnectionStatus(
                phase = ConnectionPhase.DISCONNECTED,
                detail = disconnectReasonDetail(event.reasonId),
                retryable = event.reasonId !in Ts3jSessionClient.TERMINAL_DISCONNECT_REASONS,
                reasonId = event.reasonId,
            ),
        )
    }

    override fun onChannelList(event: ChannelListEvent) {
        if (token != client.generation.get()) return
        // Each channel list event inserts a single channel, so the tree is built up one event at a
        // time during the initial listing.
        client.snapshotStore.putChannel(client.toChannel(event.map, event.channelId))
        client.publishSnapshotWhenConnected(clientSocket, token)
    }

    override fun onClientJoin(event: ClientJoinEvent) {
        if (token != client.generation.get()) return
        // Clients that fail isVisibleVoiceClient are never stored, so a later leave or move for
        // them finds no participant.
        if (!isVisibleVoiceClient(event.clientType)) return
        client.snapshotStore.putParticipant(client.toParticipant(event))
        client.rememberOccupiedChannel(clientSocket, token, event.clientTargetId, event.clientId)
        client.publishSnapshotWhenConnected(clientSocket, token)
        // Join and leave notifications also honor suppressLiveJoinNotifications, while move
        // notifications check only liveClientEvents.
        if (client.liveClientEvents && !client.suppressLiveJoinNotifications.get()) {
            client.listener?.onClientJoined(
                ClientJoinNotification(
                    clientId = event.clientId,
                    channelId = event.clientTargetId,
                    fromChannelId = event.clientFromId,
                    nickname = event.clientNickname.orEmpty(),
                ),
            )
        }
    }

    override fun onClientLeave(event: ClientLeaveEvent) {
        if (token != client.generation.get()) return
        // The nickname is read before removeParticipant because the leave event's name is taken
        // from the stored participant; a client that was never stored yields an empty nickname.
        val removed = client.snapshotStore.snapshot().participants.firstOrNull { it.id == event.clientId }
        val nickname = removed?.nickname.orEmpty()
        client.clearTalkingIndicator(event.clientId)
        client.snapshotStore.removeParticipant(event.clientId)
        client.publishSnapshotWhenConnected(clientSocket, token)
        if (client.liveClientEvents && !client.suppressLiveJoinNotifications.get()) {
            client.listener?.onClientLeft(
                ClientLeaveNotification(
                    clientId = event.clientId,
                    reasonId = event.reasonId,
                    nickname = nickname,
                    reasonMessage = event.reasonMessage.orEmpty(),
                    invokerName = event.invokerName.orEmpty(),
                ),
            )
        }
    }

    override fun onClientMoved(event: ClientMovedEvent) {
        if (token != client.generation.get()) return
        val existing = client.snapshotStore.snapshot().participants.firstOrNull { it.id == event.clientId }
        // The source channel comes from the stored participant; when the client is unknown it
        // falls back to 0.
        val fromChannelId = existing?.channelId ?: 0
        val nickname = existing?.nickname.orEmpty()
        // A move for an unknown client with a positive id inserts a new participant built from the
        // event; otherwise only the stored participant's channel is replaced.
        if (existing == null && event.clientId > 0) {
            client.snapshotStore.putParticipant(client.toParticipant(event))
        } else {
            client.snapshotStore.updateParticipant(event.clientId) {
                it.copy(channelId = event.targetChannelId)
            }
        }
        client.rememberOccupiedChannel(clientSocket, token, event.targetChannelId, event.clientId)
        client.publishSnapshotWhenConnected(clientSocket, token)
        if (client.liveClientEvents) {
            client.listener?.onClientMoved(
                ClientMovedNotification(
                    clientId = event.clientId,
                    targetChannelId = event.targetChannelId,
                    sourceChannelId = fromChannelId,
                    nickname = nickname,
                    invokerName = event.invokerName.orEmpty(),
                    reasonId = event.reasonId,
                ),
            )
        }
    }

    override fun onClientChanged(event: ClientUpdatedEvent) {
        if (token != client.generation.get()) return
        client.snapshotStore.updateParticipant(event.clientId) { participant ->
            client.withUpdates(participant, event.map)
        }
        client.publishSnapshotWhenConnected(clientSocket, token)
        // Only a change to this socket's own client_servergroups schedules a refresh of visible
        // channels; group changes for other clients update the snapshot alone.
        if (
            event.clientId == clientSocket.clientId &&
            event.map.containsKey("client_servergroups")
        ) {
            client.scheduleVisibleChannelRefresh(clientSocket, token, "own server groups updated")
        }
    }

    override fun onServerGroupList(event: ServerGroupListEvent) {
        if (token != client.generation.get()) return
        // When parseServerGroup returns null the entry is skipped and nothing is published.
        val group = client.parseServerGroup(
            id = event.get("sgid"),
            name = event.get("name"),
            iconId = event.get("iconid"),
            order = event.get("sortid"),
            type = event.get("type"),
            needsModifyPower = event.get("n_modifyp"),
        ) ?: return
        client.snapshotStore.upsertServerGroup(group)
        client.publishSnapshotWhenConnected(clientSocket, token)
    }

    override fun onChannelGroupList(event: ChannelGroupListEvent) {
        if (token != client.generation.get()) return
        // Same flow as server groups, but without a modify-power field; a null parse result skips
        // the entry.
        val group = client.parseChannelGroup(
            id = event.get("cgid"),
            name = event.get("name"),
            iconId = event.get("iconid"),
            order = event.get("sortid"),
            type = event.get("type"),
        ) ?: return
        client.snapshotStore.upsertChannelGroup(group)
        client.publishSnapshotWhenConnected(clientSocket, token)
    }

    override fun onServerGroupClientAdded(event: ServerGroupClientAddedEvent) {
        if (token != client.generation.get()) return
        val clientId = event.clientId
        val groupId = event.serverGroupId
        // Non-positive client or group ids are ignored before the store is touched.
        if (clientId <= 0 || groupId <= 0) return
        client.snapshotStore.addServerGroupToParticipant(clientId, groupId)
        client.publishSnapshotWhenConnected(clientSocket, token)
        if (clientId == clientSocket.clientId) {
            client.scheduleVisibleChannelRefresh(clientSocket, token, "server group added")
        }
    }

    override fun onServerGroupClientDeleted(event: ServerGroupClientDeletedEvent) {
        if (token != client.generation.get()) return
        val clientId = event.clientId
        val groupId = event.serverGroupId
        // The same id guard as for additions, so a removal with client id 0 or group id 0 changes
        // nothing.
        if (clientId <= 0 || groupId <= 0) return
        client.snapshotStore.removeServerGroupFromParticipant(clientId, groupId)
        client.publishSnapshotWhenConnected(clientSocket, token)
        if (clientId == clientSocket.clientId) {
            client.scheduleVisibleChannelRefresh(clientSocket, token, "server group removed")
        }
    }

    override fun onServerEdit(event: ServerEditedEvent) {
        if (token != client.generation.get()) return
        client.snapshotStore.applyServerProperties(event.map)
        // The privilege-key flag is read from the socket, not from the map, and only when this
        // edit includes that property.
        if (event.map.containsKey("virtualserver_ask_for_privilegekey")) {
            client.snapshotStore.setAsksForPrivilegeKey(clientSocket.isAskingForPrivilegeKey)
        }
        client.publishSnapshotWhenConnected(clientSocket, token)
    }

    override fun onChannelCreate(event: ChannelCreateEvent) {
        if (token != client.generation.get()) return
        // The id is resolved from cid, then channel_id, then the event's own channelId, and a
        // non-numeric value falls through. For example, cid="x" with channel_id="12" gives 12.
        val channelId = event.map["cid"]?.toIntOrNull()
            ?: event.map["channel_id"]?.toIntOrNull()
            ?: event.channelId
        if (channelId <= 0) return
        client.snapshotStore.putChannel(client.toChannel(event.map, channelId))
        client.publishSnapshotWhenConnected(clientSocket, token)
    }

    override fun onChannelDeleted(event: ChannelDeletedEvent) {
        if (token != client.generation.get()) return
        client.snapshotStore.removeChannel(event.channelId)
        client.publishSnapshotWhenConnected(clientSocket, token)
    }

    override fun onChannelEdit(event: ChannelEditedEvent) {
        if (token != client.generation.get()) return
        client.snapshotStore.updateChannel(event.channelId) { channel ->
            client.withUpdates(channel, event.map)
        }
        client.publishSnapshotWhenConnected(clientSocket, token)
    }

    override fun onChannelMoved(event: ChannelMovedEvent) {
        if (token != client.generation.get()) return
        // A move changes only the parent and sort order; every other channel field is kept.
        client.snapshotStore.updateChannel(event.channelId) { channel ->
            channel.copy(parentId = event.channelParentId, order = event.channelOrder)
        }
        client.publishSnapshotWhenConnected(clientSocket, token)
    }

    override fun onTextMessage(event: TextMessageEvent) {
        if (token != client.generation.get()) return
        val mode = when (event.targetMode) {
            TextMessageTargetMode.CLIENT -> ChatTargetMode.PRIVATE
            TextMessageTargetMode.CHANNEL -> ChatTargetMode.CHANNEL
            TextMessageTargetMode.SERVER -> ChatTargetMode.SERVER
            // A message with no target mode is dropped without notifying anyone.
            null -> return
        }
        val ownClientId = clientSocket.clientId
        val invokerId = event.invokerId
        val targetId = when (mode) {
            // A private message is keyed by the other party. With own id 5, a message from 5 to 9
            // gets target 9, and a message from 7 gets target 7.
            ChatTargetMode.PRIVATE -> if (invokerId == ownClientId) event.targetClientId else invokerId
            // A channel message uses a positive targetClientId, otherwise the snapshot's current
            // channel, otherwise 0.
            ChatTargetMode.CHANNEL -> event.targetClientId.takeIf { it > 0 }
                ?: client.snapshotStore.snapshot().currentChannelId
                ?: 0
            ChatTargetMode.SERVER -> 0
        }
        client.listener?.onTextMessage(
            ChatMessage(
                id = System.nanoTime(),
                targetMode = mode,
                targetId = targetId,
                invokerId = invokerId,
                invokerName = event.invokerName.orEmpty(),
                message = event.message.orEmpty(),
                outgoing = invokerId == ownClientId && ownClientId > 0,
            ),
        )
    }

    override fun onClientPoke(event: ClientPokeEvent) {
        if (token != client.generation.get()) return
        // Typed poke events and the untyped poke commands below both go through
        // dispatchIncomingPoke.
        client.dispatchIncomingPoke(
            invokerId = event.invokerId,
            invokerName = event.invokerName,
            message = event.message,
        )
    }

    override fun onUnknownEvent(event: UnknownTeamspeakEvent) {
        if (token != client.generation.get()) return
        val command = event.command.orEmpty()
        val map = event.map.orEmpty()
        // Poke commands are matched case-insensitively, and each field has a fallback key. The
        // invoker id becomes 0 when neither invokerid nor clid parses.
        if (command.equals("notifyclientpoke", ignoreCase = true) || command.equals("notifyclientpoked", ignoreCase = true)) {
            client.dispatchIncomingPoke(
                invokerId = map["invokerid"]?.toIntOrNull() ?: map["clid"]?.toIntOrNull() ?: 0,
                invokerName = map["invokername"] ?: map["invoker_name"],
                message = map["msg"] ?: map["message"],
            )
        }
        // Created and edited channels arriving as raw commands follow the same create and update
        // path as the typed handlers. Unlike pokes, these command names are matched
        // case-sensitively, and a missing or zero id skips both the store and the publish.
        if (command == "notifychannelcreated" || command == "notifychanneledited") {
            val channelId = map["cid"]?.toIntOrNull() ?: map["channel_id"]?.toIntOrNull() ?: 0
            if (channelId > 0) {
                if (command == "notifychannelcreated") {
                    client.snapshotStore.putChannel(client.toChannel(map, channelId))
                } else {
                    client.snapshotStore.updateChannel(channelId) { channel -> client.withUpdates(channel, map) }
                }
                client.publishSnapshotWhenConnected(clientSocket, token)
            }
        }
        // A client's channel group was set (setclientchannelgroup); the client list shows the new one.
        if (command == "notifyclientchannelgroupchanged") {
            // A missing or non-numeric cgid sets group 0, and a missing clid makes the update
            // target participant id 0.
            val groupId = map["cgid"]?.toIntOrNull() ?: 0
            client.snapshotStore.updateParticipant(map["clid"]?.toIntOrNull() ?: 0) { it.copy(channelGroupId = groupId) }
            client.publishSnapshotWhenConnected(clientSocket, token)
        }
        // Any command starting with "notifymusic" updates that bot's status (parsed when new, merged when known)
        // and is passed on with its full parameter map.
        if (command.startsWith("notifymusic")) {
            // When parseBot returns null the bot map is left unchanged, but the listener below
            // still receives the raw parameters. A known bot is merged with the new map, and an
            // unknown one is stored as parsed.
            MusicBots.parseBot(map)?.let { bot ->
                client.musicBots.compute(bot.botId) { _, known -> known?.let { MusicBots.mergeNotify(it, map) } ?: bot }
            }
            client.listener?.onMusicBotNotify(map)
        }
        // RTC / broadcast / stream notifications are forwarded with their raw
        // command and params unchanged.
        val looksLikeVideo = map.containsKey("sclid") || map.containsKey("streamid") ||
            map.containsKey("bid") || map.containsKey("bt") ||
            map.containsKey("video_broadcast_type")
        if (
            command.startsWith("notifyrtc") ||
            command.startsWith("notifybroadcast") ||
            command.startsWith("notifystream") ||
            looksLikeVideo
        ) {
            client.listener?.onRtcNotify(command, map)
        }
    }
}
