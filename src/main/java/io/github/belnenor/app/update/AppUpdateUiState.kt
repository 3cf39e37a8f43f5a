/*
 * Models each stage of the in-app update flow as one sealed state: idle, checking, up to date,
 * available, downloading with byte counts, ready with the downloaded APK file, or failed with a
 * message.
 */
package io.github.belnenor.app.update

import java.io.File

sealed class AppUpdateUiState {
    data object Idle : AppUpdateUiState()
    data object Checking : AppUpdateUiState()
    data class UpToDate(val currentVersion: String) : AppUpdateUiState()
    data class Available(
        val info: AppUpdateInfo,
        val currentVersion: String
    ) : AppUpdateUiState()

    data class Downloading(
        val info: AppUpdateInfo,
        val receivedBytes: Long,
        val totalBytes: Long
    ) : AppUpdateUiState()

    data class Ready(
        val info: AppUpdateInfo,
        val apkFile: File
    ) : AppUpdateUiState()

    data class Failed(val message: String) : AppUpdateUiState()
}
