/*
 * Downloads a channel file into a `.part` file, resuming from a saved or existing offset, then
 * renames it to its final name and returns it, or null on failure. Each progress callback updates
 * the shared UI state and launches a coroutine in the service scope that hands the numbers to
 * DownloadChannelFileResumableOkAction. These coroutines are joined before the saved transfer
 * record is cleared.
 */
package io.github.belnenor.app.service

import io.github.belnenor.app.R
import io.github.belnenor.app.transfer.PendingFileTransfer
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock

/** Stahuje soubor z kanálu do souboru `.part`, aby šlo stahování navázat. */
class DownloadChannelFileResumableAction(
    private val service: TeamSpeakService,
    private val channelPassword: String,
    private val channelId: Int,
    private val remotePath: String,
    private val fileName: String,
) {
    suspend operator fun invoke(): File? = with(service) {
        val endpoint = activeEndpoint ?: return@with null
        // A blank password given here falls back to the one that passwordForChannel returns for
        // this channel.
        val password = channelPassword.ifBlank { passwordForChannel(channelId) }

        val transferKey = PendingFileTransfer.transferKey(endpoint.host, endpoint.port, channelId, remotePath)
        val partFile = fileTransferRepository.downloadPartFile(fileName)
        val pending = fileTransferRepository.load(transferKey)
        // A saved record counts only if it points at this same part file, so a record at 4096
        // bytes resumes there even if the file is longer; otherwise an existing part file resumes
        // at its length, else the download starts at 0.
        val offset = when {
            (pending != null && pending.localPath == partFile.absolutePath) ->
                pending.bytesTransferred
            partFile.exists() -> partFile.length()
            else -> 0L
        }
        // A resumed download shows no progress value until the first callback, while a fresh one
        // starts at 0.
        mutableState.update { it.copy(channelFileTransferProgress = if (offset > 0) null else 0f, channelFileRecoveryMessage = getString(R.string.channel_files_downloading)) }
        val client = sessionMutex.withLock { session }
            ?: run {
                mutableState.update { it.copy(channelFileTransferProgress = null, channelFileRecoveryMessage = getString(R.string.channel_files_failed)) }
                return@with null
            }
        val progressJobs = mutableListOf<Job>()

        val downloaded = client.downloadChannelFileTo(channelId, remotePath, partFile, password, offset) { done, total ->
            val progress = total.takeIf { it > 0 }?.let { done / it.toFloat() }
            mutableState.update {
                it.copy(channelFileTransferProgress = progress, channelFileRecoveryMessage = getString(R.string.channel_files_downloading))
            }
            progressJobs += serviceScope.launch {
                    downloadProgressUpdate(
                        transferKey,
                        endpoint,
                        channelId,
                        remotePath,
                        partFile,
                        done,
                        total,
                    )
            }
        }
        if (!downloaded) {
            mutableState.update { it.copy(channelFileTransferProgress = null, channelFileRecoveryMessage = getString(R.string.channel_files_failed)) }
            return@with null
        }

        // Strips the `.part` suffix, so `a.zip.part` becomes `a.zip`, and any earlier file of that
        // name is replaced.
        val finalFile = File(partFile.parentFile, partFile.name.removeSuffix(".part"))
        if (finalFile.exists()) finalFile.delete()
        partFile.renameTo(finalFile)
        // Waits for every launched progress update so that none is still running when the transfer
        // record is cleared.
        progressJobs.joinAll()
        fileTransferRepository.clear(transferKey)
        mutableState.update { it.copy(channelFileTransferProgress = 1f, channelFileRecoveryMessage = null) }
        finalFile
    }

    private suspend fun downloadProgressUpdate(
        transferKey: String,
        endpoint: ServerEndpoint,
        channelId: Int,
        remotePath: String,
        partFile: File,
        bytesTransferred: Long,
        totalBytes: Long,
    ) {
        DownloadChannelFileResumableOkAction(service, transferKey, endpoint, channelId, remotePath, partFile, bytesTransferred, totalBytes)()
    }
}
