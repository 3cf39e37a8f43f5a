/*
 * Stores pending file transfers as JSON strings in the preferences DataStore, with one entry under
 * each transfer key. It also places their partial files in a transfers directory under the app's
 * external files directory. Each lookup reads one snapshot of all entries and decodes it.
 * clearAllForServer removes the entries whose key starts with the normalized host and port.
 */
package io.github.belnenor.app.transfer

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.first
import org.json.JSONObject
import java.io.File

class FileTransferRepository(private val context: Context) {
    /**
     * mkdirs runs on every call, so callers always get the directory already created.
     */
    fun transfersDir(): File = File(context.getExternalFilesDir(null), "transfers").apply { mkdirs() }

    fun downloadPartFile(fileName: String): File {
        // Reserved path characters become underscores, so "a/b:c" becomes "a_b_c", and a blank
        // name falls back to file.bin.
        val safeName = fileName.replace(Regex("[\\\\/:*?\"<>|]"), "_").ifBlank { "file.bin" }
        return File(transfersDir(), "$safeName.part")
    }

    /**
     * The file is named from the key's String hash rather than from the raw key text.
     */
    fun uploadCacheFile(transferKey: String): File =
        File(transfersDir(), "upload-${transferKey.hashCode()}.part")

    /**
     * Decodes every stored entry and returns the first with a matching key, or null if none
     * matches.
     */
    suspend fun load(key: String): PendingFileTransfer? =
        loadAll().firstOrNull { it.key == key }

    suspend fun loadAll(): List<PendingFileTransfer> {
        val prefs = context.fileTransferDataStore.data.first()
        // Entries that are not strings or not valid JSON are skipped, as are entries that fromJson
        // turns into null.
        return prefs.asMap().values.mapNotNull { raw ->
            runCatching { JSONObject(raw as String) }.getOrNull()?.let { PendingFileTransfer.fromJson(it) }
        }
    }

    suspend fun save(transfer: PendingFileTransfer) {
        val key = stringPreferencesKey(transfer.key)
        context.fileTransferDataStore.edit { it[key] = transfer.toJson().toString() }
    }

    suspend fun clear(key: String) {
        val prefKey = stringPreferencesKey(key)
        context.fileTransferDataStore.edit { it.remove(prefKey) }
    }

    suspend fun clearAllForServer(host: String, port: Int) {
        // The host is trimmed and lowercased, and the trailing colon makes port 80 give
        // "host:80:", so keys for port 8080 are not matched.
        val prefix = "${host.trim().lowercase()}:$port:"
        context.fileTransferDataStore.edit { prefs ->
            val keys = prefs.asMap().keys.filter { it.name.startsWith(prefix) }
            keys.forEach { prefs.remove(it) }
        }
    }
}
