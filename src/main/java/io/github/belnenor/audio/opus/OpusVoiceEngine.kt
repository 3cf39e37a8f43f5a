/*
 * Runs a capture thread and a playback thread around shared volatile flags and a lock.
 * updateCapture starts or stops capture whenever started, mode, push-to-talk or mute changes. The
 * capture thread reads full frames, measures each level, gates it and queues Opus packets that the
 * session polls. onVoiceFrame decodes into per-talker queues under the lock and signals the
 * playback thread. That thread mixes one frame per talker on a 20 ms clock, feeds the recorder and
 * writes stereo PCM to an AudioTrack. Each thread exits once its capture or playback field no
 * longer holds that same thread. start must come before frames are accepted.
 */
package io.github.belnenor.audio.opus

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioRecordingConfiguration
import android.media.AudioTrack
import android.media.MediaRecorder
import android.media.audiofx.AutomaticGainControl
import android.os.Build
import android.os.Handler
import android.os.Looper
import io.github.belnenor.app.service.MicrophoneMode
import io.github.belnenor.app.settings.AppSettings
import io.github.belnenor.protocol.EncodedVoiceSource
import io.github.belnenor.protocol.VoiceFrame
import io.github.jaredmdobson.concentus.OpusApplication
import io.github.jaredmdobson.concentus.OpusDecoder
import io.github.jaredmdobson.concentus.OpusEncoder
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.math.log10
import kotlin.math.sqrt

/**
 * The voice engine the service drives. Capture: AudioRecord at 48 kHz mono, gated by push-to-talk,
 * voice activation or continuous mode and by mute, encoded into 20 ms Opus frames that the session
 * polls as an [EncodedVoiceSource]. Playback: each talker's [VoiceFrame]s decoded, mixed by
 * [participantGain] with [ParticipantGainMixer] and played through a stereo AudioTrack on the route
 * [router] picks. Both directions feed [recorder].
 */
