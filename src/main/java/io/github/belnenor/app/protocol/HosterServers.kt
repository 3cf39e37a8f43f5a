/*
 * Turns the forum_data JSON of a user with a hoster license into a list of that user's own voice
 * servers, and can then fill gaps from the public weblist or combine two such lists. visible gates
 * on the license and calls parse. parse calls collect, which walks the known keys and arrays,
 * turns each object into a server with parseServer, and finally calls dedup. enrich and merge run
 * after parsing: enrich matches entries by endpoint against non-official weblist rows, and merge
 * folds two lists by id, endpoint or name. The object holds no mutable state; the key lists below
 * set the lookup precedence, and the first usable key wins.
 */
package io.github.belnenor.app.protocol

import io.github.belnenor.protocol.DEFAULT_TS3_PORT
import io.github.belnenor.protocol.Ts3SlotLimits
import io.github.belnenor.protocol.parseServerAddressInput
import org.json.JSONArray
import org.json.JSONObject

/** Eigene GTS-/Hoster-Server aus `forum_data`, nur bei aktiver Hoster-Lizenz im Panel. */
object HosterServers {

    fun visible(
        license: ForumPremiumLicense,
        forumDataJson: String?,
        ownerName: String,
    ): List<HosterServer> {
        // Without the hoster license nothing is parsed, even when forum_data holds server entries.
        if (!license.hasHosterLicense()) return emptyList()
        return parse(forumDataJson, ownerName)
    }

    fun parse(
        forumDataJson: String?,
        ownerName: String,
    ): List<HosterServer> {
        // Null or blank input yields an empty list without touching the JSON parser.
        val json = forumDataJson?.trim().orEmpty()
        if (json.isEmpty()) return emptyList()
        // Malformed JSON, or any exception thrown while collecting, yields an empty list instead
        // of propagating. The owner name is trimmed once here and passed down as the fallback
        // owner.
        return runCatching {
            collect(JSONObject(json), ownerName.trim())
        }.getOrDefault(emptyList())
    }

    /** Verknüpft Panel-Einträge mit Live-Daten aus der Weblisten-API (online, Name, Slots, Host). */
    fun enrich(
        owned: List<HosterServer>,
        weblist: List<PublicGtsServer>,
    ): List<HosterServer> {
        if (owned.isEmpty()) return emptyList()
        // Official endpoints are removed first, so a hoster entry never picks up the live data of
        // an official server.
        val customWeblist = weblist.filter { !PublicGtsServerDirectory.isOfficialEndpoint(it) }
        // Each owned entry takes the first matching weblist row. An entry with no match keeps its
        // own running flag, and an unknown flag becomes false.
        return owned.map { server ->
            val match = customWeblist.firstOrNull { listed -> matches(server, listed) }
                ?: return@map server.copy(running = server.running ?: false)
            // Panel name and host win when they are non-blank. Online count and running come from
            // the weblist, and running is forced to true because the server is listed.
            server.copy(
                name = server.name.ifBlank { match.name },
                host = server.host.ifBlank { match.host },
                port = if (server.host.isBlank()) match.port else server.port,
                clientsOnline = match.clientsOnline ?: server.clientsOnline,
                maxClients = pickSlots(server.maxClients, match.maxClients),
                running = true,
            )
        }
    }

