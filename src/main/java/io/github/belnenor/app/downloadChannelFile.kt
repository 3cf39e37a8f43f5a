/*
 * Fetches a channel file's bytes through the bound service; null without a binder.
 */
package io.github.belnenor.app

internal suspend fun MainActivity.downloadChannelFile(cid: Int, name: String): ByteArray? {
    val binder = serviceBinder ?: return null
    return binder.downloadChannelFile(cid, name)
}
