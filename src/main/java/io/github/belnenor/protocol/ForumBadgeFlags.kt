/*
 * Decodes an integer bit field of forum flags; null or unparsable text gives 0, and each check
 * tests one bit.
 */
package io.github.belnenor.protocol

object ForumBadgeFlags {
    const val BANNED = 1
    const val STAFF = 2
    const val PREMIUM = 4

    fun parse(raw: String?): Int = raw?.trim()?.toIntOrNull() ?: 0

    fun isBanned(flags: Int): Boolean = flags and BANNED != 0
    fun isStaff(flags: Int): Boolean = flags and STAFF != 0
    fun isPremium(flags: Int): Boolean = flags and PREMIUM != 0
}