class OpusVoiceEngine(
    context: Context,
    onRoutingChanged: (AudioRoutingState) -> Unit,
    private val onMicrophoneFailure: (Throwable) -> Unit,
    /** Transmit state and microphone level (0..1, -60..0 dBFS), on each change and every 100 ms. */
    private val onCaptureActivity: (transmitting: Boolean, level: Float) -> Unit,
    private val ensureMediaSession: () -> Unit = {},
    private val releaseMediaSession: () -> Unit = {},
) : EncodedVoiceSource {
    private val audioManager = context.applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    val recorder = SessionVoiceRecorder()
    // This runs inside router.publish after the state is updated, and re-targets the live track
    // and record without reopening them.
    val router: AudioRouter = AudioRouter(context) { routing ->
        track?.preferredDevice = router.outputDevice()
        activeRecord?.preferredDevice = router.inputDevice()
        onRoutingChanged(routing)
    }

    /** Playback gain of a talker by client id: 0 mutes, 1 is 100 %. */
    @Volatile var participantGain: (Int) -> Float = { 1f }

    @Volatile private var mode = MicrophoneMode.PUSH_TO_TALK
    @Volatile private var pushToTalk = false
    @Volatile private var inputMuted = false
    @Volatile private var outputMuted = false
    // On levelOf's scale: 0.32 means -60 + 0.32 × 60 = -40.8 dBFS.
    @Volatile private var vadThreshold = 0.32f
    @Volatile private var masterVolume = 1f
    @Volatile private var agc = true
    @Volatile private var whisperMuted = false
    @Volatile private var transmitting = false
    // This is an ownership token: the capture loop runs only while this holds its own Thread, so
    // setting it to null or to a newer thread ends the old loop.
    @Volatile private var capture: Thread? = null
    @Volatile private var activeRecord: AudioRecord? = null
    // This is the same token for the playback loop; it is changed only under lock so the waiting
    // loop is signalled.
    @Volatile private var playback: Thread? = null
    @Volatile private var track: AudioTrack? = null
    // Read and written only inside @Synchronized methods.
    private var started = false
    // The capture thread produces and pollEncodedFrame consumes; it is capped at MAX_QUEUED by
    // dropping the oldest packet.
    private val encoded = ConcurrentLinkedQueue<ByteArray>()
    // The lock guards talkers and the playback handoff; frameReady is signalled when a frame is
    // queued and on release.
    private val lock = ReentrantLock()
    private val frameReady = lock.newCondition()
    // Insertion order fixes the mix order. Entries are only removed all at once by release, so a
    // talker's decoder lives for the whole session.
    private val talkers = LinkedHashMap<Int, Talker>()

    // One decoder per client keeps each stream's Opus state apart.
    private class Talker(val decoder: OpusDecoder, val frames: ArrayDeque<ShortArray> = ArrayDeque())

    private val recordingCallback = object : AudioManager.AudioRecordingCallback() {
        override fun onRecordingConfigChanged(configs: List<AudioRecordingConfiguration>) {
            // Only silencing of this engine's own record session counts as a conflict.
            val session = activeRecord?.audioSessionId ?: return
            if (Build.VERSION.SDK_INT >= 29) {
                router.setMicConflict(configs.any { it.clientAudioSessionId == session && it.isClientSilenced })
            }
        }
    }

    // Stays true after transmitting stops until the queued tail is drained.
    override val isReady: Boolean get() = transmitting || encoded.isNotEmpty()
    override val isActivelyTransmitting: Boolean get() = transmitting
    override fun pollEncodedFrame(): ByteArray? = encoded.poll()

    // Calling it twice does nothing. The router starts first so the device map exists before the
    // track or record picks a preferred device.
    @Synchronized fun start() {
        if (started) return
        started = true
        router.start()
        audioManager.registerAudioRecordingCallback(recordingCallback, Handler(Looper.getMainLooper()))
        playback = Thread(::playbackLoop, "voice-playback")
        playback?.start()
        updateMode()
    }

    @Synchronized fun release() {
        if (!started) return
        started = false
        // With started false this stops capture.
        updateCapture()
        lock.withLock {
            // Clearing playback and signalling wakes the waiting loop, which returns and releases
            // its own track; neither thread is joined here.
            playback = null
            talkers.clear()
            frameReady.signalAll()
        }
        audioManager.unregisterAudioRecordingCallback(recordingCallback)
        router.stop()
        recorder.stop()
        releaseMediaSession()
    }

    @Synchronized fun setMicrophoneMode(mode: MicrophoneMode) {
        this.mode = mode
        updateMode()
    }

    @Synchronized fun setPushToTalk(active: Boolean) {
        pushToTalk = active
        updateCapture()
    }

    @Synchronized fun setInputMuted(muted: Boolean) {
        inputMuted = muted
        updateCapture()
    }

    /** Deafen: incoming voice is dropped. */
    fun setOutputMuted(muted: Boolean) {
        // Queued frames are cleared so silence is immediate; onVoiceFrame drops new ones while
        // this flag is set.
        outputMuted = muted
        if (muted) lock.withLock { talkers.values.forEach { it.frames.clear() } }
    }

    fun applySettings(settings: AppSettings) {
        // A setting of 32 gives 0.32. The capture loop reads the threshold, mode and whisper flags
        // per frame, but agc only when the mic is next opened.
        vadThreshold = settings.vadThresholdPercent / 100f
        masterVolume = settings.masterVolume
        agc = settings.agcEnabled
        whisperMuted = settings.whisperIncomingMuted
        router.useBluetooth = settings.useBluetooth
        router.handsFree = settings.handsFree
        // Refreshes so a changed Bluetooth or hands-free preference takes effect at once.
        router.refresh()
    }

    /** Decodes one incoming frame into its talker's queue; an empty frame ends the talk spurt. */
    fun onVoiceFrame(frame: VoiceFrame) {
        if (outputMuted || (frame.whisper && whisperMuted) || frame.codec !in OPUS_CODECS) return
        lock.withLock {
            // After release no talkers are created and frames are ignored.
            if (playback == null) return
            val talker = talkers.getOrPut(frame.clientId) { Talker(OpusDecoder(SAMPLE_RATE, 1)) }
            // An empty frame resets the decoder so the next talk spurt starts clean; nothing is
            // queued for it.
            if (frame.data.isEmpty()) return talker.decoder.resetState()
            // 5760 samples is 120 ms at 48 kHz; n is the decoded count, so the copy keeps only
            // real samples.
            val pcm = ShortArray(MAX_FRAME)
            // A frame that fails to decode is dropped without resetting the talker.
            val n = runCatching { talker.decoder.decode(frame.data, 0, frame.data.size, pcm, 0, MAX_FRAME, false) }.getOrElse { return }
            talker.frames.addLast(pcm.copyOf(n))
            // A cap of 10 frames of 20 ms bounds each talker's latency to about 200 ms; the oldest
            // frames go first.
            while (talker.frames.size > MAX_QUEUED) talker.frames.removeFirst()
            frameReady.signalAll()
        }
    }

    // The media session (headset button as push-to-talk) is held only in push-to-talk mode.
    private fun updateMode() {
        // Nothing happens before start; after it, a change of mode also moves the media session.
        if (started) if (mode == MicrophoneMode.PUSH_TO_TALK) ensureMediaSession() else releaseMediaSession()
        updateCapture()
    }

    // The microphone is open only while the current mode and mute could let voice through.
    private fun updateCapture() {
        // In voice activation and continuous modes the mic stays open; the per-frame gate in
        // captureLoop decides what is sent.
        val wanted = started && !inputMuted && when (mode) {
            MicrophoneMode.PUSH_TO_TALK -> pushToTalk
            MicrophoneMode.OFF -> false
            else -> true
        }
        // Already in the wanted state: no thread is started or stopped.
        if (wanted == (capture != null)) return
        if (!wanted) {
            // Clearing capture tells the loop to exit; the loop releases the record itself in its
            // finally.
            capture = null
            activeRecord?.let { runCatching { it.stop() } }
            transmitting = false
            onCaptureActivity(false, 0f)
            return
        }
        val record = try {
            openRecord()
        } catch (e: Throwable) {
            // Failure is reported and capture stays null, so the next updateCapture tries again.
            return onMicrophoneFailure(e)
        }
        // activeRecord is set before the thread starts so the routing and recording callbacks can
        // reach it.
        activeRecord = record
        capture = Thread({ captureLoop(record) }, "voice-capture")
        capture?.start()
    }

    @SuppressLint("MissingPermission")
    private fun openRecord(): AudioRecord {
        val min = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val record = AudioRecord(
            MediaRecorder.AudioSource.VOICE_COMMUNICATION, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT, maxOf(min, FRAME * 2 * 4),
        )
        if (record.state != AudioRecord.STATE_INITIALIZED) {
            record.release()
            throw IllegalStateException("Microphone unavailable")
        }
        router.inputDevice()?.let { record.preferredDevice = it }
        return record
    }

    private fun captureLoop(record: AudioRecord) {
        val me = Thread.currentThread()
        // AGC is attached only if it was enabled when this record opened.
        val gain = if (agc && AutomaticGainControl.isAvailable()) runCatching { AutomaticGainControl.create(record.audioSessionId) }.getOrNull() else null
        gain?.enabled = true
        // A new encoder is made for each opening of the mic, so no encoder state carries across.
        val encoder = OpusEncoder(SAMPLE_RATE, 1, OpusApplication.OPUS_APPLICATION_VOIP)
        val pcm = ShortArray(FRAME)
        val out = ByteArray(MAX_PACKET)
        var hold = 0
        var frames = 0
        try {
            record.startRecording()
            while (capture === me) {
                var n = 0
                // Partial reads are stitched until a full 960-sample frame is filled or ownership
                // is lost.
                while (n < FRAME && capture === me) {
                    val read = record.read(pcm, n, FRAME - n)
                    if (read < 0) throw IOException("Microphone read failed ($read)")
                    n += read
                }
                if (capture !== me) break
                val level = levelOf(pcm)
                // A loud frame sets the hold to 10; each quieter frame counts it down. Voice
                // activation stays open while the hold is above zero.
                hold = if (level >= vadThreshold) VAD_HOLD_FRAMES else hold - 1
                val open = !inputMuted && when (mode) {
                    MicrophoneMode.PUSH_TO_TALK -> pushToTalk
                    MicrophoneMode.VOICE_ACTIVATION -> hold > 0
                    MicrophoneMode.CONTINUOUS -> true
                    MicrophoneMode.OFF -> false
                }
                if (open) {
                    // The recorder gets only voice that passed the gate.
                    recorder.feedCapture(pcm)
                    // encode returns the packet length; the copy trims out to it.
                    encoded.add(out.copyOf(encoder.encode(pcm, 0, FRAME, out, 0, out.size)))
                    while (encoded.size > MAX_QUEUED) encoded.poll()
                } else if (recorder.activeMode == SessionRecordMode.CHANNEL) recorder.feedCapture(ShortArray(FRAME))
                // Reports on every gate change and on every fifth frame: 5 × 20 ms = 100 ms.
                if (open != transmitting || ++frames % 5 == 0) {
                    transmitting = open
                    onCaptureActivity(open, level)
                }
            }
        } catch (e: Throwable) {
            // An error after ownership was taken away, such as a read failing because the record
            // was stopped, is not reported.
            if (capture === me) {
                capture = null
                transmitting = false
                onMicrophoneFailure(e)
            }
        } finally {
            // A frame reported after updateCapture's stop would leave the state transmitting.
            if (capture == null && transmitting) { transmitting = false; onCaptureActivity(false, 0f) }
            // The channel mix holds no microphone once it is closed.
            if (recorder.activeMode == SessionRecordMode.CHANNEL) recorder.feedCapture(ShortArray(FRAME))
            gain?.release()
            // activeRecord is cleared only if a newer record has not replaced it.
            if (activeRecord === record) activeRecord = null
            runCatching { record.stop() }
            record.release()
        }
    }

    private fun playbackLoop() {
        val me = Thread.currentThread()
        var media = false
        val stereo = ShortArray(MAX_FRAME * 2)
        // The recorder's clock: with nobody talking by then, it gets a frame of silence.
        var due = System.nanoTime()
        try {
            while (true) {
                val inputs = lock.withLock {
                    // The wait ends on a queued frame, on release, or when due passes with nobody
                    // talking.
                    while (playback === me && talkers.values.all { it.frames.isEmpty() } && due - System.nanoTime() > 0) frameReady.awaitNanos(due - System.nanoTime())
                    // Returning from inside withLock leaves playbackLoop; finally releases the
                    // track.
                    if (playback !== me) return
                    // At most one frame per talker per pass, scaled by that talker's gain times
                    // masterVolume.
                    talkers.mapNotNull { (id, talker) ->
                        talker.frames.removeFirstOrNull()?.let { ParticipantGainMixer.Input(it, participantGain(id) * masterVolume) }
                    }
                }
                // The mix is as long as the longest frame, or 960 samples of silence when nobody
                // spoke.
                val length = inputs.maxOfOrNull { it.samples.size } ?: FRAME
                // Advances by one frame's time, for example 960 × 1e9 / 48000 = 20 ms. maxOf keeps
                // a stalled loop from replaying missed ticks as a burst.
                due = maxOf(due, System.nanoTime()) + length * 1_000_000_000L / SAMPLE_RATE
                val mixed = ParticipantGainMixer.mix(inputs, length)
                recorder.feedPlayback(mixed.takeIf { it.isNotEmpty() } ?: ShortArray(length))
                // An empty mix writes nothing and opens no track.
                if (mixed.isEmpty()) continue
                // The track is reopened when the router switches between media and communication
                // volume, since usage is fixed at build.
                val out = track.takeIf { it != null && media == router.mediaVolume } ?: run {
                    track?.release()
                    media = router.mediaVolume
                    openTrack(media).also { track = it }
                }
                upmixMonoToStereo(mixed, stereo)
                // Each mono sample becomes two 16-bit channels, 4 bytes: 960 samples give 3840
                // bytes.
                val bytes = ByteArray(mixed.size * 4)
                ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(stereo, 0, mixed.size * 2)
                out.write(bytes, 0, bytes.size)
            }
        } finally {
            track?.release()
            track = null
        }
    }

    private fun openTrack(media: Boolean): AudioTrack {
        // The buffer is at least 960 × 4 bytes × 4 = 15360 bytes, four 20 ms stereo frames.
        val min = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT)
        return AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(if (media) AudioAttributes.USAGE_MEDIA else AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build(),
            )
            .setAudioFormat(
                AudioFormat.Builder().setSampleRate(SAMPLE_RATE).setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build(),
            )
            .setBufferSizeInBytes(maxOf(min, FRAME * 4 * 4))
            .build()
            .also {
                // The track starts on the router's current output; later changes arrive through
                // the router callback.
                it.preferredDevice = router.outputDevice()
                it.play()
            }
    }

    companion object {
        const val SAMPLE_RATE = 48000
        /** 20 ms at 48 kHz. */
        const val FRAME = 960
        private const val MAX_FRAME = 5760
        private const val MAX_PACKET = 1275
        /**
         * This cap applies to the outgoing packet queue and to each talker's frame queue.
         */
        private const val MAX_QUEUED = 10
        /** Voice activation stays open 200 ms after the level falls below the threshold. */
        private const val VAD_HOLD_FRAMES = 10
        /** TS3 codec ids 4 (Opus voice) and 5 (Opus music). */
        private val OPUS_CODECS = setOf(4, 5)

        /** RMS level of [pcm] on a 0..1 scale spanning -60..0 dBFS. */
        fun levelOf(pcm: ShortArray): Float {
            // For example, an RMS of 0.01 of full scale is -40 dB, giving (−40 + 60) / 60 ≈ 0.33.
            // Full scale gives 1, and anything at or below -60 dB gives 0.
            var sum = 0.0
            for (s in pcm) sum += s.toDouble() * s
            val rms = sqrt(sum / pcm.size) / 32768.0
            return if (rms <= 0.0) 0f else ((20 * log10(rms) + 60) / 60).coerceIn(0.0, 1.0).toFloat()
        }
    }
}
