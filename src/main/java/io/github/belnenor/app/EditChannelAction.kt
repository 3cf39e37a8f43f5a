/*
 * Edits a channel's name, password and topic through the service binder and returns false if none
 * is bound.
 */
package io.github.belnenor.app

class EditChannelAction(private val activity: MainActivity) {
    suspend operator fun invoke(channelId: Int, name: String, password: String, topic: String): Boolean =
        activity.serviceBinder?.editChannel(channelId, name, password, topic) ?: false
}
