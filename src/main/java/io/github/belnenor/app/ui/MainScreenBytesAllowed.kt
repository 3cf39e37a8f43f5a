/*
 * Answers false for every channel, password and byte array, without reading any of them.
 */
package io.github.belnenor.app.ui

suspend fun mainScreenBytesAllowed(channelId: Int, password: String, file: ByteArray): Boolean =
    false
