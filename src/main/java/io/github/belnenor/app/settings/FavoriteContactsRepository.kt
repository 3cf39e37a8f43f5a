/*
 * Keeps a list of favorite contacts, matched case-insensitively by unique id, in shared
 * preferences as one JSON string and mirrors it in a StateFlow. The list is read once at
 * construction. After that, each edit locks a mutex, builds a new list from the flow's current
 * value and hands it to persist, which filters, dedupes, writes and then publishes. Because every
 * write goes through the mutex, concurrent edits cannot overwrite each other's changes.
 */
package io.github.belnenor.app.settings

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class FavoriteContactsRepository(context: Context) {

    private val appContext: Context = context.applicationContext

    // Falls back to plain shared preferences when encrypted storage cannot be created.
    private val prefs: SharedPreferences = try {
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
    } catch (_: Throwable) {
        appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    /**
     * loadContacts runs during construction on the calling thread, so prefs must be declared above
     * this line to be initialized first.
     */
    private val mutableContacts = MutableStateFlow(loadContacts())
    val contacts: StateFlow<List<FavoriteContact>> = mutableContacts.asStateFlow()

    private val editMutex = Mutex()

    /**
     * The lock is taken before switching to the IO dispatcher, so reading the flow value and
     * persisting the result happen without another edit interleaving. A blank id returns without
     * any change.
     */
    suspend fun addOrUpdate(uniqueId: String, nickname: String) = editMutex.withLock { withContext(Dispatchers.IO) {
        val uid = uniqueId.trim()
        if (uid.isBlank()) return@withContext
        val normalizedNickname = nickname.trim()

        val current = mutableContacts.value.toMutableList()
        // Example: calling with "abc" updates an existing "AbC" entry, and copy leaves its id as
        // "AbC". A blank nickname keeps the old nickname, while a new entry with a blank nickname
        // uses its id as the nickname.
        val index = current.indexOfFirst { it.uniqueId.equals(uid, ignoreCase = true) }

        if (index >= 0) {
            val existing = current[index]
            current[index] = existing.copy(
                nickname = normalizedNickname.ifBlank { existing.nickname },
            ).normalized()
        } else {
            current += FavoriteContact(
                uniqueId = uid,
                nickname = normalizedNickname.ifBlank { uid },
            ).normalized()
        }

        persist(current)
    } }

    suspend fun removeByUniqueId(uniqueId: String) = editMutex.withLock { withContext(Dispatchers.IO) {
        val uid = uniqueId.trim()
        if (uid.isBlank()) return@withContext
        val filtered = mutableContacts.value.filterNot {
            it.uniqueId.equals(uid, ignoreCase = true)
        }
        persist(filtered)
    } }

    private fun persist(contacts: List<FavoriteContact>) {
        val normalized = contacts
            .asSequence()
            .map { it.normalized() }
            .filter { it.uniqueId.isNotBlank() }
            .distinctBy { it.uniqueId.lowercase(Locale.ROOT) }
            .toList()

        // apply() writes asynchronously, so collectors may see the new list before it reaches
        // disk.
        prefs.edit().putString(KEY_CONTACTS, FavoriteContactsPersistence.toJsonArray(normalized).toString()).apply()
        mutableContacts.value = normalized
    }

    private fun loadContacts(): List<FavoriteContact> {
        val payload = prefs.getString(KEY_CONTACTS, null).orEmpty()
        // A missing or blank stored value yields an empty list without parsing.
        if (payload.isBlank()) return emptyList()
        return FavoriteContactsPersistence.parseList(payload)
            .asSequence()
            .map { it.normalized() }
            .filter { it.uniqueId.isNotBlank() }
            .distinctBy { it.uniqueId.lowercase(Locale.ROOT) }
            .toList()
    }

    private companion object {
        const val PREFS_NAME = "favorite_contacts"
        const val KEY_CONTACTS = "contacts_json"
    }
}
