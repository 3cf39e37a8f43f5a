/*
 * Loads a participant's details into shared state once, guarded by a loading flag against
 * overlapping requests.
 */
package io.github.belnenor.app.ui

import androidx.compose.runtime.MutableState
import io.github.belnenor.protocol.ClientDetailInfo
import io.github.belnenor.protocol.Ts3Participant

/** Loads the participant's client details once, unless already loaded or loading. */
suspend fun mainScreenConnectedContentLoadClientDetail(onLoadClientDetail: suspend (Int) -> ClientDetailInfo?, participant: Ts3Participant, infoDetail: MutableState<ClientDetailInfo?>, infoLoading: MutableState<Boolean>) {
            // A null result leaves infoDetail empty, so a later call retries.
            if (infoDetail.value != null || infoLoading.value) return
            infoLoading.value = true
            try {
                val result = onLoadClientDetail(participant.id)
                infoDetail.value = result
            } finally {
                // Runs on throw or cancellation, so loading never stays stuck.
                infoLoading.value = false
            }
        }
