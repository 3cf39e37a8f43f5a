/*
 * A channel group record; icon id and sort order default to zero.
 */
package io.github.belnenor.protocol

data class Ts3ChannelGroup(
    val id: Int,
    val name: String,
    val iconId: Long = 0L,
    val sortId: Int = 0,
)
