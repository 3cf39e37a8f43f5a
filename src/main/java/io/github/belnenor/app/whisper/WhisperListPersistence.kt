package io.github.belnenor.app.whisper

import io.github.belnenor.protocol.WhisperEntryKind
import io.github.belnenor.protocol.WhisperTargetEntry
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Whisper-list storage codec, scoped per endpoint.
 *
 * The lists are stored under one endpoint-scoped key as an encoded JSON array
 * ([toJson] / [fromJson] / [parseArray] / [toJsonArray]).
 * Malformed entries are skipped, so one bad entry never drops the rest of the
 * list, and a corrupt blob yields an empty list.
 */
object WhisperListPersistence {

    /** Endpoint-scoped storage key: `<host>:<port>:whisper_lists`. */
    fun storageKey(host: String, port: Int): String =
        "${host.trim().lowercase()}:$port:whisper_lists"

    fun toJson(list: WhisperList): JSONObject {
        val entries = JSONArray()
        list.entries.forEach { e ->
            entries.put(
                JSONObject()
                    .put("kind", e.kind.name)
                    .put("targetId", e.targetId)
                    .put("label", e.label)
                    .put("groupTarget", e.groupTarget)
                    .put("groupType", e.groupType)
                    .put("groupId", e.groupId)
            )
        }
        // These keys must match the names read in fromJson; a renamed key reads back as empty or
        // zero.
        return JSONObject()
            .put("id", list.id)
            .put("name", list.name)
            .put("entries", entries)
    }

    /** Returns null for a list without a name; malformed entries are skipped. */
    fun fromJson(obj: JSONObject): WhisperList? {
        val name = obj.optString("name").trim()
        // A nameless list is dropped whole, and parseArray then skips it.
        if (name.isEmpty()) return null
        // A blank id gets a fresh UUID, so such a list has a different id on each parse until it
        // is saved again.
        val id = obj.optString("id").trim().ifBlank { UUID.randomUUID().toString() }
        val entries = mutableListOf<WhisperTargetEntry>()
        val arr = obj.optJSONArray("entries") ?: JSONArray()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val kind = runCatching { WhisperEntryKind.valueOf(o.optString("kind")) }.getOrNull()
                ?: continue // unknown kind → skip just this entry
            entries += WhisperTargetEntry(
                kind = kind,
                targetId = o.optInt("targetId"),
                label = o.optString("label"),
                groupTarget = o.optString("groupTarget").takeIf { it.isNotBlank() },
                groupType = o.optString("groupType").takeIf { it.isNotBlank() },
                groupId = o.optLong("groupId"),
            )
        }
        return WhisperList(id = id, name = name, entries = entries)
    }

    fun toJsonArray(lists: List<WhisperList>): JSONArray {
        val arr = JSONArray()
        lists.forEach { arr.put(toJson(it)) }
        return arr
    }

    /** Parses a stored blob; corrupt entries skip, a corrupt blob yields []. */
    fun parseArray(raw: String): List<WhisperList> {
        val trimmed = raw.trim()
        if (trimmed.isEmpty()) return emptyList()
        return try {
            val arr = JSONArray(trimmed)
            buildList {
                for (i in 0 until arr.length()) {
                    // Elements that are not objects, or lists without a name, are skipped while
                    // the rest still load.
                    arr.optJSONObject(i)?.let { fromJson(it)?.let(::add) }
                }
            }
        } catch (e: Throwable) {
            emptyList() // an unreadable blob never crashes and never partially applies
        }
    }
}
