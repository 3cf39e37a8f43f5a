package io.github.belnenor.protocol

/**
 * A received or sent chat message.
 *
 * @property id Local message ID
 * @property targetMode How the message was targeted
 * @property targetId Channel ID or target client ID (depending on mode)
 * @property invokerId Client ID of the sender
 * @property invokerName Nickname of the sender
 * @property message Message text
 * @property timestampMs Message timestamp (epoch millis)
 * @property outgoing true if this message was sent by us
 * @property isSystem true for system-generated messages
 */
data class ChatMessage(
    val id: Long,
    val targetMode: ChatTargetMode,
    val targetId: Int,
    val invokerId: Int,
    val invokerName: String,
    val message: String,
    val timestampMs: Long = System.currentTimeMillis(),
    val outgoing: Boolean = false,
    val isSystem: Boolean = false
) {
    /**
     * Peer client id for PRIVATE messages as seen by this client.
     *
     * - Incoming: invoker is the peer.
     * - Outgoing: targetId is the peer (invoker is our own id).
     */
    fun peerClientId(ownClientId: Int?): Int? {
        if (targetMode != ChatTargetMode.PRIVATE) return null
        return when {
            outgoing -> {
                // Non-positive ids are treated as no peer, so such messages match no private
                // conversation.
                if (targetId > 0) targetId else null
            }
            else -> if (invokerId > 0) invokerId else null
        }
    }

    /** Whether this PRIVATE message belongs to the conversation with [peerId]. */
    fun matchesPrivatePeer(peerId: Int, ownClientId: Int?): Boolean {
        // A peerId of zero or below never matches, so an unset tab shows no private messages.
        if (targetMode != ChatTargetMode.PRIVATE || peerId <= 0) return false
        val peer = peerClientId(ownClientId) ?: return false
        return peer == peerId
    }

    /** Whether this message should appear in the currently active tab. */
    fun matchesActiveConversation(
        activeMode: ChatTargetMode,
        activeTargetId: Int,
        ownClientId: Int?
    ): Boolean {
        // Mode is checked first, so a channel message whose targetId equals a peer id never lands
        // in a private tab.
        if (targetMode != activeMode) return false
        return when (activeMode) {
            ChatTargetMode.PRIVATE -> matchesPrivatePeer(activeTargetId, ownClientId)
            // Channel messages match by channel id alone, whatever the sender.
            ChatTargetMode.CHANNEL -> targetId == activeTargetId
            // Server broadcasts show in the server tab regardless of activeTargetId.
            ChatTargetMode.SERVER -> true
        }
    }
}
