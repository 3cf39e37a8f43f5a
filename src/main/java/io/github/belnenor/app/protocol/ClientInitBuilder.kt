package io.github.belnenor.app.protocol

/** Builds the legacy handshake's [ClientInitData] for this device. */
class ClientInitBuilder(
    private val hwid: String,
    private val androidVersion: String,
) {
    fun build(nickname: String): ClientInitData =
        ClientInitData(
            clientNickname = nickname,
            clientOsVersion = androidVersion,
            clientHardwareId = hwid,
        )
}
