package io.github.belnenor.protocol

/**
 * Parses virtual-server slot limits:
 * parse integer, keep MIN..MAX, drop presentation ceilings (1024·2048·4096) where they are not trusted.
 */
object Ts3SlotLimits {
    const val MIN = 1
    const val MAX = 10000

    fun parse(raw: String?): Int? {
        val s = raw?.trim().orEmpty()
        if (s.isEmpty()) return null
        // The fraction is cut before parsing, so "32.5" gives 32; unparsable text gives null.
        val v = s.substringBefore('.').toIntOrNull() ?: return null
        // Out-of-range values such as 0 or 20000 give null rather than being clamped.
        return if (v in MIN..MAX) v else null
    }

    /**
     * The second key is read only when the first is missing or rejected.
     */
    fun parse(values: Map<String, String>): Int? =
        parse(values["virtualserver_maxclients"]) ?: parse(values["virtualserver_max_clients"])

    /**
     * Pick the best display value, in this order:
     * 1. Weblist slots (in range and not a ceiling)
     * 2. Package slots (in range)
     * 3. TeaSpeak slots (in range and not a ceiling)
     * 4. 0 if none of them is usable
     */
    fun resolveDisplay(
        packageSlots: Int?,
        weblistSlots: Int?,
        teaSpeakSlots: Int,
    ): Int {
        val pkg = packageSlots?.takeIf { it in MIN..MAX }
        val web = weblistSlots?.takeIf { it in MIN..MAX && !isCeiling(it) }
        val tea = teaSpeakSlots.takeIf { it in MIN..MAX && !isCeiling(it) }
        // Package slots skip the ceiling check, so a package value of 2048 is kept.
        return web ?: pkg ?: tea ?: 0
    }

    /** Presentation ceilings (1024·2048·4096) that are not treated as real slot counts. */
    fun isCeiling(slots: Int): Boolean = slots == 1024 || slots == 2048 || slots == 4096
}
