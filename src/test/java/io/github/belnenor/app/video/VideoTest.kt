/*
 * Runs the voice service under Robolectric against a local test server and binds MainActivity to
 * it. A second real protocol client joins the same channel and acts as the far end of the RTC
 * signalling. WebRTC is swapped out through VideoRtcRuntime's factory, camera enumerator and
 * screen capturer hooks before the service is built. The second client queues every RTC
 * notification it receives and answers offers by flipping the SDP direction. The app side is
 * driven through the binder and checked on its state flow, and await pumps the main looper so that
 * posted work runs while it polls.
 */
package io.github.belnenor.app.video

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import io.github.belnenor.app.MainActivity
import io.github.belnenor.app.service.TeamSpeakService
import io.github.belnenor.protocol.ConnectionPhase
import io.github.belnenor.protocol.ConnectionStatus
import io.github.belnenor.protocol.ServerConfig
import io.github.belnenor.protocol.SessionSnapshot
import io.github.belnenor.protocol.Ts3IdentityCodec
import io.github.belnenor.protocol.Ts3SessionListener
import io.github.belnenor.protocol.Ts3jSessionClient
import io.github.belnenor.protocol.VoiceFrame
import java.nio.file.Path
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.util.ReflectionHelpers
import org.webrtc.StandInWebRtc
import stubs.ts3server.StandInServer

