/*
 * Maps Android key codes to display labels and decides which physical keys may be bound to
 * push-to-talk and mute in AppSettings. A code of 0 or below, or a system navigation key, counts
 * as unassigned everywhere. The assign functions return new settings copies and swap the two
 * bindings when one key would otherwise hold both.
 */
package io.github.belnenor.app.settings

import android.view.KeyEvent

/**
 * Human-readable labels for common Android key codes ([KeyEvent.getKeyCode]).
 * Used to record which physical button triggers push-to-talk or mute.
 */
object HardwareKeyLabels {
    /**
     * Stored in settings when nothing is bound; label gives it an empty string and isAssignable
     * rejects it along with every other non-positive code.
     */
    const val UNASSIGNED = 0

    /** Key codes offered as presets in settings, starting with [UNASSIGNED]. */
    val presets: List<Int> = listOf(
        UNASSIGNED,
        KeyEvent.KEYCODE_VOLUME_UP,
        KeyEvent.KEYCODE_VOLUME_DOWN,
        KeyEvent.KEYCODE_VOLUME_MUTE,
        KeyEvent.KEYCODE_HEADSETHOOK,
        KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
        KeyEvent.KEYCODE_CAMERA,
    )

    /**
     * Known codes get fixed names; any other code falls back to its platform constant name, so
     * KEYCODE_DPAD_CENTER becomes DPAD CENTER.
     */
    fun label(keyCode: Int): String = when (keyCode) {
        UNASSIGNED -> ""
        KeyEvent.KEYCODE_VOLUME_UP -> "Volume Up"
        KeyEvent.KEYCODE_VOLUME_DOWN -> "Volume Down"
        KeyEvent.KEYCODE_VOLUME_MUTE -> "Volume Mute"
        KeyEvent.KEYCODE_HEADSETHOOK -> "Headset Hook"
        KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> "Media Play/Pause"
        KeyEvent.KEYCODE_MEDIA_STOP -> "Media Stop"
        KeyEvent.KEYCODE_MEDIA_NEXT -> "Media Next"
        KeyEvent.KEYCODE_MEDIA_PREVIOUS -> "Media Previous"
        KeyEvent.KEYCODE_CAMERA -> "Camera"
        KeyEvent.KEYCODE_FOCUS -> "Focus"
        KeyEvent.KEYCODE_SEARCH -> "Search"
        KeyEvent.KEYCODE_ENTER -> "Enter"
        KeyEvent.KEYCODE_SPACE -> "Space"
        KeyEvent.KEYCODE_TAB -> "Tab"
        KeyEvent.KEYCODE_BUTTON_A -> "A"
        KeyEvent.KEYCODE_BUTTON_B -> "B"
        KeyEvent.KEYCODE_BUTTON_X -> "X"
        KeyEvent.KEYCODE_BUTTON_Y -> "Y"
        KeyEvent.KEYCODE_BUTTON_L1 -> "L1"
        KeyEvent.KEYCODE_BUTTON_R1 -> "R1"
        KeyEvent.KEYCODE_BUTTON_L2 -> "L2"
        KeyEvent.KEYCODE_BUTTON_R2 -> "R2"
        else -> KeyEvent.keyCodeToString(keyCode)
            .removePrefix("KEYCODE_")
            .replace('_', ' ')
    }

    /**
     * Non-positive codes and the Back, Home, Menu and App Switch keys are refused; every other
     * positive code may be bound.
     */
    fun isAssignable(keyCode: Int): Boolean {
        if (keyCode == UNASSIGNED || keyCode <= 0) return false
        return when (keyCode) {
            KeyEvent.KEYCODE_BACK,
            KeyEvent.KEYCODE_HOME,
            KeyEvent.KEYCODE_MENU,
            KeyEvent.KEYCODE_APP_SWITCH,
            -> false
            else -> true
        }
    }

    /**
     * Same test as isAssignable, so a stored code that is now refused reads as unassigned.
     */
    fun isAssigned(keyCode: Int): Boolean = isAssignable(keyCode)

    /**
     * A non-blank stored label wins; a null or blank one falls back to label(keyCode).
     */
    fun storedLabel(keyCode: Int, stored: String?): String {
        if (!isAssigned(keyCode)) return ""
        return stored?.takeIf { it.isNotBlank() } ?: label(keyCode)
    }

    /** The assigned PTT key, or a headset hook / play-pause press, counts as push-to-talk. */
    fun isPushToTalkKey(keyCode: Int, settings: AppSettings): Boolean =
        (isAssigned(settings.pttKeyCode) && keyCode == settings.pttKeyCode) ||
            keyCode == KeyEvent.KEYCODE_HEADSETHOOK ||
            keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE

    /**
     * Mute has no built-in fallback keys. Because headset hook and play-pause always count as
     * push-to-talk, binding one of them to mute makes both checks true for that key.
     */
    fun isMuteKey(keyCode: Int, settings: AppSettings): Boolean =
        isAssigned(settings.muteKeyCode) && keyCode == settings.muteKeyCode

    /** Assigns the PTT key; if it was the mute key, mute takes over the previous PTT key. */
    fun assignPtt(settings: AppSettings, keyCode: Int, label: String = storedLabel(keyCode, null)): AppSettings {
        // An unassignable code clears this binding and its label.
        if (!isAssigned(keyCode)) return settings.copy(pttKeyCode = UNASSIGNED, pttKeyLabel = "")
        // Example: PTT on Volume Up, mute on Volume Down; assigning Volume Down to PTT moves mute
        // to Volume Up with PTT's old label. If PTT was unassigned, mute becomes unassigned.
        val withoutConflict = if (settings.muteKeyCode == keyCode) {
            settings.copy(muteKeyCode = settings.pttKeyCode, muteKeyLabel = settings.pttKeyLabel)
        } else {
            settings
        }
        return withoutConflict.copy(pttKeyCode = keyCode, pttKeyLabel = label)
    }

    /** Assigns the mute key; if it was the PTT key, PTT takes over the previous mute key. */
    fun assignMute(settings: AppSettings, keyCode: Int, label: String = storedLabel(keyCode, null)): AppSettings {
        if (!isAssigned(keyCode)) return settings.copy(muteKeyCode = UNASSIGNED, muteKeyLabel = "")
        // The old mute label travels with its code, so a custom label stays with its key.
        val withoutConflict = if (settings.pttKeyCode == keyCode) {
            settings.copy(pttKeyCode = settings.muteKeyCode, pttKeyLabel = settings.muteKeyLabel)
        } else {
            settings
        }
        return withoutConflict.copy(muteKeyCode = keyCode, muteKeyLabel = label)
    }
}
