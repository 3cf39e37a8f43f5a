/*
 * Defines the closed set of handshake failures. Each subtype is an Exception with a default
 * message that a caller can override, so a when over HandshakeError can cover every case.
 */
package io.github.belnenor.app.protocol

sealed class HandshakeError(message: String) : Exception(message) {
    class PowSolveTimeout(message: String = "Puzzle solve exceeded timeout") : HandshakeError(message)
    class ForumAuthError(message: String = "Forum authentication failed") : HandshakeError(message)
    class InvalidChallenge(message: String = "Invalid challenge received") : HandshakeError(message)
    class CryptoError(message: String = "Cryptographic operation failed") : HandshakeError(message)
    class InvalidState(message: String = "Handshake in invalid state for operation") : HandshakeError(message)
}
