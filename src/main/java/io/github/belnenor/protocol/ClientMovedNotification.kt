/*
 * Carries a client-move event; only clientId and targetChannelId have no defaults.
 */
package io.github.belnenor.protocol

data class ClientMovedNotification(
    val clientId: Int,
    val targetChannelId: Int,
    val sourceChannelId: Int = 0,
    val nickname: String = "",
    val invokerName: String = "",
    val reasonId: Int = 0,
)
