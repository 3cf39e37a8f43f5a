/*
 * Loads channel details by cid from the bound service, or null when unbound.
 */
package io.github.belnenor.app

import io.github.belnenor.protocol.ChannelDetailInfo

internal suspend fun MainActivity.fetchChannelDetail(cid: Int): ChannelDetailInfo? {
    val binder = serviceBinder ?: return null
    return binder.loadChannelDetail(cid)
}
