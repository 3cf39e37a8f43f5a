/*
 * Sends badge sync and equip requests as JSON POSTs and turns each reply into a ForumBadgesState.
 * Both public methods build a body naming an action and pass it to call. call adds the trimmed
 * key, sends it in the body and in two headers, and reads the reply from the normal or error
 * stream. Any failure surfaces as ForumBadgeApiException, and parseState fills in lists the server
 * left empty.
 */
package io.github.belnenor.app.protocol

import io.github.belnenor.app.GtsClientUserAgent
import io.github.belnenor.protocol.ForumBadge
import io.github.belnenor.protocol.ForumBadgeCodec
import io.github.belnenor.protocol.ForumBadgesState
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

class ForumBadgeApi {

    suspend fun sync(authKey: String): ForumBadgesState =
        call(authKey, JSONObject().put("action", "sync"))

    suspend fun equip(authKey: String, badgeIds: List<Int>): ForumBadgesState =
        call(
            authKey,
            JSONObject()
                .put("action", "equip")
                .put("badge_ids", JSONArray(badgeIds)),
        )

    private fun call(authKey: String, body: JSONObject): ForumBadgesState {
        val key = authKey.trim()
        // A blank or whitespace-only key fails here, before any connection is opened.
        if (key.isEmpty()) {
            throw ForumBadgeApiException("Forum login required for badges")
        }
        body.put("auth_key", key)

        val connection = (URL(BADGES_API_URL).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 20_000
            readTimeout = 20_000
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=UTF-8")
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", GtsClientUserAgent.value)
            setRequestProperty("X-Forum-Auth", key)
            setRequestProperty("Authorization", "Bearer $key")
        }

        return try {
            connection.outputStream.use { out ->
                out.write(body.toString().toByteArray(Charsets.UTF_8))
            }
            val code = connection.responseCode
            // Error responses carry their JSON body on the error stream.
            val stream: InputStream? = if (code >= 400) connection.errorStream else connection.inputStream
            val text =
                stream
                    ?.bufferedReader(Charsets.UTF_8)
                    ?.use { it.readText() }
            val json =
                try {
                    // A missing body becomes "", which fails to parse and reports the HTTP code.
                    JSONObject(text ?: "")
                } catch (e: Throwable) {
                    throw ForumBadgeApiException("Invalid badge API response (HTTP $code)")
                }
            // A 401 fails even if the body claims success, while a missing "ok" counts as true.
            if (code == 401 || !json.optBoolean("ok", true)) {
                // The message comes from "error", then "message", then a generic text with the
                // code.
                val err = json.optString("error").ifBlank {
                    json.optString("message").ifBlank { "Badge API error (HTTP $code)" }
                }
                throw ForumBadgeApiException(err)
            }
            if (code >= 400) {
                val err = json.optString("error").ifBlank {
                    json.optString("message").ifBlank { "Badge API error (HTTP $code)" }
                }
                throw ForumBadgeApiException(err)
            }
            parseState(json)
        } catch (e: ForumBadgeApiException) {
            throw e
        } catch (e: Exception) {
            // I/O errors and timeouts keep their cause, and a blank message falls back to the
            // class name.
            throw ForumBadgeApiException(e.message?.takeIf { it.isNotBlank() } ?: e.javaClass.simpleName, e)
        } finally {
            // This runs on success and on every failure path.
            connection.disconnect()
        }
    }

    private fun parseState(data: JSONObject): ForumBadgesState {
        val allBadges = parseBadgeArray(data.optJSONArray("badges"))
        val owned = parseBadgeArray(data.optJSONArray("owned"))
        // If the server sends no permanent list, the codec picks team badges from all badges.
        val permanent =
            parseBadgeArray(data.optJSONArray("permanentBadges")).ifEmpty {
                allBadges.filter { badge -> ForumBadgeCodec.isPermanentTeamBadge(badge) }
            }
        // The snake_case key wins over camelCase, the default is 3, and a 0 or negative value
        // becomes 1.
        val equipMax = data.optInt("equip_max", data.optInt("equipMax", 3)).coerceAtLeast(1)
        // An empty owned list means every listed badge counts as owned.
        return ForumBadgesState(
            badges = allBadges,
            owned = owned.ifEmpty { allBadges },
            equipMax = equipMax,
            permanentBadges = permanent,
        )
    }

    private fun parseBadgeArray(array: JSONArray?): List<ForumBadge> {
        if (array == null || array.length() == 0) return emptyList()
        // Entries that are not objects are dropped, so [{...}, 5, null] keeps one entry.
        val objects = buildList {
            for (index in 0 until array.length()) {
                array.optJSONObject(index)?.let { add(it) }
            }
        }
        return ForumBadgeCodec.parseFromJsonArray(JSONArray(objects))
    }

    companion object {
        private const val BADGES_API_URL = "https://forum.example/api/badges.php"
    }
}
