/*
 * Declares the contract a session client implements. `connect` takes a server config, identity
 * material and a `Ts3SessionListener`, whose callbacks cover status, snapshot, chat, client and
 * voice events. The other members are commands for chat, muting, whispering, moderation, bans,
 * channel files, avatars and icons, permissions, groups, channels and server settings. Many
 * commands carry `@Throws` lists so that Java callers see checked exceptions. Members with bodies
 * give defaults (null, false, `TeamSpeakServerFamily.NONE` or no action), so an implementation may
 * leave those optional capabilities out.
 */
package io.github.belnenor.protocol

import com.github.manevolent.ts3j.command.CommandException
import java.io.File
import java.io.IOException
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeoutException

interface Ts3SessionClient : AutoCloseable {
    fun connect(config: ServerConfig, identityMaterial: String, listener: Ts3SessionListener)
    /**
     * Callers that pass no reason send the fixed text in the default argument.
     */
    fun disconnect(reason: String = "Client disconnected")
    override fun close()

    @Throws(CommandException::class, IOException::class, InterruptedException::class, TimeoutException::class)
    fun sendTextMessage(targetMode: ChatTargetMode, targetId: Int, message: String)
    fun setInputMuted(muted: Boolean)
    fun setOutputMuted(muted: Boolean)
    /**
     * The away message defaults to empty, so `setAway(true)` works with no text.
     */
    fun setAway(away: Boolean, message: String = "")

    @Throws(CommandException::class, IOException::class, InterruptedException::class, TimeoutException::class)
    fun joinChannel(channelId: Int, password: String = "")
    fun setWhisperToClient(clientId: Int, nickname: String)
    fun setWhisperToChannel(channelId: Int, channelName: String)
    /**
     * `activeWhisperLabel` returns a nullable label, and the listener's `onWhisperTargetChanged`
     * takes the same nullable type. Null stands for no label, not for an empty string.
     */
    fun setWhisperFromSpec(spec: WhisperTargetSpec, label: String)
    fun clearWhisper()
    fun activeWhisperLabel(): String?

    @Throws(CommandException::class, IOException::class, InterruptedException::class, TimeoutException::class)
    fun pokeClient(clientId: Int, message: String)

    /**
     * `banClient` and `listBans` also declare `ExecutionException`, which no other method here
     * lists.
     */
    @Throws(
        CommandException::class,
        IOException::class,
        InterruptedException::class,
        ExecutionException::class,
        TimeoutException::class,
    )
    /**
     * `reason` and `durationSeconds` have defaults (empty and 0), so a caller can ban with only a
     * client id.
     */
    fun banClient(clientId: Int, reason: String = "", durationSeconds: Int = 0)

    @Throws(CommandException::class, IOException::class, InterruptedException::class, TimeoutException::class)
    fun complainAboutClient(clientId: Int, message: String)

    /**
     * Every parameter has a default, so a caller names only the identifiers it has: unique id, IP
     * or name.
     */
    @Throws(CommandException::class, IOException::class, InterruptedException::class, TimeoutException::class)
    fun banIdentity(uniqueId: String = "", ip: String = "", name: String = "", reason: String = "", durationSeconds: Int = 0)

    @Throws(
        CommandException::class,
        IOException::class,
        InterruptedException::class,
        ExecutionException::class,
        TimeoutException::class,
    )
    fun listBans(): List<Ts3Ban>

    @Throws(CommandException::class, IOException::class, InterruptedException::class, TimeoutException::class)
    fun deleteBan(banId: Int)
    fun getChannelDetail(channelId: Int): ChannelDetailInfo
    fun getClientDetail(clientId: Int): ClientDetailInfo
    fun setNickname(nickname: String)
    fun usePrivilegeKey(token: String)
    /**
     * Without a path, the listing starts at `"/"`. The channel password defaults to empty.
     */
    fun listChannelFiles(
        channelId: Int,
        path: String = "/",
        channelPassword: String = "",
    ): List<RemoteFileEntry>
    fun downloadChannelFile(
        channelId: Int,
        remotePath: String,
        channelPassword: String = "",
    ): ByteArray
    /**
     * Writes to a `File` rather than returning bytes. `seekPos` and the nullable `onProgress`
     * callback, which gets received and total byte counts, both default to off (0 and null). The
     * result is a Boolean, not an exception, for each outcome.
     */
    fun downloadChannelFileTo(
        channelId: Int,
        remotePath: String,
        destination: File,
        channelPassword: String = "",
        seekPos: Long = 0,
        onProgress: ((received: Long, size: Long) -> Unit)? = null,
    ): Boolean

    /**
     * `overwrite` defaults to true and `resumeFrom` to 0. The optional callback gets sent and
     * total byte counts.
     */
    fun uploadChannelFile(
        channelId: Int,
        remotePath: String,
        data: ByteArray,
        channelPassword: String = "",
        overwrite: Boolean = true,
        resumeFrom: Long = 0,
        onProgress: ((sent: Long, total: Long) -> Unit)? = null,
    ): Boolean
    fun createChannelDirectory(
        channelId: Int,
        remotePath: String,
        channelPassword: String = "",
    ): Boolean
    fun deleteChannelFile(
        channelId: Int,
        remotePath: String,
        channelPassword: String = "",
    ): Boolean
    fun downloadIcon(iconId: Long): ByteArray
    fun downloadAvatar(avatarFlag: String, uniqueIdentifier: String = ""): ByteArray
    fun uploadAvatar(data: ByteArray): Boolean
    fun listGroupPermissions(target: Ts3GroupPermTarget): List<Ts3PermissionGrant>

