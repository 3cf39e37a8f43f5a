/*
 * Gives short vibration and sound cues for connection, push-to-talk and chat events, according to
 * the user's settings. The connect, disconnect and push-to-talk handlers first vibrate for 60, 80
 * and 25 ms, when vibration is enabled, and then ask SoundPackPlayer for the active pack's sound.
 * The message and generic event handlers only play sound.
 */
package io.github.belnenor.app.settings

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

object AppFeedback {
    fun vibrate(context: Context, enabled: Boolean, durationMs: Long = 40L) {
        if (!enabled) return
        // From API 31 (S) the vibrator comes from VibratorManager, and on older releases straight
        // from the Vibrator service; if either lookup yields null, the call ends silently.
        val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val manager = context.getSystemService(VibratorManager::class.java)
            manager?.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            context.getSystemService(Vibrator::class.java)
        } ?: return
        // Devices without vibration hardware get no haptic cue and no error.
        if (!vibrator.hasVibrator()) return
        // DEFAULT_AMPLITUDE leaves the strength to the device; only the duration varies between
        // events.
        vibrator.vibrate(VibrationEffect.createOneShot(durationMs, VibrationEffect.DEFAULT_AMPLITUDE))
    }

    fun onConnected(context: Context, settings: AppSettings) {
        vibrate(context, settings.vibrationEnabled, durationMs = 60L)
        SoundPackPlayer.playConnect(context, settings.soundPackId)
    }

    fun onDisconnected(context: Context, settings: AppSettings, reasonId: Int? = null) {
        vibrate(context, settings.vibrationEnabled, durationMs = 80L)
        SoundPackPlayer.playDisconnect(context, settings.soundPackId, reasonId = reasonId)
    }

    fun onPushToTalkPress(context: Context, settings: AppSettings) {
        vibrate(context, settings.vibrationEnabled, durationMs = 25L)
        SoundPackPlayer.playPttPress(context, settings.soundPackId)
    }

    /**
     * Unlike the named handlers, generic events never vibrate, whatever the vibration setting.
     */
    fun playEvent(context: Context, settings: AppSettings, soundKey: String) {
        SoundPackPlayer.playSound(context, soundKey, settings.soundPackId)
    }

    /** Plays the message-send sound of the active pack. */
    fun onMessageSend(context: Context, settings: AppSettings) {
        SoundPackPlayer.playMessageSend(context, settings.soundPackId)
    }

    /** Plays the message-received sound of the active pack. */
    fun onMessageReceived(context: Context, settings: AppSettings) {
        SoundPackPlayer.playMessageReceived(context, settings.soundPackId)
    }
}
