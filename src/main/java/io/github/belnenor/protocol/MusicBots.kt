package io.github.belnenor.protocol

/**
 * Music-bot detection and parsing helpers.
 *
 * The parsers here are tolerant: each value is looked up under several possible keys,
 * and missing values fall back to defaults.
 */
object MusicBots {

    /** `client_type` values that mark a music bot. */
    const val TYPE_MUSIC_TEASPEAK = 3
    const val TYPE_MUSIC_ALT = 4

    /**
     * Detects a music bot from raw client attributes.
     *
     * A client is a music bot when:
     *  - its `client_type` is [TYPE_MUSIC_TEASPEAK] (3) or [TYPE_MUSIC_ALT] (4), or
     *  - its unique id starts with the `music#` prefix, or
     *  - its platform, version or nickname mentions a music bot / teamusic.
     */
    fun isMusicBot(
        uniqueIdentifier: String,
        clientType: Int = 0,
        platform: String = "",
        version: String = "",
        nickname: String = "",
    ): Boolean {
        if (clientType == TYPE_MUSIC_TEASPEAK || clientType == TYPE_MUSIC_ALT) return true
        if (uniqueIdentifier.trim().startsWith("music#", ignoreCase = true)) return true
        val haystack = "$platform $version $nickname".lowercase()
        return haystack.contains("music bot") ||
            haystack.contains("musicbot") ||
            haystack.contains("teamusic")
    }

    fun isMusicBot(participant: Ts3Participant): Boolean =
        isMusicBot(
            uniqueIdentifier = participant.uniqueIdentifier,
            clientType = participant.clientType,
            platform = participant.platform,
            version = participant.version,
            nickname = participant.nickname,
        )

    /** Parses bot rows, skipping rows without an identifiable bot id. */
    fun parseList(rows: List<Map<String, String>>): List<MusicBotStatus> =
        rows.mapNotNull(::parseBot)

    /** Parses a single bot row. Returns null when the row carries no identifiable bot id. */
    fun parseBot(values: Map<String, String>): MusicBotStatus? {
        // Without a bot id, the client id is used as the bot id. A row with neither is dropped.
        val botId = firstInt(values, "bot_id", "botid", "musicbot_id")
            ?: firstInt(values, "clid", "client_id")
            ?: return null
        // Falls back to botId, so clientId is always set. When only clid was sent, botId and
        // clientId are equal.
        val clientId = firstInt(values, "clid", "client_id", "bot_client_id") ?: botId
        val song = parseSong(values)
        return MusicBotStatus(
            botId = botId,
            clientId = clientId,
            name = firstText(values, "bot_name", "client_nickname", "name").orEmpty(),
            playerState = parseState(firstText(values, "bot_player_state", "player_state", "client_player_state", "bot_state")),
            volume = firstInt(values, "bot_volume", "bot_player_volume", "volume", "client_player_volume")
                ?.coerceIn(0, 100) ?: 80,
            playlistId = firstInt(values, "bot_playlist_id", "playlist_id", "plid") ?: 0,
            currentSong = song,
        )
    }

    /** Parses song rows in order, skipping rows without id, title and url. */
    fun parseSongs(rows: List<Map<String, String>>): List<MusicBotSong> =
        rows.mapNotNull(::parseSong).filterNot { it.id <= 0 && it.title.isBlank() && it.url.isBlank() }

    fun parseSong(values: Map<String, String>): MusicBotSong? {
        val id = firstInt(values, "song_id", "sid", "current_song_id") ?: 0
        val title = firstText(values, "song_title", "title", "bot_song_title").orEmpty()
        val url = firstText(values, "song_url", "url", "bot_song_url").orEmpty()
        val lengthMs = firstLong(values, "song_length", "length", "song_length_ms") ?: 0L
        // An id of zero or below, with a blank title and url, means the row holds no song.
        if (id <= 0 && title.isBlank() && url.isBlank()) return null
        val display = title.ifBlank { url.substringAfterLast('/').ifBlank { url } }
        // Lengths of up to one day are taken as seconds and converted to ms.
        val lengthMsNormalized = if (lengthMs in 1L..86_400L) lengthMs * 1000L else lengthMs
        // Example: a length of 240 becomes 240_000 ms, while 90_000 is kept as milliseconds.
        return MusicBotSong(id = id, title = display, url = url, lengthMs = lengthMsNormalized)
    }

    /**
     * Maps a raw `bot_player_state` / `player_state` value to a [MusicPlayerState].
     * Accepts both numeric codes and textual states.
     */
    fun parseState(raw: String?): MusicPlayerState {
        val s = raw?.trim()?.lowercase().orEmpty()
        if (s.isEmpty()) return MusicPlayerState.UNKNOWN
        // Numeric text goes to stateFromInt before the word table, so "7" gives UNKNOWN.
        s.toIntOrNull()?.let { return stateFromInt(it) }
        return when (s) {
            "started", "playing", "play", "running" -> MusicPlayerState.PLAYING
            "stopped", "stop" -> MusicPlayerState.STOPPED
            "paused", "pause" -> MusicPlayerState.PAUSED
            "load", "loading" -> MusicPlayerState.LOADING
            else -> MusicPlayerState.UNKNOWN
        }
    }

