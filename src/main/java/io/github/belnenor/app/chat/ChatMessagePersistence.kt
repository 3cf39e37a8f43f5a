/*
 * Converts chat messages to and from JSON and builds the per-conversation storage key. toJsonArray
 * and parseArray are the pair used to write and read one stored conversation; fromJson is lenient
 * on missing fields but drops entries it cannot place.
 */
package io.github.belnenor.app.chat

import io.github.belnenor.protocol.ChatMessage
import io.github.belnenor.protocol.ChatTargetMode
import org.json.JSONArray
import org.json.JSONObject

object ChatMessagePersistence {
    const val MAX_STORED_PER_CONVERSATION = 500

    /**
     * " Host ", 1234, CHANNEL, 5 gives "host:1234:channel:5".
     */
    fun conversationKey(
        host: String,
        port: Int,
        mode: ChatTargetMode,
        targetId: Int
    ): String = buildString {
        append(host.trim().lowercase())
        append(':')
        append(port)
        append(':')
        append(mode.name.lowercase())
        append(':')
        append(targetId)
    }

    fun toJson(message: ChatMessage): JSONObject = JSONObject()
        .put("id", message.id)
        .put("targetMode", message.targetMode.name)
        .put("targetId", message.targetId)
        .put("invokerId", message.invokerId)
        .put("invokerName", message.invokerName)
        .put("message", message.message)
        .put("timestampMs", message.timestampMs)
        .put("outgoing", message.outgoing)
        .put("isSystem", message.isSystem)

    /**
     * Returns null when targetMode is missing or unknown, or when a non-system message has blank
     * text; other missing fields fall back to defaults.
     */
    fun fromJson(obj: JSONObject): ChatMessage? {
        val targetMode = runCatching {
            ChatTargetMode.valueOf(obj.optString("targetMode"))
        }.getOrNull() ?: return null
        val message = obj.optString("message")
        if (message.isBlank() && !obj.optBoolean("isSystem")) return null
        return ChatMessage(
            id = obj.optLong("id", System.nanoTime()),
            targetMode = targetMode,
            targetId = obj.optInt("targetId"),
            invokerId = obj.optInt("invokerId"),
            invokerName = obj.optString("invokerName"),
            message = message,
            timestampMs = obj.optLong("timestampMs", System.currentTimeMillis()),
            outgoing = obj.optBoolean("outgoing"),
            isSystem = obj.optBoolean("isSystem")
        )
    }

    /**
     * Keeps the last 500 in list order, so callers sort before calling.
     */
    fun toJsonArray(messages: List<ChatMessage>): JSONArray = JSONArray().also { array ->
        messages.takeLast(MAX_STORED_PER_CONVERSATION).forEach { message ->
            array.put(toJson(message))
        }
    }

    fun parseArray(raw: String): List<ChatMessage> {
        val trimmed = raw.trim()
        if (trimmed.isEmpty()) return emptyList()
        // Any JSON syntax error discards the whole conversation; non-object or rejected entries
        // are only skipped.
        return runCatching {
            val array = JSONArray(trimmed)
            buildList {
                for (index in 0 until array.length()) {
                    val obj = array.optJSONObject(index) ?: continue
                    fromJson(obj)?.let(::add)
                }
            }
        }.getOrDefault(emptyList())
    }
}
