/*
 * Reads all content at a URI as UTF-8 text, returning null when the resolver gives no stream; use
 * closes the stream.
 */
package io.github.belnenor.app

import android.net.Uri

internal class ImportIdentityContent(private val activity: MainActivity, private val uri: Uri) {
    operator fun invoke(): String? {
        return activity.contentResolver.openInputStream(uri)?.use { stream ->
            stream.bufferedReader(Charsets.UTF_8).readText()
        }
    }
}
