/*
 * Turns AudioManager's device lists into route options, applies the chosen output as the
 * communication device and publishes an AudioRoutingState. Every path ends in refresh: start,
 * selectRoute, selectInput, the device add and remove callbacks, and outside settings changes.
 * Each refresh rebuilds the device map and route lists, resolves the effective output, sets the
 * audio mode and publishes. Refresh does nothing outside start and stop. outputDevice and
 * inputDevice look up ids in the map the last refresh built.
 */
package io.github.belnenor.audio.opus

import android.content.Context
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper

/** Route kind of an [AudioDeviceInfo] type. */
fun audioRouteKind(type: Int): AudioRouteKind = when (type) {
    // Any type not listed falls to OTHER, which option labels with the device's product name when
    // that name is non-blank.
    AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> AudioRouteKind.EARPIECE
    AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> AudioRouteKind.SPEAKER
    AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES, AudioDeviceInfo.TYPE_LINE_ANALOG -> AudioRouteKind.WIRED
    AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, 23, 26, 27 -> AudioRouteKind.BLUETOOTH
    AudioDeviceInfo.TYPE_USB_DEVICE, AudioDeviceInfo.TYPE_USB_ACCESSORY, 22 -> AudioRouteKind.USB
    AudioDeviceInfo.TYPE_BUILTIN_MIC -> AudioRouteKind.MIC
    else -> AudioRouteKind.OTHER
}

/**
 * Lists AudioManager's devices as routes (the "follow the system" option first), applies the user's
 * output and input choice, or the route the settings prefer, and reports each change to [onChanged].
 */
class AudioRouter(context: Context, private val onChanged: (AudioRoutingState) -> Unit) {
    private val appContext = context.applicationContext
    private val audioManager = appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * Every visible output and input by id, cleared and refilled on each refresh; a lookup for a
     * device that has gone returns null.
     */
    private val devices = HashMap<Int, AudioDeviceInfo>()
    /**
     * The user's request; refresh never overwrites it, so it stays set even while that device is
     * absent.
     */
    private var requestedRouteId = SYSTEM_AUDIO_ROUTE_ID
    private var requestedInputId: Int? = null
    /**
     * The output actually applied after a system choice is mapped through the settings; null means
     * platform routing.
     */
    private var outputId: Int? = null
    private var active = false
    /**
     * These are inputs to preferredAudioRouteId; setting them does not refresh, so callers follow
     * with refresh.
     */
    var useBluetooth = false
    var handsFree = true

    /**
     * Written inside synchronized refresh, read from other threads without the lock.
     */
    @Volatile var state = AudioRoutingState()
        private set

    /** Whether playback uses media volume (see [usesMediaPlaybackVolume]). */
    @Volatile var mediaVolume = false
        private set

    /**
     * Both callbacks arrive on the main looper given in start and rebuild everything, whatever
     * changed.
     */
    private val deviceCallback = object : AudioDeviceCallback() {
        override fun onAudioDevicesAdded(added: Array<out AudioDeviceInfo>) = refresh()
        override fun onAudioDevicesRemoved(removed: Array<out AudioDeviceInfo>) = refresh()
    }

    fun start() {
        // active is set before registering, so a callback that arrives at once is not dropped by
        // refresh's guard.
        active = true
        audioManager.registerAudioDeviceCallback(deviceCallback, Handler(Looper.getMainLooper()))
        refresh()
    }

    @Synchronized fun stop() {
        // With active false, late device callbacks publish nothing; the mode goes back to normal.
        active = false
        audioManager.unregisterAudioDeviceCallback(deviceCallback)
        if (Build.VERSION.SDK_INT >= 31) audioManager.clearCommunicationDevice()
        audioManager.mode = AudioManager.MODE_NORMAL
    }

    fun selectRoute(routeId: Int) {
        requestedRouteId = routeId
        refresh()
    }

    fun selectInput(inputId: Int?) {
        requestedInputId = inputId
        refresh()
    }

    /**
     * Publishes only on a real change and bypasses refresh, so it works even when stopped.
     */
    fun setMicConflict(conflict: Boolean) {
        if (state.hasMicConflict != conflict) publish(state.copy(hasMicConflict = conflict))
    }

    /** Device playback should prefer, or null for platform routing. */
    @Synchronized fun outputDevice(): AudioDeviceInfo? = outputId?.let { devices[it] }

    @Synchronized fun inputDevice(): AudioDeviceInfo? = state.selectedInputId?.let { devices[it] }

