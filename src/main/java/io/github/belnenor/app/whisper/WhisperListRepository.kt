/*
 * Keeps each server's whisper lists as one JSON array string in a Preferences DataStore, keyed
 * from host and port. A read parses the whole array and a write replaces it. The upsert, delete
 * and addEntry methods run load, change, save under one shared mutex, so two updates cannot
 * interleave their steps. The save and clearServer methods write directly, without the mutex. The
 * createQuickList method builds a one-entry list and stores it through upsert.
 */
package io.github.belnenor.app.whisper

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import io.github.belnenor.protocol.WhisperEntryKind
import io.github.belnenor.protocol.WhisperTargetEntry
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Declared at top level so the process holds one DataStore for this file name, since DataStore
 * rejects two active instances on the same file.
 */
private val Context.whisperListDataStore by preferencesDataStore(name = "whisper_lists")

/** Serialises load-modify-save updates to the lists. */
private val whisperListMutex = Mutex()

/** Repository for whisper lists.
 *  Per-server storage, keyed by host and port.
 */
class WhisperListRepository(private val context: Context) {

    suspend fun load(host: String, port: Int): List<WhisperList> {
        val key = preferenceKey(host, port)
        // The first() call takes the current snapshot once rather than collecting later changes.
        val json = context.whisperListDataStore.data.first()[key] ?: ""
        return WhisperListPersistence.parseArray(json)
    }

    suspend fun save(host: String, port: Int, lists: List<WhisperList>) {
        val key = preferenceKey(host, port)
        // Replaces the whole stored array, so callers must pass every list for that server.
        context.whisperListDataStore.edit { prefs ->
            prefs[key] = WhisperListPersistence.toJsonArray(lists).toString()
        }
    }

    suspend fun upsert(host: String, port: Int, list: WhisperList) {
        whisperListMutex.withLock {
            val current = load(host, port).toMutableList()
            // Lists match by id, so for stored [A, B], a B' carrying B's id replaces index 1,
            // while a new id is appended after B.
            val index = current.indexOfFirst { it.id == list.id }
            if (index >= 0) {
                current[index] = list
            } else {
                current.add(list)
            }
            save(host, port, current)
        }
    }

    suspend fun delete(host: String, port: Int, listId: String) {
        whisperListMutex.withLock {
            // An unknown id leaves the lists as they were, but they are still written back.
            val current = load(host, port).filterNot { it.id == listId }
            save(host, port, current)
        }
    }

    /**
     *  Adds an entry to an existing list identified by [listId].
     *  Returns null if [listId] is not found, and the unchanged list if an
     *  equal entry is already present.
     */
    suspend fun addEntry(host: String, port: Int, listId: String, entry: WhisperTargetEntry): WhisperList? {
        whisperListMutex.withLock {
            val current = load(host, port).toMutableList()
            val index = current.indexOfFirst { it.id == listId }
            if (index < 0) return null
            val list = current[index]
            // Only kind, targetId and groupTarget count, so an entry differing only in label or
            // groupType is treated as present.
            val hasDuplicate = list.entries.any {
                it.kind == entry.kind &&
                    it.targetId == entry.targetId &&
                    it.groupTarget == entry.groupTarget
            }
            // Returns before saving, so nothing is written.
            if (hasDuplicate) return list
            val updated = list.copy(entries = list.entries + entry)
            current[index] = updated
            save(host, port, current)
            return updated
        }
    }

    /**
     *  Creates a new list containing only [entry].
     */
    suspend fun createQuickList(host: String, port: Int, name: String, entry: WhisperTargetEntry): WhisperList {
        val list = WhisperList(
            name = name,
            entries = listOf(entry),
        )
        // The upsert call appends the list unless a stored list already has its id, in which case
        // that list is replaced.
        upsert(host, port, list)
        return list
    }

    /** Clears the whisper lists for a single server. */
    suspend fun clearServer(host: String, port: Int) {
        val key = preferenceKey(host, port)
        // Removes the key, so a later load takes the missing-key path.
        context.whisperListDataStore.edit { it.remove(key) }
    }

    /**
     *  Default group and server entries the UI can offer.
     */
    fun defaultGroupEntries(): List<WhisperTargetEntry> {
        // Built fresh on each call and never stored.
        return listOf(
            WhisperTargetEntry(
                kind = WhisperEntryKind.GROUP,
                label = "Current channel",
                groupTarget = "CURRENT_CHANNEL",
                groupType = "ALL_CLIENTS",
            ),
            WhisperTargetEntry(
                kind = WhisperEntryKind.GROUP,
                label = "All channels",
                groupTarget = "ALL_CHANNELS",
                groupType = "ALL_CLIENTS",
            ),
            WhisperTargetEntry(
                kind = WhisperEntryKind.SERVER,
                label = "Entire server",
            ),
        )
    }

    // Both reads and writes build the key here, so one host and port pair always maps to the same
    // entry.
    private fun preferenceKey(host: String, port: Int): Preferences.Key<String> =
        stringPreferencesKey(WhisperListPersistence.storageKey(host, port))
}
