package io.github.belnenor.protocol

/** A file or directory entry on the server. */
data class RemoteFileEntry(
    val path: String,
    val name: String,
    val size: Long = 0,
    val isDirectory: Boolean = false,
)
