package io.github.belnenor.protocol

/**
 * One incoming voice packet: sender [clientId], TS3 [codec] id (4 Opus voice, 5 Opus music) and
 * the encoded [data]; an empty [data] ends the sender's talk spurt.
 */
class VoiceFrame(
    val clientId: Int,
    val codec: Int,
    val data: ByteArray,
    val whisper: Boolean = false,
)
