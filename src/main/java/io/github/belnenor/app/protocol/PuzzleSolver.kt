package io.github.belnenor.app.protocol

import java.math.BigInteger

/**
 * Computes x^(2^level) mod n by repeated squaring.
 */
class PuzzleSolver(private val n: BigInteger, private val level: Int) {

    // Squares x modulo n, level times.
    fun solve(x: BigInteger): BigInteger {
        // With n = 15, level = 2 and x = 2: 2 → 4 → 16 mod 15 = 1. Level 0 returns x unreduced.
        var y = x
        repeat(level) {
            y = y.multiply(y).mod(n)
        }
        return y
    }

    // Same as solve, but gives up with null once timeoutMs has passed.
    fun solveWithTimeout(x: BigInteger, timeoutMs: Long = 10_000): BigInteger? {
        val start = System.currentTimeMillis()
        var y = x
        repeat(level) {
            // Time is checked only between squarings, so one squaring can run past the limit.
            if (System.currentTimeMillis() - start > timeoutMs) return null
            y = y.multiply(y).mod(n)
        }
        return y
    }
}
