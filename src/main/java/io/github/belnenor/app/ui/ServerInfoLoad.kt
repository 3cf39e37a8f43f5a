/*
 * Loads server details into shared state while the info dialog is shown. The loading flag makes
 * overlapping calls return early.
 */
package io.github.belnenor.app.ui

import androidx.compose.runtime.MutableState
import io.github.belnenor.app.service.ServerDetailInfo

internal class ServerInfoLoad(
    private val onLoadServerDetail: suspend () -> ServerDetailInfo?,
    private val showServerInfo: MutableState<Boolean>,
    private val serverInfoLoading: MutableState<Boolean>,
    private val serverInfoDetail: MutableState<ServerDetailInfo?>,
) {
    suspend operator fun invoke() {
        // Only load while the dialog is shown and no load is already running
        if (!showServerInfo.value || serverInfoLoading.value) {
            return
        }
        serverInfoLoading.value = true
        val detail = onLoadServerDetail()
        // A null result is stored as it is and replaces any earlier detail.
        serverInfoDetail.value = detail
        serverInfoLoading.value = false
    }
}
