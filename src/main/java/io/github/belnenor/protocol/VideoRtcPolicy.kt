/*
 * Fixed video decisions: request stream info once after a TeaSpeak handshake, and always allow
 * broadcast start while switching.
 */
package io.github.belnenor.protocol

object VideoRtcPolicy {

    fun shouldRequestStreamInfo(teaSpeakHandshake: Boolean, alreadyRequested: Boolean): Boolean =
        teaSpeakHandshake && !alreadyRequested

    fun allowBroadcastStartWhileSwitching(): Boolean = true
}
