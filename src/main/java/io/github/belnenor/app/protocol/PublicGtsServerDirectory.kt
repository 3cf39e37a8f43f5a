/*
 * Builds the list of public voice servers. fetch downloads the weblist JSON on the IO dispatcher,
 * parse turns it into PublicGtsServer entries, and mergeOfficial puts the official entry at the
 * front. Any network or parse failure yields an empty listing, so fetch still returns the official
 * server on its own. The endpoint helpers compare host and port ignoring case, and they treat the
 * official host name and the official IP as one server on the official port, so callers can match
 * a typed address against listed entries.
 */
package io.github.belnenor.app.protocol

import io.github.belnenor.protocol.parseServerAddressInput
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

object PublicGtsServerDirectory {
    const val OFFICIAL_HOST = "ts.greenteaspeak.de"
    const val OFFICIAL_IP = "148.251.103.129"
    const val OFFICIAL_PORT = 9987

    const val WEBLIST_URL = "https://weblist.greenteaspeak.de/api"

    fun official(): List<PublicGtsServer> = listOf(
        PublicGtsServer(
            name = "GreenTeaSpeak",
            host = OFFICIAL_HOST,
            port = OFFICIAL_PORT,
            description = "Official GreenTeaSpeak voice server",
        ),
    )

    /**
     * runCatching covers both httpGet errors (timeouts, non-2xx status) and parsing, and falls
     * back to an empty list before merging.
     */
    suspend fun fetch(): List<PublicGtsServer> = withContext(Dispatchers.IO) {
        val listed = runCatching {
            parse(httpGet(WEBLIST_URL))
        }.getOrDefault(emptyList())
        mergeOfficial(listed)
    }

    /**
     * Accepts either a top-level array of servers or a single object. Blank text, text that is not
     * JSON and malformed JSON all give an empty list instead of an exception.
     */
    fun parse(raw: String): List<PublicGtsServer> {
        val text = raw.trim()
        if (text.isEmpty()) return emptyList()

        return runCatching {
            when {
                text.startsWith("[") -> parseArray(JSONArray(text))
                text.startsWith("{") -> parseObject(JSONObject(text))
                else -> emptyList()
            }
        }.getOrDefault(emptyList())
    }

    // Puts the official server first, reusing its listed entry when present.
    fun mergeOfficial(servers: List<PublicGtsServer>): List<PublicGtsServer> {
        val listedOfficial = servers.firstOrNull(::isOfficialEndpoint)
        // The listed entry keeps its name, description and counts but is moved onto the canonical
        // host name and port, so an entry listed by IP still shows the host name.
        val official = listedOfficial?.copy(
            host = OFFICIAL_HOST,
            port = OFFICIAL_PORT,
        ) ?: official().first()

        // Every official match is removed from the rest, so duplicates listed by IP or by host
        // name collapse into the single entry placed first.
        return listOf(official) + servers.filterNot(::isOfficialEndpoint)
    }

    fun isOfficialEndpoint(server: PublicGtsServer): Boolean =
        isOfficialEndpoint(server.host, server.port)

    fun isOfficialEndpoint(host: String, port: Int): Boolean =
        port == OFFICIAL_PORT &&
            (host.equals(OFFICIAL_HOST, ignoreCase = true) ||
                host.equals(OFFICIAL_IP, ignoreCase = true))

    fun matchesEndpoint(host: String, port: Int, listed: PublicGtsServer): Boolean =
        sameEndpoint(host, port, listed.host, listed.port)

    /**
     * Hosts match directly, ignoring case. Otherwise two hosts count as equal only when both are
     * official endpoints, such as the official IP and the official host name on port 9987.
     */
    fun sameEndpoint(host: String, port: Int, otherHost: String, otherPort: Int): Boolean =
        port == otherPort &&
            (
                host.equals(otherHost, ignoreCase = true) ||
                    (isOfficialEndpoint(host, port) && isOfficialEndpoint(otherHost, otherPort))
                )

    fun findByHosts(
        servers: List<PublicGtsServer>,
        hosts: Collection<String>,
        port: Int,
    ): PublicGtsServer? {
        // Hosts are trimmed and blank ones are dropped. With no host left, or a port that is not
        // positive, nothing can match, so null is returned.
        val candidates = hosts.map { it.trim() }.filter { it.isNotEmpty() }
        if (candidates.isEmpty() || port <= 0) return null
        return servers.firstOrNull { server ->
            candidates.any { host -> sameEndpoint(host, port, server.host, server.port) }
        }
    }

