/*
 * Turns a forum user's JSON record into a ForumPremiumLicense by gathering license entries from
 * several possible shapes and ranking them. parse rejects blank or malformed text and hands the
 * object to parseObject. parseObject collects entries from license arrays and nested objects. When
 * needed, it adds an entry built from top-level flags, names, group ids and expiry keys. It then
 * filters, deduplicates and sorts the entries, and the first currently valid one becomes the
 * primary license. Key lists are tried in order, so earlier keys win.
 */
package io.github.belnenor.app.protocol

import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/**
 * Parses forum user `data` JSON into [ForumPremiumLicense].
 */
object ForumPremiumLicenseParser {
    /** Forum user group ids that count as premium. */
    val PREMIUM_GROUP_IDS: Set<Int> = setOf(5, 2235, 5140)

    /**
     * Searched in order by firstNonBlankName; the first key whose value is a non-blank, non-id
     * string, or a nested object holding one, supplies the name.
     */
    private val NAME_KEYS = listOf(
        "license_name", "premium_license", "premium_license_name",
        "premium_name", "premium_type",
        "license_type",
        "license",
        "subscription", "subscription_name",
        "plan", "plan_name", "tier", "tier_name",
        "product", "product_name",
        "type", "kind",
    )

    /**
     * Tried in order by firstExpiry; the first key that yields a parsable timestamp decides the
     * expiry, even if later keys hold other values.
     */
    private val EXPIRE_KEYS = listOf(
        "premium_expires", "premium_expire",
        "premium_expires_at", "premium_expire_at",
        "license_expires", "license_expire",
        "expires_at", "expire_at", "expires", "expire",
        "valid_until", "end_date", "expired_at", "expired_on",
    )

    fun parse(forumDataJson: String?): ForumPremiumLicense {
        val raw = forumDataJson?.trim().orEmpty()
        if (raw.isEmpty()) return ForumPremiumLicense()
        // Any exception from building or reading the JSONObject yields an empty license instead of
        // propagating.
        return runCatching { parseObject(JSONObject(raw)) }.getOrDefault(ForumPremiumLicense())
    }

    fun parseObject(json: JSONObject): ForumPremiumLicense {
        val entries = mutableListOf<ForumLicenseEntry>()

        // Entries from all three arrays are appended; duplicates are removed only after everything
        // is collected.
        collectFromArray(json.opt("licenses"), entries)
        collectFromArray(json.opt("premium_licenses"), entries)
        collectFromArray(json.opt("user_licenses"), entries)

        sequenceOf("premium", "license", "subscription", "plan").forEach { key ->
            json.optJSONObject(key)?.let { collectFromObject(it, entries) }
        }

        val namedGroups = parseNamedGroups(json)
        val groups = namedGroups.map { (id, _) -> id }.distinct()
        val premiumGroupIds = groups.filter { it in PREMIUM_GROUP_IDS }
        // Takes the kind from the first group name that maps to one; ids in PREMIUM_GROUP_IDS give
        // PREMIUM only when no group name matched.
        val kindFromGroups = namedGroups.firstNotNullOfOrNull { (_, name) -> kindFromText(name) }
            ?: if (premiumGroupIds.isNotEmpty()) ForumLicenseKind.PREMIUM else null

        val premiumFlag = booleanFlag(json, "is_premium") ||
            booleanFlag(json, "is_hoster") ||
            booleanFlag(json, "is_private")
        val licenseName = firstNonBlankName(json)
        val kindFromJson =
            kindFromText(json.optString("license_type"))
                ?: kindFromText(json.optString("license_kind"))
                ?: kindFromText(licenseName)
        // Order matters: an explicit textual kind beats flags, hoster beats private, and
        // group-name kinds are used last. For example, is_hoster true with license_type "premium
        // gold" gives PREMIUM.
        val kind = when {
            kindFromJson != null -> kindFromJson
            booleanFlag(json, "is_hoster") -> ForumLicenseKind.HOSTER
            booleanFlag(json, "is_private") -> ForumLicenseKind.PRIVATE
            premiumFlag || premiumGroupIds.isNotEmpty() -> ForumLicenseKind.PREMIUM
            else -> kindFromGroups
        }
        val expires = firstExpiry(json)

        // With no structured entries, a single entry is built from top-level data if anything
        // hints at a license; its kind defaults to PREMIUM when only an expiry was found.
        if (entries.isEmpty()) {
            if (kind != null || expires != null || premiumFlag) {
                val resolvedKind = kind ?: ForumLicenseKind.PREMIUM
                val name = displayNameFor(resolvedKind, licenseName)
                // An entry inferred only from an expiry date, with no kind, flag or premium group,
                // is marked inactive.
                val active = premiumFlag || premiumGroupIds.isNotEmpty() || kind != null
                entries.add(
                    ForumLicenseEntry(
                        kind = resolvedKind,
                        name = name,
                        expiresAtMs = expires,
                        markedActive = active,
                    ),
                )
            }
        } else if ((premiumFlag || premiumGroupIds.isNotEmpty()) && kind == ForumLicenseKind.PREMIUM) {
            // Adds a PREMIUM entry only when flags or premium groups imply premium and none of the
            // structured entries already has that kind.
            val hasPremium = entries.any { it.kind == ForumLicenseKind.PREMIUM }
            if (!hasPremium) {
                entries.add(
                    ForumLicenseEntry(
                        kind = ForumLicenseKind.PREMIUM,
                        name = displayNameFor(ForumLicenseKind.PREMIUM, licenseName),
                        expiresAtMs = expires,
                        markedActive = true,
                    ),
                )
            }
        }

        // distinctBy compares kind, expiry and lowercased label. The sort puts the higher rank
        // first and, within a rank, non-expired entries before expired ones, because false sorts
        // before true.
        val deduped = entries
            .filter { it.kind != ForumLicenseKind.NONE }
            .distinctBy { Triple(it.kind, it.expiresAtMs, it.labelName().lowercase()) }
            .sortedWith(
                compareByDescending<ForumLicenseEntry> { kindRank(it.kind) }
                    .thenBy { it.isExpired() }
            )

        // Prefers the first currently valid entry in that order, otherwise the highest-ranked
        // entry even if it is expired.
        val primary = deduped.firstOrNull { it.isCurrentlyValid() } ?: deduped.firstOrNull()

        // active means at least one entry survived filtering, not that any entry is currently
        // valid.
        return ForumPremiumLicense(
            active = deduped.isNotEmpty(),
            name = primary?.labelName(),
            expiresAtMs = primary?.expiresAtMs,
            premiumGroupIds = premiumGroupIds,
            kind = primary?.kind ?: ForumLicenseKind.NONE,
            entries = deduped,
        )
    }

