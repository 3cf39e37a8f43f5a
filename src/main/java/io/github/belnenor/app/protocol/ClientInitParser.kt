/*
 * Serializes ClientInitData into a flat byte sequence and parses it back, one field after another
 * in a fixed order. Encoding collects each field's bytes as separate pieces and copies them into
 * one array at the end. Decoding moves a shared offset forward through the input. Strings are a
 * two-byte length followed by UTF-8 bytes, booleans are one byte, and integers are four bytes via
 * ByteUtils. A reserved four-byte integer follows the nickname. Both methods must keep the same
 * field order for a round trip to work.
 */
package io.github.belnenor.app.protocol

object ClientInitParser {
    fun encodeClientInit(data: ClientInitData): ByteArray {
        val buffers = mutableListOf<ByteArray>()

        fun addUtf8String(str: String) {
            val bytes = str.toByteArray(Charsets.UTF_8)
            // The prefix counts UTF-8 bytes, not characters: "Bob" gives 3, so the field takes
            // five bytes in total.
            buffers.add(ByteUtils.toBytes(bytes.size, 2)) // Length as 2 bytes
            buffers.add(bytes)
        }

        fun addInt(value: Int) {
            buffers.add(ByteUtils.toBytes(value, 4))
        }

        fun addByte(value: Byte) {
            buffers.add(byteArrayOf(value))
        }

        // Add fields
        addUtf8String(data.clientNickname)
        addInt(0) // Reserved int, always written as 0
        addUtf8String(data.clientVersion)
        addUtf8String(data.clientPlatform)
        addUtf8String(data.clientOs)
        addUtf8String(data.clientOsVersion)
        addUtf8String(data.clientHardwareId)
        // Each boolean becomes a single byte, 1 for true and 0 for false.
        addByte(if (data.clientInputHardwareEnabled) 1.toByte() else 0.toByte())
        addByte(if (data.clientOutputHardwareEnabled) 1.toByte() else 0.toByte())
        addByte(if (data.clientInputMuted) 1.toByte() else 0.toByte())
        addByte(if (data.clientOutputMuted) 1.toByte() else 0.toByte())
        addByte(if (data.clientCompressionEnabled) 1.toByte() else 0.toByte())
        addUtf8String(data.clientBadges)
        addInt(data.clientSecurityLevel)
        addInt(data.clientKeyOffset)
        addInt(data.clientScreenResolutionX)
        addInt(data.clientScreenResolutionY)

        // Concatenate all buffers
        val totalLength = buffers.sumOf { it.size }
        // Pieces are copied in the order they were added, so the output follows the field order
        // above.
        val result = ByteArray(totalLength)
        var offset = 0
        for (buffer in buffers) {
            System.arraycopy(buffer, 0, result, offset, buffer.size)
            offset += buffer.size
        }

        return result
    }

    fun decodeClientInit(data: ByteArray): ClientInitData {
        var offset = 0

        fun readUtf8String(): String {
            val lengthBytes = data.slice(offset until offset + 2).toByteArray()
            offset += 2
            // Going through UShort keeps only the low 16 bits, so the length always falls in
            // 0..65535.
            val length = ByteUtils.toInt(lengthBytes).toUShort().toInt()
            // If the input ends early, slice throws IndexOutOfBoundsException instead of returning
            // a shorter string.
            val stringBytes = data.slice(offset until offset + length).toByteArray()
            offset += length
            return String(stringBytes, Charsets.UTF_8)
        }

        fun readInt(): Int {
            val value = ByteUtils.toInt(data.slice(offset until offset + 4).toByteArray())
            offset += 4
            return value
        }

        fun readByte(): Byte {
            // Any nonzero byte decodes as true below.
            return data[offset++]
        }

        val clientNickname = readUtf8String()
        readInt() // Reserved int, skipped
        // Kotlin evaluates arguments in the order they are written, so these named arguments must
        // stay in wire order; reordering them would read fields from the wrong positions.
        return ClientInitData(
            clientNickname = clientNickname,
            clientVersion = readUtf8String(),
            clientPlatform = readUtf8String(),
            clientOs = readUtf8String(),
            clientOsVersion = readUtf8String(),
            clientHardwareId = readUtf8String(),
            clientInputHardwareEnabled = readByte().toInt() != 0,
            clientOutputHardwareEnabled = readByte().toInt() != 0,
            clientInputMuted = readByte().toInt() != 0,
            clientOutputMuted = readByte().toInt() != 0,
            clientCompressionEnabled = readByte().toInt() != 0,
            clientBadges = readUtf8String(),
            clientSecurityLevel = readInt(),
            clientKeyOffset = readInt(),
            clientScreenResolutionX = readInt(),
            clientScreenResolutionY = readInt()
        )
    }
}
