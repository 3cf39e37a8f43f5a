package io.github.belnenor.protocol

/** Producer of already-encoded voice payloads eligible for transmission. */
interface EncodedVoiceSource {
    val isReady: Boolean

    /**
     * True when frames from this source count as active transmission. Defaults to [isReady].
     */
    val isActivelyTransmitting: Boolean
        get() = isReady

    fun pollEncodedFrame(): ByteArray?
}