    /**
     * Checks raw ids only, without the group-name matching that parseObject applies.
     */
    fun isPremium(groups: List<Int>): Boolean = groups.any { it in PREMIUM_GROUP_IDS }

    /**
     * Matching works on substrings and checks hoster, then premium, then private, so "premium
     * hosting" yields HOSTER. "gold", "silver" and "platinum" must match exactly. All-digit
     * strings of up to six characters are treated as ids and give null.
     */
    internal fun kindFromText(raw: String?): ForumLicenseKind? {
        val n = raw?.trim()?.lowercase().orEmpty()
        if (n.isEmpty() || looksLikeNumericId(n)) return null
        if (n.contains("hoster") || n.contains("hosting") || n.contains("host provider") || n.contains("athp"))
            return ForumLicenseKind.HOSTER
        if (n.contains("premium") || n == "gold" || n == "silver" || n == "platinum")
            return ForumLicenseKind.PREMIUM
        if (n.contains("private") || n.contains("privat") || n == "npl")
            return ForumLicenseKind.PRIVATE
        return null
    }

    /**
     * Keeps the raw text only when it maps to the same kind and is more than a bare id or kind
     * word. For example, "Premium Gold" stays for PREMIUM, while "premium" becomes
     * kindFallbackName(PREMIUM).
     */
    private fun displayNameFor(kind: ForumLicenseKind, raw: String?): String {
        val parsedFromId = kindFromText(raw)
        val cleaned = raw?.trim().orEmpty()
        val nameIsJustKindLabel = cleaned.equals("private", true) ||
            cleaned.equals("privat", true) ||
            cleaned.equals("premium", true) ||
            cleaned.equals("hoster", true) ||
            cleaned.equals("hosting", true) ||
            cleaned.equals("npl", true)
        return if (parsedFromId == kind && cleaned.isNotEmpty() &&
            !looksLikeNumericId(cleaned) && !nameIsJustKindLabel
        ) {
            cleaned
        } else {
            ForumPremiumLicense.kindFallbackName(kind)
        }
    }

    /**
     * Only the relative order matters; a higher rank sorts earlier.
     */
    private fun kindRank(kind: ForumLicenseKind): Int = when (kind) {
        ForumLicenseKind.HOSTER -> 3
        ForumLicenseKind.PREMIUM -> 2
        ForumLicenseKind.PRIVATE -> 1
        ForumLicenseKind.NONE -> 0
    }

    /**
     * Values that are not arrays are ignored, and array items that are not objects are skipped.
     */
    private fun collectFromArray(value: Any?, into: MutableList<ForumLicenseEntry>) {
        val arr = value as? JSONArray ?: return
        for (i in 0 until arr.length()) {
            val item = arr.optJSONObject(i) ?: continue
            collectFromObject(item, into)
        }
    }

