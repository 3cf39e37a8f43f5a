/*
 * Applies a user's display and device settings to a host Activity and turns sensor, call-state and
 * key events into calls on a host-supplied Callbacks object. apply pushes fullscreen,
 * keep-screen-on and orientation straight to the window. It also registers or unregisters the
 * proximity and call-state listeners, each guarded by a flag so that repeated calls change
 * nothing. release must run when the host is done so that both listeners are removed. Key events
 * enter through dispatchKeyEvent, which either feeds an active key capture or routes presses to
 * push-to-talk and mute. The companion writes a diagnostic report to the cache directory and
 * builds a share Intent for it.
 */
package io.github.belnenor.app.settings

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import android.telephony.PhoneStateListener
import android.telephony.TelephonyCallback
import android.telephony.TelephonyManager
import android.util.Log
import android.view.KeyEvent
import android.view.WindowManager
import androidx.annotation.RequiresApi
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import io.github.belnenor.app.diagnostics.CrashReporter
import io.github.belnenor.app.service.MicrophoneMode
import io.github.belnenor.protocol.ConnectionDiagnosticLog
import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Listener objects are created once per instance, so the exact objects registered earlier are the
 * ones passed to unregister calls later.
 */
class SettingsRuntime(
    private val activity: Activity,
    private val callbacks: Callbacks,
) {
    /**
     * The two hardware methods return whether the key was handled, and that value becomes the
     * consumed result of the key event.
     */
    interface Callbacks {
        fun isPlaybackMuted(): Boolean
        fun currentMicrophoneMode(): MicrophoneMode
        fun setPlaybackMuted(muted: Boolean)
        fun onProximityNear()
        fun onProximityFar()
        fun onPhoneCallStarted()
        fun onPhoneCallEnded()
        fun onHardwarePushToTalk(pressed: Boolean): Boolean
        fun onHardwareMuteToggle(): Boolean
    }

    /**
     * Either service may be null, and every use goes through a safe call, so a missing service
     * quietly skips registration.
     */
    private val sensorManager = activity.getSystemService(SensorManager::class.java)
    private val telephonyManager = activity.getSystemService(TelephonyManager::class.java)
    /**
     * These flags track what is actually registered, not what the settings ask for, so they stay
     * false when registration fails.
     */
    private var proximityRegistered = false
    private var phoneCallbackRegistered = false
    private var awayDueToPhoneCall = false

    private val proximityListener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            if (event.sensor.type != Sensor.TYPE_PROXIMITY) return
            // Near means the first reading is below the sensor's maximum range. For example, with
            // a maximum of 5.0, a reading of 0.0 is near and 5.0 is far. An empty values array
            // counts as far.
            val near = event.values.firstOrNull()?.let { it < event.sensor.maximumRange } == true
            if (near) callbacks.onProximityNear() else callbacks.onProximityFar()
        }

        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
    }

    /**
     * Used only below API level S, or when telephonyCallback is null.
     */
    private val legacyPhoneListener = object : PhoneStateListener() {
        @Deprecated("Deprecated in Java")
        override fun onCallStateChanged(state: Int, phoneNumber: String?) {
            handleCallState(state)
        }
    }

    @RequiresApi(Build.VERSION_CODES.S)
    private inner class CallStateCallback : TelephonyCallback(), TelephonyCallback.CallStateListener {
        override fun onCallStateChanged(state: Int) {
            handleCallState(state)
        }
    }

    /**
     * Built only on S and above and null otherwise, so the register and unregister branches also
     * check it for null.
     */
    @Suppress("DEPRECATION")
    private val telephonyCallback = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) CallStateCallback() else null

    /**
     * Safe to call on every settings change, because the last two steps return early when nothing
     * changes.
     */
    fun apply(settings: AppSettings) {
        applyFullscreen(settings.fullscreenMode)
        applyKeepScreenOn(settings.keepScreenOn)
        applyScreenOrientation(settings.screenOrientation)
        setProximityEnabled(settings.useProximitySensor)
        setAwayOnCallEnabled(settings.setAwayOnCall)
    }

    /**
     * Volatile because it is set from settings code and read during key dispatch, which may run on
     * another thread.
     */
    @Volatile
    private var keyCaptureListener: ((Int) -> Unit)? = null

    fun startKeyCapture(listener: (Int) -> Unit) {
        keyCaptureListener = listener
    }

    fun stopKeyCapture() {
        keyCaptureListener = null
    }

    fun dispatchKeyEvent(event: KeyEvent, settings: AppSettings): Boolean {
        // While key capture is active, hardware keys are captured instead of routed to PTT
        // or mute. Consume any assignable key, but leave the rest of the keyboard untouched.
        keyCaptureListener?.let { capture ->
            if (!HardwareKeyLabels.isAssignable(event.keyCode)) return false
            // Both down and up events of an assignable key are consumed, but only the first down
            // (repeatCount 0) is reported, so holding a key yields a single code. Capture stays
            // active until stopKeyCapture.
            if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
                capture(event.keyCode)
            }
            return true
        }
        return when (event.action) {
            KeyEvent.ACTION_DOWN -> handleKeyEvent(event, settings)
            KeyEvent.ACTION_UP -> handleKeyUp(event, settings)
            else -> false
        }
    }

    fun handleKeyEvent(event: KeyEvent, settings: AppSettings): Boolean {
        // Auto-repeat events are rejected so that holding a key sends one press.
        if (event.action != KeyEvent.ACTION_DOWN || event.repeatCount > 0) return false
        return when {
            // The configured pttKeyCode is ignored while push-to-talk is off, but other keys that
            // isPushToTalkKey matches still trigger it.
            HardwareKeyLabels.isPushToTalkKey(event.keyCode, settings) -> {
                // With push-to-talk disabled, the configured PTT key does not trigger push-to-talk.
                if (settings.pushToTalkEnabled || event.keyCode != settings.pttKeyCode) {
                    callbacks.onHardwarePushToTalk(true)
                } else {
                    false
                }
            }
            // Each fresh press toggles mute once, and the callback decides whether the event
            // counts as consumed.
            HardwareKeyLabels.isMuteKey(event.keyCode, settings) -> callbacks.onHardwareMuteToggle()
            else -> false
        }
    }

    fun handleKeyUp(event: KeyEvent, settings: AppSettings): Boolean {
        if (event.action != KeyEvent.ACTION_UP) return false
        // Uses the same condition as the down path, so a release is reported only for keys whose
        // press would have been. Short-circuiting means the callback is not called otherwise.
        return HardwareKeyLabels.isPushToTalkKey(event.keyCode, settings) &&
            (settings.pushToTalkEnabled || event.keyCode != settings.pttKeyCode) &&
            callbacks.onHardwarePushToTalk(false)
    }

    /**
     * Unregistering call state also clears awayDueToPhoneCall without calling onPhoneCallEnded.
     */
    fun release() {
        setProximityEnabled(false)
        setAwayOnCallEnabled(false)
    }

    private fun applyFullscreen(enabled: Boolean) {
        val window = activity.window
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        if (enabled) {
            // Enabling draws the content behind the system bars and hides them. A swipe shows them
            // only transiently. Disabling restores fitting and shows the bars again.
            WindowCompat.setDecorFitsSystemWindows(window, false)
            controller.hide(WindowInsetsCompat.Type.systemBars())
            controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        } else {
            WindowCompat.setDecorFitsSystemWindows(window, true)
            controller.show(WindowInsetsCompat.Type.systemBars())
        }
    }

    private fun applyKeepScreenOn(enabled: Boolean) {
        if (enabled) activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    private fun applyScreenOrientation(orientation: String) {
        // Any string other than the three known values, including an empty one, falls back to
        // UNSPECIFIED.
        activity.requestedOrientation = when (orientation) {
            "portrait" -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            "landscape" -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            "sensor" -> ActivityInfo.SCREEN_ORIENTATION_SENSOR
            else -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
    }

    private fun setProximityEnabled(enabled: Boolean) {
        // Returns early when the state already matches. When enabling fails for lack of a sensor,
        // the flag stays false, so a later call tries again.
        if (enabled == proximityRegistered) return
        val sensor = sensorManager?.getDefaultSensor(Sensor.TYPE_PROXIMITY)
        if (enabled && sensor != null) {
            sensorManager?.registerListener(proximityListener, sensor, SensorManager.SENSOR_DELAY_NORMAL)
            proximityRegistered = true
        } else if (proximityRegistered) {
            // Unregistering by listener alone removes it from every sensor it was attached to.
            sensorManager?.unregisterListener(proximityListener)
            proximityRegistered = false
        }
    }

    private fun setAwayOnCallEnabled(enabled: Boolean) {
        if (enabled == phoneCallbackRegistered) return
        if (enabled) {
            // Without permission the flag stays false, so a later apply retries once permission
            // has been granted.
            if (!hasPhoneStatePermission()) {
                Log.w(TAG, "READ_PHONE_STATE not granted")
                return
            }
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && telephonyCallback != null) {
                    // The main executor delivers call-state changes on the main thread.
                    telephonyManager?.registerTelephonyCallback(activity.mainExecutor, telephonyCallback)
                } else {
                    @Suppress("DEPRECATION")
                    telephonyManager?.listen(legacyPhoneListener, PhoneStateListener.LISTEN_CALL_STATE)
                }
                // Set only after registration succeeds. A SecurityException leaves it false.
                phoneCallbackRegistered = true
            } catch (error: SecurityException) {
                Log.w(TAG, "Failed to register call-state listener", error)
            }
        } else {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && telephonyCallback != null) {
                    telephonyManager?.unregisterTelephonyCallback(telephonyCallback)
                } else {
                    @Suppress("DEPRECATION")
                    telephonyManager?.listen(legacyPhoneListener, PhoneStateListener.LISTEN_NONE)
                }
            } catch (error: SecurityException) {
                Log.w(TAG, "Failed to unregister call-state listener", error)
            }
            // Cleared even when unregistering threw, so the instance treats the listener as
            // removed either way.
            phoneCallbackRegistered = false
            awayDueToPhoneCall = false
        }
    }

    private fun hasPhoneStatePermission(): Boolean = ContextCompat.checkSelfPermission(
        activity,
        Manifest.permission.READ_PHONE_STATE,
    ) == PackageManager.PERMISSION_GRANTED

    private fun handleCallState(state: Int) {
        // Ringing and off-hook both count as a call, and the flag stops a ringing-to-off-hook
        // change from starting the call twice. An idle state with no call in progress is ignored,
        // and any other state is ignored too.
        when (state) {
            TelephonyManager.CALL_STATE_RINGING, TelephonyManager.CALL_STATE_OFFHOOK -> {
                if (!awayDueToPhoneCall) {
                    awayDueToPhoneCall = true
                    callbacks.onPhoneCallStarted()
                }
            }
            TelephonyManager.CALL_STATE_IDLE -> {
                if (awayDueToPhoneCall) {
                    awayDueToPhoneCall = false
                    callbacks.onPhoneCallEnded()
                }
            }
        }
    }

    companion object {
        private const val TAG = "SettingsRuntime"

        /**
         * Writes the collected diagnostics to a new file in the app cache directory.
         * Returns null if the file could not be written.
         *
         * Sections, delimited so they're easy to tell apart once shared:
         *  1. app metadata (version, generation time)
         *  2. persisted [CrashReporter] diagnostics
         *  3. [ConnectionDiagnosticLog] snapshot
         *  4. current logcat output
         */
        fun exportDebugLog(context: Context): File? {
            // The result of mkdirs is ignored. If the directory cannot be made, opening the stream
            // throws and the function returns null.
            val outputDirectory = File(context.cacheDir, "debug_logs").apply { mkdirs() }
            // The name has one-second resolution, so two exports in the same second share a file
            // name and the later one overwrites the earlier.
            val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
            val outputFile = File(outputDirectory, "greenteaspeak_$timestamp.log")
            // Any failure while opening or writing returns null, and a partly written file may be
            // left in the cache.
            runCatching {
                BufferedWriter(OutputStreamWriter(FileOutputStream(outputFile), Charsets.UTF_8)).use { writer ->
                    writer.appendLine("GreenTeaSpeak diagnostic report")
                    writer.appendLine("version=2.9.9 (391)")
                    writer.appendLine("generated=${Date()}")
                    CrashReporter.appendPersistentDiagnostics(writer)
                    writer.appendLine()
                    writer.appendLine("===== connection log =====")
                    // A blank snapshot is written as "(empty)" so the section never looks
                    // truncated.
                    writer.appendLine(ConnectionDiagnosticLog.snapshot().ifBlank { "(empty)" })
                    writer.appendLine()
                    writer.appendLine("===== current logcat =====")
                    // A nested runCatching lets a logcat failure add a note to the report instead
                    // of discarding the whole export.
                    runCatching {
                        // -d dumps the current buffer and exits, and merging stderr puts any
                        // logcat error text into the report.
                        val process = ProcessBuilder("logcat", "-d", "-v", "threadtime")
                            .redirectErrorStream(true)
                            .start()
                        process.inputStream.bufferedReader().use { reader -> reader.copyTo(writer) }
                        // The output is read to end of stream first, so this timeout only limits
                        // the wait for the process to exit afterward.
                        if (!process.waitFor(3, TimeUnit.SECONDS)) {
                            process.destroy()
                            writer.appendLine("(logcat timed out)")
                        }
                    }.onFailure { error ->
                        writer.appendLine("(logcat unavailable: ${error.javaClass.simpleName}: ${error.message})")
                    }
                }
            }.getOrElse { return null }
            return outputFile
        }

        /**
         * Builds a share [Intent] for [file] via the app's [FileProvider].
         */
        fun shareDebugLog(context: Context, file: File): Intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            // The authority must match the app's FileProvider declaration, and getUriForFile
            // throws IllegalArgumentException for a file outside the provider's configured paths.
            putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                file,
            ))
            // Lets the app that receives the Intent read the content URI without holding a storage
            // permission of its own.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }
}
