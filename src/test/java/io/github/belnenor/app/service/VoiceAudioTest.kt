/*
 * Checks voice end to end through the service's binder. Robolectric's AudioRecord is fed a paced
 * sine tone as Alice's microphone, and every buffer written to an AudioTrack is captured as her
 * speaker output. Bob, a plain session client, counts the voice frames he receives or sends Opus
 * frames of his own. The tests cover push-to-talk, voice activation, per-participant mute and
 * volume, route fallback and WAV recording. The audio shadows are static, so stop() removes the
 * listener and the source. Unlike the other service tests, await here does not run the main
 * looper, so the route test idles it itself.
 */
package io.github.belnenor.app.service

import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.os.Looper
import io.github.belnenor.app.settings.AppSettings
import io.github.belnenor.app.settings.AppSettingsRepository
import io.github.belnenor.audio.opus.AudioRouteKind
import io.github.belnenor.audio.opus.R
import io.github.belnenor.audio.opus.SYSTEM_AUDIO_ROUTE_ID
import io.github.belnenor.audio.opus.SessionRecordMode
import io.github.belnenor.protocol.ConnectionPhase
import io.github.belnenor.protocol.ConnectionStatus
import io.github.belnenor.protocol.EncodedVoiceSource
import io.github.belnenor.protocol.ServerConfig
import io.github.belnenor.protocol.SessionSnapshot
import io.github.belnenor.protocol.Ts3IdentityCodec
import io.github.belnenor.protocol.Ts3SessionListener
import io.github.belnenor.protocol.Ts3jSessionClient
import io.github.belnenor.protocol.VoiceFrame
import io.github.jaredmdobson.concentus.OpusApplication
import io.github.jaredmdobson.concentus.OpusEncoder
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Path
import java.util.Collections
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.abs
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.util.ReflectionHelpers
import stubs.ts3server.StandInServer

/**
 * Voice through the service's binder as the app drives it, on the stand-in server: Alice is the service, with a
 * generated tone as microphone and AudioTrack's bytes as speaker; Bob is a second client in the same channel.
 */
