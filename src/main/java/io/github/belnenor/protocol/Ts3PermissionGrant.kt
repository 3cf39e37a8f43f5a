/*
 * Holds one permission value with its flags.
 */
package io.github.belnenor.protocol

/** Ein Berechtigungswert mit Negate-/Skip-Flags. */
data class Ts3PermissionGrant(
    val name: String,
    val value: Int = 0,
    val negated: Boolean = false,
    val skip: Boolean = false,
) {
    /**
     * Negation wins: value 75 negated gives false; skip is ignored.
     */
    val granted: Boolean get() = !negated && value != 0
}
