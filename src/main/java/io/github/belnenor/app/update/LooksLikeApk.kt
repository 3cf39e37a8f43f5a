/*
 * Reports whether a file has at least 64 bytes and starts with the ZIP "PK" signature every APK
 * carries.
 */
package io.github.belnenor.app.update

import java.io.File

internal fun looksLikeApk(file: File): Boolean {
    if (!file.isFile || file.length() < 64) return false
    val header = ByteArray(4)
    val read = file.inputStream().use { it.read(header) }
    if (read < 4) return false
    // ZIP / APK files start with "PK"
    return header[0] == 'P'.code.toByte() && header[1] == 'K'.code.toByte()
}
