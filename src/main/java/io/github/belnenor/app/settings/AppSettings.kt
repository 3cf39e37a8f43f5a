/*
 * Holds the app's user preferences as one immutable value with defaults, and converts the stored
 * microphone-mode string to and from MicrophoneMode. The mode is kept as a string id:
 * defaultMicrophoneMode decodes it, and the two boolean views and the two withX toggles are built
 * on that decoding. The toggles return new instances through copy and never change this one.
 * Companion helpers turn legacy boolean flags and older UI design ids into current ids.
 */
package io.github.belnenor.app.settings

import android.view.KeyEvent
import io.github.belnenor.app.service.MicrophoneMode

data class AppSettings(
    val defaultMicMode: String = MODE_PUSH_TO_TALK,
    val pttOverlayEnabled: Boolean = false,
    val pttButtonEnabled: Boolean = true,
    val pttOverlayXDp: Float = -1f,
    val pttOverlayYDp: Float = -1f,
    val cameraOverlayXDp: Float = -1f,
    val cameraOverlayYDp: Float = -1f,
    val agcEnabled: Boolean = true,
    val handsFree: Boolean = true,
    val useBluetooth: Boolean = false,
    val masterVolume: Float = 1f,
    val setAwayOnCall: Boolean = true,
    val awayMessage: String = "",
    val reconnectAttempts: Int = 10,
    val leaveMessage: String = "",
    val channelRowHeightDp: Int = 32,
    val clientRowHeightDp: Int = 28,
    val longClickOnClient: Boolean = true,
    val showHorizontalLines: Boolean = false,
    val showCountryFlags: Boolean = true,
    val useProximitySensor: Boolean = false,
    val fullscreenMode: Boolean = false,
    val keepScreenOn: Boolean = false,
    val notificationBarIcon: Boolean = false,
    val enableDebugLog: Boolean = true,
    val autoSendCrashReports: Boolean = true,
    val autoUpdateNickname: Boolean = true,
    val autoCheckAppUpdates: Boolean = true,
    val sendAnonymousMetrics: Boolean = false,
    val vibrationEnabled: Boolean = true,
    val avatarLimitKb: Int = 128,
    val vadThresholdPercent: Int = 32,
    val soundPackId: String = SOUND_PACK_DEFAULT,
    val pttKeyCode: Int = KeyEvent.KEYCODE_VOLUME_UP,
    val pttKeyLabel: String = "Volume Up",
    val muteKeyCode: Int = KeyEvent.KEYCODE_VOLUME_DOWN,
    val muteKeyLabel: String = "Volume Down",
    val lastHost: String = "voice.example",
    val lastPort: String = "9987",
    val lastExplicitPort: Boolean = false,
    val lastNickname: String = "Mobile User",
    val appLanguage: String = "system",
    val uiDesignId: String = UI_DESIGN_NORMAL,
    val screenOrientation: String = "auto",
    val whisperIncomingMuted: Boolean = false,
    val suppressJoinWarnings: Boolean = false,
    val suppressDisconnectConfirm: Boolean = false,
    val serverSwitchEnabled: Boolean = true,
    val serverRightsEnabled: Boolean = true,
    val permissionEditorEnabled: Boolean = true,
    val banListEnabled: Boolean = true,
    val screenShareEnabled: Boolean = true,
    val webcamEnabled: Boolean = true,
    val cameraPreferFront: Boolean = true,
    val cameraQualityId: String = "auto",
    val cameraBitrateId: String = "auto",
    val thirdPartySoftwareEnabled: Boolean = false,
    val androidAutoEnabled: Boolean = true
) {
    // The match is exact and case-sensitive, so an empty string, "PTT" or any other unknown id
    // falls back to push-to-talk rather than failing.
    fun defaultMicrophoneMode(): MicrophoneMode = when (defaultMicMode) {
        MODE_PUSH_TO_TALK -> MicrophoneMode.PUSH_TO_TALK
        MODE_VOICE_ACTIVATION -> MicrophoneMode.VOICE_ACTIVATION
        MODE_CONTINUOUS -> MicrophoneMode.CONTINUOUS
        MODE_OFF -> MicrophoneMode.OFF
        else -> MicrophoneMode.PUSH_TO_TALK
    }

    // Both views read the same decoded mode, so at most one of them is true, and both are false
    // for continuous or off.
    val pushToTalkEnabled: Boolean
        get() = defaultMicrophoneMode() == MicrophoneMode.PUSH_TO_TALK

    val voiceActivationEnabled: Boolean
        get() = defaultMicrophoneMode() == MicrophoneMode.VOICE_ACTIVATION

    // Enabling always switches to push-to-talk. Disabling changes the mode only when push-to-talk
    // is the current id, falling back to continuous; with "off" it returns this unchanged. An
    // unknown id decodes as push-to-talk but is also left as is here, because this check compares
    // the raw string.
    fun withPushToTalkEnabled(enabled: Boolean): AppSettings =
        if (enabled) copy(defaultMicMode = MODE_PUSH_TO_TALK)
        else if (defaultMicMode == MODE_PUSH_TO_TALK) copy(defaultMicMode = MODE_CONTINUOUS)
        else this

    // This mirrors withPushToTalkEnabled: enabling replaces any current mode, including off, and
    // disabling only leaves voice activation for continuous.
    fun withVoiceActivationEnabled(enabled: Boolean): AppSettings =
        if (enabled) copy(defaultMicMode = MODE_VOICE_ACTIVATION)
        else if (defaultMicMode == MODE_VOICE_ACTIVATION) copy(defaultMicMode = MODE_CONTINUOUS)
        else this

    companion object {
        const val SOUND_PACK_DEFAULT = "default"
        const val SOUND_PACK_MALE = "default_male"
        const val SOUND_PACK_MINIMAL = "minimal"

        /**
         * Of these, only normal, ts3 and ts6 can come out of normalizedUiDesignId.
         */
        const val UI_DESIGN_NORMAL = "normal"
        const val UI_DESIGN_CLASSIC = "classic"
        const val UI_DESIGN_OCEAN = "ocean"
        const val UI_DESIGN_NIGHT = "night"
        const val UI_DESIGN_TS3 = "ts3"
        const val UI_DESIGN_TS6 = "ts6"

        /**
         * defaultMicMode stores these ids; defaultMicrophoneMode and micModeId translate between
         * them and the enum.
         */
        const val MODE_PUSH_TO_TALK = "push_to_talk"
        const val MODE_VOICE_ACTIVATION = "voice_activation"
        const val MODE_CONTINUOUS = "continuous"
        const val MODE_OFF = "off"

        /**
         * Push-to-talk wins when both flags are set, so (true, true) gives push_to_talk and
         * (false, false) gives continuous; this never yields off.
         */
        fun micModeFromLegacy(ptt: Boolean, vad: Boolean): String = when {
            ptt -> MODE_PUSH_TO_TALK
            vad -> MODE_VOICE_ACTIVATION
            else -> MODE_CONTINUOUS
        }

        /**
         * The when covers all four enum values, and each result decodes back to the same mode
         * through defaultMicrophoneMode.
         */
        fun micModeId(mode: MicrophoneMode): String = when (mode) {
            MicrophoneMode.PUSH_TO_TALK -> MODE_PUSH_TO_TALK
            MicrophoneMode.VOICE_ACTIVATION -> MODE_VOICE_ACTIVATION
            MicrophoneMode.CONTINUOUS -> MODE_CONTINUOUS
            MicrophoneMode.OFF -> MODE_OFF
        }

        // Older design ids are folded into normal, ts3 or ts6.
        fun normalizedUiDesignId(raw: String): String =
            when (raw.trim().lowercase()) {
                // The input is trimmed and lowercased first, so " Ocean " maps to ts6; an empty or
                // unrecognized value maps to normal.
                UI_DESIGN_NORMAL -> UI_DESIGN_NORMAL
                UI_DESIGN_CLASSIC -> UI_DESIGN_NORMAL
                UI_DESIGN_TS3 -> UI_DESIGN_TS3
                UI_DESIGN_OCEAN -> UI_DESIGN_TS6
                UI_DESIGN_NIGHT -> UI_DESIGN_TS3
                UI_DESIGN_TS6 -> UI_DESIGN_TS6
                else -> UI_DESIGN_NORMAL
            }
    }
}