    fun stateFromInt(value: Int): MusicPlayerState = when (value) {
        0 -> MusicPlayerState.STOPPED
        1 -> MusicPlayerState.PLAYING
        2 -> MusicPlayerState.PAUSED
        3 -> MusicPlayerState.LOADING
        else -> MusicPlayerState.UNKNOWN
    }

    fun stateToInt(state: MusicPlayerState): Int = when (state) {
        MusicPlayerState.STOPPED -> 0
        MusicPlayerState.PLAYING -> 1
        MusicPlayerState.PAUSED -> 2
        MusicPlayerState.LOADING -> 3
        // UNKNOWN encodes as -1, so it comes back from stateFromInt as UNKNOWN.
        MusicPlayerState.UNKNOWN -> -1
    }

    /**
     * Picks the entry in [bots] that corresponds to the observed music-bot participant:
     * first match on client id or bot id, then fall back to bot-name equality with [uniqueId].
     */
    fun matchBot(bots: List<MusicBotStatus>, clientId: Int, uniqueId: String): MusicBotStatus? {
        // A blank uid turns off the name fallback, so bots with empty names never match.
        val uid = uniqueId.trim()
        // clientId is also compared with botId, because parseBot may have stored the clid as
        // botId.
        return bots.firstOrNull { it.clientId == clientId || it.botId == clientId }
            ?: bots.firstOrNull { status ->
                uid.isNotEmpty() && status.name.equals(uid, ignoreCase = true)
            }
    }

    /** Rough YouTube/YT Music detection used to pick `yt` instead of `play` for URLs. */
    fun isYoutubeUrl(url: String): Boolean {
        // This is a plain substring test, so any url that contains these names anywhere matches.
        val s = url.trim().lowercase()
        return "youtube.com" in s || "youtu.be" in s || "music.youtube" in s
    }

    /**
     * Builds the chat command arguments for a music-bot action.
     * Returns `null` for [MusicBotAction.ADD_URL] without a URL.
     */
    fun chatArgs(action: MusicBotAction, volume: Int, url: String): String? = when (action) {
        // LOAD sends "info" rather than a load verb.
        MusicBotAction.LOAD -> "info"
        MusicBotAction.PLAY -> "play"
        MusicBotAction.PAUSE -> "pause"
        MusicBotAction.STOP -> "stop"
        MusicBotAction.NEXT -> "next"
        MusicBotAction.PREVIOUS -> "previous"
        MusicBotAction.SET_VOLUME -> "volume ${volume.coerceIn(0, 100)}"
        MusicBotAction.ADD_URL -> url.trim().takeIf { it.isNotEmpty() }?.let { u ->
            val verb = if (isYoutubeUrl(u)) "yt" else "play"
            "$verb ${u.trim()}"
        }
    }

    /**
     * Merges a bot attribute set into [current], updating song / state / volume without
     * dropping the queue. Returns [current] unchanged when [values] carries a bot id that
     * matches neither [current.botId] nor its clientId.
     */
    fun mergeNotify(current: MusicBotStatus, values: Map<String, String>): MusicBotStatus {
        val id = firstInt(values, "bot_id", "botid")
        // Without a bot id, the values apply to current unconditionally.
        if (id != null && id != current.botId && id != current.clientId) return current
        // A null song keeps the previous one, so a notify never clears currentSong.
        val song = parseSong(values)
        val state = firstText(values, "bot_player_state", "player_state", "client_player_state")
        return current.copy(
            playerState = if (state != null) parseState(state) else current.playerState,
            volume = firstInt(values, "bot_volume", "bot_player_volume", "volume")?.coerceIn(0, 100) ?: current.volume,
            currentSong = song ?: current.currentSong,
        )
    }

    private fun firstInt(values: Map<String, String>, vararg keys: String): Int? {
        // The first key with a parseable value wins. Values such as "abc" fall through to the next
        // key.
        for (key in keys) values[key]?.trim()?.toIntOrNull()?.let { return it }
        return null
    }

    private fun firstLong(values: Map<String, String>, vararg keys: String): Long? {
        for (key in keys) values[key]?.trim()?.toLongOrNull()?.let { return it }
        return null
    }

    private fun firstText(values: Map<String, String>, vararg keys: String): String? {
        for (key in keys) {
            // Values that are only whitespace count as missing.
            val value = values[key]?.trim().orEmpty()
            if (value.isNotEmpty()) return value
        }
        return null
    }
}
