/*
 * Turns the current app-update state into one step for the user: a short toast for the up-to-date
 * or failed states, an install for a ready APK, and nothing for any other state.
 */
package io.github.belnenor.app

import android.widget.Toast
import androidx.compose.runtime.State
import io.github.belnenor.app.update.AppUpdateUiState

class AppUpdateStatusAction(
    private val activity: MainActivity,
    private val appUpdate: State<AppUpdateUiState>,
) {
    operator fun invoke() {
        // Reading the value once means the branch and the data it uses come from the same
        // snapshot.
        val state = appUpdate.value
        when (state) {
            is AppUpdateUiState.UpToDate -> {
                Toast.makeText(activity, activity.getString(R.string.update_up_to_date, state.currentVersion), Toast.LENGTH_SHORT).show()
                // The Ready branch does not clear the status, so only these two outcomes are reset
                // here.
                activity.settingsViewModel.clearAppUpdateStatus()
            }
            is AppUpdateUiState.Failed -> {
                Toast.makeText(activity, state.message, Toast.LENGTH_SHORT).show()
                activity.settingsViewModel.clearAppUpdateStatus()
            }
            is AppUpdateUiState.Ready -> activity.installUpdateApk(state.apkFile)
            else -> Unit
        }
    }
}
