package io.github.belnenor.app.identity

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.ByteArrayOutputStream

object AvatarImagePrep {
    /**
     * Decodes the picked image and re-encodes it as JPEG, lowering the quality and then halving the
     * size until it fits in [limitKb] KiB. Null when the image can't be read or never fits.
     */
    fun prepare(context: Context, uri: Uri, limitKb: Int): ByteArray? = runCatching {
        var bitmap = context.contentResolver.openInputStream(uri)?.use(BitmapFactory::decodeStream) ?: return null
        while (bitmap.width >= 16 && bitmap.height >= 16) {
            for (quality in intArrayOf(90, 75, 60)) {
                val bytes = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, quality, it) }.toByteArray()
                if (bytes.size <= limitKb * 1024) return bytes
            }
            bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.width / 2, bitmap.height / 2, true)
        }
        null
    }.getOrNull()
}
