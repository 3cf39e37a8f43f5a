/*
 * Wraps one license kind and maps it to its display code, giving an empty code for NONE.
 */
package io.github.belnenor.protocol

/** Parsed GTS instance-license metadata. */
data class GtsServerLicense(val kind: GtsServerLicenseKind) {
    fun shortCode(): String = when (kind) {
        GtsServerLicenseKind.NPG -> "NPG"
        GtsServerLicenseKind.CGL -> "CGL"
        GtsServerLicenseKind.AGHP -> "AGHP"
        GtsServerLicenseKind.NONE -> ""
    }
}