    /** Führt Panel- und Weblist-Listen zusammen. */
    fun merge(primary: List<HosterServer>, secondary: List<HosterServer>): List<HosterServer> {
        // When one side is empty, the other list is returned as is, without the key-based folding
        // below.
        if (primary.isEmpty()) return secondary
        if (secondary.isEmpty()) return primary
        // mutableMapOf keeps insertion order, so the result lists primary entries first, followed
        // by secondary entries with new keys.
        val result = mutableMapOf<String, HosterServer>()
        fun put(server: HosterServer) {
            val key = mergeKey(server)
            val existing = result[key]
            result[key] = if (existing == null) {
                server
            } else {
                // The earlier (primary) entry keeps its identity fields and only fills blanks from
                // the later one. running, uptime, restart time and log URL prefer the later entry.
                // canControl becomes true if either side has control or a non-blank id.
                existing.copy(
                    id = existing.id ?: server.id,
                    name = existing.name.ifBlank { server.name },
                    ownerName = existing.ownerName.ifBlank { server.ownerName },
                    host = existing.host.ifBlank { server.host },
                    port = if (existing.host.isBlank() && server.host.isNotBlank()) server.port else existing.port,
                    clientsOnline = existing.clientsOnline ?: server.clientsOnline,
                    maxClients = existing.maxClients ?: server.maxClients,
                    running = server.running ?: existing.running,
                    canControl = existing.canControl || server.canControl ||
                        !server.id.isNullOrBlank() || !existing.id.isNullOrBlank(),
                    uptimeSeconds = server.uptimeSeconds ?: existing.uptimeSeconds,
                    restartAtEpochMs = server.restartAtEpochMs ?: existing.restartAtEpochMs,
                    logsUrl = server.logsUrl ?: existing.logsUrl,
                )
            }
        }
        // Order matters: primary must be inserted first so that its name, host and id take
        // precedence.
        primary.forEach(::put)
        secondary.forEach(::put)
        return result.values.toList()
    }

    /**
     * Key priority is id, then host:port, then name. For example, id " 42 " gives "id:42"; with no
     * id, host "TS.Example.org" and port 9987 give "ep:ts.example.org:9987". An entry with an id
     * and one without never share a key.
     */
    private fun mergeKey(server: HosterServer): String {
        val id = server.id?.trim().orEmpty()
        if (id.isNotEmpty()) return "id:$id"
        val host = server.host.trim().lowercase()
        if (host.isNotEmpty()) return "ep:$host:${server.port}"
        return "name:${server.name.trim().lowercase()}"
    }

    /**
     * Manche Hoster melden **eigene** Slot-Limits (`max_clients`), hinterlegen aber in der
     * öffentlichen Weblist 1024 oder mehr. Dann gilt das kleinere **eigene** Limit.
     */
    internal fun pickSlots(owned: Int?, listed: Int?): Int? {
        // Values outside Ts3SlotLimits.MIN..MAX are treated as missing.
        val o = owned?.takeIf { it in Ts3SlotLimits.MIN..Ts3SlotLimits.MAX }
        val l = listed?.takeIf { it in Ts3SlotLimits.MIN..Ts3SlotLimits.MAX }
        return when {
            // When both pass the range check, the listed value wins unless it is at least 1024 and
            // larger than the owned value. Owned 32 with listed 1024 gives 32, and owned 64 with
            // listed 50 gives 50.
            o != null && l != null -> if (l >= 1024 && o < l) o else l
            l != null -> l
            o != null -> o
            else -> null
        }
    }

    /**
     * An entry without a host can never match, so host-less panel entries stay unenriched.
     */
    private fun matches(owned: HosterServer, listed: PublicGtsServer): Boolean {
        val host = owned.host.trim()
        if (host.isEmpty()) return false
        return PublicGtsServerDirectory.sameEndpoint(host, owned.port, listed.host, listed.port)
    }

    /**
     * Scan order is top-level server arrays, then each nested object's arrays and the nested
     * object itself, then the three license arrays. Because dedup keeps the first entry per key,
     * this order decides which duplicate survives.
     */
    private fun collect(json: JSONObject, ownerName: String): List<HosterServer> {
        val found = mutableListOf<HosterServer>()
        for (key in ARRAY_KEYS) {
            collectArray(json.opt(key), ownerName, found)
        }
        for (key in OBJECT_KEYS) {
            val nested = json.optJSONObject(key) ?: continue
            for (arrayKey in ARRAY_KEYS) {
                collectArray(nested.opt(arrayKey), ownerName, found)
            }
            parseServer(nested, ownerName)?.let(found::add)
        }
        collectArray(json.opt("licenses"), ownerName, found)
        collectArray(json.opt("premium_licenses"), ownerName, found)
        collectArray(json.opt("user_licenses"), ownerName, found)
        return dedup(found)
    }

