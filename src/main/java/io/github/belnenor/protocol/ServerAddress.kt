package io.github.belnenor.protocol

import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.net.UnknownHostException

const val DEFAULT_TS3_PORT = 9987

/**
 * The default port is left out, so parsing the result gives explicitPort false.
 */
fun formatServerAddress(host: String, port: Int = DEFAULT_TS3_PORT): String =
    host.trim().let { trimmed ->
        if (port == DEFAULT_TS3_PORT) trimmed
        else if (trimmed.contains(':') && !trimmed.startsWith("[")) "[$trimmed]:$port"
        else "$trimmed:$port"
    }

/**
 * Splits trailing `host:port` for hostnames, IPv4, and `[IPv6]:port`.
 * Bare IPv6 literals (multiple colons) are not treated as host:port.
 */
fun parseHostPort(value: String): Pair<String, Int>? {
    val trimmed = value.trim()
    if (trimmed.startsWith("[")) {
        val end = trimmed.indexOf(']')
        if (end > 0 && end + 1 < trimmed.length && trimmed[end + 1] == ':') {
            val host = trimmed.substring(1, end)
            val port = trimmed.substring(end + 2).toIntOrNull() ?: return null
            return if (port in 1..65535) host to port else null
        }
        return null
    }
    val idx = trimmed.lastIndexOf(':')
    // Rejects an empty host (":9987") and an empty port ("host:").
    if (idx <= 0 || idx == trimmed.length - 1) return null
    val host = trimmed.substring(0, idx)
    // More than one colon means a bare IPv6 literal, not host:port.
    if (host.contains(':')) return null
    val port = trimmed.substring(idx + 1).toIntOrNull() ?: return null
    return if (port in 1..65535) host to port else null
}

/**
 * Parses [input] that may contain host, host:port or a gts2server:// URI.
 */
fun parseServerAddressInput(input: String): ParsedServerAddress? {
    val trimmed = input.trim()
    if (trimmed.isBlank()) return null

    // A link that URI rejects falls through to the plain host:port parsing below, with the scheme
    // prefix stripped.
    parseGts2ServerUri(trimmed)?.let { link ->
        return ParsedServerAddress(
            host = link.host,
            port = link.port,
            explicitPort = link.explicitPort
        )
    }

    val fromPrefix = if (trimmed.startsWith("gts2server://", ignoreCase = true)) {
        trimmed.substring("gts2server://".length)
    } else {
        trimmed
    }
    parseHostPort(fromPrefix)?.let { (host, port) ->
        return ParsedServerAddress(host = host.trim(), port = port, explicitPort = true)
    }

    return ParsedServerAddress(host = fromPrefix, port = DEFAULT_TS3_PORT, explicitPort = false)
}

/**
 * Resolves the effective host and port for connect/save; a port given in [host] wins over
 * [configuredPort].
 */
fun effectiveServerAddress(
    host: String,
    configuredPort: Int = DEFAULT_TS3_PORT,
    explicitPort: Boolean = false,
): ParsedServerAddress {
    val parsed = parseServerAddressInput(host)
    val parsedExplicit = parsed?.explicitPort == true
    // Any one source marks the port explicit, so a non-default configured port counts as explicit
    // even when the host string had none.
    val mergedExplicit = parsedExplicit || explicitPort || configuredPort != DEFAULT_TS3_PORT
    // The host-string port is used only when written there, e.g. "a.example:10000" with
    // configuredPort 9987 gives 10000.
    return ParsedServerAddress(
        host = parsed?.host ?: host.trim(),
        port = if (parsedExplicit && parsed != null) parsed.port else configuredPort,
        explicitPort = mergedExplicit,
    )
}

/**
 * SRV lookup is always preferred, whatever the port.
 */
fun shouldUseSrvLookup(explicitPort: Boolean, port: Int = DEFAULT_TS3_PORT): Boolean = true

/**
 * Normalizes a persisted endpoint through [effectiveServerAddress].
 */
fun repairPersistedEndpoint(
    host: String,
    port: Int = DEFAULT_TS3_PORT,
    explicitPort: Boolean = false,
): ParsedServerAddress = effectiveServerAddress(host, port, explicitPort)

/**
 * Parses a `gts2server://` link. The host is taken from the URI host or, failing that, the authority;
 * returns null when the input is not such a link or has no host.
 */
