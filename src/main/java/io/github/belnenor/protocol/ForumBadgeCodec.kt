/*
 * Converts forum badges between a compact "gts=" text form and ForumBadge lists, and also builds
 * them from forum JSON. encode and parse are a pair: encode writes each badge's id, sanitized name
 * and image extension. parse rebuilds each badge with an image URL derived from its id and
 * extension rather than the original URL. The JSON path reads richer fields, including slot and
 * acquisition time, and returns the badges sorted for display. Helpers pick out team badges and
 * merge permanent and equipped lists.
 */
package io.github.belnenor.protocol

import org.json.JSONArray
import org.json.JSONObject

/**
 * InfoData codec for forum badges.
 *
 * Format: gts=<id>:<name>:<ext>,<id>:<name>:<ext>,...
 * - Commas separate badge entries; colons separate id, name, extension.
 * - Names are sanitized: commas/colons/'=' removed, whitespace -> '_', at most 32 chars.
 * - Total string is limited to 400 chars; on overflow we shrink to id::ext only.
 */
object ForumBadgeCodec {

    private const val MAX_INFO_DATA_LEN = 400
    private const val FORUM_BASE_URL = "https://acmechat.example"
    private val imageExtensions = setOf("png", "jpg", "jpeg", "webp", "gif", "svg")

    /**
     * Tries the full form first, then a short form without names, then truncates the short form;
     * an empty list gives an empty string rather than "gts=".
     */
    fun encode(badges: List<ForumBadge>): String {
        if (badges.isEmpty()) return ""
        val entries = badges.map { badge ->
            val safeName = sanitizeName(badge.name.ifBlank { badge.slug }.ifBlank { "b" })
            val ext = extensionFromUrl(badge.imageUrl).let { if (it == "jpeg") "jpg" else it }
            "${badge.id}:$safeName:$ext"
        }
        val full = "gts=" + entries.joinToString(",")
        if (full.length <= MAX_INFO_DATA_LEN) return full

        val shortEntries = badges.map { badge ->
            val ext = extensionFromUrl(badge.imageUrl).let { if (it == "jpeg") "jpg" else it }
            "${badge.id}::$ext"
        }
        val short = "gts=" + shortEntries.joinToString(",")
        if (short.length <= MAX_INFO_DATA_LEN) return short
        // Cuts at the last comma within the first 401 characters, dropping a partial trailing
        // entry; the extra character keeps an entry that ends exactly at 400.
        return short.take(MAX_INFO_DATA_LEN + 1).substringBeforeLast(",")
    }

    /**
     * Null, blank or prefix-less input gives an empty list; any text before "gts=" is ignored.
     */
    fun parse(raw: String?): List<ForumBadge> {
        val body = raw?.trim().orEmpty()
        if (body.isEmpty()) return emptyList()
        val prefixIdx = body.indexOf("gts=")
        if (prefixIdx < 0) return emptyList()
        val payload = body.substring(prefixIdx + 4)
        val out = ArrayList<ForumBadge>()
        for (chunk in payload.split(",")) {
            val entry = chunk.trim()
            if (entry.isEmpty()) continue
            val parts = entry.split(":")
            // Entries whose id is missing, non-numeric or not positive are skipped, so "0:x:png"
            // and "a:b:c" vanish.
            val id = parts.firstOrNull()?.toIntOrNull() ?: continue
            if (id <= 0) continue
            // Underscores become spaces, so "Gold_Star" reads as "Gold Star"; short-form entries
            // with an empty name become "Badge <id>".
            val name = unsanitizeName(parts.getOrNull(1).orEmpty()).ifBlank { "Badge $id" }
            // A missing or unknown extension falls back to png.
            val ext = normalizeExtension(parts.getOrNull(2).orEmpty()) ?: "png"
            out.add(ForumBadge(id = id, name = name, imageUrl = imageUrlForId(id, ext)))
        }
        return out
    }

    fun imageUrlForId(badgeId: Int, extension: String = "png"): String {
        val ext = normalizeExtension(extension) ?: "png"
        // normalizeExtension keeps "jpeg" as is, so it is mapped to the "jpg" file name here.
        val filename = if (ext == "jpeg") "jpg" else ext
        return "$FORUM_BASE_URL/uploads/badges/badge-$badgeId.$filename"
    }

    fun parseFromForumDataJson(forumDataJson: String?): List<ForumBadge> {
        val json = forumDataJson?.trim().orEmpty()
        if (json.isEmpty()) return emptyList()
        // Malformed JSON or a missing "badges" array yields an empty list instead of an exception.
        return runCatching { parseFromJsonArray(JSONObject(json).optJSONArray("badges")) }
            .getOrDefault(emptyList())
    }

