package io.github.belnenor.app.identity

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import io.github.belnenor.app.R
import io.github.belnenor.protocol.Ts3IdentityCodec
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * TS3 identities per server (host:port): each server keeps its own profiles, one of them selected.
 * Kept as JSON in encrypted preferences, or plain ones when the encrypted store can't be opened (as
 * the saved servers are).
 */
class IdentityVault(context: Context) {
    private val appContext = context.applicationContext

    private val prefs: SharedPreferences = runCatching {
        val masterKey = MasterKey.Builder(appContext).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
        EncryptedSharedPreferences.create(
            appContext,
            PREFS_NAME,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }.getOrElse { appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE) }

    suspend fun listProfilesForServer(host: String, port: Int): List<IdentityProfileSummary> = withContext(Dispatchers.IO) {
        val server = read(host, port)
        profiles(server).map {
            val id = it.getString("id")
            IdentityProfileSummary(id, it.getString("label"), it.getInt("level"), id == server.optString("selected"))
        }
    }

    /** Generates a profile at [securityLevel]; a server's first profile becomes its selected one. */
    suspend fun createProfileForServer(host: String, port: Int, securityLevel: Int) {
        add(host, port, withContext(Dispatchers.Default) { Ts3IdentityCodec.generate(securityLevel) }, securityLevel, select = false)
    }

    /** False when the server has no profile with this id. */
    suspend fun selectProfileForServer(host: String, port: Int, id: String): Boolean = withContext(Dispatchers.IO) {
        synchronized(prefs) {
            val server = read(host, port)
            profiles(server).any { it.getString("id") == id }.also { if (it) write(host, port, server.put("selected", id)) }
        }
    }

    /** Material of the server's selected profile; a first profile is generated when it has none. */
    suspend fun selectedMaterial(host: String, port: Int): String {
        return materialLock.withLock {
            val server = withContext(Dispatchers.IO) { read(host, port) }
            profiles(server).firstOrNull { it.getString("id") == server.optString("selected") }?.getString("material")
                ?: withContext(Dispatchers.Default) { Ts3IdentityCodec.generate() }.also {
                    add(host, port, it, Ts3IdentityCodec.securityLevel(it), select = true)
                }
        }
    }

    /** Adds exported identity text as the server's selected profile; throws when ts3j can't read it. */
    suspend fun importProfileForServer(host: String, port: Int, text: String) {
        val material = Ts3IdentityCodec.normalizeFileContent(text)
        add(host, port, material, Ts3IdentityCodec.securityLevel(material), select = true)
    }

    private suspend fun add(host: String, port: Int, material: String, level: Int, select: Boolean) = withContext(Dispatchers.IO) {
        synchronized(prefs) {
            val server = read(host, port)
            val profiles = server.optJSONArray("profiles") ?: JSONArray()
            val id = UUID.randomUUID().toString()
            val label = appContext.getString(R.string.identity_profile_label, profiles.length() + 1)
            profiles.put(JSONObject().put("id", id).put("label", label).put("level", level).put("material", material))
            if (select || server.optString("selected").isEmpty()) server.put("selected", id)
            write(host, port, server.put("profiles", profiles))
        }
    }

    private fun profiles(server: JSONObject): List<JSONObject> =
        server.optJSONArray("profiles")?.let { array -> List(array.length(), array::getJSONObject) }.orEmpty()

    private fun read(host: String, port: Int) = JSONObject(prefs.getString("$host:$port", null) ?: "{}")

    private fun write(host: String, port: Int, server: JSONObject) {
        prefs.edit().putString("$host:$port", server.toString()).apply()
    }

    private companion object {
        const val PREFS_NAME = "identity_vault"

        /** Shared by every vault, as the service opens a new one for each connect. */
        val materialLock = Mutex()
    }
}
