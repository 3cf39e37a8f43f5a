package io.github.belnenor.app.protocol

/**
 * ClientInit packet data - sent to initialize the client on the server
 */
data class ClientInitData(
    val clientNickname: String,
    val clientVersion: String = "3.6.0",
    val clientPlatform: String = "Android",
    val clientOs: String = "Android",
    val clientOsVersion: String,
    val clientHardwareId: String,
    val clientInputHardwareEnabled: Boolean = true,
    val clientOutputHardwareEnabled: Boolean = true,
    val clientInputMuted: Boolean = false,
    val clientOutputMuted: Boolean = false,
    val clientCompressionEnabled: Boolean = true,
    val clientBadges: String = "",
    val clientSecurityLevel: Int = 0,
    val clientKeyOffset: Int = 0,
    val clientScreenResolutionX: Int = 1080,
    val clientScreenResolutionY: Int = 1920
)