    /**
     * Uses the array under the first of these keys that is present. If none is found, the object
     * itself is tried as a single server.
     */
    private fun parseObject(obj: JSONObject): List<PublicGtsServer> {
        val arrayKeys = listOf("servers", "data", "result", "list")
        for (key in arrayKeys) {
            val array = obj.optJSONArray(key)
            if (array != null) return parseArray(array)
        }
        return listOfNotNull(parseServer(obj))
    }

    private fun parseArray(array: JSONArray): List<PublicGtsServer> =
        buildList {
            for (i in 0 until array.length()) {
                // Elements that are not objects are skipped, and entries that parseServer rejects
                // are left out instead of failing the whole list.
                val obj = array.optJSONObject(i) ?: continue
                parseServer(obj)?.let(::add)
            }
        }

    private fun parseServer(obj: JSONObject): PublicGtsServer? {
        // Takes the first of these keys whose trimmed value is non-blank and has no space in it.
        // Without such a key the entry is rejected.
        val hostCandidate = sequenceOf("host", "address", "ip", "hostname", "server")
            .map { obj.optString(it).trim() }
            .firstOrNull { it.isNotBlank() && !it.contains(' ') }
            ?: return null

        if (hostCandidate.contains('<')) return null

        val endpoint = hostCandidate
            .removePrefix("ts3server://")
            .removePrefix("TS3SERVER://")
            .removePrefix("gts2server://")
            .removePrefix("GTS2SERVER://")
        // After a known scheme prefix is removed, any value that still contains '/' is rejected.
        if (endpoint.contains('/')) return null

        val address = parseServerAddressInput(endpoint) ?: return null
        // The port comes from "port", then "voice_port", then the official port. A value outside
        // 1..65535 also falls back to the official port.
        val port = obj.optInt("port", obj.optInt("voice_port", OFFICIAL_PORT))
            .takeIf { it in 1..65535 } ?: OFFICIAL_PORT
        // A port given inside the address itself (explicitPort) takes priority over the JSON port
        // field.
        val finalPort = if (address.explicitPort) address.port else port

        // The name falls back from "name" to "title" to the parsed host, then is trimmed.
        val name = obj.optString("name")
            .ifBlank { obj.optString("title") }
            .ifBlank { address.host }
            .trim()

        return PublicGtsServer(
            name = name,
            host = address.host,
            port = finalPort,
            description = obj.optString("description").ifBlank { obj.optString("topic") }.trim(),
            clientsOnline = optionalNonNegativeInt(obj, "clients_online"),
            maxClients = optionalNonNegativeInt(obj, "max_clients"),
            hasPassword = optionalBoolean(obj, "has_password"),
            region = optionalText(obj, "region", "country", "location", "datacenter"),
        )
    }

    /**
     * An absent or null key gives null. A value optInt cannot read becomes -1, and like any
     * negative count it also ends up as null.
     */
    private fun optionalNonNegativeInt(obj: JSONObject, key: String): Int? =
        if (obj.has(key) && !obj.isNull(key)) {
            obj.optInt(key, -1).takeIf { it >= 0 }
        } else {
            null
        }

    /**
     * Keeps "not stated" (absent or JSON null, giving null) apart from false. Note that optBoolean
     * gives false for values it cannot read as a boolean.
     */
    private fun optionalBoolean(obj: JSONObject, key: String): Boolean? =
        if (obj.has(key) && !obj.isNull(key)) obj.optBoolean(key) else null

    /**
     * Returns the first key whose trimmed string is non-empty, so "region" wins over "country",
     * then "location", then "datacenter".
     */
    private fun optionalText(obj: JSONObject, vararg keys: String): String? =
        keys.firstNotNullOfOrNull { key ->
            obj.optString(key).trim().takeIf { it.isNotEmpty() }
        }

    private fun httpGet(url: String): String {
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 8000
            readTimeout = 8000
            requestMethod = "GET"
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", "GreenTeaSpeak-Android")
            instanceFollowRedirects = true
        }
        try {
            val code = connection.responseCode
            // A non-2xx response throws, so fetch's runCatching falls back to the official server
            // alone.
            if (code !in 200..299) error("HTTP $code")
            return connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }
}
