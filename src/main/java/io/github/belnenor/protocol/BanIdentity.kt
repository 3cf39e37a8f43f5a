/*
 * Trims and checks ban targets. A UID must be 8 to 64 characters with no whitespace. An IP must
 * match dotted IPv4, or contain a colon and use only hex digits, colons and dots. validationError
 * returns a short key for the first failing target, or null.
 */
package io.github.belnenor.protocol

object BanIdentity {

    private val IPV4 = Regex("""((25[0-5]|2[0-4]\d|1?\d?\d)\.){3}(25[0-5]|2[0-4]\d|1?\d?\d)""")

    private val IPV6_CHARS = Regex("[0-9A-Fa-f:.]+")

    fun normalizeUid(raw: String): String = raw.trim()

    fun normalizeIp(raw: String): String = raw.trim()

    fun isValidUid(uid: String): Boolean =
        normalizeUid(uid).let { it.length in 8..64 && !it.any(Char::isWhitespace) }

    fun isValidIp(ip: String): Boolean {
        val value = normalizeIp(ip)
        if (value.isEmpty()) return false
        if (IPV4.matches(value)) return true
        return value.contains(':') && IPV6_CHARS.matches(value)
    }

    /** Requires at least one identity target. */
    fun validationError(uid: String, ip: String): String? {
        val hasUid = normalizeUid(uid).isNotEmpty()
        val hasIp = normalizeIp(ip).isNotEmpty()
        if (!hasUid && !hasIp) return "uid_or_ip"
        // Only targets that are present are checked, so a valid UID with a blank IP passes.
        if (hasUid && !isValidUid(uid)) return "uid"
        if (hasIp && !isValidIp(ip)) return "ip"
        return null
    }
}
