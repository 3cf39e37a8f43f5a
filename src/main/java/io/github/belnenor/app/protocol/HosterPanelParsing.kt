/*
 * Extracts uptime, restart time, logs link and client counts from panel markup and stats JSON
 * using regular expressions, not an HTML parser. Durations go through parseDurationSeconds, and
 * timestamps go through parseEpochMs, which falls back to the duration parser and adds the result
 * to the current time. The HTML parsers try data attributes first, then visible text, then class
 * hints. mergeStatsJson lays parsed JSON fields over a copy of a HosterServer and keeps the old
 * values where a field is missing or invalid.
 */
package io.github.belnenor.app.protocol

import java.util.Calendar
import org.json.JSONObject

/** Parses uptime / restart data from greenteaspeak.de hoster HTML and JSON. */
object HosterPanelParsing {

    /**
     * A bare non-negative integer is taken as seconds. Otherwise the first match of each d/h/m/s
     * unit is added up, so "1d 2h 5m" gives 86400+7200+300 = 93900.
     */
    fun parseDurationSeconds(raw: String?): Long? {
        val s = raw?.trim().orEmpty()
        if (s.isEmpty()) return null
        s.toLongOrNull()?.let { if (it >= 0) return it }

        // matched separates a real zero such as "0s" (returns 0) from text with no units (returns
        // null).
        var total = 0L
        var matched = false
        Regex("""(\d+)\s*d""", RegexOption.IGNORE_CASE).find(s)?.let {
            total += it.groupValues[1].toLong() * 86_400L
            matched = true
        }
        Regex("""(\d+)\s*h""", RegexOption.IGNORE_CASE).find(s)?.let {
            total += it.groupValues[1].toLong() * 3_600L
            matched = true
        }
        Regex("""(\d+)\s*m""", RegexOption.IGNORE_CASE).find(s)?.let {
            total += it.groupValues[1].toLong() * 60L
            matched = true
        }
        Regex("""(\d+)\s*s""", RegexOption.IGNORE_CASE).find(s)?.let {
            total += it.groupValues[1].toLong()
            matched = true
        }
        return if (matched) total else null
    }

    /**
     * Values of zero or less give null. Values below 100_000_000_000 are treated as seconds and
     * scaled, so 1_700_000_000 becomes 1_700_000_000_000 ms. Larger values are taken as
     * milliseconds already.
     */
    fun parseEpochMs(value: Any?): Long? = when (value) {
        is Number -> {
            val n = value.toLong()
            when {
                n <= 0 -> null
                n < 100_000_000_000L -> n * 1000L
                else -> n
            }
        }
        is String -> {
            val t = value.trim()
            // Numeric strings reuse the Number branch. Otherwise a duration such as "10m" becomes
            // now + 600_000 ms.
            t.toLongOrNull()?.let { parseEpochMs(it) }
                ?: parseDurationSeconds(t)?.let { sec -> System.currentTimeMillis() + sec * 1000L }
        }
        else -> null
    }

    /**
     * The first source that matches decides the result. A matched label ends the search even if
     * its value does not parse.
     */
    fun parseUptimeFromHtml(chunk: String): Long? {
        attrValue(chunk, "data-uptime")?.toLongOrNull()?.let { if (it >= 0) return it }
        attrValue(chunk, "data-uptime-seconds")?.toLongOrNull()?.let { if (it >= 0) return it }

        val text = chunk.stripTags()
        // Captures digits, unit letters and spaces after the label, so "Uptime: 3d 4h" gives
        // 259200+14400 = 273600 seconds.
        Regex(
            """(?:uptime|laufzeit)\s*:?\s*([0-9dhms\s]+)""",
            RegexOption.IGNORE_CASE,
        ).find(text)?.groupValues?.getOrNull(1)?.let { return parseDurationSeconds(it) }

        firstClassText(chunk, listOf("hosting_uptime", "hosting-uptime", "server-uptime"))
            ?.let { return parseDurationSeconds(it) }

        return null
    }

    /**
     * An attribute that is present returns its parseEpochMs result, even if that result is null.
     */
    fun parseRestartAtFromHtml(chunk: String): Long? {
        attrValue(chunk, "data-restart-at")?.let { return parseEpochMs(it) }
        attrValue(chunk, "data-next-restart")?.let { return parseEpochMs(it) }

        val text = chunk.stripTags()
        // "Neustart in 15 min" gives now + 900_000 ms.
        Regex(
            """(?:restart|neustart)\s+(?:in|um)\s+(\d+)\s*(?:min|minute|m)""",
            RegexOption.IGNORE_CASE,
        ).find(text)?.groupValues?.getOrNull(1)?.toLongOrNull()?.let { min ->
            return System.currentTimeMillis() + min * 60_000L
        }

        // A clock time such as "restart um 04:30" gives today's 04:30:00 in local time, or
        // tomorrow's if that time has already passed.
        Regex(
            """(?:restart|neustart)\s+(?:in|um)\s+(\d{1,2}):(\d{2})(?::(\d{2}))?""",
            RegexOption.IGNORE_CASE,
        ).find(text)?.let { m ->
            val h = m.groupValues[1].toIntOrNull() ?: return@let
            val min = m.groupValues[2].toIntOrNull() ?: return@let
            val sec = m.groupValues.getOrNull(3)?.toIntOrNull() ?: 0
            // The clone is set to the target time, so cal still holds now for the comparison.
            val cal = java.util.Calendar.getInstance()
            val target = (cal.clone() as java.util.Calendar).apply {
                set(java.util.Calendar.HOUR_OF_DAY, h)
                set(java.util.Calendar.MINUTE, min)
                set(java.util.Calendar.SECOND, sec)
                set(java.util.Calendar.MILLISECOND, 0)
            }
            // A target equal to now also moves forward one day.
            if (target.timeInMillis <= cal.timeInMillis) {
                target.add(java.util.Calendar.DAY_OF_YEAR, 1)
            }
            return target.timeInMillis
        }

        return null
    }

