/*
 * Builds a callback that requests the opposite of the mute flag read from the given settings.
 */
package io.github.belnenor.app.ui

import io.github.belnenor.app.service.ParticipantAudioSettings

internal fun toggleMutedAction(
    onMutedChange: (key: String, muted: Boolean) -> Unit,
    key: String,
    settings: ParticipantAudioSettings,
): () -> Unit = { onMutedChange(key, !settings.muted) }
