/*
 * Persists the last widget snapshot in a private SharedPreferences file so the widget can be drawn
 * without a live session, and keeps the selected favorite id in the same file. save and load map
 * each snapshot field to its own key. The favorite id is read and written separately, so saving a
 * snapshot leaves it untouched. Writes use apply(), which updates the in-memory preferences at
 * once and writes to disk in the background, so a load right after save in the same process sees
 * the new values.
 */
package io.github.belnenor.app.widget

import android.content.Context
import io.github.belnenor.protocol.ConnectionPhase

/**
 * The key strings are the stored format: renaming one makes load fall back to its default for
 * values written under the old name.
 */
internal object SessionWidgetStore {
    private const val PREFS = "session_widget"
    private const val KEY_PHASE = "phase"
    private const val KEY_TITLE = "title"
    private const val KEY_CHANNEL = "channel"
    private const val KEY_ONLINE = "online"
    private const val KEY_MUTED = "muted"
    private const val KEY_PTT = "ptt"
    private const val KEY_AWAY = "away"
    private const val KEY_FAVORITE_COUNT = "favorite_count"
    private const val KEY_CAN_CYCLE = "can_cycle"
    private const val KEY_FAVORITE_ID = "favorite_id"

    fun save(context: Context, snapshot: SessionWidgetSnapshot) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_PHASE, snapshot.phase.name)
            .putString(KEY_TITLE, snapshot.serverTitle)
            .putString(KEY_CHANNEL, snapshot.channelName)
            .putInt(KEY_ONLINE, snapshot.onlineCount)
            .putBoolean(KEY_MUTED, snapshot.microphoneMuted)
            .putBoolean(KEY_PTT, snapshot.pttActive)
            .putBoolean(KEY_AWAY, snapshot.awayActive)
            .putInt(KEY_FAVORITE_COUNT, snapshot.favoriteCount)
            .putBoolean(KEY_CAN_CYCLE, snapshot.canCycleFavorite)
            .apply()
    }

    fun load(context: Context): SessionWidgetSnapshot {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Missing keys yield the defaults below, which gives an empty, disconnected snapshot on
        // first run. A stored phase name that no longer matches a ConnectionPhase constant makes
        // valueOf throw, and runCatching turns that into DISCONNECTED.
        return SessionWidgetSnapshot(
            phase = prefs.getString(KEY_PHASE, null)
                ?.let { runCatching { ConnectionPhase.valueOf(it) }.getOrNull() }
                ?: ConnectionPhase.DISCONNECTED,
            serverTitle = prefs.getString(KEY_TITLE, "").orEmpty(),
            channelName = prefs.getString(KEY_CHANNEL, "").orEmpty(),
            onlineCount = prefs.getInt(KEY_ONLINE, 0),
            microphoneMuted = prefs.getBoolean(KEY_MUTED, false),
            pttActive = prefs.getBoolean(KEY_PTT, false),
            awayActive = prefs.getBoolean(KEY_AWAY, false),
            favoriteCount = prefs.getInt(KEY_FAVORITE_COUNT, 0),
            canCycleFavorite = prefs.getBoolean(KEY_CAN_CYCLE, false),
        )
    }

    /**
     * Returns an empty string, not null, when no favorite has been chosen yet.
     */
    fun selectedFavoriteId(context: Context): String =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_FAVORITE_ID, "")
            .orEmpty()

    fun setSelectedFavoriteId(context: Context, id: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_FAVORITE_ID, id)
            .apply()
    }
}
