package io.github.belnenor.app.video

/** Sends RTC signaling commands and exposes the local client's identity. */
interface RtcCommandSender {
    fun isConnected(): Boolean

    /** The server's error text, null when the command succeeded. */
    fun sendCommand(
        name: String,
        params: Map<String, String>,
    ): String?

    /** Local client's channel id, or null when unknown. */
    fun ownChannelId(): Int? = null

    /** Local client id, or null when unknown. */
    fun ownClientId(): Int? = null

    /** Local nickname, empty when unknown. */
    fun ownNickname(): String = ""

}
