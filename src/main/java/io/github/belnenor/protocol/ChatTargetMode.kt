package io.github.belnenor.protocol

/**
 * Target mode for chat messages.
 */
enum class ChatTargetMode {
    /**
     * Adding a constant needs a new branch in ChatMessage.matchesActiveConversation.
     */
    PRIVATE,    // 1-on-1 (private messages)
    CHANNEL,    // Current channel
    SERVER      // Server-wide broadcast
}
