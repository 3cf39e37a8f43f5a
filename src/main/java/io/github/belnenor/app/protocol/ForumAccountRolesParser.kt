/*
 * Derives staff and ban flags from a forum account JSON object, tolerating several schemas by
 * probing lists of alternative keys. parse rejects null, blank or non-object text and swallows any
 * parse error, returning all-false roles. parseObject then ORs independent signals: a numeric or
 * string flags field, explicit boolean keys, a staff-sounding title and a permanent team badge.
 * Banned status uses only the flags field and the ban keys.
 */
package io.github.belnenor.app.protocol

import io.github.belnenor.protocol.ForumBadgeCodec
import io.github.belnenor.protocol.ForumBadgeFlags
import org.json.JSONObject

/**
 * Parses forum account roles from JSON objects.
 */
object ForumAccountRolesParser {

    /**
     * Probed in order; the first key whose value yields non-zero flags wins, so
     * {"user_flags":0,"flags":4} gives 4.
     */
    private val FLAG_KEYS = listOf(
        "teaforo_flags",
        "teaforum_flags",
        "client_teaforo_flags",
        "user_flags",
        "flags",
    )

    private val STAFF_KEYS = listOf(
        "is_staff",
        "is_admin",
        "is_moderator",
        "is_mod",
        "staff",
        "admin",
    )

    private val BANNED_KEYS = listOf(
        "is_banned",
        "banned",
        "is_ban",
    )

    private val TITLE_KEYS = listOf(
        "user_title",
        "title",
        "user_group_name",
        "group_name",
        "primary_group_name",
    )

    /**
     * Whole-word match: "Senior Mod" counts as staff, while "Modern" or "Moderators" do not.
     */
    private val STAFF_TITLE = Regex(
        "\\b(admin|administrator|staff|moderator|mod|team)\\b",
        RegexOption.IGNORE_CASE,
    )

    fun parse(raw: String?): ForumAccountRoles {
        val trimmed = raw?.trim().orEmpty()
        if (trimmed.isEmpty() || !trimmed.startsWith("{")) return ForumAccountRoles()
        return runCatching { parseObject(JSONObject(trimmed)) }.getOrDefault(ForumAccountRoles())
    }

    internal fun parseObject(json: JSONObject): ForumAccountRoles {
        val flags = firstFlags(json)
        val title = firstTitle(json)
        val staff = ForumBadgeFlags.isStaff(flags) ||
            firstBoolean(json, STAFF_KEYS) ||
            titleLooksStaff(title) ||
            hasTeamBadge(json)
        val banned = ForumBadgeFlags.isBanned(flags) || firstBoolean(json, BANNED_KEYS)
        return ForumAccountRoles(staff = staff, banned = banned, title = title)
    }

    private fun firstFlags(json: JSONObject): Int {
        for (key in FLAG_KEYS) {
            val value = json.opt(key)
            val flags = when (value) {
                is Number -> value.toInt()
                is String -> ForumBadgeFlags.parse(value)
                else -> 0
            }
            if (flags != 0) return flags
        }
        return 0
    }

    /**
     * True if any key holds Boolean true, a number whose Int value is non-zero, or the string
     * "true" (any case) or "1"; values like "yes" or 0.5 count as false.
     */
    private fun firstBoolean(json: JSONObject, keys: List<String>): Boolean {
        for (key in keys) {
            when (val value = json.opt(key)) {
                is Boolean -> if (value) return true
                is Number -> if (value.toInt() != 0) return true
                is String -> if (value.trim().equals("true", ignoreCase = true) || value.trim() == "1") {
                    return true
                }
            }
        }
        return false
    }

    private fun firstTitle(json: JSONObject): String? {
        for (key in TITLE_KEYS) {
            // optString gives an empty string for a missing key, so absent and blank titles both
            // fall through to the next key.
            val value = json.optString(key).trim()
            if (value.isNotEmpty()) return value
        }
        return null
    }

    private fun titleLooksStaff(title: String?): Boolean =
        !title.isNullOrBlank() && STAFF_TITLE.containsMatchIn(title)

    private fun hasTeamBadge(json: JSONObject): Boolean {
        val badges = ForumBadgeCodec.parseFromJsonArray(json.optJSONArray("badges"))
        return badges.any { ForumBadgeCodec.isPermanentTeamBadge(it) }
    }
}
