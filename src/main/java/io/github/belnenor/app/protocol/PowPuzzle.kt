/*
 * Carries the puzzle a server sends: both cookies, the big integers x and n, and a level. Equality
 * and hashing are redefined so the array fields compare by content rather than by reference.
 */
package io.github.belnenor.app.protocol

import java.math.BigInteger

/**
 * Puzzle data from server
 */
data class PowPuzzle(
    val clientCookie: ByteArray,
    val serverCookie: ByteArray,
    val x: BigInteger,
    val n: BigInteger,
    val level: Int
) {
    // Arrays are compared by content
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as PowPuzzle

        if (!clientCookie.contentEquals(other.clientCookie)) return false
        if (!serverCookie.contentEquals(other.serverCookie)) return false
        if (x != other.x) return false
        if (n != other.n) return false
        return level == other.level
    }

    override fun hashCode(): Int {
        // Uses the same five fields as equals, each folded in as 31 times the running result plus
        // its hash, so equal puzzles hash alike.
        var result = clientCookie.contentHashCode()
        result = 31 * result + serverCookie.contentHashCode()
        result = 31 * result + x.hashCode()
        result = 31 * result + n.hashCode()
        result = 31 * result + level
        return result
    }
}
