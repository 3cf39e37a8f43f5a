/*
 * Fetches client detail by the participant's id and stores it, null included, then clears the
 * loading flag once the result is in.
 */
package io.github.belnenor.app.ui

import androidx.compose.runtime.MutableState
import io.github.belnenor.protocol.ClientDetailInfo
import io.github.belnenor.protocol.Ts3Participant

private suspend fun loadClientDetail(
    onLoadClientDetail: suspend (Int) -> ClientDetailInfo?,
    participant: Ts3Participant,
    infoDetail: MutableState<ClientDetailInfo?>,
    infoLoading: MutableState<Boolean>,
) {
    infoDetail.value = onLoadClientDetail(participant.id)
    infoLoading.value = false
}
