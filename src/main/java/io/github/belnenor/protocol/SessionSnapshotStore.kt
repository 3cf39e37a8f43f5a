/*
 * Holds the live session model (channel tree, connected clients, permission groups and server
 * metadata) that protocol handlers update piece by piece and readers copy out whole. Writers
 * either replace a whole collection, upsert one entry by id, or apply a transform to an existing
 * entry, and each call holds the lock for its full body. Server info arrives from two paths: typed
 * arguments via setServerInfo and raw key/value maps via applyServerProperties. Both leave a
 * stored text value unchanged when the new one is blank. replaceChannels reads the current
 * participants, so the own client's channel is judged by whichever participant list was stored
 * last.
 */
package io.github.belnenor.protocol

/**
 * Thread-safe store of channels, participants, server/channel groups and server info.
 *
 * All state is guarded by one [lock]; callers read a consistent view only via [snapshot],
 * which also derives the per-channel client counts.
 */
internal class SessionSnapshotStore {

    private val lock = Any()
    /**
     * Linked maps keep insertion order, so the snapshot lists channels in the order they were
     * stored, while participants and groups are re-sorted there.
     */
    private val channels = linkedMapOf<Int, Ts3Channel>()
    private val participants = linkedMapOf<Int, Ts3Participant>()
    private val serverGroups = linkedMapOf<Int, Ts3ServerGroup>()
    private val channelGroups = linkedMapOf<Int, Ts3ChannelGroup>()
    private var serverIconId = 0L
    private var serverName = ""
    private var serverWelcomeMessage = ""
    private var serverClientsOnline = 0
    private var serverMaxClients = 0
    private var serverChannelCount = 0
    /**
     * Null means the uptime is unknown, which is kept apart from a real uptime of zero seconds.
     */
    private var serverUptimeSeconds: Long? = null
    private var serverVersion = ""
    private var serverPlatform = ""
    private var serverRegion = ""
    private var serverCodec = ""
    private var serverSecurityLevel: Int? = null
    private var serverLicense = ""
    private var serverLicenseKind = GtsServerLicenseKind.NONE
    private var asksForPrivilegeKey = false
    private var ownPermissions: List<Ts3PermissionGrant> = emptyList()

    /**
     * Restores every field to the value it was declared with, so an emptied store's snapshot
     * matches a freshly created one.
     */
    fun clear() = synchronized(lock) {
        channels.clear()
        participants.clear()
        serverGroups.clear()
        channelGroups.clear()
        serverIconId = 0L
        serverName = ""
        serverWelcomeMessage = ""
        serverClientsOnline = 0
        serverMaxClients = 0
        serverChannelCount = 0
        serverUptimeSeconds = null
        serverVersion = ""
        serverPlatform = ""
        serverRegion = ""
        serverCodec = ""
        serverSecurityLevel = null
        serverLicense = ""
        serverLicenseKind = GtsServerLicenseKind.NONE
        asksForPrivilegeKey = false
        ownPermissions = emptyList()
    }

    /**
     * Counts and uptime are always overwritten, falling back to 0 or null when omitted, while text
     * fields and securityLevel change only when a non-blank or non-null value is given.
     */
    fun setServerInfo(
        name: String,
        iconId: Long,
        clientsOnline: Int = 0,
        maxClients: Int = 0,
        channelCount: Int = 0,
        uptimeSeconds: Long? = null,
        version: String = "",
        platform: String = "",
        region: String = "",
        codec: String = "",
        securityLevel: Int? = null,
        license: String = "",
    ) = synchronized(lock) {
        val trimmed = name.trim()
        // A blank name never erases a known one, so "  Lobby  " is stored as "Lobby" and "   "
        // leaves the old name.
        if (trimmed.isNotEmpty()) serverName = trimmed
        serverIconId = Ts3IconIds.normalize(iconId)
        serverClientsOnline = clientsOnline.coerceAtLeast(0)
        serverMaxClients = maxClients.coerceAtLeast(0)
        serverChannelCount = channelCount.coerceAtLeast(0)
        serverUptimeSeconds = uptimeSeconds?.coerceAtLeast(0L)
        if (version.isNotBlank()) serverVersion = version.trim()
        if (platform.isNotBlank()) serverPlatform = platform.trim()
        if (region.isNotBlank()) serverRegion = region.trim()
        if (codec.isNotBlank()) serverCodec = codec.trim()
        if (securityLevel != null) serverSecurityLevel = securityLevel.coerceAtLeast(0)
        // When the parser recognises the text, the store keeps its kind and the short code built
        // from it; otherwise the trimmed raw text is kept and serverLicenseKind stays as it was.
        if (license.isNotBlank()) {
            val raw = license.trim()
            val kind = GtsServerLicenseParser.kindFromText(raw)
            if (kind != null) {
                serverLicenseKind = kind
                serverLicense = GtsServerLicense(kind).shortCode()
            } else {
                serverLicense = raw
            }
        }
    }

