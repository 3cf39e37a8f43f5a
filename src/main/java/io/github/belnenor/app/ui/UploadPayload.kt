package io.github.belnenor.app.ui

/**
 * The generated equals compares [bytes] by reference, not by content.
 */
internal data class UploadPayload(
    val fileName: String,
    val bytes: ByteArray,
    val tooLarge: Boolean = false
)
