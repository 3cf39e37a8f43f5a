/*
 * Decides whether a participant has any forum identity, flags or badges worth showing next to
 * them.
 */
package io.github.belnenor.protocol

fun Ts3Participant.hasForumBadgeDisplay(): Boolean {
    return forumUserId > 0L ||
        forumName.isNotBlank() ||
        forumFlags != 0 ||
        forumBadges.isNotEmpty() ||
        ForumBadgeFlags.isStaff(forumFlags) ||
        ForumBadgeFlags.isPremium(forumFlags) ||
        ForumBadgeFlags.isBanned(forumFlags)
}
