/*
 * Deletes a named channel file through the service binder and returns false if none is bound.
 */
package io.github.belnenor.app

class DeleteChannelFileAction(private val activity: MainActivity) {
    suspend operator fun invoke(channelId: Int, name: String): Boolean =
        activity.serviceBinder?.deleteChannelFile(channelId, name) ?: false
}
