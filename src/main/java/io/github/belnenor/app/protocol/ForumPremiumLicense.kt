/*
 * Represents a forum license, either as a list of entries or, when that list is empty, as its own
 * flat fields. visibleEntries wraps those flat fields into one synthetic entry. The expiry and
 * validity checks delegate to the entries when there are any, otherwise to the flat fields, and
 * the expiry lookups read visibleEntries.
 */
package io.github.belnenor.app.protocol

/** Forum-Lizenz mit ihren einzelnen Einträgen. */
data class ForumPremiumLicense(
    val active: Boolean = false,
    val name: String? = null,
    val expiresAtMs: Long? = null,
    val premiumGroupIds: List<Int> = emptyList(),
    val kind: ForumLicenseKind = ForumLicenseKind.NONE,
    val entries: List<ForumLicenseEntry> = emptyList()
) {
    /** Anzeigename der Lizenz; null, wenn weder aktiv noch abgelaufen noch typisiert. */
    fun displayNameOrNull(): String? {
        // Null only when nothing is set: the kind is NONE, and the license is neither active nor
        // expired.
        if (kind == ForumLicenseKind.NONE && !active && !isExpired()) return null
        name?.takeIf { it.isNotBlank() }?.trim()?.let { return it }
        return if (kind != ForumLicenseKind.NONE) kindFallbackName(kind) else "Premium"
    }

    fun isExpired(nowMs: Long = System.currentTimeMillis()): Boolean {
        if (entries.isNotEmpty()) {
            // Counts as expired only if some entry has expired and none is still valid, so one
            // live entry outweighs any lapsed ones.
            return entries.any { it.isExpired(nowMs) } && entries.none { it.isCurrentlyValid(nowMs) }
        }
        expiresAtMs?.let { return it > 0 && nowMs >= it }
        return false
    }

    fun isCurrentlyValid(nowMs: Long = System.currentTimeMillis()): Boolean {
        if (entries.isNotEmpty()) {
            return entries.any { it.isCurrentlyValid(nowMs) }
        }
        return active && !isExpired(nowMs)
    }

    fun hasHosterLicense(): Boolean =
        visibleEntries().any { it.kind == ForumLicenseKind.HOSTER } || kind == ForumLicenseKind.HOSTER

    fun nearestExpiryAtMs(nowMs: Long = System.currentTimeMillis()): Long? =
        visibleEntries()
            .mapNotNull { e ->
                e.expiresAtMs?.takeIf { it > nowMs && e.isCurrentlyValid(nowMs) }
            }
            .minOrNull()

    fun daysUntilNearestExpiry(nowMs: Long = System.currentTimeMillis()): Int? =
        nearestExpiryAtMs(nowMs)?.let { ((it - nowMs) / 86_400_000L).toInt().coerceAtLeast(0) }

    fun visibleEntries(): List<ForumLicenseEntry> =
        when {
            entries.isNotEmpty() -> entries
            // The flat fields yield a single entry whenever any of them carries data, and kind
            // NONE becomes PREMIUM.
            kind != ForumLicenseKind.NONE || active || expiresAtMs != null ->
                listOf(
                    ForumLicenseEntry(
                        kind = kind.takeIf { it != ForumLicenseKind.NONE } ?: ForumLicenseKind.PREMIUM,
                        name = name,
                        expiresAtMs = expiresAtMs,
                        markedActive = active || isExpired()
                    )
                )
            else -> emptyList()
        }

    companion object {
        fun kindFallbackName(kind: ForumLicenseKind): String =
            when (kind) {
                ForumLicenseKind.PRIVATE -> "Private"
                ForumLicenseKind.PREMIUM -> "Premium"
                ForumLicenseKind.HOSTER -> "Hoster"
                ForumLicenseKind.NONE -> ""
            }
    }
}
