/*
 * Creates a channel directory through the service binder and returns false if none is bound.
 */
package io.github.belnenor.app

class CreateChannelDirectoryAction(private val activity: MainActivity) {
    suspend operator fun invoke(channelId: Int, name: String): Boolean =
        activity.serviceBinder?.createChannelDirectory(channelId, name) ?: false
}
