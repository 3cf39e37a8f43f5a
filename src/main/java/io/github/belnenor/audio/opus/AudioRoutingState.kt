package io.github.belnenor.audio.opus

/**
 * Output routes and input devices offered to the user, the current choices, the microphone-conflict
 * flag and the last routing error. The synthetic "follow the system" option comes first in [routes].
 */
data class AudioRoutingState(
    val routes: List<AudioRouteOption> = emptyList(),
    val selectedRouteId: Int = SYSTEM_AUDIO_ROUTE_ID,
    val inputRoutes: List<AudioRouteOption> = emptyList(),
    val selectedInputId: Int? = null,
    val hasMicConflict: Boolean = false,
    val error: String? = null,
) {
    val selectedRoute: AudioRouteOption
        get() = routes.firstOrNull { it.id == selectedRouteId }
            ?: routes.firstOrNull()
            ?: AudioRouteOption(SYSTEM_AUDIO_ROUTE_ID, AudioRouteKind.SYSTEM, "")
}
