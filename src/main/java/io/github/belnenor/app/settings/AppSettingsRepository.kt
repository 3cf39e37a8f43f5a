/*
 * Stores the app's settings in a Preferences DataStore named app_settings and maps them to and
 * from AppSettings. Reads go through the settings flow, which fills every missing key with a
 * default and clamps numeric values to fixed ranges. Writes go through update, which takes the
 * current mapped snapshot, applies the caller's transform and rewrites every key in one edit. A
 * process-wide mutex makes update calls run one after another. The last server endpoint is
 * repaired on both read and write, and a setup marker decides whether the stored Android Auto flag
 * counts.
 */
package io.github.belnenor.app.settings

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import io.github.belnenor.protocol.DEFAULT_TS3_PORT
import io.github.belnenor.protocol.ParsedServerAddress
import io.github.belnenor.protocol.repairPersistedEndpoint
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The delegate hands back the same DataStore on every access, so every repository instance reads
 * and writes the same file.
 */
private val Context.appSettingsDataStore by preferencesDataStore(name = "app_settings")

/**
 * Serializes update() calls so each one reads the snapshot left by the previous one.
 */
private val appSettingsUpdateLock = Mutex()

class AppSettingsRepository(private val context: Context) {
    // Emits a complete AppSettings each time the stored preferences change. Ranged numbers are
    // clamped on read, e.g. a stored reconnect count of 35 reads as 20, a master volume of -0.5
    // reads as 0, and a row height of 10 reads as 24. The stored value stays out of range only
    // until the next update, which writes back the clamped value it read.
    val settings: Flow<AppSettings> = context.appSettingsDataStore.data.map { prefs ->
        val normalizedEndpoint = prefs.repairLastEndpoint()
        // When no mic mode string is stored, it is derived from the older PTT and VAD flags, which
        // default to push-to-talk on and voice activation off. Blank string settings fall back to
        // fixed ids such as "default", "system" and "auto", so no caller sees an empty id.
        AppSettings(
            defaultMicMode = prefs[Keys.MIC_MODE] ?: AppSettings.micModeFromLegacy(
                prefs[Keys.PTT] ?: true, prefs[Keys.VAD] ?: false,
            ),
            pttOverlayEnabled = prefs[Keys.PTT_OVERLAY] ?: false,
            pttButtonEnabled = prefs[Keys.PTT_BUTTON] ?: true,
            pttOverlayXDp = prefs[Keys.PTT_OVERLAY_X] ?: -1f,
            pttOverlayYDp = prefs[Keys.PTT_OVERLAY_Y] ?: -1f,
            cameraOverlayXDp = prefs[Keys.CAMERA_OVERLAY_X] ?: -1f,
            cameraOverlayYDp = prefs[Keys.CAMERA_OVERLAY_Y] ?: -1f,
            agcEnabled = prefs[Keys.AGC] ?: true,
            handsFree = prefs[Keys.HANDS_FREE] ?: true,
            useBluetooth = prefs[Keys.BLUETOOTH] ?: false,
            masterVolume = (prefs[Keys.MASTER_VOLUME] ?: 1f).coerceIn(0f, 2f),
            setAwayOnCall = prefs[Keys.AWAY_ON_CALL] ?: true,
            awayMessage = prefs[Keys.AWAY_MESSAGE] ?: "",
            reconnectAttempts = (prefs[Keys.RECONNECT] ?: 10).coerceIn(0, 20),
            leaveMessage = prefs[Keys.LEAVE_MESSAGE] ?: "",
            channelRowHeightDp = (prefs[Keys.CHANNEL_HEIGHT] ?: 32).coerceIn(24, 72),
            clientRowHeightDp = (prefs[Keys.CLIENT_HEIGHT] ?: 28).coerceIn(20, 64),
            longClickOnClient = prefs[Keys.LONG_CLICK_CLIENT] ?: true,
            showHorizontalLines = prefs[Keys.HORIZONTAL_LINES] ?: false,
            showCountryFlags = prefs[Keys.COUNTRY_FLAGS] ?: true,
            useProximitySensor = prefs[Keys.PROXIMITY] ?: false,
            fullscreenMode = prefs[Keys.FULLSCREEN] ?: false,
            keepScreenOn = prefs[Keys.KEEP_SCREEN_ON] ?: false,
            notificationBarIcon = prefs[Keys.NOTIF_BAR] ?: false,
            enableDebugLog = prefs[Keys.DEBUG_LOG] ?: true,
            autoSendCrashReports = prefs[Keys.AUTO_CRASH_REPORTS] ?: true,
            autoUpdateNickname = prefs[Keys.AUTO_NICK] ?: true,
            autoCheckAppUpdates = prefs[Keys.AUTO_APP_UPDATES] ?: true,
            sendAnonymousMetrics = prefs[Keys.METRICS] ?: false,
            vibrationEnabled = prefs[Keys.VIBRATION] ?: true,
            avatarLimitKb = (prefs[Keys.AVATAR_LIMIT] ?: 128).coerceIn(0, 2048),
            vadThresholdPercent = (prefs[Keys.VAD_THRESHOLD] ?: 32).coerceIn(5, 95),
            soundPackId = (prefs[Keys.SOUND_PACK] ?: "").ifBlank { "default" },
            pttKeyCode = prefs[Keys.PTT_CODE] ?: 24,
            pttKeyLabel = HardwareKeyLabels.storedLabel(prefs[Keys.PTT_CODE] ?: 24, prefs[Keys.PTT_LABEL]),
            muteKeyCode = prefs[Keys.MUTE_CODE] ?: 25,
            muteKeyLabel = HardwareKeyLabels.storedLabel(prefs[Keys.MUTE_CODE] ?: 25, prefs[Keys.MUTE_LABEL]),
            lastHost = normalizedEndpoint.host,
            lastPort = normalizedEndpoint.port.toString(),
            lastExplicitPort = normalizedEndpoint.explicitPort,
            lastNickname = (prefs[Keys.LAST_NICK] ?: "").ifBlank { "ChatClient Android" },
            appLanguage = (prefs[Keys.LANGUAGE] ?: "").ifBlank { "system" },
            uiDesignId = AppSettings.normalizedUiDesignId(prefs[Keys.UI_DESIGN] ?: ""),
            screenOrientation = (prefs[Keys.ORIENTATION] ?: "").ifBlank { "auto" },
            whisperIncomingMuted = prefs[Keys.WHISPER_MUTED] ?: false,
            suppressJoinWarnings = prefs[Keys.SUPPRESS_JOIN] ?: false,
            suppressDisconnectConfirm = prefs[Keys.SUPPRESS_DISCONNECT] ?: false,
            serverSwitchEnabled = prefs[Keys.SERVER_SWITCH] ?: true,
            serverRightsEnabled = prefs[Keys.SERVER_RIGHTS] ?: true,
            permissionEditorEnabled = prefs[Keys.PERMISSION_EDITOR] ?: true,
            banListEnabled = prefs[Keys.BAN_LIST] ?: true,
            screenShareEnabled = prefs[Keys.SCREEN_SHARE] ?: true,
            webcamEnabled = prefs[Keys.WEBCAM] ?: true,
            cameraPreferFront = prefs[Keys.CAMERA_PREFER_FRONT] ?: true,
            cameraQualityId = (prefs[Keys.CAMERA_QUALITY] ?: "").ifBlank { "auto" },
            cameraBitrateId = (prefs[Keys.CAMERA_BITRATE] ?: "").ifBlank { "auto" },
            thirdPartySoftwareEnabled = prefs[Keys.THIRD_PARTY_SOFTWARE] ?: false,
            // The stored Android Auto flag only counts once the setup marker
            // has been written; until then the entry is shown.
            androidAutoEnabled = if (prefs[Keys.ANDROID_AUTO_SETUP_V2] == true) {
                // With the marker set, a missing flag still reads as enabled.
                prefs[Keys.ANDROID_AUTO] ?: true
            } else {
                true
            },
        )
    }

