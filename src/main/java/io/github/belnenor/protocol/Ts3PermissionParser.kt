package io.github.belnenor.protocol

import kotlin.text.toIntOrNull

/**
 * Pure parsers for permission rows and grants.
 *
 * Side-effect free so they unit-test against canned TS3 response fields.
 */
object Ts3PermissionParser {
    /**
     * Parse one permission row into an id->name mapping, or null if the row
     * carries no usable name or positive id. Prefers `permname`, falling back to
     * `permsid` when `permname` is present but blank.
     */
    fun parseNameById(values: Map<String, String>): Pair<Int, String>? {
        // Zero, negative, missing or non-numeric ids reject the row, so a returned id is always
        // positive.
        val id = values["permid"]?.toIntOrNull()?.takeIf { it > 0 } ?: return null
        val name =
            values["permname"]?.trim()?.ifEmpty { values["permsid"]?.trim().orEmpty() }.orEmpty()
        if (name.isEmpty()) return null
        return id to name
    }

    /**
     * Parse a permission row into a [Ts3PermissionGrant], or null when no name can
     * be resolved. A missing or non-numeric `permvalue` reads as 0.
     *
     * Name resolution order:
     * 1. `permsid`, when non-blank.
     * 2. `permname`, when non-blank.
     * 3. Lookup via [nameById] using the `permid` integer.
     */
    fun parseGrant(
        values: Map<String, String>,
        nameById: Map<Int, String> = emptyMap(),
    ): Ts3PermissionGrant? {
        val name =
            values["permsid"]?.trim()?.takeIf { it.isNotEmpty() }
                ?: values["permname"]?.trim()?.takeIf { it.isNotEmpty() }
                ?: values["permid"]?.toIntOrNull()?.let { nameById[it] }
                ?: return null
        val value = values["permvalue"]?.toIntOrNull() ?: 0
        // Only the exact string "1" sets the flag; "true" or " 1" read as false.
        val negated = values["permnegated"] == "1"
        val skip = values["permskip"] == "1"
        return Ts3PermissionGrant(name = name, value = value, negated = negated, skip = skip)
    }
}