    private fun collectArray(
        value: Any?,
        ownerName: String,
        into: MutableList<HosterServer>,
    ) {
        // Values that are not arrays are ignored, and array elements that are not objects are
        // skipped.
        val arr = value as? JSONArray ?: return
        for (i in 0 until arr.length()) {
            val obj = arr.optJSONObject(i) ?: continue
            parseServer(obj, ownerName)?.let(into::add)
        }
    }

    /**
     * Returns null for official endpoints and for objects that neither look like a server nor
     * carry a numeric id.
     */
    private fun parseServer(json: JSONObject, ownerName: String): HosterServer? {
        val hostPort = firstHostPort(json)
        val name = firstNonBlank(json, NAME_KEYS)
        val maxClients = firstNonNegativeInt(json, SLOT_KEYS)
        val clientsOnline = firstNonNegativeInt(json, ONLINE_KEYS)
        val running = firstRunning(json)
        // Owner values containing '.' or ':' are treated as addresses and discarded, so the
        // passed-in owner name is used instead.
        val explicitOwner = firstNonBlank(json, OWNER_KEYS)
            ?.takeUnless { looksLikeAddress(it) }
        val owner = explicitOwner ?: ownerName
        val host = hostPort?.first.orEmpty()
        val port = hostPort?.second ?: DEFAULT_TS3_PORT
        val id = firstId(json)
        // An official endpoint is never turned into a hoster server, even when the object has an
        // id.
        if (host.isNotEmpty() && isOfficial(host, port)) return null
        // A valid id alone is enough to keep an entry that otherwise lacks host, name or status.
        if (
            !looksLikeOwnedServer(host, name, maxClients, clientsOnline, running) &&
            id == null
        ) return null
        // Panel-Label `hoster` / `hosting` ist kein Alias fuer den TS3-Servernamen.
        val displayName = name?.takeIf { !isGenericLicenseName(it) }
        // The display name falls back from a real name to the host, then the owner, then the id.
        // For example, name "hoster" with empty host and owner and id "17" gives the name "17".
        // canControl requires an id.
        return HosterServer(
            name = displayName
                ?: host.ifBlank { owner.ifBlank { id.orEmpty() } },
            ownerName = owner.ifBlank { ownerName },
            host = host,
            port = port,
            clientsOnline = clientsOnline,
            maxClients = maxClients,
            running = running,
            id = id,
            canControl = !id.isNullOrBlank(),
            uptimeSeconds = json.firstUptimeSeconds(),
            restartAtEpochMs = json.firstRestartAtMs(),
            logsUrl = firstNonBlank(json, listOf("logs_url", "log_url", "hosting_log_url")),
        )
    }

    /**
     * Checks the keys in order and returns the first non-negative value. Numbers are truncated to
     * Long, strings go through parseDurationSeconds, and negative or unparsable values move on to
     * the next key.
     */
    private fun JSONObject.firstUptimeSeconds(): Long? {
        for (key in listOf("uptime_seconds", "uptime", "server_uptime", "virtualserver_uptime")) {
            if (!has(key) || isNull(key)) continue
            val parsed = when (val raw = opt(key)) {
                is Number -> raw.toLong()
                is String -> HosterPanelParsing.parseDurationSeconds(raw)
                else -> null
            }
            if (parsed != null && parsed >= 0L) return parsed
        }
        return null
    }

    /**
     * Returns the first value that parseEpochMs accepts; an unparsable value moves on to the next
     * key.
     */
    private fun JSONObject.firstRestartAtMs(): Long? {
        for (key in listOf("restart_at", "next_restart_at", "scheduled_restart_at", "restart_at_ms")) {
            if (!has(key) || isNull(key)) continue
            HosterPanelParsing.parseEpochMs(opt(key))?.let { return it }
        }
        return null
    }

    /**
     * An id must consist only of digits and '-'. Numbers are converted through toLong, so 12.7
     * becomes "12". A string such as "abc" is rejected, and the next key is tried.
     */
    private fun firstId(json: JSONObject): String? {
        for (key in listOf("id", "server_id", "sid", "instance_id", "vserver_id", "hosting_id")) {
            if (!json.has(key) || json.isNull(key)) continue
            val raw = json.opt(key) ?: continue
            val value = when (raw) {
                is Number -> raw.toLong().toString()
                is String -> raw.trim()
                else -> continue
            }
            if (value.isNotEmpty() && value.all { it.isDigit() || it == '-' }) return value
        }
        return null
    }

