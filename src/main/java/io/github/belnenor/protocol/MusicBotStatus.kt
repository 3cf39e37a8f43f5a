/*
 * Snapshot of one music bot's player, built by parseBot and updated by mergeNotify, which keeps
 * the queue; parsed volumes are clamped to 0..100.
 */
package io.github.belnenor.protocol

data class MusicBotStatus(
    val botId: Int,
    val clientId: Int,
    val name: String = "",
    val playerState: MusicPlayerState = MusicPlayerState.UNKNOWN,
    val volume: Int = 80,
    val playlistId: Int = 0,
    val currentSong: MusicBotSong? = null,
    val queue: List<MusicBotSong> = emptyList(),
    val error: String? = null,
)
