package io.github.belnenor.protocol

/**
 * Client join notification.
 */
data class ClientJoinNotification(
    val clientId: Int,
    val channelId: Int,
    val fromChannelId: Int,
    val nickname: String = ""
)
