/*
 * Records the progress of a partly downloaded channel file. It builds a PendingFileTransfer marked
 * as a download from the endpoint, channel, remote path, byte counts and local part file, then
 * saves it in the service's file transfer repository.
 */
package io.github.belnenor.app.service

import io.github.belnenor.app.transfer.FileTransferDirection
import io.github.belnenor.app.transfer.PendingFileTransfer
import java.io.File

internal class DownloadChannelFileResumableOkAction(
    private val service: TeamSpeakService,
    private val transferKey: String,
    private val endpoint: ServerEndpoint,
    private val channelId: Int,
    private val remotePath: String,
    private val partFile: File,
    private val transferred: Long,
    private val total: Long,
) {
    suspend operator fun invoke() {
        // The part file is stored by absolute path, and updatedAtMs is the wall-clock time of this
        // save.
        service.fileTransferRepository.save(
            PendingFileTransfer(
                key = transferKey,
                host = endpoint.host,
                port = endpoint.port,
                channelId = channelId,
                remotePath = remotePath,
                direction = FileTransferDirection.DOWNLOAD,
                localPath = partFile.absolutePath,
                bytesTransferred = transferred,
                totalBytes = total,
                updatedAtMs = System.currentTimeMillis(),
            ),
        )
    }
}