    @Throws(CommandException::class, IOException::class, InterruptedException::class, TimeoutException::class)
    fun setGroupPermission(target: Ts3GroupPermTarget, grant: Ts3PermissionGrant)

    @Throws(CommandException::class, IOException::class, InterruptedException::class, TimeoutException::class)
    fun removeGroupPermission(target: Ts3GroupPermTarget, permissionName: String)
    fun subscribeChannel(channelId: Int)
    fun unsubscribeChannel(channelId: Int)

    /**
     * The `force` flag defaults to true.
     */
    @Throws(CommandException::class, IOException::class, InterruptedException::class, TimeoutException::class)
    fun deleteChannel(channelId: Int, force: Boolean = true)

    /**
     * The name, password and topic parameters are nullable and default to null, so a caller can
     * pass only the fields it wants to change.
     */
    @Throws(CommandException::class, IOException::class, InterruptedException::class, TimeoutException::class)
    fun editChannel(
        channelId: Int,
        name: String? = null,
        password: String? = null,
        topic: String? = null,
    )

    fun controlMusicBot(request: MusicBotRequest): MusicBotStatus
    /**
     * The methods from here through `subscribeAllPermittedChannels` that have bodies need no
     * override. Without one they report no quality snapshot, no RTC video, no vanilla handshake,
     * `TeamSpeakServerFamily.NONE` and no voice host, and the three no-argument hooks do nothing.
     */
    fun getConnectionQuality(): ConnectionQualitySnapshot? = null
    fun supportsRtcVideo(): Boolean = false
    fun usesVanillaTeamSpeakHandshake(): Boolean = false
    fun connectedServerFamily(): TeamSpeakServerFamily = TeamSpeakServerFamily.NONE
    fun setVoiceSource(source: EncodedVoiceSource)
    fun refreshVoiceTransmission()
    fun voiceHost(): String? = null
    /**
     * Both the argument and the result are nullable. A default call passes null and gets null
     * back.
     */
    fun requestStreamInfoIfNeeded(channelId: Int? = null): String? = null
    fun noteChannelSwitchStarting() {}
    fun pauseSubscribeDrip(paused: Boolean) {}
    fun subscribeAllPermittedChannels() {}
    fun sendRtcCommand(name: String, params: Map<String, String>): String
    /**
     * All settings are nullable and default to null. Clearing the password is a separate Boolean
     * flag. No checked exceptions are declared, unlike most commands nearby.
     */
    fun editServer(
        name: String? = null,
        welcomeMessage: String? = null,
        password: String? = null,
        maxClients: Int? = null,
        clearPassword: Boolean = false,
    )

    @Throws(CommandException::class, IOException::class, InterruptedException::class, TimeoutException::class)
    fun createServerGroup(name: String): Int

    @Throws(CommandException::class, IOException::class, InterruptedException::class, TimeoutException::class)
    fun addClientToServerGroup(clientId: Int, groupId: Int)

    @Throws(CommandException::class, IOException::class, InterruptedException::class, TimeoutException::class)
    fun removeClientFromServerGroup(clientId: Int, groupId: Int)

    @Throws(CommandException::class, IOException::class, InterruptedException::class, TimeoutException::class)
    fun createChannelGroup(name: String): Int
    fun setClientBadges(encoded: String)

    /**
     * Only `name` is required. The parent defaults to 0, the password and topic to empty, and
     * `permanent` to true. The result is an `Int`.
     */
    @Throws(CommandException::class, IOException::class, InterruptedException::class, TimeoutException::class)
    fun createChannel(
        name: String,
        parentId: Int = 0,
        password: String = "",
        topic: String = "",
        permanent: Boolean = true,
    ): Int

    /**
     * `password` is a nullable `String?` yet defaults to `""`, so an explicit null is a different
     * argument from the default.
     */
    @Throws(CommandException::class, IOException::class, InterruptedException::class, TimeoutException::class)
    fun moveClient(clientId: Int, channelId: Int, password: String? = "")

    @Throws(CommandException::class, IOException::class, InterruptedException::class, TimeoutException::class)
    fun kickClient(clientId: Int, reason: String = "")

    @Throws(CommandException::class, IOException::class, InterruptedException::class, TimeoutException::class)
    fun kickClientFromChannel(clientId: Int, reason: String = "")

    @Throws(CommandException::class, IOException::class, InterruptedException::class, TimeoutException::class)
    fun addServerGroupPermission(groupId: Int, permissionName: String, value: Int)

    @Throws(CommandException::class, IOException::class, InterruptedException::class, TimeoutException::class)
    fun setClientChannelCommander(clientId: Int, enabled: Boolean)

    @Throws(CommandException::class, IOException::class, InterruptedException::class, TimeoutException::class)
    fun setClientTalker(clientId: Int, enabled: Boolean)

    @Throws(CommandException::class, IOException::class, InterruptedException::class, TimeoutException::class)
    fun setClientChannelGroup(clientId: Int, channelId: Int, channelGroupId: Int)
}
