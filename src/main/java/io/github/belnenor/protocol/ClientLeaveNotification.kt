/*
 * Carries a client-leave event; clientId and reasonId are required, and the texts default to
 * empty.
 */
package io.github.belnenor.protocol

data class ClientLeaveNotification(
    val clientId: Int,
    val reasonId: Int,
    val nickname: String = "",
    val reasonMessage: String = "",
    val invokerName: String = "",
)
