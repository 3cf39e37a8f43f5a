/*
 * Creates a channel through the service binder and returns null when no binder is attached.
 */
package io.github.belnenor.app

class CreateChannelAction(private val activity: MainActivity) {
    suspend operator fun invoke(name: String, parentChannelId: Int, password: String, topic: String): Int? =
        activity.serviceBinder?.createChannel(name, parentChannelId, password, topic)
}