    /**
     * The patterns are tried in order, and the first non-blank href found is made absolute.
     */
    fun parseLogsUrlFromHtml(chunk: String, serverId: String): String? {
        val patterns = listOf(
            """href=["']([^"']*/hosting[^"']*log[^"']*)["']""",
            """href=["']([^"']*log[^"']*(?:id|server_id)=$serverId[^"']*)["']""",
            """href=["']([^"']*\?[^"']*action=log[^"']*)["']""",
        )
        for (pattern in patterns) {
            Regex(pattern, RegexOption.IGNORE_CASE).find(chunk)
                ?.groupValues?.getOrNull(1)?.trim()?.takeIf { it.isNotEmpty() }?.let {
                    return absolutize(it)
                }
        }
        return null
    }

    /**
     * Each value falls back through its alternative keys. An explicit JSON null on an earlier key
     * moves on to the next key.
     */
    fun mergeStatsJson(server: HosterServer, json: JSONObject): HosterServer {
        val uptimeRaw = json.opt("uptime_seconds").takeUnless { it == JSONObject.NULL }
            ?: json.opt("uptime").takeUnless { it == JSONObject.NULL }
            ?: json.opt("server_uptime")
        val restartRaw = json.opt("restart_at").takeUnless { it == JSONObject.NULL }
            ?: json.opt("next_restart_at").takeUnless { it == JSONObject.NULL }
            ?: json.opt("scheduled_restart_at")
        // optString returns an empty string for a missing key, so blank values fall through to the
        // existing logsUrl. The JSON URL is used as given, not made absolute.
        val logsUrl = json.optString("logs_url").takeIf { it.isNotBlank() }
            ?: json.optString("log_url").takeIf { it.isNotBlank() }

        return server.copy(
            uptimeSeconds = parseDurationSeconds(uptimeRaw?.toString()) ?: server.uptimeSeconds,
            restartAtEpochMs = parseEpochMs(restartRaw) ?: server.restartAtEpochMs,
            logsUrl = logsUrl ?: server.logsUrl,
            clientsOnline = json.optInt("clients_online", -1).takeIf { it >= 0 }
                ?: server.clientsOnline,
            maxClients = json.optInt("max_clients", -1).takeIf { it > 0 } ?: server.maxClients,
            running = if (json.has("running")) json.optBoolean("running") else server.running,
        )
    }

    /**
     * A relative path is attached to the directory part of PANEL_URL after one leading slash is
     * removed, so "/logs?id=7" becomes "<dir>/logs?id=7".
     */
    private fun absolutize(url: String): String {
        val t = url.trim()
        return if (t.startsWith("http://", true) || t.startsWith("https://", true)) {
            t
        } else {
            "${HosterControlApi.PANEL_URL.substringBeforeLast('/')}/${t.removePrefix("/")}"
        }
    }

    private fun attrValue(attrs: String, name: String): String? {
        // The backreference makes the closing quote match the opening one. Requiring "=" straight
        // after the name stops data-uptime from matching data-uptime-seconds.
        val re = Regex("""\b$name\s*=\s*(["'])(.*?)\1""", RegexOption.IGNORE_CASE)
        return re.find(attrs)?.groupValues?.getOrNull(2)
    }

    /**
     * The text up to the first closing tag is captured and stripped of tags. Empty text moves on
     * to the next hint.
     */
    private fun firstClassText(html: String, classHints: List<String>): String? {
        for (hint in classHints) {
            val regex = Regex(
                """class=["'][^"']*$hint[^"']*["'][^>]*>([\s\S]*?)</""",
                RegexOption.IGNORE_CASE,
            )
            regex.find(html)?.groupValues?.getOrNull(1)?.stripTags()?.takeIf { it.isNotEmpty() }
                ?.let { return it }
        }
        return null
    }

    /**
     * Tags become spaces so neighbouring words stay apart, and then whitespace runs are collapsed.
     */
    private fun String.stripTags(): String =
        replace(Regex("<[^>]+>"), " ").replace(Regex("\\s+"), " ").trim()
}