fun parseGts2ServerUri(uriString: String): Gts2ServerLink? {
    val trimmed = uriString.trim()
    if (!trimmed.startsWith("gts2server://", ignoreCase = true)) return null
    return runCatching {
        val uri = URI(trimmed)
        if (!uri.scheme.equals("gts2server", ignoreCase = true)) return null
        val authority = (uri.rawAuthority ?: "").trim()
        // URI leaves host null for authorities it cannot parse as server-based, so the authority
        // text before ':' is used instead.
        val host = uri.host?.trim().orEmpty().ifBlank {
            authority.substringBefore(':').trim()
        }
        if (host.isBlank()) return null
        val portFromQuery = queryInt(uri, "port")
        // URI reports -1 for an absent port.
        val portFromUri = uri.port.takeIf { it > 0 }
        val explicitPort = portFromUri != null || portFromQuery != null
        // A port in the authority wins over ?port=, which wins over the default.
        val port = portFromUri ?: portFromQuery ?: DEFAULT_TS3_PORT
        Gts2ServerLink(
            host = host,
            port = port.coerceIn(1, 65535),
            nickname = queryString(uri, "nickname"),
            password = queryString(uri, "password"),
            explicitPort = explicitPort,
        )
    }.getOrNull()
}

/**
 * Resolves a target for UDP connect. IP literals resolve directly; other hosts try an SRV lookup
 * first when [useSrv] is true, otherwise only after plain A/AAAA resolution of [port] fails.
 */
fun resolveServerAddress(
    host: String,
    port: Int,
    useSrv: Boolean = true,
): InetSocketAddress {
    val trimmed = host.trim()
    if (trimmed.isBlank()) throw UnknownHostException("empty host")

    if (isIpLiteral(trimmed)) {
        return resolveSocketAddress(trimmed, port)
    }

    if (useSrv) {
        // An SRV hit is used with its own port; [port] is ignored then.
        lookupSrvOrEmpty(trimmed).firstOrNull()?.let { return it }
        return resolveSocketAddress(trimmed, port)
    }

    return try {
        resolveSocketAddress(trimmed, port)
    } catch (cause: UnknownHostException) {
        // When SRV also finds nothing, the original resolution error is rethrown.
        lookupSrvOrEmpty(trimmed).firstOrNull() ?: throw cause
    }
}

/**
 * Any lookup failure counts as no SRV records.
 */
private fun lookupSrvOrEmpty(host: String): List<InetSocketAddress> =
    runCatching { GtsDns.lookup(host) }.getOrElse { emptyList() }

/** Resolves [host] via plain DNS, without SRV. */
internal fun resolveSocketAddress(host: String, port: Int): InetSocketAddress {
    return try {
        val address = InetSocketAddress(InetAddress.getByName(host), port)
        if (address.isUnresolved) throw UnknownHostException(host)
        address
    } catch (cause: UnknownHostException) {
        // The rethrown exception carries only the host as its message and keeps the original as
        // cause.
        throw UnknownHostException(host).apply { initCause(cause) }
    }
}

private fun isIpLiteral(host: String): Boolean {
    if (host.contains(':')) return true // bare or embedded IPv6
    // Four dot-separated groups of 1 to 3 digits; octet values are left to InetAddress.
    return host.matches(Regex("""\d{1,3}(\.\d{1,3}){3}"""))
}

private fun queryString(uri: URI, key: String): String? {
    val value = queryParameters(uri)[key] ?: return null
    return value.ifBlank { null }
}

private fun queryInt(uri: URI, key: String): Int? =
    queryParameters(uri)[key]?.toIntOrNull()

private fun queryParameters(uri: URI): Map<String, String> {
    val raw = uri.rawQuery ?: return emptyMap()
    if (raw.isBlank()) return emptyMap()
    return raw.split('&')
        .mapNotNull { part ->
            val idx = part.indexOf('=')
            // Parts without '=' or with an empty key are dropped; for repeated keys the last one
            // wins.
            if (idx <= 0) null
            else {
                val key = decodeQueryComponent(part.substring(0, idx))
                val value = decodeQueryComponent(part.substring(idx + 1))
                key to value
            }
        }
        .toMap()
}

/**
 * Malformed percent escapes keep the raw text; '+' decodes to a space.
 */
private fun decodeQueryComponent(value: String): String =
    runCatching { URLDecoder.decode(value, Charsets.UTF_8.name()) }.getOrDefault(value)

/** Returns the resolved host address, else the host string, else [fallback]. */
fun InetSocketAddress.resolvedHostOr(fallback: String): String =
    address?.hostAddress?.takeIf { it.isNotBlank() }
        ?: hostString?.takeIf { it.isNotBlank() }
        ?: fallback
