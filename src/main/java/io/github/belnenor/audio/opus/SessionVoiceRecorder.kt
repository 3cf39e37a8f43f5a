/*
 * Holds at most one WAV writer, guarded by a single lock, and routes frames to it according to the
 * record mode. In SELF mode each capture frame is written directly and playback is ignored. In
 * CHANNEL mode capture frames are only stored, and each playback frame is written, mixed with the
 * stored frame when there is one. start must come before feeding, and stop hands back the finished
 * file.
 */
package io.github.belnenor.audio.opus

import java.io.File
import java.io.IOException
import kotlin.math.min

/**
 * Routes capture frames into an active WAV and optionally mixes decoded playback.
 * [SessionRecordMode.CHANNEL] mode mixes the latest capture frame into each playback frame.
 */
class SessionVoiceRecorder {

    private val lock = Any()
    private var writer: WavPcmWriter? = null
    private var mode = SessionRecordMode.SELF
    private var lastCapture: ShortArray? = null
    private var file: File? = null

    val isRecording: Boolean
        get() = synchronized(lock) { writer != null }

    val activeMode: SessionRecordMode?
        get() = synchronized(lock) { if (writer != null) mode else null }

    val outputFile: File?
        get() = synchronized(lock) { file }

    @Throws(IOException::class)
    fun start(target: File, recordMode: SessionRecordMode) {
        synchronized(lock) {
            // Starting again closes the previous writer, which writes its header, before the new
            // target is opened.
            writer?.close()
            target.parentFile?.mkdirs()
            writer = WavPcmWriter(target)
            mode = recordMode
            lastCapture = null
            file = target
        }
    }

    fun feedCapture(samples: ShortArray) {
        synchronized(lock) {
            val w = writer ?: return
            when (mode) {
                SessionRecordMode.SELF -> w.write(samples)
                SessionRecordMode.CHANNEL -> {
                    // Only the newest capture is kept, and it is copied, so one frame may be mixed
                    // into several playback frames.
                    lastCapture = samples.copyOf()
                }
            }
        }
    }

    fun feedPlayback(samples: ShortArray) {
        synchronized(lock) {
            val w = writer ?: return
            if (mode != SessionRecordMode.CHANNEL) return
            val capture = lastCapture
            if (capture == null) {
                w.write(samples)
                return
            }
            // The output has the playback length; a longer capture is cut and a shorter one leaves
            // the tail as plain playback.
            val len = min(samples.size, capture.size)
            val mixed = ShortArray(samples.size)
            for (i in 0 until len) {
                mixed[i] = mixSample(samples[i], capture[i])
            }
            for (i in len until samples.size) {
                mixed[i] = samples[i]
            }
            w.write(mixed)
        }
    }

    fun stop(): File? = synchronized(lock) {
        val w = writer ?: return null
        val out = file
        // State is cleared before close, so the recorder reads as stopped even if close throws.
        writer = null
        lastCapture = null
        file = null
        w.close()
        out
    }

    /**
     * Saturating add: for example, 30000 + 10000 gives 32767 instead of wrapping to a negative
     * value.
     */
    private fun mixSample(local: Short, remote: Short): Short =
        (local.toInt() + remote.toInt()).coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
}