/** Camera and screen broadcasts and watching a stream, through the service's binder, with a second client in the channel. */
@RunWith(RobolectricTestRunner::class)
class VideoTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = StandInServer(0, 0, Path.of("stubs/server/channels.txt"))
    private lateinit var service: ServiceController<TeamSpeakService>
    private lateinit var activity: MainActivity
    private lateinit var bob: Peer
    /**
     * Non-null only once MainActivity has bound the service, so it is valid from start() on.
     */
    private val binder get() = activity.serviceBinder!!
    /**
     * Reads the flow's current value on every access, so await conditions always see the latest
     * state.
     */
    private val state get() = binder.state.value

    /** The second client: the RTC notifications it gets, and the answers the server side would give. */
    private inner class Peer : Ts3SessionListener {
        val client = Ts3jSessionClient()
        /**
         * Filled on the client's callback thread and drained by the test thread; each entry pairs
         * a command with its parameters.
         */
        private val rtc = LinkedBlockingQueue<Pair<String, Map<String, String>>>()
        /**
         * Volatile because onSnapshotChanged writes from the client's thread while await reads on
         * the test thread.
         */
        @Volatile var snapshot = SessionSnapshot()

        init {
            // Connection blocks in init until the server has assigned this client an id; await
            // needs activity, which start() sets before creating the Peer.
            client.connect(ServerConfig("127.0.0.1", server.port, "Bob"), Ts3IdentityCodec.generate(8), this)
            await { snapshot.ownClientId != null }
        }

        override fun onStatusChanged(status: ConnectionStatus) {}
        override fun onSnapshotChanged(snapshot: SessionSnapshot) { this.snapshot = snapshot }
        override fun onVoiceFrame(frame: VoiceFrame) {}
        override fun onRtcNotify(command: String, params: Map<String, String>) { rtc += command to params }

        /**
         * Polls for up to 10 s per notification and skips others; a timed-out poll returns null,
         * which ends the sequence so first throws NoSuchElementException.
         */
        fun next(command: String): Map<String, String> = generateSequence { rtc.poll(10, TimeUnit.SECONDS) }.first { it.first == command }.second

        /** Answers the offer it gets with the same media, the direction turned round. */
        fun answerOffer(from: String, to: String): String {
            // The notification is the app's offer relayed by the server.
            val offer = next("notifyrtcsessiondescription")
            assertEquals("offer", offer["mode"])
            // The answer is the offer with one direction swapped, for example a=sendonly becomes
            // a=recvonly when the app broadcasts.
            client.sendRtcCommand("rtcsessiondescribe", mapOf("mode" to "answer", "sdp" to offer["sdp"]!!.replace(from, to)))
            // Returns the untouched offer so callers can check its codecs and SSRC.
            return offer["sdp"]!!
        }
    }

    @Before fun start() {
        // Hooks must be in place before the service is created, or it would build real WebRTC
        // objects.
        VideoRtcRuntime.createFactory = StandInWebRtc::factory
        VideoRtcRuntime.cameraEnumerator = StandInWebRtc::cameras
        VideoRtcRuntime.screenCapturer = { _, _ -> StandInWebRtc.screen() }
        server.start()
        service = Robolectric.buildService(TeamSpeakService::class.java).create()
        // Makes MainActivity's bindService resolve to this controller's service instance.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, TeamSpeakService::class.java), service.get().onBind(null))
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TeamSpeakService.connect(activity, ServerConfig(host = "127.0.0.1", port = server.port, nickname = "Alice"))
        // connect only records a service start; the first recorded intent with an action is taken
        // and delivered to the service by hand.
        service.withIntent(generateSequence { shadowOf(app).nextStartedService }.first { it.action != null }).startCommand(0, 0)
        // The service must be connected and in a channel before the second client connects.
        await { state.status.phase == ConnectionPhase.CONNECTED && state.snapshot.currentChannelId != null }
        bob = Peer()
    }

    /**
     * Closes the peer first, then the service, and stops the server last, while both clients can
     * still disconnect from it.
     */
    @After fun stop() {
        bob.client.close()
        service.destroy()
        server.stop()
    }

    /** Waits with the main looper running, where the watch handles its events. */
    private fun await(condition: () -> Boolean) {
        // 15 s deadline; the failure message carries the last service state.
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out: ${activity.serviceBinder?.state?.value}")
            // idle runs the tasks queued on the main looper, and the sleep gives the network
            // threads time to deliver.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test fun cameraAndScreenBroadcastsReachTheChannelUntilStopped() {
        binder.startCameraShare()
        val offer = bob.answerOffer("a=sendonly", "a=recvonly")
        // Checks the exact payload order of the offer's video m-line.
        assertTrue(offer.contains("m=video 9 UDP/TLS/RTP/SAVPF 98 99 96 97\r\n"))
        val live = bob.next("notifybroadcastvideo")
        // A camera broadcast is announced with bt 0 and with the send SSRC parsed from the offer;
        // the screen share below uses bt 1.
        assertEquals(listOf("0", SdpVideoCompat.sendVideoSsrc(offer).toString()), listOf(live["bt"], live["ssrc"]))
        await { state.videoBroadcastKind == VideoBroadcastKind.CAMERA && state.localVideoTrack != null }
        // The app sends a quality change only once its own notifybroadcastvideo has given it the broadcast id.
        await { ReflectionHelpers.getField<Int>(service.get().videoBroadcast, "broadcastId") > 0 }
        // Camera defaults before any change: front-facing at 1280×720.
        assertEquals(listOf(true, 1280, 720), state.cameraControls.let { listOf(it.frontFacing, it.captureWidth, it.captureHeight) })

        binder.switchCamera()
        await { !state.cameraControls.frontFacing }
        binder.setCameraQuality("480p")
        // 480p announces a maximum bitrate of 800 and narrows the capture to 640 wide.
        assertEquals("800", bob.next("notifybroadcastvideoconfig")["broadcast_bitrate_max"])
        await { state.cameraControls.captureWidth == 640 }
        binder.setCameraBitrate("high")
        // Bitrate high raises the announced maximum to 2500.
        assertEquals("2500", bob.next("notifybroadcastvideoconfig")["broadcast_bitrate_max"])

        binder.stopVideoBroadcast()
        assertEquals("stopped", bob.next("notifybroadcastvideo")["status"])
        await { state.videoBroadcastKind == null && state.localVideoTrack == null }

        // The screen capturer hook ignores both the result code and the intent, so an empty Intent
        // is enough.
        binder.startScreenShare(Activity.RESULT_OK, Intent())
        bob.answerOffer("a=sendonly", "a=recvonly")
        assertEquals("1", bob.next("notifybroadcastvideo")["bt"])
        await { state.videoBroadcastKind == VideoBroadcastKind.SCREEN }
    }

    @Test fun watchesTheSecondClientsStreamAndLeavesIt() {
        // The peer announces type 1 with SSRC 4242; the app then lists it as a screen stream from
        // that client.
        bob.client.sendRtcCommand("broadcastvideo", mapOf("ssrc" to "4242", "type" to "1"))
        await { state.remoteVideoStreams.any { it.sourceClientId == bob.snapshot.ownClientId && it.isScreen } }
        // single() also asserts that the peer's broadcast is the only listed stream.
        val bid = state.remoteVideoStreams.single().broadcastId

        binder.watchRemoteVideo(bid)
        // Watching turns the directions round: the app's offer is recvonly and is answered
        // sendonly.
        assertTrue(bob.answerOffer("a=recvonly", "a=sendonly").contains("a=recvonly"))
        await { state.watchingBroadcastId == bid && state.remoteVideoTrack != null }
        assertEquals(bid.toString(), bob.next("notifystreamjoined")["bid"])
        // The join's reply reaches the watch on the main looper a moment after the server told Bob.
        repeat(10) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }

        binder.stopWatchingRemoteVideo()
        // The leave is reported with the app's own client id.
        assertEquals(state.snapshot.ownClientId.toString(), bob.next("notifystreamleft")["clid"])
        // A broadcast id of 0 means nothing is being watched.
        await { state.watchingBroadcastId == 0 && state.remoteVideoTrack == null }
    }

    @Test fun sdpAndCommandRules() {
        // An audio section with SSRC 7, a recvonly video section listing H264 100 (rtx 101) before
        // VP8 96 (rtx 97), then a sendonly video section with SSRC 1234.
        val sdp = "v=0\r\nm=audio 9 RTP/SAVPF 111\r\na=ssrc:7 cname:a\r\n" +
            "m=video 9 RTP/SAVPF 100 101 96 97\r\na=recvonly\r\na=rtpmap:100 H264/90000\r\na=rtpmap:101 rtx/90000\r\na=fmtp:101 apt=100\r\n" +
            "a=rtpmap:96 VP8/90000\r\na=rtpmap:97 rtx/90000\r\na=fmtp:97 apt=96\r\nm=video 9 RTP/SAVPF 96\r\na=sendonly\r\na=ssrc:1234 cname:b\r\n"
        // VP8 and its rtx move ahead of H264 and its rtx: 100 101 96 97 becomes 96 97 100 101.
        assertTrue(SdpVideoCompat.preferVp8(sdp).contains("\r\nm=video 9 RTP/SAVPF 96 97 100 101\r\na=recvonly\r\n"))
        // Takes the SSRC of the sendonly video section, not the audio SSRC 7.
        assertEquals(1234L, SdpVideoCompat.sendVideoSsrc(sdp))
        // Space becomes \s, | becomes \p, / becomes \/, and the CR LF pair comes out as a single
        // \n.
        assertEquals("sdp=v\\s0\\p\\na\\/b", "sdp=" + Ts3Escape.escape("v 0|\r\na/b"))
        // For a join only bid survives sanitizing; the appended ssrc is dropped.
        assertEquals(mapOf("bid" to "7"), RtcBroadcastParams.sanitize("broadcastvideojoin", RtcBroadcastParams.join(7) + ("ssrc" to "9")))
        // A stop announcement is type 1 with SSRC 0, and both fields are kept for broadcastvideo.
        assertEquals(mapOf("type" to "1", "ssrc" to "0"), RtcBroadcastParams.sanitize("broadcastvideo", RtcBroadcastParams.stopAnnounce("1")))
    }
}
