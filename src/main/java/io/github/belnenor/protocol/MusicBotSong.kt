/*
 * Holds one track a music bot reports; parseSong converts lengths of 1 to 86400 into milliseconds.
 */
package io.github.belnenor.protocol

data class MusicBotSong(
    val id: Int = 0,
    val title: String = "",
    val url: String = "",
    val lengthMs: Long = 0L,
)
