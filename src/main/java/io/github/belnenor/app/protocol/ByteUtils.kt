package io.github.belnenor.app.protocol

import java.math.BigInteger

/** Big-endian integer and unsigned BigInteger conversions of the legacy handshake. */
object ByteUtils {
    /** The low [length] bytes of [value], most significant first. */
    fun toBytes(value: Int, length: Int): ByteArray =
        ByteArray(length) { i -> (value shr (8 * (length - 1 - i))).toByte() }

    /** Big-endian; four bytes give the signed Int, fewer give the unsigned value. */
    fun toInt(bytes: ByteArray): Int = bytes.fold(0) { acc, b -> (acc shl 8) or (b.toInt() and 0xFF) }

    fun toBigInteger(bytes: ByteArray): BigInteger = BigInteger(1, bytes)

    /** Unsigned magnitude, without the sign byte [BigInteger.toByteArray] may add. */
    fun fromBigInteger(value: BigInteger): ByteArray {
        val bytes = value.toByteArray()
        return if (bytes.size > 1 && bytes[0] == 0.toByte()) bytes.copyOfRange(1, bytes.size) else bytes
    }
}
