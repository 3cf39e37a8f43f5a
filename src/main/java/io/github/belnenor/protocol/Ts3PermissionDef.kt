/*
 * Describes one permission with its labels and accepted names.
 */
package io.github.belnenor.protocol

/** Eine bekannte/kuratierte Berechtigung. */
data class Ts3PermissionDef(
    val name: String,
    val category: Ts3PermissionCategory,
    /** true → Integer-Berechtigung, false → Flag. */
    val integer: Boolean = false,
    val labelDe: String,
    val labelEn: String,
    val aliases: Set<String> = emptySet(),
) {
    /**
     * Tags beginning with de in any case, like DE or de-AT, get labelDe; all others get labelEn.
     */
    fun label(language: String): String =
        if (language.startsWith("de", ignoreCase = true)) labelDe else labelEn

    /**
     * Trimmed, case-insensitive check against name and aliases.
     */
    fun matches(permName: String): Boolean =
        permName.trim().equals(name, ignoreCase = true) ||
            aliases.any { it.equals(permName.trim(), ignoreCase = true) }
}
