package io.github.belnenor.protocol

/**
 * Forum-account badge.
 */
data class ForumBadge(
    val id: Int,
    val name: String,
    val imageUrl: String,
    val slug: String = "",
    val slot: Int? = null,
    val description: String = "",
    val acquiredAtMs: Long? = null,
)