    // Blocks the calling thread until the first mapped snapshot is read, with the same defaults
    // and clamping as the flow.
    fun currentBlocking(): AppSettings = runBlocking { settings.first() }

    // The lock is held across both the read and the edit. Two concurrent callers therefore each
    // transform the result of the other, and neither works on the same stale snapshot. The
    // transform sees the defaulted, clamped view, never raw preferences.
    suspend fun update(transform: (AppSettings) -> AppSettings): Unit = appSettingsUpdateLock.withLock {
        val updated = transform(settings.first())
        // Every key is written, not just changed ones, so any key that had only read as its
        // default is stored explicitly from this call on.
        context.appSettingsDataStore.edit { prefs ->
            prefs[Keys.MIC_MODE] = updated.defaultMicMode
            // The legacy push-to-talk flag is rewritten from the derived value next to the mic
            // mode, so both forms stay consistent.
            prefs[Keys.PTT] = updated.pushToTalkEnabled
            prefs[Keys.PTT_OVERLAY] = updated.pttOverlayEnabled
            prefs[Keys.PTT_BUTTON] = updated.pttButtonEnabled
            prefs[Keys.PTT_OVERLAY_X] = updated.pttOverlayXDp
            prefs[Keys.PTT_OVERLAY_Y] = updated.pttOverlayYDp
            prefs[Keys.CAMERA_OVERLAY_X] = updated.cameraOverlayXDp
            prefs[Keys.CAMERA_OVERLAY_Y] = updated.cameraOverlayYDp
            // The legacy voice activation flag is rewritten the same way.
            prefs[Keys.VAD] = updated.voiceActivationEnabled
            prefs[Keys.AGC] = updated.agcEnabled
            prefs[Keys.HANDS_FREE] = updated.handsFree
            prefs[Keys.BLUETOOTH] = updated.useBluetooth
            prefs[Keys.MASTER_VOLUME] = updated.masterVolume
            prefs[Keys.AWAY_ON_CALL] = updated.setAwayOnCall
            prefs[Keys.AWAY_MESSAGE] = updated.awayMessage
            prefs[Keys.RECONNECT] = updated.reconnectAttempts
            prefs[Keys.LEAVE_MESSAGE] = updated.leaveMessage
            prefs[Keys.CHANNEL_HEIGHT] = updated.channelRowHeightDp
            prefs[Keys.CLIENT_HEIGHT] = updated.clientRowHeightDp
            prefs[Keys.LONG_CLICK_CLIENT] = updated.longClickOnClient
            prefs[Keys.HORIZONTAL_LINES] = updated.showHorizontalLines
            prefs[Keys.COUNTRY_FLAGS] = updated.showCountryFlags
            prefs[Keys.PROXIMITY] = updated.useProximitySensor
            prefs[Keys.FULLSCREEN] = updated.fullscreenMode
            prefs[Keys.KEEP_SCREEN_ON] = updated.keepScreenOn
            prefs[Keys.NOTIF_BAR] = updated.notificationBarIcon
            prefs[Keys.DEBUG_LOG] = updated.enableDebugLog
            prefs[Keys.AUTO_CRASH_REPORTS] = updated.autoSendCrashReports
            prefs[Keys.AUTO_NICK] = updated.autoUpdateNickname
            prefs[Keys.AUTO_APP_UPDATES] = updated.autoCheckAppUpdates
            prefs[Keys.METRICS] = updated.sendAnonymousMetrics
            prefs[Keys.VIBRATION] = updated.vibrationEnabled
            prefs[Keys.AVATAR_LIMIT] = updated.avatarLimitKb
            prefs[Keys.VAD_THRESHOLD] = updated.vadThresholdPercent
            prefs[Keys.SOUND_PACK] = updated.soundPackId
            prefs[Keys.PTT_CODE] = updated.pttKeyCode
            prefs[Keys.PTT_LABEL] = updated.pttKeyLabel
            prefs[Keys.MUTE_CODE] = updated.muteKeyCode
            prefs[Keys.MUTE_LABEL] = updated.muteKeyLabel
            // The endpoint is repaired again before storing. A port string that does not parse,
            // e.g. "abc", is replaced by DEFAULT_TS3_PORT before the repair.
            val normalizedEndpoint = repairPersistedEndpoint(
                host = updated.lastHost,
                port = updated.lastPort.toIntOrNull() ?: DEFAULT_TS3_PORT,
                explicitPort = updated.lastExplicitPort,
            )
            prefs[Keys.LAST_HOST] = normalizedEndpoint.host
            // The port is kept as text, and the read side parses it back the same way.
            prefs[Keys.LAST_PORT] = normalizedEndpoint.port.toString()
            prefs[Keys.LAST_EXPLICIT_PORT] = normalizedEndpoint.explicitPort
            prefs[Keys.LAST_NICK] = updated.lastNickname
            prefs[Keys.LANGUAGE] = updated.appLanguage
            // The design id is normalized on write as well as on read, so what is stored matches
            // what the flow emits.
            prefs[Keys.UI_DESIGN] = AppSettings.normalizedUiDesignId(updated.uiDesignId)
            prefs[Keys.ORIENTATION] = updated.screenOrientation
            prefs[Keys.WHISPER_MUTED] = updated.whisperIncomingMuted
            prefs[Keys.SUPPRESS_JOIN] = updated.suppressJoinWarnings
            prefs[Keys.SUPPRESS_DISCONNECT] = updated.suppressDisconnectConfirm
            prefs[Keys.SERVER_SWITCH] = updated.serverSwitchEnabled
            prefs[Keys.SERVER_RIGHTS] = updated.serverRightsEnabled
            prefs[Keys.PERMISSION_EDITOR] = updated.permissionEditorEnabled
            prefs[Keys.BAN_LIST] = updated.banListEnabled
            prefs[Keys.SCREEN_SHARE] = updated.screenShareEnabled
            prefs[Keys.WEBCAM] = updated.webcamEnabled
            prefs[Keys.CAMERA_PREFER_FRONT] = updated.cameraPreferFront
            prefs[Keys.CAMERA_QUALITY] = updated.cameraQualityId
            prefs[Keys.CAMERA_BITRATE] = updated.cameraBitrateId
            prefs[Keys.THIRD_PARTY_SOFTWARE] = updated.thirdPartySoftwareEnabled
            prefs[Keys.ANDROID_AUTO] = updated.androidAutoEnabled
            // Because every save writes the marker, the stored Android Auto flag is read as is
            // after the first update.
            prefs[Keys.ANDROID_AUTO_SETUP_V2] = true
        }
    }

