/*
 * Holds an inbox notice. The badge label is clamped to 1..99, so a count of 0 shows "1" and 150
 * shows "99".
 */
package io.github.belnenor.app.protocol

data class ForumInboxNotice(
    val unreadCount: Int,
    val senderName: String,
    val openUrl: String = "https://community.example/messages"
) {
    val badgeLabel: String
        get() = unreadCount.coerceIn(1, 99).toString()
}
