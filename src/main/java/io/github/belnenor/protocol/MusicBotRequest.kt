/*
 * One music bot command for a client; unset fields keep their defaults, such as volume 80.
 */
package io.github.belnenor.protocol

data class MusicBotRequest(
    val action: MusicBotAction,
    val clientId: Int,
    val uniqueId: String = "",
    val nickname: String = "",
    val botId: Int = 0,
    val playlistId: Int = 0,
    val volume: Int = 80,
    val url: String = "",
)
