/*
 * Hands a resumable channel-file download to the bound service; returns null while no binder is
 * connected.
 */
package io.github.belnenor.app

import java.io.File

internal suspend fun MainActivity.downloadChannelFileResumable(cid: Int, name: String, destinationPath: String): File? {
    val binder = serviceBinder ?: return null
    return binder.downloadChannelFileResumable(cid, name, destinationPath)
}
