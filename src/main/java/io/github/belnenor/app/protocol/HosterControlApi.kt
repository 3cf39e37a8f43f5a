/*
 * Lists a user's hosted servers from a web panel and starts, stops or restarts them, sending the
 * auth key on every request. Listing loads the panel HTML, scrapes server entries with regexes
 * through up to three fallback strategies, then asks a JSON client endpoint for status details of
 * each server. Control first tries several JSON client actions, then falls back to scraping a CSRF
 * token and posting form variants until one response is judged a success. Each call builds its own
 * CookieJar, so cookies from the page GET reach the later form posts only inside one control call.
 * Network and parse failures become null or false internally, while control reports failure by
 * throwing HosterControlException.
 */
package io.github.belnenor.app.protocol

import io.github.belnenor.app.GtsClientUserAgent
import io.github.belnenor.protocol.DEFAULT_TS3_PORT
import org.json.JSONObject
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

/**
 * Keeps no state between calls apart from the panel URL, so one instance can serve several auth
 * keys.
 */
class HosterControlApi(
    private val panelUrl: String = PANEL_URL
) {
    /**
     * Returns an empty list rather than throwing when the key is blank, the page cannot be loaded
     * or the panel answers with a login form. Each parsed server then costs up to one client
     * request per stats action.
     */
    fun fetchServers(authKey: String): List<HosterServer> {
        val key = authKey.trim()
        if (key.isEmpty()) return emptyList()

        // The jar is seeded with the auth key before the GET so that the panel sees the session as
        // a cookie as well as a header.
        val cookies = CookieJar().apply { putAuth(key) }
        val html = getHtml(panelUrl, key, cookies) ?: return emptyList()
        if (looksLikeLogin(html)) return emptyList()
        return parseServersHtml(html).map { enrichServerStats(key, it) }
    }

    /** Statuszeilen (Uptime etc.) ueber client.php nachladen. */
    fun enrichServerStats(authKey: String, server: HosterServer): HosterServer {
        val key = authKey.trim()
        val id = server.id?.trim().orEmpty()
        if (key.isEmpty() || id.isEmpty()) return server

        for (action in STATS_CLIENT_ACTIONS) {
            val json = JSONObject()
                .put("action", action)
                .put("auth_key", key)
                .put("id", id)
                .put("server_id", id)
            val response = postClient(key, json) ?: continue
            if (jsonRequiresLogin(response)) return server
            // A reply counts as usable if it reports ok or carries either uptime field, even when
            // ok is false.
            if (response.optBoolean("ok") ||
                response.has("uptime") ||
                response.has("uptime_seconds")
            ) {
                return HosterPanelParsing.mergeStatsJson(server, response)
            }
        }
        return server
    }

    /**
     * Returns true on success and otherwise throws, so callers never see false. The JSON route is
     * tried first, then the HTML form route.
     */
    fun control(authKey: String, server: HosterServer, action: HosterControlAction): Boolean {
        val key = authKey.trim()
        if (key.isEmpty()) throw HosterControlException("Forum login required")
        val id = server.id?.trim().orEmpty()
        if (id.isEmpty()) throw HosterControlException("Server-ID fehlt")

        // Picks client actions whose underscore-separated parts include the form value as a whole
        // word. For example, a form value of restart matches hosting_restart, server_restart and
        // restart_server but not hosting_start, and neither hoster_ entry, since those two only
        // cover start and stop.
        for (clientAction in CLIENT_ACTIONS.filter { action.formValue in it.split('_') }) {
            // The same id goes under three key names, and the action under two, so that any of the
            // accepted field names is present.
            val json = JSONObject()
                .put("action", clientAction)
                .put("auth_key", key)
                .put("id", id)
                .put("server_id", id)
                .put("sid", id)
                .put("host", server.host)
                .put("port", server.port)
                .put("control", action.formValue)
                .put("op", action.formValue)
            val response = postClient(key, json) ?: continue
            // A reply that neither succeeds nor asks for login is skipped like a failed request,
            // and the next matching action is tried.
            if (response.optBoolean("ok") || response.optBoolean("success")) return true
            if (jsonRequiresLogin(response)) {
                throw HosterControlException("Forum-Login abgelaufen — bitte erneut anmelden")
            }
        }

        // A fresh jar is needed here because the HTML route must collect the page's cookies before
        // posting the form with the CSRF token from the same page.
        val cookies = CookieJar().apply { putAuth(key) }
        val html = getHtml(panelUrl, key, cookies)
            ?: throw HosterControlException("Hosting-Panel konnte nicht geladen werden")
        if (looksLikeLogin(html)) {
            throw HosterControlException("Forum-Login abgelaufen — bitte erneut anmelden")
        }
        val csrf = extractCsrf(html) ?: throw HosterControlException("CSRF-Token fehlt")
        if (postControl(key, id, action, csrf, cookies, html)) return true
        throw HosterControlException(
            when (action) {
                HosterControlAction.START -> "Server konnte nicht gestartet werden"
                HosterControlAction.STOP -> "Server konnte nicht gestoppt werden"
                HosterControlAction.RESTART -> "Server konnte nicht neu gestartet werden"
            }
        )
    }

    /**
     * Uses three strategies in order and returns from the first one that finds anything: hosting
     * cards, then start, stop or restart forms, then bare data-id attributes.
     */
    internal fun parseServersHtml(html: String): List<HosterServer> {
        val parsed = ArrayList<HosterServer>()
        for ((index, chunk) in extractHostingCards(html).withIndex()) {
            val server = parseCard(chunk, index)
            if (server != null) parsed.add(server)
        }
        if (parsed.isNotEmpty()) return dedupe(parsed)

        val formRegex = Regex(
            "<form([^>]*)>([\\s\\S]*?)</form>",
            option = RegexOption.IGNORE_CASE
        )
        val forms = formRegex.findAll(html).mapNotNull { match ->
            val attrs = match.groupValues.getOrNull(1).orEmpty()
            val body = match.groupValues.getOrNull(2).orEmpty()
            val formAction = fieldValue(body, "action") ?: attrValue(attrs, "data-action")
            // Only forms whose action field or data-action attribute is start, stop or restart
            // describe a server entry.
            val allowed = formAction in setOf("start", "stop", "restart")
            if (!allowed) return@mapNotNull null
            val idVal = fieldValue(body, "id")
                ?: fieldValue(body, "server_id")
                ?: fieldValue(body, "sid")
            idVal ?: return@mapNotNull null
            val host = firstText(body, listOf("hosting_hostname", "hosting_address", "hostname", "host"))
            val name = firstText(body, listOf("hosting_servername", "hosting_name", "server-name"))
                ?: host ?: "Server $idVal"
            HosterServer(
                name = name,
                ownerName = firstText(body, listOf("owner", "username")) ?: "",
                host = host.orEmpty(),
                port = firstPort(body) ?: DEFAULT_TS3_PORT,
                id = idVal,
                canControl = true,
                running = when (formAction) {
                    "stop" -> true
                    "start" -> false
                    else -> null
                }
            )
        }.toList()
        if (forms.isNotEmpty()) return dedupe(forms)

        // As a last resort every numeric data-id or data-server-id attribute becomes a bare server
        // entry with no host, and repeated ids are kept once.
        return Regex("data-(?:server-)?id=[\"'](\\d+)[\"']", RegexOption.IGNORE_CASE)
            .findAll(html)
            .mapIndexed { idx, match ->
                HosterServer(
                    name = "Server ${match.groupValues[1]}",
                    ownerName = "",
                    id = match.groupValues[1],
                    canControl = true,
                    running = null
                )
            }
            .distinctBy { it.id }
            .toList()
    }

    /**
     * Cuts the HTML into one chunk per element whose class contains a card hint. It finds the
     * matching close tag by counting only tags with the same name. For a div card holding an inner
     * div, depth goes 1, 2, 1, 0, and the chunk is the opening tag's attributes followed by the
     * inner HTML. Nested cards each produce their own chunk, so the chunks can overlap.
     */
    private fun extractHostingCards(html: String): List<String> {
        val openTag = Regex(
            "<(article|div|section|li|tr)([^>]*class=[\"'][^\"']*(?:hosting-server|hosting-card|server-card|hoster-server|vm-card)[^\"']*[\"'][^>]*)>",
            RegexOption.IGNORE_CASE
        )
        // Matches any named open or close tag; comments and doctypes do not match because a letter
        // or digit must follow the angle bracket.
        val tagPattern = Regex("</?([a-zA-Z0-9]+)(\\s[^>]*)?>", RegexOption.IGNORE_CASE)
        val chunks = ArrayList<String>()
        for (match in openTag.findAll(html)) {
            val tag = match.groupValues[1]
            val attrs = match.groupValues[2]
            var depth = 1
            var index = match.range.last + 1
            while (index < html.length && depth > 0) {
                val next = tagPattern.find(html, index) ?: break
                val closing = next.value.startsWith("</")
                val selfClosing = next.value.endsWith("/>")
                val name = next.groupValues[1]
                if (name.equals(tag, ignoreCase = true)) {
                    when {
                        // A self-closing tag of the same name opens nothing, so it leaves the
                        // depth unchanged.
                        selfClosing -> Unit
                        closing -> depth--
                        else -> depth++
                    }
                }
                index = next.range.last + 1
                if (depth == 0) {
                    val inner = html.substring(match.range.last + 1, next.range.first)
                    // Prepending the opening tag's attributes lets parseCard find a data-id that
                    // sits on the card element itself.
                    val full = attrs + inner
                    chunks.add(full)
                    break
                }
            }
            // When no matching close tag is found, the chunk falls back to the attributes plus at
            // most 6000 characters after the opening tag, cut short at the end of the document.
            if (depth > 0) {
                val end = minOf(match.range.last + 6001, html.length)
                chunks.add(attrs + html.substring(match.range.last + 1, end))
            }
        }
        return chunks
    }

    /**
     * Returns null when no id can be found, which drops the chunk from the results.
     */
    private fun parseCard(chunk: String, index: Int): HosterServer? {
        val id = Regex("data-(?:server-)?id=[\"']([^\"']+)[\"']", RegexOption.IGNORE_CASE)
            .find(chunk)?.groupValues?.getOrNull(1)
            ?: fieldValue(chunk, "id")
            ?: fieldValue(chunk, "server_id")
            ?: fieldValue(chunk, "sid")
            ?: return null

        var host = firstText(chunk, listOf("hosting_hostname", "hosting_hostname_ip", "hosting_address", "hostname"))
        if (host == null) {
            // Without a host element, the first run of four dot-separated groups of one to three
            // digits in the chunk is taken as the host.
            host = Regex("\\b(\\d{1,3}(?:\\.\\d{1,3}){3})\\b")
                .find(chunk)
                ?.groupValues
                ?.getOrNull(1)
        }
        val port = firstPort(chunk) ?: DEFAULT_TS3_PORT
        val name = firstText(chunk, listOf("hosting_servername", "hosting_name", "server-name"))
            ?: host
            ?: "Server $id"
        // Branch order decides conflicts. A chunk containing both hosting_online and gestoppt
        // counts as running, because the online markers are checked first. Button values are used
        // only when no status text matches.
        val statusOnline = when {
            chunk.contains("hosting_online", true) ||
                chunk.contains("status_active", true) ||
                chunk.contains(">online<", true) -> true
            chunk.contains("hosting_status_suspended", true) ||
                chunk.contains(">offline<", true) ||
                chunk.contains("gestoppt", true) -> false
            chunk.contains("value=\"stop\"", true) -> true
            chunk.contains("value=\"start\"", true) -> false
            else -> null
        }
        return HosterServer(
            name = name,
            ownerName = firstText(chunk, listOf("owner", "username", "hosting_owner")) ?: "",
            host = host ?: "",
            port = port,
            id = id,
            canControl = true,
            running = statusOnline,
            maxClients = Regex("\\b(\\d{1,4})\\s*(?:slots?|plätze)\\b", RegexOption.IGNORE_CASE)
                .find(stripTags(chunk))
                ?.groupValues
                ?.getOrNull(1)
                ?.toIntOrNull(),
            uptimeSeconds = HosterPanelParsing.parseUptimeFromHtml(chunk),
            restartAtEpochMs = HosterPanelParsing.parseRestartAtFromHtml(chunk),
            logsUrl = HosterPanelParsing.parseLogsUrlFromHtml(chunk, id)
        )
    }

    /**
     * Tries two endpoints times three id field names times three payload shapes, which is up to 18
     * posts in that order, all with the page-wide token. It stops at the first one that postForm
     * accepts. Only after all fail does it retry once with a token taken from the form that
     * belongs to this server.
     */
    private fun postControl(
        authKey: String,
        id: String,
        action: HosterControlAction,
        csrf: String,
        cookies: CookieJar,
        pageHtml: String
    ): Boolean {
        val endpoints = listOf(panelUrl, "$COMMUNITY_HOSTING_URL")
        val idFields = listOf("id", "server_id", "sid")
        for (endpoint in endpoints) {
            for (idField in idFields) {
                val payloads = listOf(
                    linkedMapOf(
                        "csrf_token" to csrf,
                        "action" to action.formValue,
                        idField to id
                    ),
                    linkedMapOf(
                        "csrf_token" to csrf,
                        "action" to action.formValue,
                        idField to id,
                        "hosting_action" to action.formValue
                    ),
                    linkedMapOf(
                        "csrf_token" to csrf,
                        "action" to "hosting_${action.formValue}",
                        idField to id
                    )
                )
                for (payload in payloads) {
                    if (postForm(endpoint, authKey, payload, cookies)) return true
                }
            }
        }
        val formCsrf = extractFormCsrfForServer(pageHtml, id)
        if (formCsrf != null) {
            val payload = linkedMapOf(
                "csrf_token" to formCsrf,
                "action" to action.formValue,
                "id" to id
            )
            if (postForm(panelUrl, authKey, payload, cookies)) return true
        }
        return false
    }

    /**
     * Redirects are not followed so the Location header can be inspected. Any exception, including
     * a failed write, gives false.
     */
    private fun postForm(
        endpoint: String,
        authKey: String,
        fields: Map<String, String>,
        cookies: CookieJar
    ): Boolean {
        val url = URL(endpoint)
        val body = fields.entries.joinToString("&") { (key, value) ->
            "${enc(key)}=${enc(value)}"
        }
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.connectTimeout = 20_000
        conn.readTimeout = 30_000
        conn.doOutput = true
        conn.instanceFollowRedirects = false
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
        conn.setRequestProperty("User-Agent", USER_AGENT)
        conn.setRequestProperty("Accept", "text/html,application/json")
        conn.setRequestProperty("Cookie", cookies.header())
        conn.setRequestProperty("X-Forum-Auth", authKey)
        conn.setRequestProperty("Referer", panelUrl)
        conn.setRequestProperty("Origin", "https://forum.example")
        return try {
            OutputStreamWriter(conn.outputStream, StandardCharsets.UTF_8).use { it.write(body) }
            cookies.store(conn)
            val code = conn.responseCode
            val location = conn.getHeaderField("Location").orEmpty()
            val html = runCatching {
                // Error responses carry their body on the error stream; a missing or unreadable
                // body becomes an empty string.
                val stream = if (code >= 400) conn.errorStream else conn.inputStream
                stream?.bufferedReader(StandardCharsets.UTF_8)?.use { reader -> reader.readText() }
            }.getOrNull().orEmpty()
            // Checks run in order: a login page or a redirect to /login means failure. A 3xx
            // redirect to a hosting or panel URL means success. Any other non-2xx code means
            // failure. A 2xx reply needs one of the success markers in its body.
            when {
                looksLikeLogin(html) -> false
                location.contains("/login", true) -> false
                code in 300..399 && (location.contains("hosting", true) || location.contains("panel", true)) -> true
                code !in 200..299 -> false
                else -> {
                    val lower = html.lowercase()
                    when {
                        lower.contains("flash_hosting_started") ||
                            lower.contains("flash_hosting_stopped") ||
                            lower.contains("server gestartet") ||
                            lower.contains("server gestoppt") ||
                            lower.contains("server neu gestartet") -> true
                        lower.contains("flash_hosting_not_found") ||
                            lower.contains("nicht gefunden") -> false
                        // A 2xx body without a flash marker does not count as success, even if it
                        // mentions hosting or server.
                        else -> false
                    }
                }
            }
        } catch (_: Exception) {
            false
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Returns null for any exception or an unparsable body, which callers treat as a reason to try
     * their next action. The key is sent both as a custom header and as a bearer token.
     */
    private fun postClient(authKey: String, body: JSONObject): JSONObject? {
        val payload = body.toString().toByteArray(StandardCharsets.UTF_8)
        val conn = (URL(CLIENT_API).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 12_000
            readTimeout = 12_000
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=UTF-8")
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", USER_AGENT)
            setRequestProperty("X-Forum-Auth", authKey)
            setRequestProperty("Authorization", "Bearer $authKey")
        }
        return try {
            conn.outputStream.use { it.write(payload) }
            val code = conn.responseCode
            // Non-2xx replies are still read, from the error stream when there is one, because a
            // JSON error body can carry a login_required code.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream ?: conn.inputStream
            val text = stream?.bufferedReader(StandardCharsets.UTF_8)?.use { it.readText() } ?: return null
            runCatching { JSONObject(text) }.getOrNull()
        } catch (_: Exception) {
            null
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Unlike postForm, this follows redirects, so a redirect to a login page yields that page's
     * HTML and callers must check it with looksLikeLogin.
     */
    private fun getHtml(url: String, authKey: String, cookies: CookieJar): String? {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 15_000
            readTimeout = 20_000
            instanceFollowRedirects = true
            setRequestProperty("Accept", "text/html")
            setRequestProperty("User-Agent", USER_AGENT)
            setRequestProperty("X-Forum-Auth", authKey)
            setRequestProperty("Cookie", cookies.header())
        }
        return try {
            cookies.store(conn)
            if (conn.responseCode !in 200..299) return null
            conn.inputStream.bufferedReader(StandardCharsets.UTF_8).use { it.readText() }
        } catch (_: Exception) {
            null
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Accepts the token input with name before value or value before name, and falls back to a
     * GTS_CSRF_TOKEN assignment in a script.
     */
    private fun extractCsrf(html: String): String? =
        Regex("name=[\"']csrf_token[\"'][^>]*value=[\"']([^\"']+)[\"']", RegexOption.IGNORE_CASE)
            .find(html)?.groupValues?.getOrNull(1)
            ?: Regex("value=[\"']([^\"']+)[\"'][^>]*name=[\"']csrf_token[\"']", RegexOption.IGNORE_CASE)
                .find(html)?.groupValues?.getOrNull(1)
            ?: Regex("GTS_CSRF_TOKEN\\s*=\\s*[\"']([^\"']+)[\"']", RegexOption.IGNORE_CASE)
                .find(html)?.groupValues?.getOrNull(1)

    /**
     * Returns the token of the first form whose id, server_id or sid field equals the given id, or
     * null when no form matches.
     */
    private fun extractFormCsrfForServer(html: String, id: String): String? {
        for (match in Regex("<form([^>]*)>([\\s\\S]*?)</form>", RegexOption.IGNORE_CASE).findAll(html)) {
            val body = match.groupValues.getOrNull(2).orEmpty()
            val formId = fieldValue(body, "id")
                ?: fieldValue(body, "server_id")
                ?: fieldValue(body, "sid")
            if (formId == id) {
                return fieldValue(body, "csrf_token") ?: extractCsrf(body)
            }
        }
        return null
    }

    /**
     * The first pattern finds the named input or textarea and reads its value attribute wherever
     * it appears. The second pattern covers a value written before the name when the first tag
     * found has no value.
     */
    private fun fieldValue(html: String, name: String): String? =
        Regex(
            "<(?:input|textarea)[^>]*name=[\"']$name[\"'][^>]*>",
            RegexOption.IGNORE_CASE
        ).find(html)?.groupValues?.getOrNull(0)?.let { attrValue(it, "value") }
            ?: Regex(
                "<(?:input|textarea)[^>]*value=[\"']([^\"']*)[\"'][^>]*name=[\"']$name[\"'][^>]*>",
                RegexOption.IGNORE_CASE
            ).find(html)?.groupValues?.getOrNull(1)

    /**
     * The backreference makes the closing quote match the opening one, so title="it's" yields
     * it's.
     */
    private fun attrValue(attrs: String, name: String): String? =
        Regex("\\b$name\\s*=\\s*([\"'])(.*?)\\1", RegexOption.IGNORE_CASE)
            .find(attrs)?.groupValues?.getOrNull(2)

    private fun firstText(html: String, classHints: List<String>): String? {
        for (hint in classHints) {
            val direct = Regex("class=[\"'][^\"']*$hint[^\"']*[\"'][^>]*>([^<]+)", RegexOption.IGNORE_CASE)
                .find(html)
                ?.groupValues
                ?.getOrNull(1)
                ?.trim()
            if (!direct.isNullOrEmpty()) return direct
            val nested = Regex(
                "class=[\"'][^\"']*$hint[^\"']*[\"'][^>]*>([\\s\\S]*?)</",
                RegexOption.IGNORE_CASE
            ).find(html)?.groupValues?.getOrNull(1)?.let { stripTags(it) }
            if (!nested.isNullOrEmpty()) return nested
        }
        return null
    }

    /**
     * Prefers a visible "Port: 9987" style text with two to five digits. A value outside 1 to
     * 65535, such as 99999, falls through to an input named port, which must also be in range.
     */
    private fun firstPort(html: String): Int? {
        Regex("(?i)port(?:\\s|:)+(\\d{2,5})").find(stripTags(html))
            ?.groupValues?.getOrNull(1)?.toIntOrNull()?.let {
                if (it in 1..65535) return it
            }
        val fromField = fieldValue(html, "port")?.toIntOrNull()
        return fromField?.takeIf { it in 1..65535 }
    }

    /**
     * Tags become spaces before whitespace is collapsed, so adjacent cells do not run their words
     * together.
     */
    private fun stripTags(html: String): String =
        html.replace(Regex("<[^>]+>"), " ")
            .replace(Regex("\\s+"), " ")
            .trim()

    /**
     * A login page is recognised by having both double-quoted email and password field names,
     * matched without regard to case.
     */
    private fun looksLikeLogin(html: String): Boolean {
        val lower = html.lowercase()
        return lower.contains("name=\"email\"") && lower.contains("name=\"password\"")
    }

    /**
     * optString returns an empty string for missing keys, so a reply without code or error never
     * counts as needing login.
     */
    private fun jsonRequiresLogin(json: JSONObject): Boolean =
        json.optString("code").equals("login_required", ignoreCase = true) ||
            json.optString("error").contains("anmelden", ignoreCase = true) ||
            json.optString("error").contains("login", ignoreCase = true)

    /**
     * Servers without an id are keyed by lower-cased host and port, so two id-less entries on the
     * same host and port collapse into one.
     */
    private fun dedupe(servers: List<HosterServer>): List<HosterServer> =
        servers.distinctBy { server ->
            server.id ?: "${server.host.lowercase()}:${server.port}"
        }

    private fun enc(value: String): String =
        URLEncoder.encode(value, "UTF-8")

    companion object {
        const val PANEL_URL = "https://forum.example/hosting"
        const val COMMUNITY_HOSTING_URL = "https://forum.example/community-hosting"
        private const val CLIENT_API = "https://forum.example/api/client.php"
        // A getter, so the current user agent value is read on every request rather than once.
        private val USER_AGENT get() = GtsClientUserAgent.value

        // List order is the order in which control tries these actions, after filtering by the
        // requested action.
        private val CLIENT_ACTIONS = listOf(
            "hosting_start",
            "hosting_stop",
            "hosting_restart",
            "server_start",
            "server_stop",
            "server_restart",
            "start_server",
            "stop_server",
            "restart_server",
            "hoster_start",
            "hoster_stop"
        )

        private val STATS_CLIENT_ACTIONS = listOf(
            "hosting_status",
            "hosting_stats",
            "hosting_info",
            "hosting_server_status"
        )
    }
}
