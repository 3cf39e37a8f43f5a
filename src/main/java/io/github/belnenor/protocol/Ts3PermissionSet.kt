package io.github.belnenor.protocol

/**
 * Convenience queries over a list of [Ts3PermissionGrant].
 *
 * These are pure functions of the grant list — no I/O, no command round-trip.
 */
object Ts3PermissionSet {
    /**
     * True when any of [names] resolves to a grant whose
     * [Ts3PermissionGrant.granted] is set. Matching is case-insensitive and
     * consults [Ts3PermissionCatalog] aliases, so a canonical perm name and any
     * of its aliases resolve to the same grant.
     */
    fun granted(
        grants: Collection<Ts3PermissionGrant>,
        vararg names: String,
    ): Boolean {
        val byName = index(grants)
        return names.any { lookup(byName, it)?.granted == true }
    }

    /**
     * The integer value of the first non-negated grant matching [names]
     * (alias-aware like [granted]), or 0 when there is none.
     */
    fun intValue(
        grants: Collection<Ts3PermissionGrant>,
        vararg names: String,
    ): Int {
        val byName = index(grants)
        // A negated match is skipped and the next name is tried, rather than ending the search
        // with 0.
        return names.firstNotNullOfOrNull { lookup(byName, it)?.takeIf { g -> !g.negated }?.value } ?: 0
    }

    /**
     * Names differing only by case collapse to one key, and the later grant in iteration order
     * wins.
     */
    private fun index(grants: Collection<Ts3PermissionGrant>): Map<String, Ts3PermissionGrant> =
        grants.associateBy { it.name.lowercase() }

    private fun lookup(
        byName: Map<String, Ts3PermissionGrant>,
        name: String,
    ): Ts3PermissionGrant? {
        byName[name.lowercase()]?.let { return it }
        val def = Ts3PermissionCatalog.byName(name) ?: return null
        // The canonical name is tried before any alias, and the first one present in the grants
        // wins.
        return (sequenceOf(def.name) + def.aliases.asSequence())
            .firstNotNullOfOrNull { byName[it.lowercase()] }
    }
}
