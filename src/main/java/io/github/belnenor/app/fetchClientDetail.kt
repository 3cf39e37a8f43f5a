/*
 * Loads client details by clid from the bound service, or null when unbound.
 */
package io.github.belnenor.app

import io.github.belnenor.protocol.ClientDetailInfo

internal suspend fun MainActivity.fetchClientDetail(clid: Int): ClientDetailInfo? {
    val binder = serviceBinder ?: return null
    return binder.loadClientDetail(clid)
}