    /**
     * A host alone qualifies an entry. Otherwise it needs a non-generic name plus at least one of
     * slots, online count or running state.
     */
    private fun looksLikeOwnedServer(
        host: String,
        name: String?,
        maxClients: Int?,
        clientsOnline: Int?,
        running: Boolean?,
    ): Boolean {
        if (host.isNotBlank()) return true
        val hasRealName = !name.isNullOrBlank() && !isGenericLicenseName(name)
        if (!hasRealName) return false
        return maxClients != null || clientsOnline != null || running != null
    }

    /**
     * Exact, case-insensitive comparison with panel labels, so "Hoster" matches but "Hoster 1"
     * does not.
     */
    private fun isGenericLicenseName(value: String): Boolean {
        val trimmed = value.trim()
        return trimmed.equals("hoster", ignoreCase = true) ||
            trimmed.equals("hosting", ignoreCase = true) ||
            trimmed.equals("premium", ignoreCase = true) ||
            trimmed.equals("private", ignoreCase = true) ||
            trimmed.equals("privat", ignoreCase = true) ||
            trimmed.equals("npl", ignoreCase = true)
    }

    private fun firstHostPort(json: JSONObject): Pair<String, Int>? {
        for (key in HOST_KEYS) {
            val raw = json.optString(key).trim()
            if (raw.isEmpty() || raw.contains(' ') || raw.contains('<')) continue
            val parsed = parseServerAddressInput(stripScheme(raw)) ?: continue
            val explicitPort = firstPort(json)
            val port = when {
                parsed.explicitPort -> parsed.port
                explicitPort != null -> explicitPort
                else -> parsed.port
            }
            return parsed.host to port
        }
        // Falls back to a plain "server" string only when a separate port key exists. Strings
        // starting with '{' are skipped so that a serialized object is not parsed as an address.
        val standalonePort = firstPort(json)
        if (standalonePort != null) {
            val server = json.optString("server").trim()
            if (server.isNotEmpty() && !server.startsWith("{") && !server.contains(' ')) {
                parseServerAddressInput(stripScheme(server))?.let { parsed ->
                    return parsed.host to standalonePort
                }
            }
        }
        return null
    }

    /**
     * optInt returns -1 for values it cannot read, so those values and any port outside 1..65535
     * move on to the next key.
     */
    private fun firstPort(json: JSONObject): Int? {
        for (key in PORT_KEYS) {
            if (!json.has(key) || json.isNull(key)) continue
            val port = json.optInt(key, -1)
            if (port in 1..65535) return port
        }
        return null
    }

    /**
     * Explicit flag keys are checked first, and status or state strings only after them. An
     * unrecognised string moves on to the next key, and values of other types are ignored.
     */
    private fun firstRunning(json: JSONObject): Boolean? {
        for (key in listOf("running", "online", "started", "is_running", "is_online", "is_started")) {
            if (!json.has(key) || json.isNull(key)) continue
            when (val raw = json.opt(key)) {
                is Boolean -> return raw
                is Number -> return raw.toInt() != 0
                is String -> parseStatus(raw)?.let { return it }
            }
        }
        parseStatus(json.optString("status"))?.let { return it }
        parseStatus(json.optString("state"))?.let { return it }
        return null
    }

    /**
     * Unrecognised words give null rather than false, so an unknown status stays unknown.
     */
    private fun parseStatus(raw: String?): Boolean? {
        val value = raw?.trim()?.lowercase().orEmpty()
        if (value.isEmpty()) return null
        return when {
            value in setOf("true", "1", "yes", "online", "running", "started", "up", "active") -> true
            value in setOf("false", "0", "no", "offline", "stopped", "down", "inactive") -> false
            else -> null
        }
    }