    private fun collectFromObject(json: JSONObject, into: MutableList<ForumLicenseEntry>) {
        // Falls back to the plain "name" key, which is not in NAME_KEYS.
        val nameRaw = firstNonBlankName(json) ?: json.optString("name").trim().takeIf { it.isNotEmpty() }
        // Text fields are tried before boolean flags; an object with neither returns early and
        // adds nothing.
        val kind = kindFromText(json.optString("license_type"))
            ?: kindFromText(json.optString("type"))
            ?: kindFromText(json.optString("kind"))
            ?: kindFromText(nameRaw)
            ?: when {
                booleanFlag(json, "is_premium") -> ForumLicenseKind.PREMIUM
                booleanFlag(json, "is_hoster") -> ForumLicenseKind.HOSTER
                booleanFlag(json, "is_private") -> ForumLicenseKind.PRIVATE
                else -> return
            }
        val expires = firstExpiry(json)
        // An explicit expired flag wins, then active, then valid. Otherwise an expiry is compared
        // with the current clock, and an entry with no expiry counts as active.
        val active = when {
            booleanFlag(json, "expired") -> false
            json.has("active") -> booleanFlag(json, "active")
            json.has("valid") -> booleanFlag(json, "valid")
            expires != null -> expires > System.currentTimeMillis()
            else -> true
        }
        into.add(
            ForumLicenseEntry(
                kind = kind,
                name = displayNameFor(kind, nameRaw),
                expiresAtMs = expires,
                markedActive = active,
            ),
        )
    }

    /**
     * Recurses into nested objects found under a name key; short all-digit strings are skipped as
     * ids.
     */
    private fun firstNonBlankName(json: JSONObject): String? {
        for (key in NAME_KEYS) {
            val value = json.opt(key) ?: continue
            val text = when (value) {
                is String -> value.trim()
                is JSONObject -> firstNonBlankName(value)
                else -> null
            }
            if (text.isNullOrBlank() || looksLikeNumericId(text)) continue
            return text
        }
        return null
    }

    private fun firstExpiry(json: JSONObject): Long? {
        for (key in EXPIRE_KEYS) {
            // Missing or null values are skipped so the next key gets a chance.
            if (!json.has(key) || json.isNull(key)) continue
            parseTimestamp(json.opt(key))?.let { return it }
        }
        return null
    }

    /** Numbers below 10^12 are taken as seconds, larger ones as milliseconds; strings may also be ISO-8601 instants. */
    private fun parseTimestamp(value: Any?): Long? = when (value) {
        is Number -> value.toLong().takeIf { it > 0 }?.let { if (it < 1_000_000_000_000L) it * 1000L else it }
        is String -> {
            // A numeric string goes through the Number branch, so "1500" becomes 1500000 ms. Other
            // strings are tried as ISO-8601, and unparsable ones give null.
            val s = value.trim()
            if (s.isEmpty()) null
            else s.toLongOrNull()?.let { parseTimestamp(it) }
                ?: runCatching { Instant.parse(s).toEpochMilli() }.getOrNull()
        }
        else -> null
    }

    /**
     * Gathers (id, name) pairs from user_groups given as an array of numbers, numeric strings or
     * objects, or as a comma, semicolon or space separated string, plus the primary group. Names
     * stay empty when unknown.
     */
    private fun parseNamedGroups(json: JSONObject): List<Pair<Int, String>> {
        val result = mutableListOf<Pair<Int, String>>()
        when (val value = json.opt("user_groups")) {
            is JSONArray -> {
                for (i in 0 until value.length()) {
                    when (val item = value.opt(i)) {
                        is Number -> result.add(item.toInt() to "")
                        is String -> item.trim().toIntOrNull()?.let { result.add(it to "") }
                        is JSONObject -> {
                            // An object with neither id key is recorded with id 0.
                            val id = item.optInt("id", item.optInt("user_group_id", 0))
                            val name = item.optString("name").ifBlank {
                                item.optString("title").ifBlank { item.optString("group_name") }
                            }
                            result.add(id to name)
                        }
                        else -> Unit
                    }
                }
            }
            is String -> value.split(',', ';', ' ').mapNotNull { it.trim().toIntOrNull() }
                .forEach { result.add(it to "") }
            else -> Unit
        }
        // user_group_id wins over user_group, and only positive values count. The primary id may
        // repeat one already listed; parseObject's distinct removes the repeat.
        val primary = json.optInt("user_group_id", 0).takeIf { it > 0 }
            ?: json.optInt("user_group", 0).takeIf { it > 0 }
        val primaryName = json.optString("user_group_name").ifBlank {
            json.optString("primary_group_name").ifBlank { json.optString("group_name") }
        }
        if (primary != null) result.add(primary to primaryName)
        return result
    }

    /**
     * Numbers are true when non-zero after toInt, strings only for "true" (any case) or "1";
     * missing or null keys are false.
     */
    private fun booleanFlag(json: JSONObject, key: String): Boolean {
        if (!json.has(key) || json.isNull(key)) return false
        return when (val value = json.opt(key)) {
            is Boolean -> value
            is Number -> value.toInt() != 0
            is String -> value.equals("true", ignoreCase = true) || value == "1"
            else -> false
        }
    }

    /**
     * "123456" counts as an id while "1234567" does not.
     */
    private fun looksLikeNumericId(text: String): Boolean =
        text.all { it.isDigit() } && text.length <= 6
}