@RunWith(RobolectricTestRunner::class)
class VoiceAudioTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = StandInServer(0, 0, Path.of("stubs/server/channels.txt"))
    private lateinit var service: ServiceController<TeamSpeakService>
    /**
     * Asks the service for its binder on every access and casts it to SessionBinder.
     */
    private val binder get() = service.get().onBind(null) as TeamSpeakService.SessionBinder
    private val state get() = binder.state.value
    private val bob = Ts3jSessionClient()
    /**
     * Counts only the non-empty voice frames Bob receives.
     */
    private val bobHears = AtomicInteger()
    /**
     * This is volatile because the microphone source reads it while tests change it.
     */
    @Volatile private var micAmplitude = 8000.0
    private val played = Collections.synchronizedList(mutableListOf<ByteArray>())
    /**
     * Stores a copy of every buffer written to any AudioTrack.
     */
    private val speaker = ShadowAudioTrack.OnAudioDataWrittenListener { _: AudioTrack, bytes, _ -> played.add(bytes.copyOf()) }

    @Before fun start() {
        // 20 ms of a 440 Hz tone per read, paced like a real microphone.
        ShadowAudioRecord.setSourceProvider { _: AudioRecord ->
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInShortArray(buf: ShortArray, off: Int, len: Int, blocking: Boolean): Int {
                    // At 48 kHz, 48 samples take 1 ms, so a 960-sample read sleeps 20 ms.
                    Thread.sleep(len / 48L)
                    // Each read restarts the sine at phase 0.
                    for (i in 0 until len) buf[off + i] = (micAmplitude * sin(i * 2 * Math.PI * 440 / 48000)).toInt().toShort()
                    return len
                }
            }
        }
        ShadowAudioTrack.addAudioDataListener(speaker)
        server.start()
        service = Robolectric.buildService(TeamSpeakService::class.java).create()
        TeamSpeakService.connect(app, config("Alice"))
        service.withIntent(generateSequence { shadowOf(app).nextStartedService }.first { it.action != null }).startCommand(0, 0)
        // Bob connects directly with a freshly generated identity, while Alice goes through the
        // service.
        bob.connect(config("Bob"), Ts3IdentityCodec.generate(8), object : Ts3SessionListener {
            override fun onStatusChanged(status: ConnectionStatus) = Unit
            override fun onSnapshotChanged(snapshot: SessionSnapshot) = Unit
            override fun onVoiceFrame(frame: VoiceFrame) { if (frame.data.isNotEmpty()) bobHears.incrementAndGet() }
        })
        // Tests start only once Alice is connected and lists Bob among her participants.
        await { state.status.phase == ConnectionPhase.CONNECTED && state.snapshot.participants.any { it.nickname == "Bob" } }
    }

    @After fun stop() {
        bob.close()
        service.destroy()
        server.stop()
        ShadowAudioTrack.removeAudioDataListener(speaker)
        ShadowAudioRecord.clearSource()
    }

    @Test fun pushToTalkTransmitsOnlyWhileHeld() {
        // With push-to-talk idle, 300 ms of microphone input must send nothing.
        Thread.sleep(300)
        assertEquals(0, bobHears.get())
        binder.setPushToTalkActive(true)
        // Waits for transmission and for more than five frames to arrive at Bob.
        await { state.isTransmitting && bobHears.get() > 5 }
        binder.setPushToTalkActive(false)
        await { !state.isTransmitting }
        // The 200 ms lets frames already in flight arrive; after that the count must hold for
        // another 300 ms.
        Thread.sleep(200)
        val heard = bobHears.get()
        Thread.sleep(300)
        assertEquals(heard, bobHears.get())
    }

    @Test fun voiceActivationOpensAboveThreshold() {
        micAmplitude = 100.0 // about -53 dBFS: level 0.12
        // At a 50% threshold, the quiet tone must keep the gate shut and the loud one must open
        // it.
        setSettings { it.copy(defaultMicMode = AppSettings.MODE_VOICE_ACTIVATION, vadThresholdPercent = 50) }
        try {
            await { state.microphoneMode == MicrophoneMode.VOICE_ACTIVATION }
            Thread.sleep(300)
            assertFalse(state.isTransmitting)
            assertEquals(0, bobHears.get())
            micAmplitude = 10000.0 // about -13 dBFS: level 0.78
            await { state.isTransmitting && state.microphoneLevel > 0.5f && bobHears.get() > 0 }
        } finally {
            // The settings store outlives the test, so push-to-talk and threshold 32 are put back
            // even on failure.
            setSettings { it.copy(defaultMicMode = AppSettings.MODE_PUSH_TO_TALK, vadThresholdPercent = 32) }
        }
    }

    @Test fun mutedParticipantIsSilentAndLouderOneIsLouder() {
        // audioControlKey is how the binder addresses Bob for mute and volume.
        val key = state.snapshot.participants.first { it.nickname == "Bob" }.audioControlKey()
        val normal = rmsOfPlayback(bobSays())
        binder.setParticipantMuted(key, true)
        // While Bob is muted, playback must be absent or all zeros, giving exactly 0.
        assertEquals(0.0, rmsOfPlayback(bobSays()), 0.0)
        binder.setParticipantMuted(key, false)
        binder.setParticipantVolume(key, 150)
        // At volume 150, playback RMS must be 1.5 times the unmuted level, within 0.15.
        assertEquals(1.5, rmsOfPlayback(bobSays()) / normal, 0.15)
    }

    @Test fun routeChangeReachesState() {
        val audio = shadowOf(app.getSystemService(AudioManager::class.java))
        val wired = device(AudioDeviceInfo.TYPE_WIRED_HEADSET, 2)
        audio.setOutputDevices(listOf(device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, 1), wired))
        // Selecting by the device's id, 2, switches both the id and the kind to the wired headset.
        binder.selectAudioRoute(wired.id)
        assertEquals(wired.id, state.audioRouting.selectedRouteId)
        assertEquals(AudioRouteKind.WIRED, state.audioRouting.selectedRoute.kind)
        audio.removeOutputDevice(wired, true)
        // The removal is handled on the main looper, which await here does not idle.
        shadowOf(Looper.getMainLooper()).idle()
        // With the chosen device gone, routing falls back to the system route and reports the
        // fallback message.
        assertEquals(SYSTEM_AUDIO_ROUTE_ID, state.audioRouting.selectedRouteId)
        assertEquals(app.getString(R.string.audio_device_disconnected_fallback), state.audioRouting.error)
    }

    @Test fun recordingIsValidWavHoldingThePlayback() {
        binder.startVoiceRecording(SessionRecordMode.CHANNEL)
        assertTrue(state.recordingActive)
        // Waits for Bob's frames to play, then takes the played byte count divided by 4.
        val samples = bobSays().let { rmsOfPlayback(it); played.sumOf { b -> b.size } / 4 }
        binder.stopVoiceRecording()
        val bytes = File(state.lastRecordingPath!!).readBytes()
        val header = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        // The data after the 44-byte header must hold at least 2 bytes for each of those counts.
        assertTrue(samples > 0 && bytes.size - 44 >= samples * 2)
        assertArrayEquals("RIFF".toByteArray(), bytes.copyOfRange(0, 4))
        // The RIFF size at offset 4 is the file size minus 8; the sample rate sits at offset 24
        // and the data size at 40, all little-endian.
        assertEquals(bytes.size - 8, header.getInt(4))
        assertArrayEquals("WAVEfmt ".toByteArray(), bytes.copyOfRange(8, 16))
        assertEquals(48000, header.getInt(24))
        assertArrayEquals("data".toByteArray(), bytes.copyOfRange(36, 40))
        assertEquals(bytes.size - 44, header.getInt(40))
    }

    @Test fun channelRecordingHoldsOwnTalkAndNoStaleMicrophone() {
        binder.startVoiceRecording(SessionRecordMode.CHANNEL)
        binder.setPushToTalkActive(true)
        await { bobHears.get() > 10 }
        binder.setPushToTalkActive(false)
        await { !state.isTransmitting }
        // Bob sends silence, and waiting for its playback fills the end of the recording with it.
        rmsOfPlayback(bobSays(amplitude = 0.0))
        binder.stopVoiceRecording()
        val bytes = File(state.lastRecordingPath!!).readBytes()
        val pcm = ShortArray((bytes.size - 44) / 2).also { ByteBuffer.wrap(bytes, 44, it.size * 2).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(it) }
        assertTrue(pcm.count { abs(it.toInt()) > 7000 } > 2000) // own voice, a tone of 8000
        assertTrue(pcm.takeLast(24000).all { abs(it.toInt()) < 1000 }) // Bob's silence, with no microphone added
    }

    /** Bob speaks 25 Opus frames of a tone of [amplitude]; returns his queue, empty once all are sent. */
    private fun bobSays(amplitude: Double = 6000.0): ConcurrentLinkedQueue<ByteArray> {
        played.clear()
        val encoder = OpusEncoder(48000, 1, OpusApplication.OPUS_APPLICATION_VOIP)
        val pcm = ShortArray(960) { (amplitude * sin(it * 2 * Math.PI * 440 / 48000)).toInt().toShort() }
        val out = ByteArray(1275)
        // The same 960-sample frame is encoded 25 times into a 1275-byte buffer, the largest Opus
        // frame, and each copy is trimmed to the length encode returns.
        val frames = ConcurrentLinkedQueue(List(25) { out.copyOf(encoder.encode(pcm, 0, pcm.size, out, 0, out.size)) })
        bob.setVoiceSource(object : EncodedVoiceSource {
            // Bob's client takes frames while the queue is non-empty; the caller watches the same
            // queue to know when all are sent.
            override val isReady get() = frames.isNotEmpty()
            override fun pollEncodedFrame(): ByteArray? = frames.poll()
        })
        return frames
    }

    /** RMS of what AudioTrack was given once [frames] are sent and played. */
    private fun rmsOfPlayback(frames: ConcurrentLinkedQueue<ByteArray>): Double {
        await { frames.isEmpty() }
        // The 300 ms gives sent frames time to reach AudioTrack after the queue drains.
        Thread.sleep(300)
        // Decodes each played buffer as little-endian 16-bit samples while holding the list's
        // lock.
        val samples = synchronized(played) { played.flatMap { b -> List(b.size / 2) { ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).getShort(it * 2) } } }
        // No samples gives 0.0 rather than a division by zero.
        return if (samples.isEmpty()) 0.0 else sqrt(samples.sumOf { it.toDouble() * it } / samples.size)
    }

    private fun config(nickname: String) = ServerConfig(host = "127.0.0.1", port = server.port, nickname = nickname)

    private fun await(condition: () -> Boolean) {
        // Waits up to 10 seconds, sleeping 20 ms between checks, without idling the main looper.
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out: $state")
            Thread.sleep(20)
        }
    }
}

/**
 * Shared by the service tests; it blocks until the DataStore update is done.
 */
internal fun setSettings(change: (AppSettings) -> AppSettings) =
    runBlocking { AppSettingsRepository(RuntimeEnvironment.getApplication()).update(change) }

/** The builder gives every device id 0; real ones differ. */
internal fun device(type: Int, id: Int) = AudioDeviceInfoBuilder.newBuilder().setType(type).build().also {
    // Writes the id into the device's port handle, reached by reflection through mPort and
    // mHandle.
    ReflectionHelpers.setField(ReflectionHelpers.getField<Any>(ReflectionHelpers.getField<Any>(it, "mPort"), "mHandle"), "mId", id)
}