    /**
     * Only keys present in the map are applied, so a partial update leaves every other stored
     * field untouched.
     */
    fun applyServerProperties(values: Map<String, String>) = synchronized(lock) {
        values["virtualserver_name"]?.trim()?.takeIf { it.isNotEmpty() }?.let { serverName = it }
        // Unlike the name, an existing welcome key always overwrites the stored message, so an
        // empty value clears it.
        if ("virtualserver_welcomemessage" in values) {
            serverWelcomeMessage = values["virtualserver_welcomemessage"] ?: ""
        }
        Ts3SlotLimits.parse(values)?.let { serverMaxClients = it }
        values["virtualserver_clientsonline"]?.toIntOrNull()?.let {
            serverClientsOnline = it.coerceAtLeast(0)
        }
        values["virtualserver_channelsonline"]?.toIntOrNull()?.let {
            serverChannelCount = it.coerceAtLeast(0)
        }
        values["virtualserver_uptime"]?.toLongOrNull()?.let {
            serverUptimeSeconds = it.coerceAtLeast(0L)
        }
        // Keys are tried in the listed order and the first non-blank value wins; for example, with
        // region "" and country " DE ", the stored region becomes "DE".
        firstNonBlank(
            values,
            "virtualserver_region",
            "virtualserver_country",
            "virtualserver_country_code",
            "virtualserver_countrycode",
            "region",
            "country",
        )?.let { serverRegion = it }
        firstNonBlank(
            values,
            "virtualserver_codec",
            "virtualserver_default_codec",
            "codec",
        )?.let { serverCodec = it }
        // Values that fail to parse as Int are skipped and the next key is tried; the first
        // parsable value, raised to at least 0, is stored.
        firstInt(
            values,
            "virtualserver_needed_identity_security_level",
            "virtualserver_min_client_security_level",
            "virtualserver_security_level",
        )?.let { serverSecurityLevel = it.coerceAtLeast(0) }
        values["virtualserver_icon_id"]?.let {
            serverIconId = Ts3IconIds.normalize(it)
        }
        GtsServerLicenseParser.parse(values)?.let {
            serverLicenseKind = it.kind
            serverLicense = it.shortCode()
        }
    }

    fun setAsksForPrivilegeKey(asks: Boolean) = synchronized(lock) {
        asksForPrivilegeKey = asks
    }

    fun setServerIconId(iconId: Long) = synchronized(lock) {
        serverIconId = Ts3IconIds.normalize(iconId)
    }

    /**
     * Clears first, so groups missing from the new list disappear; a duplicate id in the list
     * keeps the later entry.
     */
    fun replaceServerGroups(groups: List<Ts3ServerGroup>) = synchronized(lock) {
        serverGroups.clear()
        groups.forEach { serverGroups[it.id] = it }
    }

    fun upsertServerGroup(group: Ts3ServerGroup) = synchronized(lock) {
        // Ids of zero or below are ignored, and a group not yet stored is inserted as given.
        if (group.id <= 0) return@synchronized
        // Blank/zero fields of the incoming group keep the stored values.
        val incoming = serverGroups[group.id]
            ?.copy(
                name = group.name.ifBlank { serverGroups[group.id]?.name.orEmpty() },
                iconId = group.iconId.takeIf { it > 0 } ?: serverGroups[group.id]?.iconId ?: 0L,
                sortId = group.sortId.takeIf { it != 0 } ?: serverGroups[group.id]?.sortId ?: 0,
                modifyPower = group.modifyPower.takeIf { it != 0 }
                    ?: serverGroups[group.id]?.modifyPower
                    ?: 0,
            )
            ?: group
        // For example, stored (name "Admin", iconId 300, sortId 10) merged with incoming (name "",
        // iconId 0, sortId 0, modifyPower 75) yields ("Admin", 300, 10, 75). Any group field not
        // named in the copy keeps the stored value.
        serverGroups[group.id] = incoming
    }

