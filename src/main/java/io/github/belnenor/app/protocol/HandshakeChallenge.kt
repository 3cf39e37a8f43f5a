/*
 * Holds a handshake challenge's raw bytes, with equality and hashing based on the array contents
 * rather than the array reference.
 */
package io.github.belnenor.app.protocol

data class HandshakeChallenge(val challenge: ByteArray) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as HandshakeChallenge
        if (!challenge.contentEquals(other.challenge)) return false
        return true
    }

    override fun hashCode(): Int = challenge.contentHashCode()
}