    /**
     * Enables Android Auto once and writes the setup marker, unless the
     * marker is already present.
     */
    suspend fun migrateAndroidAutoVisibility() {
        // The check and the writes happen inside one edit, so they form a single read-modify-write
        // on the store.
        context.appSettingsDataStore.edit { prefs ->
            // Migration already ran; the stored setting is kept.
            if (prefs[Keys.ANDROID_AUTO_SETUP_V2] == true) return@edit
            // Reached only while the marker is unset: the flag is forced on, whatever was stored
            // before.
            prefs[Keys.ANDROID_AUTO] = true
            prefs[Keys.ANDROID_AUTO_SETUP_V2] = true
        }
    }

    // A missing or blank host and port fall back to built-in defaults. A port string that still
    // does not parse, e.g. "99x", becomes DEFAULT_TS3_PORT, and a missing explicit-port flag
    // counts as false.
    private fun Preferences.repairLastEndpoint(): ParsedServerAddress = repairPersistedEndpoint(
        host = this[Keys.LAST_HOST].orEmpty().ifBlank { "ts.voicechat.example" },
        port = this[Keys.LAST_PORT].orEmpty().ifBlank { "9987" }.toIntOrNull() ?: DEFAULT_TS3_PORT,
        explicitPort = this[Keys.LAST_EXPLICIT_PORT] ?: false,
    )

