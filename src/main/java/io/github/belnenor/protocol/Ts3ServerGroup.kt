package io.github.belnenor.protocol

/**
 * A TeamSpeak 3 server-group entry.
 *
 * [iconId], [sortId] and [modifyPower] default to 0.
 */
data class Ts3ServerGroup(
    val id: Int,
    val name: String,
    val iconId: Long = 0,
    val sortId: Int = 0,
    val modifyPower: Int = 0,
)
