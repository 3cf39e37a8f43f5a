/*
 * Uploads a byte array as a named channel file through the service binder and returns false if
 * none is bound.
 */
package io.github.belnenor.app

class UploadChannelFileAction(private val activity: MainActivity) {
    suspend operator fun invoke(channelId: Int, name: String, data: ByteArray): Boolean =
        activity.serviceBinder?.uploadChannelFile(channelId, name, data) ?: false
}
