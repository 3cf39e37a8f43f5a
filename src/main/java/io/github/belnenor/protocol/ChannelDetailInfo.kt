package io.github.belnenor.protocol

/** Detail data of a single channel. */
data class ChannelDetailInfo(
    val channelId: Int,
    val name: String = "",
    val topic: String = "",
    val description: String = "",
    val passwordProtected: Boolean = false,
)
