/*
 * Converts saved server entries between a stored JSON array string and SavedServer values, passing
 * each parsed or written entry through repair. parseList reads raw storage text, dropping entries
 * that are not objects or have no host, and falls back to an empty list when the text does not
 * parse. toJsonArray and toJson write the repaired form back. needsRewrite compares the raw stored
 * entries with an already repaired list, so a caller can tell whether normalization changed
 * anything that should be saved again.
 */
package io.github.belnenor.app.settings

import io.github.belnenor.protocol.DEFAULT_TS3_PORT
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

object SavedServerPersistence {
    fun parseList(raw: String): List<SavedServer> {
        val text = raw.trim()
        if (text.isEmpty()) return emptyList()
        // Any parse failure, such as text that is not a JSON array, yields an empty list instead
        // of throwing.
        return runCatching {
            val array = JSONArray(text)
            buildList {
                for (i in 0 until array.length()) {
                    // Array items that are not objects, such as numbers or nulls, are skipped
                    // without notice.
                    val obj = array.optJSONObject(i) ?: continue
                    fromJson(obj)?.let { add(it) }
                }
            }
        }.getOrElse { emptyList() }
    }

    fun toJsonArray(servers: List<SavedServer>): JSONArray =
        JSONArray().also { array -> servers.forEach { array.put(toJson(it)) } }

    fun fromJson(obj: JSONObject): SavedServer? {
        val host = obj.optString("host").trim()
        // The host is trimmed first, so a host of only spaces also drops the entry.
        if (host.isBlank()) return null
        return repair(
            SavedServer(
                id = obj.optString("id").ifBlank { UUID.randomUUID().toString() },
                name = obj.optString("name"),
                host = host,
                port = obj.optInt("port", DEFAULT_TS3_PORT),
                nickname = obj.optString("nickname").ifBlank { "GreenTea Android" },
                password = obj.optString("password"),
                privilegeKey = obj.optString("privilegeKey"),
                explicitPort = obj.optBoolean("explicitPort", false),
                hasConnectedBefore = obj.optBoolean("hasConnectedBefore", false),
                tokenPromptDismissed = obj.optBoolean("tokenPromptDismissed", false),
                privilegeTokenUsed = obj.optBoolean("privilegeTokenUsed", false),
                proxyHost = obj.optString("proxyHost"),
                proxyPort = obj.optInt("proxyPort", 0),
                proxyUsername = obj.optString("proxyUsername"),
                proxyPassword = obj.optString("proxyPassword"),
            ),
        )
    }

    fun toJson(server: SavedServer): JSONObject {
        // The output carries normalized values, not the caller's values as passed in.
        val repaired = repair(server)
        return JSONObject()
            .put("id", repaired.id)
            .put("name", repaired.name)
            .put("host", repaired.host)
            .put("port", repaired.port)
            .put("nickname", repaired.nickname)
            .put("password", repaired.password)
            .put("privilegeKey", repaired.privilegeKey)
            .put("explicitPort", repaired.explicitPort)
            .put("hasConnectedBefore", repaired.hasConnectedBefore)
            .put("tokenPromptDismissed", repaired.tokenPromptDismissed)
            .put("privilegeTokenUsed", repaired.privilegeTokenUsed)
            .put("proxyHost", repaired.proxyHost)
            .put("proxyPort", repaired.proxyPort)
            .put("proxyUsername", repaired.proxyUsername)
            .put("proxyPassword", repaired.proxyPassword)
    }

    fun repair(server: SavedServer): SavedServer = server.normalized()

    /**
     * Returns true when the stored entries differ from [repaired] in count or in any
     * entry's host, port or explicit-port flag.
     */
    fun needsRewrite(raw: String, repaired: List<SavedServer>): Boolean {
        // No repair and no id or nickname defaults are applied here, so host, port and flag keep
        // their stored values for comparison.
        val rawEntries = runCatching {
            val array = JSONArray(raw)
            buildList {
                for (i in 0 until array.length()) {
                    val obj = array.optJSONObject(i) ?: continue
                    val host = obj.optString("host").trim()
                    if (host.isBlank()) continue
                    add(
                        SavedServer(
                            id = obj.optString("id"),
                            name = obj.optString("name"),
                            host = host,
                            port = obj.optInt("port", DEFAULT_TS3_PORT),
                            nickname = obj.optString("nickname"),
                            password = obj.optString("password"),
                            privilegeKey = obj.optString("privilegeKey"),
                            explicitPort = obj.optBoolean("explicitPort", false),
                        ),
                    )
                }
            }
        }.getOrElse { emptyList() }

        // Entries are compared by position, so repaired must keep parseList's order and skipping
        // rules. With three stored entries, one of them hostless, both sides hold two. Unparseable
        // raw text gives zero entries, so this returns true whenever repaired is non-empty.
        if (rawEntries.size != repaired.size) return true
        rawEntries.zip(repaired).forEach { (before, after) ->
            if (before.host != after.host || before.port != after.port || before.explicitPort != after.explicitPort) return true
        }
        return false
    }
}