    // Goes through update, so it waits for any other save and rewrites every key, not only the two
    // confirmation flags.
    suspend fun resetConfirmations() {
        update {
            it.copy(
                suppressJoinWarnings = false,
                suppressDisconnectConfirm = false,
            )
        }
    }

    // These are the stored key names. Renaming one leaves the old value unread, so the setting
    // reads as its default until the next save.
    private object Keys {
        val MIC_MODE = stringPreferencesKey("default_mic_mode")
        /**
         * Legacy flags, still read only to derive the mic mode when MIC_MODE is absent.
         */
        val PTT = booleanPreferencesKey("ptt_enabled")
        val PTT_OVERLAY = booleanPreferencesKey("ptt_overlay")
        val PTT_BUTTON = booleanPreferencesKey("ptt_button_enabled")
        val PTT_OVERLAY_X = floatPreferencesKey("ptt_overlay_x_dp")
        val PTT_OVERLAY_Y = floatPreferencesKey("ptt_overlay_y_dp")
        val CAMERA_OVERLAY_X = floatPreferencesKey("camera_overlay_x_dp")
        val CAMERA_OVERLAY_Y = floatPreferencesKey("camera_overlay_y_dp")
        val VAD = booleanPreferencesKey("vad_enabled")
        val AGC = booleanPreferencesKey("agc_enabled")
        val HANDS_FREE = booleanPreferencesKey("hands_free")
        val BLUETOOTH = booleanPreferencesKey("use_bluetooth")
        val MASTER_VOLUME = floatPreferencesKey("master_volume")
        val AWAY_ON_CALL = booleanPreferencesKey("away_on_call")
        val AWAY_MESSAGE = stringPreferencesKey("away_message")
        val RECONNECT = intPreferencesKey("reconnect_attempts")
        val LEAVE_MESSAGE = stringPreferencesKey("leave_message")
        val CHANNEL_HEIGHT = intPreferencesKey("channel_height_dp")
        val CLIENT_HEIGHT = intPreferencesKey("client_height_dp")
        val LONG_CLICK_CLIENT = booleanPreferencesKey("long_click_client")
        val HORIZONTAL_LINES = booleanPreferencesKey("horizontal_lines")
        val COUNTRY_FLAGS = booleanPreferencesKey("country_flags")
        val PROXIMITY = booleanPreferencesKey("proximity_sensor")
        val FULLSCREEN = booleanPreferencesKey("fullscreen")
        val KEEP_SCREEN_ON = booleanPreferencesKey("keep_screen_on")
        val NOTIF_BAR = booleanPreferencesKey("notification_bar")
        val DEBUG_LOG = booleanPreferencesKey("debug_log")
        val AUTO_CRASH_REPORTS = booleanPreferencesKey("auto_crash_reports")
        val AUTO_NICK = booleanPreferencesKey("auto_update_nick")
        val AUTO_APP_UPDATES = booleanPreferencesKey("auto_check_app_updates")
        val METRICS = booleanPreferencesKey("anonymous_metrics")
        val VIBRATION = booleanPreferencesKey("vibration")
        val AVATAR_LIMIT = intPreferencesKey("avatar_limit_kb")
        val VAD_THRESHOLD = intPreferencesKey("vad_threshold_percent")
        val SOUND_PACK = stringPreferencesKey("sound_pack_id")
        val PTT_CODE = intPreferencesKey("ptt_key_code")
        val PTT_LABEL = stringPreferencesKey("ptt_key_label")
        val MUTE_CODE = intPreferencesKey("mute_key_code")
        val MUTE_LABEL = stringPreferencesKey("mute_key_label")
        val LAST_HOST = stringPreferencesKey("last_host")
        /**
         * Held as a string key, unlike the other numeric settings, which use int or float keys.
         */
        val LAST_PORT = stringPreferencesKey("last_port")
        val LAST_EXPLICIT_PORT = booleanPreferencesKey("last_explicit_port")
        val LAST_NICK = stringPreferencesKey("last_nickname")
        val LANGUAGE = stringPreferencesKey("app_language")
        val UI_DESIGN = stringPreferencesKey("ui_design_id")
        val ORIENTATION = stringPreferencesKey("screen_orientation")
        val WHISPER_MUTED = booleanPreferencesKey("whisper_incoming_muted")
        val SUPPRESS_JOIN = booleanPreferencesKey("suppress_join_warnings")
        val SUPPRESS_DISCONNECT = booleanPreferencesKey("suppress_disconnect_confirm")
        val SERVER_SWITCH = booleanPreferencesKey("server_switch_enabled")
        val SERVER_RIGHTS = booleanPreferencesKey("server_rights_enabled")
        val PERMISSION_EDITOR = booleanPreferencesKey("permission_editor_enabled")
        val BAN_LIST = booleanPreferencesKey("ban_list_enabled")
        val SCREEN_SHARE = booleanPreferencesKey("screen_share_enabled")
        val WEBCAM = booleanPreferencesKey("webcam_enabled")
        val CAMERA_PREFER_FRONT = booleanPreferencesKey("camera_prefer_front")
        val CAMERA_QUALITY = stringPreferencesKey("camera_quality_id")
        val CAMERA_BITRATE = stringPreferencesKey("camera_bitrate_id")
        val THIRD_PARTY_SOFTWARE = booleanPreferencesKey("third_party_software")
        val ANDROID_AUTO = booleanPreferencesKey("android_auto_enabled")
        /**
         * Setup marker: once true, the stored ANDROID_AUTO value is used instead of the forced
         * default.
         */
        val ANDROID_AUTO_SETUP_V2 = booleanPreferencesKey("android_auto_setup_v2")
    }
}
