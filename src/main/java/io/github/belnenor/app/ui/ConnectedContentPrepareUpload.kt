/*
 * Reads the picked URI into an upload payload through readUploadPayload, or returns null.
 */
package io.github.belnenor.app.ui

import android.content.Context
import android.net.Uri

internal suspend inline fun connectedContentPrepareUpload(context: Context, uri: Uri): UploadPayload? {
    return readUploadPayload(context, uri)
}