    /**
     * Only String values count. Digit-only strings of up to six characters are rejected as ids:
     * "123456" is skipped, while "1234567" is returned.
     */
    private fun firstNonBlank(json: JSONObject, keys: List<String>): String? {
        for (key in keys) {
            val value = json.opt(key) ?: continue
            if (value is String) {
                val trimmed = value.trim()
                if (trimmed.isNotEmpty() && !looksLikeNumericId(trimmed)) return trimmed
            }
        }
        return null
    }

    /**
     * Only values above zero are returned; zero, negatives and unparsable strings move on to the
     * next key.
     */
    private fun firstNonNegativeInt(json: JSONObject, keys: List<String>): Int? {
        for (key in keys) {
            if (!json.has(key) || json.isNull(key)) continue
            val value = when (val raw = json.opt(key)) {
                is Number -> raw.toInt()
                is String -> Ts3SlotLimits.parse(raw)
                else -> null
            } ?: continue
            if (value > 0) return value
        }
        return null
    }

    /**
     * Only these exact all-lowercase or all-uppercase prefixes are removed; a mixed-case scheme
     * stays in place and goes to the address parser unchanged.
     */
    private fun stripScheme(raw: String): String = raw
        .removePrefix("ts3server://")
        .removePrefix("TS3SERVER://")
        .removePrefix("gts2server://")
        .removePrefix("GTS2SERVER://")

    /**
     * Wraps the endpoint in a PublicGtsServer, with the host doubling as the name, so the
     * directory's official check can be reused.
     */
    private fun isOfficial(host: String, port: Int): Boolean =
        PublicGtsServerDirectory.isOfficialEndpoint(
            PublicGtsServer(name = host, host = host, port = port),
        )

    private fun looksLikeAddress(value: String): Boolean =
        value.contains('.') || value.contains(':')

    private fun looksLikeNumericId(text: String): Boolean =
        text.all(Char::isDigit) && text.length <= 6

    /**
     * The key is the lowercase host:port, or the lowercase name when the host is empty, and the
     * first occurrence is kept. Ids play no part, so two host-less entries with the same name
     * collapse even if their ids differ.
     */
    private fun dedup(servers: List<HosterServer>): List<HosterServer> {
        val seen = mutableSetOf<String>()
        return buildList {
            for (server in servers) {
                val key = "${server.host.lowercase()}:${server.port}".takeIf { server.host.isNotEmpty() }
                    ?: server.name.lowercase()
                if (seen.add(key)) add(server)
            }
        }
    }

    /**
     * In every key list, the order is the lookup precedence: the first key with a usable value
     * wins.
     */
    private val ARRAY_KEYS = listOf(
        "servers",
        "hoster_servers",
        "hosted_servers",
        "virtual_servers",
        "voice_servers",
        "ts_servers",
        "gts_servers",
        "my_servers",
        "assigned_servers",
        "instances",
        "vservers",
        "v_servers",
    )

    private val OBJECT_KEYS = listOf(
        "hoster",
        "hosting",
        "hoster_server",
        "hosted_server",
        "virtual_server",
        "voice_server",
        "server",
        "instance",
    )

    private val HOST_KEYS = listOf(
        "host",
        "hostname",
        "ip",
        "address",
        "server_ip",
        "server_host",
        "voice_ip",
        "dns",
    )

    private val PORT_KEYS = listOf(
        "port",
        "voice_port",
        "server_port",
        "virtualserver_port",
    )

    private val NAME_KEYS = listOf(
        "name",
        "title",
        "server_name",
        "virtualserver_name",
        "display_name",
        "label",
    )

    private val OWNER_KEYS = listOf(
        "owner",
        "owner_name",
        "owner_username",
        "username",
        "user_name",
        "nickname",
    )

    private val SLOT_KEYS = listOf(
        "slots",
        "slot_count",
        "slotlimit",
        "max_clients",
        "maxclients",
        "virtualserver_maxclients",
    )

    private val ONLINE_KEYS = listOf(
        "clients_online",
        "clientsonline",
        "users_online",
        "online_clients",
        "virtualserver_clientsonline",
    )
}
