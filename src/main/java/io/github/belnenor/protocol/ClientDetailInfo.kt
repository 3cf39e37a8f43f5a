package io.github.belnenor.protocol

/**
 * Detailed info about a client.
 */
data class ClientDetailInfo(
    val clientId: Int,
    val nickname: String = "",
    val uniqueId: String = "",
    val description: String = "",
    val platform: String = "",
    val version: String = "",
    val countryCode: String = "",
    val avatarFlag: String = "",
    val avatarHash: String = "",
    val talkPower: Int = 0,
    val channelGroupId: Int = 0,
    val serverGroupIds: List<Int> = emptyList(),
    val forumUserId: Long = 0,
    val forumName: String = "",
    val forumFlags: Int = 0,
    val forumBadges: List<ForumBadge> = emptyList()
)
