/*
 * Models one license entry. Its expiry and validity checks combine the kind, the active flag and
 * an optional expiry time.
 */
package io.github.belnenor.app.protocol

/** Ein Premium-/Private-/Hoster-Eintrag aus dem Forum. */
data class ForumLicenseEntry(
    val kind: ForumLicenseKind,
    val name: String? = null,
    val expiresAtMs: Long? = null,
    val markedActive: Boolean = true
) {
    fun isExpired(nowMs: Long = System.currentTimeMillis()): Boolean {
        // When an expiry is set, it decides alone: a value of zero or less never expires, and any
        // other value counts as expired from that instant on.
        expiresAtMs?.let { exp -> return exp > 0 && nowMs >= exp }
        // Without an expiry, an inactive entry of any kind other than NONE counts as expired.
        return !markedActive && kind != ForumLicenseKind.NONE
    }

    fun isCurrentlyValid(nowMs: Long = System.currentTimeMillis()): Boolean =
        kind != ForumLicenseKind.NONE && markedActive && !isExpired(nowMs)

    /** Anzeigename mit Fallback je Kategorie (z. B. „Private", „Premium"). */
    fun labelName(): String {
        val n = name?.trim().orEmpty()
        return if (n.isNotBlank()) n
        else when (kind) {
            ForumLicenseKind.PRIVATE -> "Private"
            ForumLicenseKind.PREMIUM -> "Premium"
            ForumLicenseKind.HOSTER -> "Hoster"
            ForumLicenseKind.NONE -> ""
        }
    }
}
