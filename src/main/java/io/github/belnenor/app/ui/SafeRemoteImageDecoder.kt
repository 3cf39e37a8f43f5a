package io.github.belnenor.app.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

private const val TAG = "SafeRemoteImageDecoder"

/** Garbage-in cap on the compressed input size. */
private const val MAX_COMPRESSED_BYTES = 1 shl 20

/** Largest edge the decoded bitmap is sampled down to. */
private const val MAX_DECODED_EDGE = 512

// Absolute ceiling for the raw source bounds before we ever allocate (decompression-bomb guard).
private const val MAX_SOURCE_EDGE = 8192

/**
 * Server-supplied image bytes → [ImageBitmap], or null on any malformed/hostile input.
 * Bounds the pixel buffer and fails soft on out-of-memory or decoder errors.
 */
fun decodeRemoteImage(data: ByteArray): ImageBitmap? {
    if (data.isEmpty() || data.size > MAX_COMPRESSED_BYTES) return null
    return try {
        // Bounds probe first — reject oversized sources before the real allocation.
        val probe = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // With inJustDecodeBounds no pixels are allocated and only the out fields are filled. They
        // are -1 when the data is unreadable, which the check below also rejects.
        BitmapFactory.decodeByteArray(data, 0, data.size, probe)
        val srcW = probe.outWidth
        val srcH = probe.outHeight
        if (srcW <= 0 || srcH <= 0 || srcW > MAX_SOURCE_EDGE || srcH > MAX_SOURCE_EDGE) {
            Log.w(TAG, "Rejected remote image bounds ${srcW}x$srcH (${data.size} bytes)")
            return null
        }
        // Power-of-two sample size so the largest edge lands at or below the display ceiling.
        var sample = 1
        // Example: 4000x3000 needs sample 8, which decodes at about 500x375.
        while (srcW / sample > MAX_DECODED_EDGE || srcH / sample > MAX_DECODED_EDGE) {
            sample *= 2
        }
        val opts = BitmapFactory.Options().apply {
            inSampleSize = sample
            // At 4 bytes per pixel, the 512 edge keeps the buffer near 1 MiB.
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        // Undecodable data makes decodeByteArray return null, which passes straight through.
        BitmapFactory.decodeByteArray(data, 0, data.size, opts)?.asImageBitmap()
    } catch (e: OutOfMemoryError) {
        // OutOfMemoryError is an Error, not an Exception, so it needs its own catch to fail soft.
        Log.e(TAG, "Remote image decode ran out of memory (${data.size} bytes)", e)
        null
    } catch (e: RuntimeException) {
        // Decoder failures on garbage streams.
        Log.w(TAG, "Remote image decode failed: ${e.message}")
        null
    }
}