    @Synchronized fun refresh() {
        if (!active) return
        // Both lists drop HIDDEN_TYPES before anything is shown or mapped.
        val outputs = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS).filter { it.type !in HIDDEN_TYPES }
        val inputs = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS).filter { it.type !in HIDDEN_TYPES }
        devices.clear()
        (outputs + inputs).forEach { devices[it.id] = it }
        // One Bluetooth route per headset: the device that ranks best for communication.
        val shown = outputs.filter { audioRouteKind(it.type) != AudioRouteKind.BLUETOOTH } +
            outputs.filter { audioRouteKind(it.type) == AudioRouteKind.BLUETOOTH }
                .groupBy { it.address }.values.map { group -> group.minBy { bluetoothCommunicationRank(it.type) } }
        // The system option is always first, ahead of the real devices.
        val routes = listOf(option(SYSTEM_AUDIO_ROUTE_ID, AudioRouteKind.SYSTEM, R.string.audio_route_system)) + shown.map(::option)
        val inputRoutes = listOf(option(SYSTEM_AUDIO_ROUTE_ID, AudioRouteKind.SYSTEM, R.string.audio_route_follow_output)) +
            inputs.map(::option).distinctBy { it.kind to it.label }
        val selected = resolveSelectedRouteId(requestedRouteId, routes)
        // A system choice defers to the settings' preference; an explicit choice is used as is.
        val effective = if (selected == SYSTEM_AUDIO_ROUTE_ID) preferredAudioRouteId(useBluetooth, handsFree, routes) else selected
        outputId = effective
        // True only when an explicit route was the selection last time and now cannot be resolved,
        // that is, its device just went away. The next refresh sees a different selectedRouteId
        // and does not repeat the message.
        val lost = requestedRouteId != SYSTEM_AUDIO_ROUTE_ID && state.selectedRouteId == requestedRouteId && selected != requestedRouteId
        val applied = applyOutput(effective?.let { devices[it] })
        val error = if (lost) appContext.getString(R.string.audio_device_disconnected_fallback) else applied
        // Uses the kind of the effective route (null when none) and whether any wideband headset
        // output is present.
        mediaVolume = usesMediaPlaybackVolume(routes.firstOrNull { it.id == effective }?.kind, outputs.any { isWidebandHeadsetType(it.type) })
        runCatching { audioManager.mode = playbackAudioMode(mediaVolume) }
        // The selected input is resolved against the new input list, with a null request meaning
        // the system option.
        publish(
            state.copy(
                routes = routes, selectedRouteId = selected, inputRoutes = inputRoutes,
                selectedInputId = resolveSelectedRouteId(requestedInputId ?: SYSTEM_AUDIO_ROUTE_ID, inputRoutes), error = error,
            ),
        )
    }

    /** Makes [device] the communication device (none: back to the platform's); error text or null. */
    private fun applyOutput(device: AudioDeviceInfo?): String? {
        // Below API 31 nothing is applied and no error is reported.
        if (Build.VERSION.SDK_INT < 31) return null
        return try {
            when {
                device == null -> { audioManager.clearCommunicationDevice(); null }
                // A device the platform does not offer for communication is skipped silently; the
                // previous communication device stays.
                audioManager.availableCommunicationDevices.none { it.id == device.id } -> null
                audioManager.setCommunicationDevice(device) -> null
                else -> appContext.getString(R.string.audio_device_switch_failed)
            }
        } catch (e: SecurityException) {
            // Bluetooth gets its own message because switching to it needs a different permission
            // from the user.
            appContext.getString(
                if (audioRouteKind(device!!.type) == AudioRouteKind.BLUETOOTH) R.string.audio_device_switch_need_bluetooth
                else R.string.audio_device_switch_denied,
            )
        } catch (e: IllegalArgumentException) {
            appContext.getString(R.string.audio_device_unavailable)
        }
    }

    private fun option(id: Int, kind: AudioRouteKind, label: Int) = AudioRouteOption(id, kind, appContext.getString(label))

    private fun option(device: AudioDeviceInfo): AudioRouteOption {
        val kind = audioRouteKind(device.type)
        // Only Bluetooth, USB and other devices show their product name; built-ins and wired
        // devices get fixed labels.
        val name = device.productName?.toString()?.takeIf {
            it.isNotBlank() && kind in setOf(AudioRouteKind.BLUETOOTH, AudioRouteKind.USB, AudioRouteKind.OTHER)
        }
        return name?.let { AudioRouteOption(device.id, kind, it) } ?: option(device.id, kind, LABELS.getValue(kind))
    }

    private fun publish(next: AudioRoutingState) {
        // state is set before the callback, because listeners call inputDevice, which reads
        // state.selectedInputId.
        state = next
        onChanged(next)
    }

    private companion object {
        // Telephony, speaker-safe and remote-submix endpoints are not choices for the user.
        val HIDDEN_TYPES = setOf(18, 24, 25)
        /**
         * option's getValue throws for a kind without an entry, so every kind audioRouteKind can
         * return needs one here.
         */
        val LABELS = mapOf(
            AudioRouteKind.SYSTEM to R.string.audio_route_system, AudioRouteKind.EARPIECE to R.string.audio_route_earpiece,
            AudioRouteKind.SPEAKER to R.string.audio_route_speaker, AudioRouteKind.WIRED to R.string.audio_route_wired,
            AudioRouteKind.BLUETOOTH to R.string.audio_route_bluetooth, AudioRouteKind.USB to R.string.audio_route_usb,
            AudioRouteKind.MIC to R.string.audio_route_mic, AudioRouteKind.OTHER to R.string.audio_route_other,
        )
    }
}