    fun replaceChannelGroups(groups: List<Ts3ChannelGroup>) = synchronized(lock) {
        channelGroups.clear()
        groups.forEach { channelGroups[it.id] = it }
    }

    /**
     * Same merge as upsertServerGroup, without modifyPower; a non-positive iconId or a zero sortId
     * keeps the stored value.
     */
    fun upsertChannelGroup(group: Ts3ChannelGroup) = synchronized(lock) {
        if (group.id <= 0) return@synchronized
        // Blank/zero fields of the incoming group keep the stored values.
        val incoming = channelGroups[group.id]
            ?.copy(
                name = group.name.ifBlank { channelGroups[group.id]?.name.orEmpty() },
                iconId = group.iconId.takeIf { it > 0 } ?: channelGroups[group.id]?.iconId ?: 0L,
                sortId = group.sortId.takeIf { it != 0 } ?: channelGroups[group.id]?.sortId ?: 0,
            )
            ?: group
        channelGroups[group.id] = incoming
    }

    fun containsChannel(id: Int): Boolean = synchronized(lock) { channels.containsKey(id) }

    /**
     * Overwrites any stored channel with the same id; ids of zero or below are dropped.
     */
    fun putChannel(channel: Ts3Channel) = synchronized(lock) {
        if (channel.id > 0) channels[channel.id] = channel
    }

    /**
     * Used where an existing entry must not be overwritten, for example by a less complete
     * description of the same channel.
     */
    fun putChannelIfAbsent(channel: Ts3Channel) = synchronized(lock) {
        if (channel.id > 0 && channel.id !in channels) channels[channel.id] = channel
    }

    /**
     * Channels with non-positive ids are skipped, and any stored channel not in next is dropped,
     * with one exception for the own client's channel.
     */
    fun replaceChannels(next: List<Ts3Channel>, ownClientId: Int = 0) = synchronized(lock) {
        val fullIds = HashSet<Int>(next.size)
        next.forEach { if (it.id > 0) fullIds.add(it.id) }
        // Keep our own client's current channel even if the new list lacks it.
        val preserve: List<Ts3Channel> =
            if (ownClientId <= 0) emptyList()
            else {
                val myChannelId = participants[ownClientId]?.channelId ?: 0
                // For example, own client 5 sitting in channel 12 with next holding channels 1, 2
                // and 3: the old channel 12 is kept and placed after 3 in the map's order.
                if (myChannelId <= 0 || myChannelId in fullIds) emptyList()
                else channels[myChannelId]?.let(::listOf).orEmpty()
            }
        // The preserved entry is captured before the clear, because clearing would lose it.
        channels.clear()
        next.forEach { if (it.id > 0) channels[it.id] = it }
        preserve.forEach { channels[it.id] = it }
    }

    fun replaceParticipants(next: List<Ts3Participant>) = synchronized(lock) {
        // A copy of the old map is taken before the clear so keepPlatform can still see the
        // previous entry for each id.
        val previous = HashMap(participants)
        participants.clear()
        next.forEach {
            if (it.id > 0) participants[it.id] = keepPlatform(it, previous[it.id])
        }
    }

    /**
     * Does nothing for an unknown id; the transform runs under the lock, so it should not call
     * back into this store from another thread and wait.
     */
    fun updateChannel(id: Int, transform: (Ts3Channel) -> Ts3Channel) = synchronized(lock) {
        channels[id]?.let { channels[id] = transform(it) }
    }

    fun removeChannel(id: Int): Ts3Channel? = synchronized(lock) { channels.remove(id) }

    /**
     * Merges platform details through keepPlatform, so a later partial update does not blank
     * fields already learned for that client.
     */
    fun putParticipant(participant: Ts3Participant) = synchronized(lock) {
        participants[participant.id] = keepPlatform(participant, participants[participant.id])
    }

