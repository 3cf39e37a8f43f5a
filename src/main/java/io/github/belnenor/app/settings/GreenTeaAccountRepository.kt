/*
 * Persists the forum login session, profile names and badge state in an app-private key-value
 * store, encrypted when the encrypted store can be created. saveSession writes all session fields
 * in one edit, and loadState and loadSessionData read them back. loadState also derives the
 * premium license, staff and banned roles and a profile URL from the stored forum data, using a
 * snapshot copy when the live data is blank. Badge state is kept as a JSON string under its own
 * key and is rebuilt from the stored forum data when that key is empty. logout removes every key
 * the class writes.
 */
package io.github.belnenor.app.settings

import android.content.Context

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

import io.github.belnenor.app.protocol.ForumAccountRoles
import io.github.belnenor.app.protocol.ForumAccountRolesParser
import io.github.belnenor.app.protocol.ForumAvatarResolver
import io.github.belnenor.app.protocol.ForumPremiumLicense
import io.github.belnenor.app.protocol.ForumPremiumLicenseParser
import io.github.belnenor.app.protocol.ForumSessionData
import io.github.belnenor.protocol.ForumBadge
import io.github.belnenor.protocol.ForumBadgeCodec
import io.github.belnenor.protocol.ForumBadgesState

import org.json.JSONArray
import org.json.JSONObject

class GreenTeaAccountRepository(context: Context) {
    // Falls back to plain shared preferences when the encrypted store cannot be created.
    private val prefs =
        runCatching {
            // The master key uses the AES-256-GCM scheme. Preference names are encrypted with
            // deterministic AES-256-SIV, so lookups by name still work, and values are encrypted
            // with AES-256-GCM.
            val masterKey = MasterKey.Builder(context)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()
            EncryptedSharedPreferences.create(
                context,
                PREFS_NAME,
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
            )
        }.getOrElse {
            context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        }

    fun loadState(): GreenTeaAccountState {
        val authKey = prefs.getString(KEY_AUTH, "") ?: ""
        val forumDataRaw = prefs.getString(KEY_DATA, "") ?: ""
        val forumSign = prefs.getString(KEY_SIGN, "") ?: ""
        val username = prefs.getString(KEY_USERNAME, "") ?: ""
        val displayNamePref = prefs.getString(KEY_DISPLAY, "") ?: ""
        val forumDataSnapshot = prefs.getString(KEY_FORUM_DATA_SNAPSHOT, "") ?: ""
        // Login status depends only on a non-blank auth key. Username, data and sign may still be
        // blank while this is true.
        val loggedIn = authKey.isNotBlank()
        // Example: after a session saved with blank rawData, forum_data is blank but the snapshot
        // still holds earlier data, so roles and license come from the snapshot.
        val roleSourceRaw = forumDataRaw.ifBlank { forumDataSnapshot }
        val license =
            if (loggedIn && roleSourceRaw.isNotBlank()) {
                ForumPremiumLicenseParser.parse(roleSourceRaw)
            } else {
                ForumPremiumLicense()
            }
        val roles =
            if (loggedIn && roleSourceRaw.isNotBlank()) {
                ForumAccountRolesParser.parse(roleSourceRaw)
            } else {
                ForumAccountRoles()
            }
        // Example: display name "" with username "user1" gives displayName "user1".
        val displayName = displayNamePref.ifBlank { username }
        return GreenTeaAccountState(
            loggedIn = loggedIn,
            username = username,
            displayName = displayName,
            premium = license,
            staff = roles.staff,
            staffTitle = roles.staffTitle.orEmpty(),
            banned = roles.banned,
            profileUrl = ForumAvatarResolver.profilePageUrls(username, displayName).firstOrNull().orEmpty(),
        )
    }

    fun loadSessionData(): ForumSessionData? {
        val authKey = prefs.getString(KEY_AUTH, "") ?: ""
        val rawData = prefs.getString(KEY_DATA, "") ?: ""
        val sign = prefs.getString(KEY_SIGN, "") ?: ""
        // No session is returned without an auth key, whatever the other stored fields hold.
        if (authKey.isBlank()) return null
        // saveSession stores -1 for a null user id, so any negative value is read back as null.
        val userId = prefs.getInt(KEY_USER_ID, -1).takeIf { it >= 0 }
        val username = prefs.getString(KEY_USERNAME, null)
        // A missing server time defaults to the current time. A missing timeout defaults to 30
        // days, which is 2,592,000,000 ms.
        val serverTime = prefs.getLong(KEY_SERVER_TIME, System.currentTimeMillis())
        val sessionTimeout = prefs.getLong(KEY_SESSION_TIMEOUT, 30L * 24L * 60L * 60L * 1000L)
        return ForumSessionData(authKey, rawData, sign, userId, username, serverTime, sessionTimeout)
    }

