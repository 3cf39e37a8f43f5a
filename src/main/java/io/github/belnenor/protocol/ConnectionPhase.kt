package io.github.belnenor.protocol

/** Connection lifecycle phase carried by [ConnectionStatus]. */
enum class ConnectionPhase {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    RECONNECTING,
    DISCONNECTING,
    ERROR,
}
