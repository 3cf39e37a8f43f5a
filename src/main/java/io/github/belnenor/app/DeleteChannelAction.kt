/*
 * Deletes a channel through the service binder and returns false if none is bound.
 */
package io.github.belnenor.app

class DeleteChannelAction(private val activity: MainActivity) {
    suspend operator fun invoke(channelId: Int): Boolean =
        activity.serviceBinder?.deleteChannel(channelId) ?: false
}
