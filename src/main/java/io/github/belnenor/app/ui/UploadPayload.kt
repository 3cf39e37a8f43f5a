package io.github.belnenor.app.ui

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.ByteArrayOutputStream
import java.io.InputStream

/**
 * The generated equals compares [bytes] by reference, not by content.
 */
internal data class UploadPayload(
    val fileName: String,
    val bytes: ByteArray,
    val tooLarge: Boolean = false
)

/** Uploads are read whole into memory, so larger files are refused. */
private const val MAX_UPLOAD_BYTES = 64L shl 20

/**
 * Reads the picked file at [uri] with its display name; a file above [MAX_UPLOAD_BYTES] comes back empty and
 * [UploadPayload.tooLarge]. Null when it can't be read.
 */
internal fun readUploadPayload(context: Context, uri: Uri): UploadPayload? = runCatching {
    var name: String? = null
    var size = -1L
    context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use {
        if (it.moveToFirst()) {
            name = it.getString(0)
            if (!it.isNull(1)) size = it.getLong(1)
        }
    }
    val fileName = name?.takeIf { it.isNotBlank() } ?: uri.lastPathSegment?.substringAfterLast('/') ?: "file.bin"
    if (size > MAX_UPLOAD_BYTES) return@runCatching UploadPayload(fileName, ByteArray(0), tooLarge = true)
    val bytes = context.contentResolver.openInputStream(uri)!!.use { readAtMost(it, MAX_UPLOAD_BYTES) }
    if (bytes.size > MAX_UPLOAD_BYTES) return@runCatching UploadPayload(fileName, ByteArray(0), tooLarge = true)
    UploadPayload(fileName, bytes)
}.getOrNull()

/** Reads [input] until its end or until more than [limit] bytes have been read. */
private fun readAtMost(input: InputStream, limit: Long): ByteArray {
    val out = ByteArrayOutputStream()
    val buf = ByteArray(8192)
    while (out.size() <= limit) {
        val n = input.read(buf)
        if (n < 0) break
        out.write(buf, 0, n)
    }
    return out.toByteArray()
}
