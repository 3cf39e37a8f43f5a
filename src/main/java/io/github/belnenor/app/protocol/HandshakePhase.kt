/*
 * Lists four handshake phases in declaration order, ending with COMPLETE.
 */
package io.github.belnenor.app.protocol

enum class HandshakePhase {
    POW_PHASE,
    IDENTITY_PHASE,
    CRYPTO_PHASE,
    COMPLETE
}