    fun parseFromJsonArray(array: JSONArray?): List<ForumBadge> {
        if (array == null || array.length() == 0) return emptyList()
        val parsed = ArrayList<ForumBadge>()
        for (i in 0 until array.length()) {
            val entry = array.optJSONObject(i) ?: continue
            // Accepts the id as a JSON number or a numeric string, so "id": "12" gives 12.
            val id = entry.optInt("id", 0).takeIf { it > 0 }
                ?: entry.optString("id").toIntOrNull()?.takeIf { it > 0 }
                ?: continue
            val name = entry.optString("name").ifBlank {
                entry.optString("slug").ifBlank { "Badge $id" }
            }
            val slug = entry.optString("slug", "")
            val imageUrl = entry.optString("image_url").ifBlank {
                entry.optString("imageUrl").ifBlank { imageUrlForId(id) }
            }
            // A slot of 0, a negative slot or a missing slot becomes null, which sorts after every
            // numbered slot.
            val slot = entry.optInt("slot", -1).takeIf { it > 0 }
            val description = entry.optString("description").ifBlank {
                entry.optString("desc")
            }.trim()
            val acquiredAtMs = parseBadgeAcquiredAt(entry)
            parsed.add(
                ForumBadge(
                    id = id,
                    name = name,
                    imageUrl = imageUrl,
                    slug = slug,
                    slot = slot,
                    description = description,
                    acquiredAtMs = acquiredAtMs
                )
            )
        }
        // Orders by slot, then by id; for example, slots 2, null and 1 sort as 1, 2, null.
        return parsed.sortedWith(compareBy({ it.slot ?: Int.MAX_VALUE }, { it.id }))
    }

    /** Detects team/staff badges by slug or name. */
    fun isPermanentTeamBadge(badge: ForumBadge): Boolean {
        // Lowercasing the joined slug and name makes every pattern below match regardless of case.
        val blob = "${badge.slug} ${badge.name}".lowercase()
        return Regex("\\b(team|staff|stuff)\\b").containsMatchIn(blob) ||
            Regex("gts[-_ ]?team").containsMatchIn(blob) ||
            Regex("acme[-_ ]?team").containsMatchIn(blob) ||
            Regex("acmechat[-_ ]?team").containsMatchIn(blob)
    }

    /** Permanent first, equipped remainder (dedup by id). */
    fun mergeDisplayBadges(
        permanent: List<ForumBadge>,
        equipped: List<ForumBadge>
    ): List<ForumBadge> {
        // The first occurrence of each id wins, so a permanent badge hides an equipped copy with
        // the same id.
        val seen = HashSet<Int>()
        val out = ArrayList<ForumBadge>()
        for (badge in permanent + equipped) {
            if (seen.add(badge.id)) out.add(badge)
        }
        return out
    }

    private fun sanitizeName(name: String): String =
        name.trim()
            .replace(Regex("[,:=]"), "")
            .replace(Regex("\\s+"), "_")
            .take(32)

    private fun unsanitizeName(name: String): String =
        name.replace('_', ' ').trim()

    private fun extensionFromUrl(imageUrl: String): String {
        // Captures the suffix right before a query, fragment or the end, so "badge.PNG?v=2" gives
        // "png".
        val match = Regex("\\.([a-z0-9]+)(?:\\?|#|$)", RegexOption.IGNORE_CASE)
            .find(imageUrl.trim())
        val ext = normalizeExtension(match?.groupValues?.getOrNull(1).orEmpty())
        return ext ?: "png"
    }

    /**
     * Returns the value of the first listed key that holds a positive number or numeric string, in
     * milliseconds, or null if no key qualifies.
     */
    private fun parseBadgeAcquiredAt(entry: JSONObject): Long? {
        val keys = listOf(
            "acquired_at",
            "acquired_at_ms",
            "owned_at",
            "granted_at",
            "earned_at"
        )
        for (key in keys) {
            if (!entry.has(key) || entry.isNull(key)) continue
            val raw = entry.opt(key)
            val num = when (raw) {
                is Number -> raw.toLong()
                is String -> raw.trim().toLongOrNull()
                else -> null
            } ?: continue
            // Zero or negative values are skipped and the next key is tried; for example, a
            // seconds value of 1_700_000_000 becomes 1_700_000_000_000 ms.
            if (num <= 0L) continue
            // Values below this threshold are treated as seconds and converted to milliseconds.
            return if (num < 100_000_000_000L) num * 1000L else num
        }
        return null
    }

    private fun normalizeExtension(extension: String): String? {
        // A leading dot and upper case are dropped, so ".PNG" gives "png"; anything outside the
        // image set gives null.
        val ext = extension.removePrefix(".").trim().lowercase()
        if (ext.isEmpty()) return null
        return when (ext) {
            "jpeg" -> "jpeg"
            in imageExtensions -> ext
            else -> null
        }
    }
}
