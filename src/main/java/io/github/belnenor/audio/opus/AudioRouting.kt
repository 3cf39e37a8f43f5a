package io.github.belnenor.audio.opus

/** Id of the synthetic "follow the system" route option. */
const val SYSTEM_AUDIO_ROUTE_ID: Int = -1

/**
 * The route id the user's selection actually resolves to given the *current* route list.
 * Returns [requestedRouteId] only while that device is present in [routes], and
 * [SYSTEM_AUDIO_ROUTE_ID] otherwise.
 */
fun resolveSelectedRouteId(requestedRouteId: Int, routes: List<AudioRouteOption>): Int =
    if (routes.any { it.id == requestedRouteId }) requestedRouteId else SYSTEM_AUDIO_ROUTE_ID

/**
 * Preferred output route, or null to leave [android.media.AudioTrack] on platform routing.
 *
 * When Bluetooth output is off, prefer a wired route, then a USB route, then (hands-free only)
 * a speaker route.
 */
fun preferredAudioRouteId(
    useBluetooth: Boolean,
    handsFree: Boolean,
    routes: List<AudioRouteOption>,
): Int? =
    if (useBluetooth) {
        // Requesting Bluetooth skips the wired and USB fallbacks, so no Bluetooth route gives
        // null.
        routes.firstOrNull { it.kind == AudioRouteKind.BLUETOOTH }?.id
    } else {
        // Wired wins over USB even when the USB route comes first in the list.
        routes.firstOrNull { it.kind == AudioRouteKind.WIRED }?.id
            ?: routes.firstOrNull { it.kind == AudioRouteKind.USB }?.id
            // If no Speaker route was found we return null and keep platform routing.
            ?: if (handsFree) routes.firstOrNull { it.kind == AudioRouteKind.SPEAKER }?.id else null
    }

/**
 * Whether playback should use [android.media.AudioManager.STREAM_MUSIC] (hardware volume) rather
 * than VoIP call-stream semantics.
 *
 * Earpiece and speaker never do, wired and USB routes always do. Bluetooth, other kinds and no
 * selection ([selectedKind] == null) do only when [hasWidebandHeadset] is set.
 */
fun usesMediaPlaybackVolume(
    selectedKind: AudioRouteKind?,
    hasWidebandHeadset: Boolean,
): Boolean =
    when (selectedKind) {
        // The when covers every kind plus null, so a new kind must be placed here.
        AudioRouteKind.EARPIECE, AudioRouteKind.SPEAKER -> false
        AudioRouteKind.WIRED,
        AudioRouteKind.USB,
        -> true
        AudioRouteKind.BLUETOOTH, AudioRouteKind.SYSTEM, AudioRouteKind.MIC, AudioRouteKind.OTHER, null ->
            hasWidebandHeadset
    }

/**
 * Duplicate each mono PCM16 frame to both channels for stereo [android.media.AudioTrack].
 *
 * @param mono mono PCM samples.
 * @param stereo output buffer of size at least `mono.size * 2`.
 */
fun upmixMonoToStereo(mono: ShortArray, stereo: ShortArray = ShortArray(mono.size * 2)): ShortArray {
    // A larger buffer is allowed and slots past mono.size * 2 stay untouched; for example, 3
    // samples fill 6 slots.
    require(stereo.size >= mono.size * 2)
    var o = 0
    // Interleaved output: each sample goes to the left slot, then the right slot.
    mono.forEach { s ->
        stereo[o++] = s
        stereo[o++] = s
    }
    return stereo
}

/** Lower ranks are preferred: SCO, then A2DP, then hearing aid, then BLE headset. */
fun bluetoothCommunicationRank(type: Int): Int =
    when (type) {
        // Any unlisted type ranks 99, after all four listed types.
        7 -> 0 // TYPE_BLUETOOTH_SCO
        8 -> 1 // TYPE_BLUETOOTH_A2DP
        23 -> 2 // TYPE_HEARING_AID
        26 -> 3 // TYPE_BLE_HEADSET
        else -> 99
    }

/**
 * Whether [type] is a wideband communication sink where [android.media.AudioManager.STREAM_MUSIC]
 * is the usable master volume. See [usesMediaPlaybackVolume].
 */
fun isWidebandHeadsetType(type: Int): Boolean =
    when (type) {
        3, 4, 5, 11, 12, 22, 26, 27 -> true // wired, line, USB and BLE headset/speaker sinks
        8 -> true // Bluetooth A2DP
        else -> false
    }

/**
 * [android.media.AudioManager.MODE_NORMAL] when playing on media volume, otherwise
 * [android.media.AudioManager.MODE_IN_COMMUNICATION].
 */
fun playbackAudioMode(useMediaVolume: Boolean): Int =
    if (useMediaVolume) 0 else 3
