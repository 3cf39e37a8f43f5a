/*
 * Downloads a channel's remote file while reporting progress and outcome through two Compose
 * states, and hands a downloaded file to other apps. downloadChannelFile sets a downloading
 * message, clears the last file, awaits the callback, then records either the saved path or a
 * failure. shareDownloadedFile turns the file into a content URI with a MIME type and opens a
 * chooser.
 */
package io.github.belnenor.app.ui

import android.content.Intent
import android.webkit.MimeTypeMap
import androidx.compose.runtime.MutableState
import androidx.core.content.FileProvider
import io.github.belnenor.app.R
import io.github.belnenor.protocol.RemoteFileEntry
import io.github.belnenor.protocol.Ts3Channel
import java.io.File

internal suspend fun downloadChannelFile(
    context: android.content.Context,
    onDownloadChannelFileResumable: suspend (Int, String, String) -> java.io.File?,
    channel: Ts3Channel,
    remoteFile: RemoteFileEntry,
    filesStatus: MutableState<String>,
    lastDownloadedFile: MutableState<File?>
) {
    filesStatus.value = context.getString(R.string.channel_files_downloading)
    // Cleared before downloading so nothing can act on an earlier file while this download runs or
    // after it fails.
    lastDownloadedFile.value = null
    val outFile = onDownloadChannelFileResumable(channel.id, remoteFile.path, remoteFile.name)
    // A null result and a path missing on disk both count as failure.
    if (outFile != null && outFile.exists()) {
        lastDownloadedFile.value = outFile
        filesStatus.value = context.getString(R.string.channel_files_saved, outFile.absolutePath)
    } else {
        filesStatus.value = context.getString(R.string.channel_files_failed)
    }
}

/** Hands [file] to another app through the FileProvider: [Intent.ACTION_SEND] shares it, [Intent.ACTION_VIEW] opens it. */
internal fun shareDownloadedFile(context: android.content.Context, file: File, action: String = Intent.ACTION_SEND) {
    // getUriForFile throws if no provider matches this authority or the file lies outside the
    // provider's configured paths.
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    // The extension is lowercased before lookup, so "report.PDF" is looked up as "pdf"; an unknown
    // or empty extension falls back to the generic binary type.
    val type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase()) ?: "application/octet-stream"
    val intent = Intent(action).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    // SEND passes the URI as EXTRA_STREAM; any other action puts it in the intent data for the
    // target app to open.
    if (action == Intent.ACTION_SEND) intent.setType(type).putExtra(Intent.EXTRA_STREAM, uri) else intent.setDataAndType(uri, type)
    context.startActivity(Intent.createChooser(intent, null))
}
