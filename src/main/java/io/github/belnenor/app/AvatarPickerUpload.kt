/*
 * Turns a picked image URI into avatar bytes off the main thread, uploads them through the bound
 * service and shows one short toast with the outcome.
 */
package io.github.belnenor.app

import android.net.Uri
import android.widget.Toast
import io.github.belnenor.app.identity.AvatarImagePrep
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class AvatarPickerUpload(private val activity: MainActivity, private val uri: Uri) {
    suspend fun run() {
        // The configured avatar size limit never goes below 16 KB.
        val limitKb = activity.settingsViewModel.settings.value.avatarLimitKb.coerceAtLeast(16)
        // Preparation runs on the IO dispatcher, and a null result ends the run with the failure
        // toast before the service is checked.
        val bytes = withContext(Dispatchers.IO) { AvatarImagePrep.prepare(activity, uri, limitKb) }
        if (bytes == null) {
            Toast.makeText(activity, R.string.avatar_upload_failed, Toast.LENGTH_SHORT).show()
            return
        }
        // With no binding the failure toast shows and no upload is attempted.
        val vm = activity.serviceBinder
        if (vm == null) {
            Toast.makeText(activity, R.string.avatar_upload_failed, Toast.LENGTH_SHORT).show()
            return
        }
        val ok = vm.uploadAvatar(bytes)
        Toast.makeText(
            activity,
            if (ok) R.string.avatar_upload_ok else R.string.avatar_upload_failed,
            Toast.LENGTH_SHORT,
        ).show()
    }
}