    /**
     * loginUsername goes under the username key, and session.username goes under the display-name
     * key. A null display name is stored as "", so loadState falls back to the login username.
     */
    fun saveSession(session: ForumSessionData, loginUsername: String) {
        prefs.edit()
            .putString(KEY_AUTH, session.authKey)
            .putString(KEY_DATA, session.rawData)
            .putString(KEY_SIGN, session.sign)
            .putString(KEY_USERNAME, loginUsername)
            .putString(KEY_DISPLAY, session.username ?: "")
            .putInt(KEY_USER_ID, session.userId ?: -1)
            .putLong(KEY_SERVER_TIME, session.serverTime)
            .putLong(KEY_SESSION_TIMEOUT, session.sessionTimeout)
            .apply {
                // This is Kotlin's scope function on the editor, not the final write. The snapshot
                // is replaced only by non-blank data, so a session with blank rawData keeps the
                // previous snapshot.
                if (session.rawData.isNotBlank()) {
                    putString(KEY_FORUM_DATA_SNAPSHOT, session.rawData)
                }
            }
            .apply()
    }

    /**
     * With no stored state, badges are parsed from forum_data, and the parsed list fills both
     * badges and owned. An empty parse gives null.
     */
    fun loadBadgesState(): ForumBadgesState? {
        val encoded = prefs.getString(KEY_BADGES_STATE, "") ?: ""
        if (encoded.isBlank()) {
            val fallbackRaw = prefs.getString(KEY_DATA, "") ?: ""
            val parsed = ForumBadgeCodec.parseFromForumDataJson(fallbackRaw)
            return if (parsed.isEmpty()) null
            else ForumBadgesState(badges = parsed, owned = parsed)
        }
        // Malformed stored JSON yields null instead of an exception.
        return runCatching { decodeBadgesState(encoded) }.getOrNull()
    }

    fun loadEquippedBadgesEncoded(): String {
        // Uses the equipped list from stored state. If that encodes to blank, it parses the
        // session's raw data, which is null when no auth key is stored.
        val fromState = loadBadgesState()?.badges?.let(ForumBadgeCodec::encode).orEmpty()
        if (fromState.isNotBlank()) return fromState
        return ForumBadgeCodec.encode(ForumBadgeCodec.parseFromForumDataJson(loadSessionData()?.rawData))
    }

    fun saveBadgesState(state: ForumBadgesState) {
        prefs.edit().putString(KEY_BADGES_STATE, encodeBadgesState(state)).apply()
    }

    fun clearBadgesState() {
        prefs.edit().remove(KEY_BADGES_STATE).apply()
    }

    /**
     * A null slot is written as 0 and a null acquisition time is written as 0L.
     */
    private fun ForumBadge.toJson(): JSONObject =
        JSONObject()
            .put("id", id)
            .put("name", name)
            .put("slug", slug)
            .put("imageUrl", imageUrl)
            .put("slot", slot ?: 0)
            .put("description", description)
            .put("acquired_at_ms", acquiredAtMs ?: 0L)

    /**
     * The three lists and equipMax are written under the same keys that decodeBadgesState reads.
     */
    private fun encodeBadgesState(state: ForumBadgesState): String {
        val badges = JSONArray()
        state.badges.forEach { badges.put(it.toJson()) }
        val owned = JSONArray()
        state.owned.forEach { owned.put(it.toJson()) }
        val permanent = JSONArray()
        state.permanentBadges.forEach { permanent.put(it.toJson()) }
        return JSONObject()
            .put("badges", badges)
            .put("owned", owned)
            .put("permanentBadges", permanent)
            .put("equipMax", state.equipMax)
            .toString()
    }

    private fun decodeBadgesState(json: String): ForumBadgesState {
        val obj = JSONObject(json)
        val badges = ForumBadgeCodec.parseFromJsonArray(obj.optJSONArray("badges"))
        val owned = ForumBadgeCodec.parseFromJsonArray(obj.optJSONArray("owned"))
        val permanent = ForumBadgeCodec.parseFromJsonArray(obj.optJSONArray("permanentBadges"))
        // A missing equipMax defaults to 3, and values below 1 are raised to 1, so 0 becomes 1.
        val equipMax = obj.optInt("equipMax", 3).coerceAtLeast(1)
        return ForumBadgesState(
            badges = badges,
            owned = owned,
            equipMax = equipMax,
            permanentBadges = permanent,
        )
    }

    /**
     * Removes every key written by saveSession and saveBadgesState in one edit, after which
     * loadState reports logged out.
     */
    fun logout() {
        prefs.edit()
            .remove(KEY_AUTH)
            .remove(KEY_DATA)
            .remove(KEY_SIGN)
            .remove(KEY_USERNAME)
            .remove(KEY_DISPLAY)
            .remove(KEY_USER_ID)
            .remove(KEY_SERVER_TIME)
            .remove(KEY_SESSION_TIMEOUT)
            .remove(KEY_BADGES_STATE)
            .remove(KEY_FORUM_DATA_SNAPSHOT)
            .apply()
    }

    /**
     * These names are the stored keys, so renaming one leaves values saved under the old name
     * unread.
     */
    private companion object {
        private const val PREFS_NAME = "greenteaspeak_forum"
        private const val KEY_AUTH = "auth_key"
        private const val KEY_DATA = "forum_data"
        private const val KEY_SIGN = "forum_sign"
        private const val KEY_USERNAME = "username"
        private const val KEY_DISPLAY = "display_name"
        private const val KEY_USER_ID = "user_id"
        private const val KEY_SERVER_TIME = "server_time"
        private const val KEY_SESSION_TIMEOUT = "session_timeout"
        private const val KEY_BADGES_STATE = "forum_badges_state"
        private const val KEY_FORUM_DATA_SNAPSHOT = "forum_data_snapshot"
    }
}
