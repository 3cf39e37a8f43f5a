/*
 * Converts favorite contacts to and from JSON text. parseList takes a JSON array string and keeps
 * only object entries with a non-blank uniqueId; malformed input yields an empty list, not an
 * exception. Both directions trim uniqueId and nickname through normalized().
 */
package io.github.belnenor.app.settings

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object FavoriteContactsPersistence {
    fun parseList(raw: String): List<FavoriteContact> {
        val trimmed = raw.trim()
        if (trimmed.isEmpty()) return emptyList()
        // Any parse error drops the whole list, e.g. "[{" returns empty.
        return runCatching {
            val array = JSONArray(trimmed)
            buildList {
                for (i in 0 until array.length()) {
                    // Elements that are not objects, such as numbers or nulls, are skipped.
                    val obj = array.optJSONObject(i) ?: continue
                    fromJson(obj)?.let(::add)
                }
            }
        }.getOrDefault(emptyList())
    }

    fun fromJson(obj: JSONObject): FavoriteContact? {
        // optString returns an empty string for a missing key, which the blank check then rejects.
        val uniqueId = obj.optString("uniqueId").trim()
        if (uniqueId.isBlank()) return null
        // A missing id gets a new random UUID on every parse, so that entry's id changes between
        // loads until it is saved again.
        val id = obj.optString("id").ifBlank { UUID.randomUUID().toString() }
        val nickname = obj.optString("nickname")
        return FavoriteContact(
            id = id,
            uniqueId = uniqueId,
            nickname = nickname,
        ).normalized()
    }

    fun toJson(contact: FavoriteContact): JSONObject {
        val normalized = contact.normalized()
        return JSONObject()
            .put("id", normalized.id)
            .put("uniqueId", normalized.uniqueId)
            .put("nickname", normalized.nickname)
    }

    fun toJsonArray(contacts: List<FavoriteContact>): JSONArray {
        val array = JSONArray()
        contacts.forEach { array.put(toJson(it)) }
        return array
    }
}
