/*
 * Holds one client's state as an immutable value with derived display properties. The display name
 * prefers the forum name, the platform and version label avoids naming the platform twice, and
 * forum flags are checked through ForumBadgeFlags.
 */
package io.github.belnenor.protocol

data class Ts3Participant(
    val id: Int,
    val channelId: Int,
    val nickname: String,
    val isTalking: Boolean,
    val isInputMuted: Boolean,
    val isOutputMuted: Boolean,
    val uniqueIdentifier: String = "",
    val countryCode: String = "",
    val iconId: Long = 0,
    val serverGroupIds: List<Int> = emptyList(),
    val channelGroupId: Int = 0,
    val avatarFlag: String = "",
    val talkPower: Int = 0,
    val isChannelCommander: Boolean = false,
    val isPrioritySpeaker: Boolean = false,
    val forumUserId: Long = 0,
    val forumName: String = "",
    val forumFlags: Int = 0,
    val forumBadges: List<ForumBadge> = emptyList(),
    val platform: String = "",
    val version: String = "",
    val clientType: Int = 0,
) {
    /**
     * The forum name is trimmed, and when it is blank the nickname is returned untrimmed.
     */
    val displayName: String get() = forumName.trim().ifBlank { nickname }

    val platformVersionLabel: String
        get() {
            val normalizedPlatform = platform.trim()
            val normalizedVersion = version.trim()
            return when {
                // When either part is blank the other is returned, so both blank gives an empty
                // string.
                normalizedVersion.isBlank() || normalizedPlatform.isBlank() -> {
                    normalizedVersion.ifBlank { normalizedPlatform }
                }
                // For example, version "3.5.6 Windows" with platform "windows" is returned
                // unchanged, while version "3.5.6" with platform "Linux" gives "3.5.6 on Linux".
                normalizedVersion.contains(normalizedPlatform, ignoreCase = true) -> normalizedVersion
                else -> "$normalizedVersion on $normalizedPlatform"
            }
        }

    val hasForumAccount: Boolean get() = forumUserId > 0 || forumName.isNotBlank()
    val isForumStaff: Boolean get() = ForumBadgeFlags.isStaff(forumFlags)
    val isForumPremium: Boolean get() = ForumBadgeFlags.isPremium(forumFlags)
    val isForumBanned: Boolean get() = ForumBadgeFlags.isBanned(forumFlags)
}
