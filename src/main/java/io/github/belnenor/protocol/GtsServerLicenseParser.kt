/*
 * Derives a license kind from a server property map by checking known keys in a fixed order. It
 * takes the first key whose value reads as a kind, either from text or from a small numeric code.
 * If no key matches, virtualserver_version is checked as text only, and otherwise parse returns
 * null.
 */
package io.github.belnenor.protocol

object GtsServerLicenseParser {
    private val PROPERTY_KEYS = listOf(
        "license",
        "virtualserver_license_provider",
        "virtualserver_hostprovider",
        "virtualserver_license_type",
        "virtualserver_greenteaspeak_license",
        "greenteaspeak_license",
        "virtualserver_license",
        "lt",
    )

    fun parse(values: Map<String, String>): GtsServerLicense? {
        for (key in PROPERTY_KEYS) {
            val raw = values[key]?.trim().orEmpty()
            if (raw.isBlank()) continue
            // Text is tried first; digit-only values go to the numeric path, so "123456" gets null
            // from both (it is treated as an id, then it is not 2 to 4) and the next key is tried.
            val kind = kindFromText(raw) ?: kindFromNumericCode(key, raw) ?: continue
            if (kind != GtsServerLicenseKind.NONE) {
                return GtsServerLicense(kind)
            }
        }
        // Fall back to the version string.
        val version = values["virtualserver_version"]
        if (version != null) {
            val kind = kindFromText(version)
            if (kind != null && kind != GtsServerLicenseKind.NONE) {
                return GtsServerLicense(kind)
            }
        }
        return null
    }

    /**
     * Maps small integer license codes (2=CGL, 3=AGHP, 4=NPG; 1=NPG only on
     * the license-type keys).
     */
    fun kindFromNumericCode(key: String, raw: String?): GtsServerLicenseKind? {
        val numeric = raw?.trim()?.toIntOrNull() ?: return null
        return when (key) {
            "lt", "virtualserver_license_type", "license" -> gtsInstanceLicenseCode(numeric)
                ?: if (numeric == 1) GtsServerLicenseKind.NPG else null
            else -> gtsInstanceLicenseCode(numeric)
        }
    }

    private fun gtsInstanceLicenseCode(code: Int): GtsServerLicenseKind? = when (code) {
        2 -> GtsServerLicenseKind.CGL
        3 -> GtsServerLicenseKind.AGHP
        4 -> GtsServerLicenseKind.NPG
        else -> null
    }

    /**
     * Matching ignores case and follows the order of the branches, so NPG is checked first and
     * "private hosting" yields NPG rather than AGHP.
     */
    fun kindFromText(raw: String?): GtsServerLicenseKind? {
        val v = raw?.trim()?.lowercase().orEmpty()
        if (v.isEmpty()) return null
        if (looksLikeNumericId(v)) return null
        return when {
            v == "npg" || v.contains("non-profit gamer") || v.contains("non profit gamer") || v.contains("private") || v.contains("privat") || v == "npl" ->
                GtsServerLicenseKind.NPG
            v == "cgl" || v.contains("community gamer") || v.contains("premium") || v == "gold" || v == "silver" || v == "platinum" || v == "gamer" ->
                GtsServerLicenseKind.CGL
            v == "aghp" || v.contains("authorized greenteaspeak host provider") || v.contains("host provider") || v.contains("hoster") || v.contains("hosting") || v.contains("athp") ->
                GtsServerLicenseKind.AGHP
            else -> null
        }
    }

    /**
     * Digit-only strings of six or more characters, such as "123456", count as identifiers rather
     * than license text.
     */
    private fun looksLikeNumericId(value: String): Boolean =
        value.all { it.isDigit() } && value.length >= 6
}