    fun updateParticipant(id: Int, transform: (Ts3Participant) -> Ts3Participant) =
        synchronized(lock) {
            participants[id]?.let { participants[id] = transform(it) }
        }

    fun removeParticipant(id: Int): Ts3Participant? = synchronized(lock) { participants.remove(id) }

    /**
     * Adding an id the participant already holds changes nothing, and unknown clients are ignored.
     */
    fun addServerGroupToParticipant(clientId: Int, groupId: Int) = synchronized(lock) {
        if (groupId <= 0) return@synchronized
        participants[clientId]?.let { participant ->
            if (groupId !in participant.serverGroupIds) {
                participants[clientId] = participant.copy(
                    serverGroupIds = participant.serverGroupIds + groupId,
                )
            }
        }
    }

    /**
     * Removes every occurrence of groupId from the list; an unknown client id changes nothing.
     */
    fun removeServerGroupFromParticipant(clientId: Int, groupId: Int) = synchronized(lock) {
        participants[clientId]?.let { participant ->
            participants[clientId] = participant.copy(
                serverGroupIds = participant.serverGroupIds.filterNot { it == groupId },
            )
        }
    }

    fun snapshot(): SessionSnapshot = synchronized(lock) {
        // Counts come from the participants each time, not from stored channel data. For example,
        // two clients in channel 3 give it clientCount 2, and an empty channel gets 0. Clients
        // whose channelId matches no stored channel are counted nowhere.
        val countsByChannel = participants.values.groupingBy { it.channelId }.eachCount()
        val visibleChannels = channels.values.map { channel ->
            channel.copy(clientCount = countsByChannel[channel.id] ?: 0)
        }
        SessionSnapshot(
            channels = visibleChannels,
            participants = participants.values.sortedBy { it.nickname.lowercase() },
            serverIconId = serverIconId,
            serverName = serverName,
            serverWelcomeMessage = serverWelcomeMessage,
            serverClientsOnline = serverClientsOnline,
            serverMaxClients = serverMaxClients,
            serverChannelCount = serverChannelCount,
            serverUptimeSeconds = serverUptimeSeconds,
            serverVersion = serverVersion,
            serverPlatform = serverPlatform,
            serverRegion = serverRegion,
            serverCodec = serverCodec,
            serverSecurityLevel = serverSecurityLevel,
            serverLicense = serverLicense,
            serverLicenseKind = serverLicenseKind,
            asksForPrivilegeKey = asksForPrivilegeKey,
            serverGroups = serverGroups.values.sortedWith(
                compareByDescending<Ts3ServerGroup> { it.sortId }.thenBy { it.id },
            ),
            channelGroups = channelGroups.values.sortedWith(
                compareByDescending<Ts3ChannelGroup> { it.sortId }.thenBy { it.id },
            ),
            ownPermissions = ownPermissions,
        )
    }

    /**
     * The list is stored as the same reference and is handed out unchanged by snapshot.
     */
    fun replaceOwnPermissions(grants: List<Ts3PermissionGrant>) = synchronized(lock) {
        ownPermissions = grants
    }

    // Carries platform, version and client type over from the previous entry when the new one lacks them.
    private fun keepPlatform(incoming: Ts3Participant, old: Ts3Participant?): Ts3Participant {
        // With no earlier entry there is nothing to carry over, so the incoming participant is
        // stored as it is.
        if (old == null) return incoming
        return incoming.copy(
            platform = incoming.platform.ifBlank { old.platform },
            version = incoming.version.ifBlank { old.version },
            clientType = if (incoming.clientType != 0) incoming.clientType else old.clientType,
        )
    }

    /**
     * Values are trimmed before the blank check, and the trimmed value is returned.
     */
    private fun firstNonBlank(values: Map<String, String>, vararg keys: String): String? =
        keys.firstNotNullOfOrNull { key -> values[key]?.trim()?.takeIf { it.isNotEmpty() } }

    /**
     * A key that is present but holds a non-numeric value does not stop the search.
     */
    private fun firstInt(values: Map<String, String>, vararg keys: String): Int? =
        keys.firstNotNullOfOrNull { key -> values[key]?.trim()?.toIntOrNull() }
}
