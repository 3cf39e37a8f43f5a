/*
 * Stores chat history in a Preferences DataStore, one JSON-array string per conversation under
 * keys shaped "host:port:mode:id" built by ChatMessagePersistence. Writes go through
 * appendMessage, which picks the conversation key, merges the new message and trims the stored
 * list. Reads either pick one conversation key or gather every key under a server prefix.
 * clearServer uses that same prefix to drop a server's whole history.
 */
package io.github.belnenor.app.chat

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import io.github.belnenor.protocol.ChatMessage
import io.github.belnenor.protocol.ChatTargetMode
import kotlinx.coroutines.flow.first

private val Context.chatHistoryDataStore: DataStore<Preferences> by preferencesDataStore(name = "chat_history")

class ChatHistoryRepository(private val context: Context) {

    // Merges every conversation of one server and keeps only the newest 2000 messages by
    // timestamp; values that fail to parse add nothing.
    suspend fun loadForServer(host: String, port: Int): List<ChatMessage> {
        val prefs = context.chatHistoryDataStore.data.first()
        val prefix = serverPrefix(host, port)
        // The prefix ends in ':', so "h:80:" does not match keys of "h:8080:".
        val entries = prefs.asMap().entries
            .filter { it.key.name.startsWith(prefix) }
            .mapNotNull { (_, value) -> (value as? String)?.let(ChatMessagePersistence::parseArray) }
            .flatten()
        return entries
            .sortedBy { it.timestampMs }
            .takeLast(2000)
    }

    // targetId is used as given here, so for private chats callers must pass the other party's id,
    // matching appendMessage's choice.
    suspend fun loadConversation(
        host: String,
        port: Int,
        mode: ChatTargetMode,
        targetId: Int
    ): List<ChatMessage> {
        val key = preferenceKey(host, port, mode, targetId)
        val prefs = context.chatHistoryDataStore.data.first()
        val raw = prefs[key] ?: return emptyList()
        return ChatMessagePersistence.parseArray(raw)
    }

    suspend fun appendMessage(host: String, port: Int, message: ChatMessage) {
        // Private conversations are keyed by the other party's client id.
        val conversationId = when (message.targetMode) {
            ChatTargetMode.SERVER -> 0
            ChatTargetMode.CHANNEL -> message.targetId
            ChatTargetMode.PRIVATE -> if (message.outgoing) message.targetId else message.invokerId
        }
        val key = preferenceKey(host, port, message.targetMode, conversationId)
        // edit reads and writes in one transaction, so the read-merge-write below sees the latest
        // stored list.
        context.chatHistoryDataStore.edit { prefs ->
            val existing = prefs[key]?.let(ChatMessagePersistence::parseArray).orEmpty()
            // distinctBy keeps the first copy, so an already stored message with the same id wins
            // over the new one.
            val merged = (existing + message)
                .distinctBy { it.id }
                .sortedBy { it.timestampMs }
                .takeLast(ChatMessagePersistence.MAX_STORED_PER_CONVERSATION)
            prefs[key] = ChatMessagePersistence.toJsonArray(merged).toString()
        }
    }

    suspend fun clearServer(host: String, port: Int) {
        val prefix = serverPrefix(host, port)
        context.chatHistoryDataStore.edit { prefs ->
            prefs.asMap().keys
                .filter { it.name.startsWith(prefix) }
                .forEach { prefs.remove(it) }
        }
    }

    private fun preferenceKey(
        host: String,
        port: Int,
        mode: ChatTargetMode,
        targetId: Int
    ) = stringPreferencesKey(
        ChatMessagePersistence.conversationKey(
            host = host,
            port = port,
            mode = mode,
            targetId = targetId
        )
    )

    // Must match the first two fields of ChatMessagePersistence.conversationKey, including
    // trimming and lowercasing.
    private fun serverPrefix(host: String, port: Int) = "${host.trim().lowercase()}:$port:"
}
