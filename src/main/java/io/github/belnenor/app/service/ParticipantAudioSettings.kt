package io.github.belnenor.app.service

/** Local playback settings for one participant. */
data class ParticipantAudioSettings(val muted: Boolean = false, val volumePercent: Int = 100)
