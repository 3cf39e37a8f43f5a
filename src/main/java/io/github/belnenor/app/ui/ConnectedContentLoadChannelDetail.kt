/*
 * Fetches one channel's detail by its id through the given loader, stores the result in state,
 * then clears the loading flag.
 */
package io.github.belnenor.app.ui

import androidx.compose.runtime.MutableState
import io.github.belnenor.protocol.ChannelDetailInfo
import io.github.belnenor.protocol.Ts3Channel

internal suspend fun connectedContentLoadChannelDetail(
    onLoadChannelDetail: suspend (Int) -> ChannelDetailInfo?,
    channel: Ts3Channel,
    channelInfoDetail: MutableState<ChannelDetailInfo?>,
    channelInfoLoading: MutableState<Boolean>,
) {
    channelInfoDetail.value = onLoadChannelDetail(channel.id)
    // Runs only after the fetch returns, so a null result still ends loading, while a loader that
    // throws leaves the flag as it was.
    channelInfoLoading.value = false
}
