/*
 * Keeps two lists of servers in shared preferences, the saved server list and the open sessions,
 * each as a JSON array under its own key. Both are read once at construction, written back on load
 * when SavedServerPersistence.needsRewrite says so, and exposed as StateFlows. Server-list edits
 * run one at a time under editMutex on the IO dispatcher. They copy the current flow value, change
 * it and pass it to persist, which repairs each entry, writes the JSON and then publishes the
 * list.
 */
package io.github.belnenor.app.settings

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import io.github.belnenor.protocol.DEFAULT_TS3_PORT
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class SavedServersRepository(context: Context) {
    private val appContext = context.applicationContext

    // Falls back to plain preferences when the encrypted store cannot be opened.
    private val prefs: SharedPreferences = runCatching {
        val masterKey = MasterKey.Builder(appContext)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        EncryptedSharedPreferences.create(
            appContext,
            PREFS_NAME,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }.getOrElse { appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE) }

    /**
     * prefs must be initialized above these lines, because both load functions read it during
     * construction.
     */
    private val mutableServers = MutableStateFlow(loadServers())
    val servers: StateFlow<List<SavedServer>> = mutableServers.asStateFlow()
    private val mutableOpenSessions = MutableStateFlow(loadOpenSessions())
    val openSessions: StateFlow<List<SavedServer>> = mutableOpenSessions.asStateFlow()
    private val editMutex = Mutex()

    /**
     * This write does not take editMutex, and each call replaces the whole stored list with the
     * repaired copy of sessions.
     */
    suspend fun persistOpenSessions(sessions: List<SavedServer>) = withContext(Dispatchers.IO) {
        val normalized = sessions.map { session -> SavedServerPersistence.repair(session) }
        writeJson(KEY_OPEN_SESSIONS, normalized)
        mutableOpenSessions.value = normalized
    }

    private fun loadOpenSessions(): List<SavedServer> {
        val raw = prefs.getString(KEY_OPEN_SESSIONS, null).orEmpty()
        if (raw.isBlank()) return emptyList()
        val sessions = SavedServerPersistence.parseList(raw)
        // Stored text that parses but needs rewriting is written back at once, so later loads read
        // the rewritten form.
        if (SavedServerPersistence.needsRewrite(raw, sessions)) {
            writeJson(KEY_OPEN_SESSIONS, sessions)
        }
        return sessions
    }

    suspend fun upsert(server: SavedServer) = editMutex.withLock { withContext(Dispatchers.IO) {
        val normalized = server.normalized()
        val current = mutableServers.value.toMutableList()
        // Entries match by id. An existing id is replaced in place and keeps its position, while a
        // new id is appended at the end.
        val index = current.indexOfFirst { it.id == normalized.id }
        if (index >= 0) {
            current[index] = normalized
        } else {
            current.add(normalized)
        }
        persist(current)
    } }

    suspend fun delete(serverId: String) = editMutex.withLock { withContext(Dispatchers.IO) {
        persist(mutableServers.value.filterNot { it.id == serverId })
    } }

    suspend fun move(fromIndex: Int, toIndex: Int) = editMutex.withLock { withContext(Dispatchers.IO) {
        val current = mutableServers.value.toMutableList()
        // Out-of-range or equal indices leave both the list and storage untouched. For [A, B, C],
        // move(0, 2) removes A to get [B, C], then inserts at 2 to give [B, C, A].
        if (fromIndex !in current.indices || toIndex !in current.indices || fromIndex == toIndex) {
            return@withContext
        }
        val item = current.removeAt(fromIndex)
        current.add(toIndex, item)
        persist(current)
    } }

    suspend fun ensureDefault(host: String, port: Int, nickname: String) = editMutex.withLock { withContext(Dispatchers.IO) {
        // A server is seeded only into an empty list. explicitPort is false exactly when the port
        // equals DEFAULT_TS3_PORT.
        if (mutableServers.value.isNotEmpty()) return@withContext
        persist(
            listOf(
                SavedServerPersistence.repair(
                    SavedServer(
                        host = host,
                        name = host,
                        port = port,
                        nickname = nickname,
                        explicitPort = port != DEFAULT_TS3_PORT,
                    ),
                ),
            ),
        )
    } }

    private fun persist(servers: List<SavedServer>) {
        val normalized = servers.map { server -> SavedServerPersistence.repair(server) }
        writeJson(KEY_SERVERS, normalized)
        mutableServers.value = normalized
    }

    private fun writeJson(
        key: String,
        servers: List<SavedServer>,
    ) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so callers can publish the new list straight after.
        prefs.edit()
            .putString(key, SavedServerPersistence.toJsonArray(servers).toString())
            .apply()
    }

    private fun loadServers(): List<SavedServer> {
        val raw = prefs.getString(KEY_SERVERS, null).orEmpty()
        if (raw.isBlank()) return emptyList()
        val servers = SavedServerPersistence.parseList(raw)
        if (SavedServerPersistence.needsRewrite(raw, servers)) {
            writeJson(KEY_SERVERS, servers)
        }
        return servers
    }

    companion object {
        private const val PREFS_NAME = "saved_servers"
        private const val KEY_SERVERS = "servers_json"
        private const val KEY_OPEN_SESSIONS = "open_sessions_json"
    }
}
