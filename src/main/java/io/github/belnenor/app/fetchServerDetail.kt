/*
 * Loads server details from the bound service; null when no binder is connected.
 */
package io.github.belnenor.app

import io.github.belnenor.app.service.ServerDetailInfo

internal suspend fun MainActivity.fetchServerDetail(): ServerDetailInfo? {
    val binder = serviceBinder ?: return null
    return binder.loadServerDetail()
}
