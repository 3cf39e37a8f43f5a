/*
 * Writes little-endian mono 16-bit samples after a 44-byte zeroed placeholder and fills in the
 * real header at close, once the data length is known. write and close share the object's monitor.
 * After close both return at once, and the file has a valid header only after close has run.
 */
package io.github.belnenor.audio.opus

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Writes mono 16-bit PCM WAV incrementally. */
class WavPcmWriter @Throws(IOException::class) constructor(
    file: File,
    private val sampleRate: Int = 48000,
) : AutoCloseable {

    private val raf = RandomAccessFile(file, "rw").apply {
        // Truncates any old content so stale bytes cannot follow the new data.
        setLength(0)
        write(ByteArray(HEADER_BYTES))
    }
    private var dataBytes = 0L
    private var closed = false

    @Synchronized
    fun write(samples: ShortArray, length: Int = samples.size) {
        if (closed || length <= 0) return
        // Two bytes per sample.
        val byteCount = length * 2
        val buf = ByteArray(byteCount)
        val bb = ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN)
        for (i in 0 until length) {
            bb.putShort(samples[i])
        }
        raf.write(buf)
        dataBytes += byteCount
    }

    @Synchronized
    override fun close() {
        if (closed) return
        closed = true
        raf.seek(0)
        // The byte count is narrowed to Int for the header's 32-bit size fields.
        raf.write(wavHeader(dataBytes.toInt(), sampleRate))
        raf.close()
    }

    companion object {
        const val HEADER_BYTES = 44

        fun wavHeader(dataByteCount: Int, sampleRate: Int): ByteArray {
            val buffer = ByteBuffer.allocate(HEADER_BYTES).order(ByteOrder.LITTLE_ENDIAN)
            // Mono 16-bit audio needs two bytes per sample: 48000 Hz gives 96000 bytes per second.
            val byteRate = sampleRate * 2
            buffer.put("RIFF".toByteArray())
            // The RIFF size counts the 36 header bytes after this field plus the data: 960 samples
            // give 1920 + 36 = 1956.
            buffer.putInt(36 + dataByteCount)
            buffer.put("WAVE".toByteArray())
            buffer.put("fmt ".toByteArray())
            buffer.putInt(16)
            // Format code 1 (PCM), then one channel.
            buffer.putShort(1)
            buffer.putShort(1)
            buffer.putInt(sampleRate)
            buffer.putInt(byteRate)
            // Block align of 2 bytes, then 16 bits per sample.
            buffer.putShort(2)
            buffer.putShort(16)
            buffer.put("data".toByteArray())
            buffer.putInt(dataByteCount)
            return buffer.array()
        }
    }
}
