/*
 * Uploads a byte array to a channel file path on the connected server, keeping enough state to
 * resume an interrupted upload. The target's host, port, channel and path form a transfer key that
 * names both a cache copy of the data and a saved progress record. Any saved offset for that cache
 * file becomes the resume point. During the upload, each progress callback updates the shared UI
 * state and launches a save of the progress record in serviceScope. On success, the saves are
 * awaited, the record and cache are removed and progress is set to 1, while any exception is
 * reported and yields false.
 */
package io.github.belnenor.app.service

import io.github.belnenor.app.R
import io.github.belnenor.app.transfer.FileTransferDirection
import io.github.belnenor.app.transfer.PendingFileTransfer
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock

suspend fun TeamSpeakService.uploadChannelFile(
    channelPassword: String,
    channelId: Int,
    remotePath: String,
    data: ByteArray,
    overwrite: Boolean,
): Boolean =
    runCatching {
        val endpoint = activeEndpoint ?: error(getString(R.string.error_not_connected))
        // A blank password falls back to the one stored for this channel.
        val password = channelPassword.ifBlank { passwordForChannel(channelId) }
        val transferKey = PendingFileTransfer.transferKey(endpoint.host, endpoint.port, channelId, remotePath)
        val cacheFile = fileTransferRepository.uploadCacheFile(transferKey)
        // The cache is rewritten only when it is missing or its content differs, so a resumed upload
        // keeps the file it started from; new content drops the saved transfer.
        if (!cacheFile.exists() || !cacheFile.readBytes().contentEquals(data)) {
            cacheFile.writeBytes(data)
            fileTransferRepository.clear(transferKey)
        }
        val pending = fileTransferRepository.load(transferKey)
        // Resume only if the saved transfer refers to the same cache file.
        val offset = pending?.takeIf { it.localPath == cacheFile.absolutePath }?.bytesTransferred ?: 0L
        // When resuming, progress stays null until the first callback reports real written and
        // total counts.
        mutableState.update {
            it.copy(
                channelFileTransferProgress = if (offset > 0L) null else 0f,
                channelFileRecoveryMessage = getString(R.string.channel_files_uploading),
            )
        }
        val client = sessionMutex.withLock { session } ?: error(getString(R.string.error_not_connected))
        val saves = mutableListOf<Job>()
        val result =
            client.uploadChannelFile(
                channelId = channelId,
                remotePath = remotePath,
                data = data,
                channelPassword = password,
                overwrite = overwrite,
                resumeFrom = offset,
            ) { written, total ->
                val progress = if (total > 0L) written.toFloat() / total else null
                mutableState.update {
                    it.copy(
                        channelFileTransferProgress = progress,
                        channelFileRecoveryMessage = getString(R.string.channel_files_uploading),
                    )
                }
                // Each callback starts its own save job, and the jobs are collected so the success
                // path can wait for them.
                saves += serviceScope.launch {
                    fileTransferRepository.save(
                        PendingFileTransfer(
                            key = transferKey,
                            host = endpoint.host,
                            port = endpoint.port,
                            channelId = channelId,
                            remotePath = remotePath,
                            direction = FileTransferDirection.UPLOAD,
                            localPath = cacheFile.absolutePath,
                            bytesTransferred = written,
                            totalBytes = total,
                            updatedAtMs = System.currentTimeMillis(),
                        ),
                    )
                }
            }
        if (result) {
            // Waiting first stops a late save from writing the record back after it is cleared.
            saves.joinAll()
            fileTransferRepository.clear(transferKey)
            cacheFile.delete()
            mutableState.update {
                it.copy(
                    channelFileTransferProgress = 1f,
                    channelFileRecoveryMessage = null,
                )
            }
        }
        // On a false result, the record and cache file are kept, so a later call can resume from
        // them.
        result
    }.onFailure { reportActionError(it) }.getOrDefault(false)
