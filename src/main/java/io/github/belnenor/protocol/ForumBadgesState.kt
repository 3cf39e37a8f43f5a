/*
 * Groups badge lists with an equip limit that defaults to three.
 */
package io.github.belnenor.protocol

data class ForumBadgesState(
    val badges: List<ForumBadge> = emptyList(),
    val owned: List<ForumBadge> = emptyList(),
    val equipMax: Int = 3,
    val permanentBadges: List<ForumBadge> = emptyList(),
)
