/*
 * Runs one outgoing WebRTC video session at a time, fed by a camera or a screen projection, and
 * signals with a server through an RtcCommandSender. Each start first releases the previous
 * session, then builds the capturer, source, track and a send-only peer connection, and sends a
 * VP8-first offer. The server's answer, its ICE candidates and the broadcast id come back through
 * handleRtcNotify; once the answer is set, the stream is announced. Every public method except
 * updateCommandSender is synchronized on the instance. The generation counter, bumped on each
 * release, makes late camera and WebRTC callbacks from an ended session do nothing. Commands go
 * out in order on one background thread, and onChanged fires after state the UI reads has changed.
 */
package io.github.belnenor.app.video

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjection
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.webrtc.CameraVideoCapturer
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.RtpParameters
import org.webrtc.RtpTransceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoCapturer
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

/**
 * Send-only WebRTC client that broadcasts the camera or the screen: it offers its stream to the
 * server and, once the answer is set, announces it with `broadcastvideo`.
 */
class VideoBroadcastManager(
    private val appContext: Context,
    private val onChanged: () -> Unit,
    private val onError: (String) -> Unit,
) {
    /**
     * Read at the moment each command is sent, so a sender swapped in mid-session is used by later
     * sends; while it is null, sends are silently skipped.
     */
    private var commandSender: RtcCommandSender? = null

    /** One daemon thread keeps signalling commands in order and off the caller's thread. */
    private val signalExecutor: ExecutorService =
        Executors.newSingleThreadExecutor { r -> Thread(r, "video-broadcast-signal").apply { isDaemon = true } }
    /**
     * Created on first use, so screen-only sessions may never build it.
     */
    private val torch by lazy { CameraTorch(appContext) }

    /** What is being sent; null while idle. */
    var kind: VideoBroadcastKind? = null
        private set
    /**
     * UI snapshot of the camera settings. Every release resets it to defaults, and the setters
     * update it with copy.
     */
    var controls = CameraBroadcastControls()
        private set
    /** The outgoing track, for the local preview. */
    var localTrack: VideoTrack? = null
        private set

    private var peerConnection: PeerConnection? = null
    private var capturer: VideoCapturer? = null
    private var source: VideoSource? = null
    private var textureHelper: SurfaceTextureHelper? = null
    private var cameraName: String? = null
    /**
     * Formats the chosen camera reports, with fps taken as framerate.max / 1000 (30000 becomes
     * 30). It stays empty if the query threw.
     */
    private var supported = emptyList<CameraCaptureProfile>()
    /**
     * Ordered fallback ladder built from supported and the quality cap; stepDown walks it by the
     * index of profile.
     */
    private var profiles = emptyList<CameraCaptureProfile>()
    private var profile = CameraBroadcastProfile.TARGET
    private var bitrate = CameraBitrate.AUTO
    /**
     * Parsed from the local SDP after it is set, and sent in the announce.
     */
    private var ssrc = 0L
    /**
     * Stops a second answer from being applied, and holds back remote ICE candidates until an
     * answer has been accepted.
     */
    private var answered = false
    /**
     * Set when the announce is queued. stop sends the ssrc-0 announcement only when this is true.
     */
    private var announced = false
    /**
     * Zero means the server has not yet named this stream; applyBitrate sends a configure only
     * once it is positive.
     */
    private var broadcastId = 0
    /** Bumped by every start and stop; callbacks of an older session are dropped. */
    private var generation = 0

    fun updateCommandSender(sender: RtcCommandSender?) {
        commandSender = sender
    }

    /** Throws when no camera or no engine is there. */
    @Synchronized
    fun startCameraBroadcast(preferFront: Boolean, quality: CameraQuality, bitrate: CameraBitrate) {
        // The device picked is the first camera whose facing matches preferFront, else the first
        // camera of any facing, else an exception. With preferFront true and only a back camera,
        // the back camera is used.
        val cameras = VideoRtcRuntime.cameraEnumerator(appContext)
        val names = cameras.deviceNames
        val name = names.firstOrNull { cameras.isFrontFacing(it) == preferFront } ?: names.firstOrNull()
            ?: throw IllegalStateException("No camera")
        // A failing format query leaves the list empty instead of aborting the start.
        supported = runCatching {
            cameras.getSupportedFormats(name).map { CameraCaptureProfile(it.width, it.height, it.framerate.max / 1000) }
        }.getOrDefault(emptyList())
        // The size cap depends on the quality preset and on whether the device reports itself as
        // low-RAM.
        val (maxWidth, maxHeight) = CameraBroadcastProfile.capFor(quality, lowMemory())
        profiles = CameraBroadcastProfile.fallbackChain(supported, maxWidth, maxHeight)
        // cameraEvents() is evaluated before start runs release, which is why it captures
        // generation + 1, the generation start will then use. Because first() throws on an empty
        // list, this relies on fallbackChain always returning at least one rung.
        start(VideoBroadcastKind.CAMERA, cameras.createCapturer(name, cameraEvents()), profiles.first(), bitrate)
        // Assigned after start because start's release clears cameraName.
        cameraName = name
        val front = cameras.isFrontFacing(name)
        // Built after start, since release resets controls; profile here is the rung start just
        // stored.
        controls = CameraBroadcastControls(
            front, names.size > 1, torch.isAvailable(name, front), false, quality.id, bitrate.id, profile.width, profile.height, maxKbps(),
        )
        onChanged()
    }

    @Synchronized
    fun startScreenBroadcast(resultCode: Int, resultData: Intent) {
        val display = appContext.resources.displayMetrics
        // When the system stops the projection, the broadcast ends through stop().
        val capturer = VideoRtcRuntime.screenCapturer(resultData, object : MediaProjection.Callback() {
            override fun onStop() = stop()
        })
        // Screen sessions size capture from the display's pixels and always use AUTO bitrate.
        // Their controls keep the defaults left by release.
        start(VideoBroadcastKind.SCREEN, capturer, CameraBroadcastProfile.screenCaptureProfile(display.widthPixels, display.heightPixels), CameraBitrate.AUTO)
        onChanged()
    }

    /** Ends the broadcast: `broadcastvideo` with ssrc 0, then capture and connection are released. */
    @Synchronized
    fun stop() {
        // When idle there is nothing to end, and onChanged does not fire.
        val current = kind ?: return
        val sender = commandSender
        // The stop announcement is queued only if a start announcement went out. The wire type is
        // computed now, because release clears kind.
        if (announced && sender != null) {
            val params = RtcBroadcastParams.stopAnnounce(wireType(current))
            signalExecutor.execute { sender.sendCommand(RtcCommands.BROADCAST_VIDEO, RtcBroadcastParams.sanitize(RtcCommands.BROADCAST_VIDEO, params)) }
        }
        release()
        onChanged()
    }

    @Synchronized
    fun switchCamera() {
        // Only camera capturers can switch, so screen sessions return here.
        val camera = capturer as? CameraVideoCapturer ?: return
        camera.switchCamera(object : CameraVideoCapturer.CameraSwitchHandler {
            // This callback arrives on a WebRTC thread, so it takes the manager's lock itself.
            // cameraName is cleared because the result gives only the facing, and torch lookups
            // then go by facing with a null name.
            override fun onCameraSwitchDone(front: Boolean) = synchronized(this@VideoBroadcastManager) {
                cameraName = null
                controls = controls.copy(frontFacing = front, torchSupported = torch.isAvailable(null, front), torchOn = false)
                onChanged()
            }

            // Switch errors are ignored and controls stay unchanged.
            override fun onCameraSwitchError(error: String?) {}
        })
    }

    @Synchronized
    fun setTorch(on: Boolean) {
        if (kind != VideoBroadcastKind.CAMERA) return
        // controls change only when setEnabled reports success, but onChanged fires either way.
        if (torch.setEnabled(capturer, cameraName, on)) controls = controls.copy(torchOn = on)
        onChanged()
    }

    /** Restarts capture at the best size of the new preset. */
    @Synchronized
    fun setQuality(qualityId: String) {
        if (kind != VideoBroadcastKind.CAMERA) return
        val quality = CameraQuality.fromId(qualityId)
        val (maxWidth, maxHeight) = CameraBroadcastProfile.capFor(quality, lowMemory())
        // Reuses the formats cached at start and restarts from the top rung of the new chain, even
        // if an earlier fallback had stepped down.
        profiles = CameraBroadcastProfile.fallbackChain(supported, maxWidth, maxHeight)
        profile = profiles.first()
        // Changes the live capture format without renegotiating the connection.
        capturer?.changeCaptureFormat(profile.width, profile.height, profile.fps)
        controls = controls.copy(qualityId = quality.id, captureWidth = profile.width, captureHeight = profile.height)
        // Updates the encoder limits, sends a configure if an id exists, and fires onChanged.
        applyBitrate()
    }

    @Synchronized
    fun setBitrate(bitrateId: String) {
        // Works for camera and screen sessions alike, as long as one is running.
        if (kind == null) return
        bitrate = CameraBitrate.fromId(bitrateId)
        controls = controls.copy(bitrateId = bitrate.id)
        applyBitrate()
    }

    /** The server's answer, its ICE candidates and the broadcast id it gave this client's stream. */
    @Synchronized
    fun handleRtcNotify(command: String, params: Map<String, String>) {
        // Without a connection no session is running, and every notify is dropped.
        val pc = peerConnection ?: return
        // Captured so that the answer's callbacks do nothing if this session is replaced in the
        // meantime.
        val session = generation
        when (command) {
            RtcCommands.NOTIFY_RTC_SESSION_DESCRIPTION -> {
                val sdp = params["sdp"] ?: return
                // A missing mode counts as an answer, compared case-insensitively. Any other mode,
                // or a second answer, is ignored.
                if (answered || !(params["mode"] ?: "answer").equals("answer", ignoreCase = true)) return
                // Set before the asynchronous set finishes, so candidates that follow straight
                // after are applied.
                answered = true
                pc.setRemoteDescription(sdpObserver(session) { announce(session) }, SessionDescription(SessionDescription.Type.ANSWER, sdp))
            }
            RtcCommands.NOTIFY_RTC_ICE_CANDIDATE -> {
                // Blank candidates, and candidates that arrive before any answer, are dropped
                // rather than queued.
                val candidate = params["candidate"]?.takeIf { it.isNotBlank() && answered } ?: return
                // A missing sdp_mid becomes empty, and a missing or non-numeric media_line becomes
                // 0.
                pc.addIceCandidate(IceCandidate(params["sdp_mid"].orEmpty(), params["media_line"]?.toIntOrNull() ?: 0, candidate))
            }
            RtcCommands.NOTIFY_BROADCAST_VIDEO -> {
                val own = commandSender?.ownClientId() ?: return
                // Only notifications naming this client update the id; an unparsable bid keeps the
                // previous value.
                if (RemoteVideoCatalog.parseSourceClientId(params, null) == own) broadcastId = parseBroadcastId(params["bid"]) ?: broadcastId
            }
        }
    }

    private fun start(kind: VideoBroadcastKind, capturer: VideoCapturer, profile: CameraCaptureProfile, bitrate: CameraBitrate) {
        // release bumps generation and clears the old state, so the session number is read
        // afterwards.
        release()
        val session = generation
        this.kind = kind
        this.capturer = capturer
        this.profile = profile
        this.bitrate = bitrate
        val factory = VideoRtcRuntime.ensureFactory(appContext)
        val source = factory.createVideoSource(capturer.isScreencast).also { source = it }
        textureHelper = SurfaceTextureHelper.create("video-broadcast-capture", VideoRtcRuntime.eglBase()?.eglBaseContext)
        // The capturer must be initialized with the helper and the source's observer before
        // startCapture.
        capturer.initialize(textureHelper, appContext, source.capturerObserver)
        capturer.startCapture(profile.width, profile.height, profile.fps)
        val track = factory.createVideoTrack("video-broadcast", source).also { localTrack = it }
        // One STUN server and unified-plan semantics, with continual gathering so candidates keep
        // coming after the first round.
        val config = PeerConnection.RTCConfiguration(listOf(PeerConnection.IceServer.builder(STUN_SERVER).createIceServer())).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
        }
        val pc = factory.createPeerConnection(config, observer(session)) ?: throw IllegalStateException("PeerConnection creation failed")
        peerConnection = pc
        // One active encoding, whose ceiling comes from the profile and bitrate choice; its floor
        // is derived from that ceiling.
        val encoding = RtpParameters.Encoding(null, true, null).apply {
            maxBitrateBps = CameraBroadcastProfile.maxBitrateBps(profile, bitrate)
            minBitrateBps = CameraBroadcastProfile.minBitrateBps(profile, maxBitrateBps!!)
            maxFramerate = profile.fps
        }
        pc.addTransceiver(
            track,
            RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.SEND_ONLY, listOf("video-broadcast"), listOf(encoding)),
        )
        // Each step of the chain runs only while the session is current. The offer is rewritten
        // before it is set locally, so the local description and the SDP sent to the server are
        // the same text.
        pc.createOffer(sdpObserver(session) { offer ->
            // VP8 first, so the server gets the codec every viewer can decode.
            val local = SessionDescription(offer!!.type, SdpVideoCompat.preferVp8(offer.description))
            pc.setLocalDescription(sdpObserver(session) {
                // Read from the rewritten local SDP, which is the one the server receives.
                ssrc = SdpVideoCompat.sendVideoSsrc(local.description)
                send(session, RtcCommands.RTC_SESSION_DESCRIBE, mapOf("mode" to local.type.canonicalForm(), "sdp" to local.description))
            }, local)
        }, MediaConstraints())
    }

    private fun announce(session: Int) {
        // Returns without announcing if kind has been cleared. announced is set before the command
        // is queued.
        val params = RtcBroadcastParams.announce(ssrc, wireType(kind ?: return), maxKbps().toString())
        announced = true
        send(session, RtcCommands.BROADCAST_VIDEO, RtcBroadcastParams.sanitize(RtcCommands.BROADCAST_VIDEO, params))
    }

    /** New encoder limits on the sender, and `broadcastvideoconfigure` once the server has given an id. */
    private fun applyBitrate() {
        // Computed once and written to every encoding of every sender.
        val maxBps = CameraBroadcastProfile.maxBitrateBps(profile, bitrate)
        peerConnection?.senders?.forEach { sender ->
            val parameters = sender.parameters
            parameters.encodings.forEach {
                it.maxBitrateBps = maxBps
                it.minBitrateBps = CameraBroadcastProfile.minBitrateBps(profile, maxBps)
            }
            // The parameters object is read, edited and written back whole.
            sender.setParameters(parameters)
        }
        controls = controls.copy(maxKbps = maxKbps())
        // Before the server gives an id, only the local limits change. The current generation ties
        // any send error to this session.
        if (broadcastId > 0) {
            val params = RtcBroadcastParams.configure(broadcastId, maxKbps().toString())
            send(generation, RtcCommands.BROADCAST_VIDEO_CONFIGURE, RtcBroadcastParams.sanitize(RtcCommands.BROADCAST_VIDEO_CONFIGURE, params))
        }
        onChanged()
    }

    /** A camera that fails at one size is started again at the next, smaller rung of [profiles]. */
    @Synchronized
    private fun stepDown(session: Int, error: String?) {
        // Errors from a replaced session, or with no capturer, are dropped.
        val camera = capturer?.takeIf { session == generation } ?: return
        // Past the last rung, the camera's message (or a default) goes to onError, but the session
        // is not stopped. At index 2 of a 3-rung chain, getOrNull(3) is null, so the error is
        // reported.
        val next = profiles.getOrNull(profiles.indexOf(profile) + 1) ?: return onError(error ?: "Camera failed")
        profile = next
        // A failing stop is ignored so that the restart still runs.
        runCatching { camera.stopCapture() }
        camera.startCapture(next.width, next.height, next.fps)
        // controls show the new size and the kbps derived from the new rung.
        controls = controls.copy(captureWidth = next.width, captureHeight = next.height, maxKbps = maxKbps())
        onChanged()
    }

    private fun release() {
        // Bumped first so that any callback still in flight from the old session fails its
        // generation check.
        generation++
        runCatching { torch.release(capturer) }
        // Each release step is wrapped separately, so one failing dispose does not skip the rest.
        // Capture stops before the connection, track, source, capturer and helper are disposed.
        runCatching { capturer?.stopCapture() }
        runCatching { peerConnection?.dispose() }
        runCatching { localTrack?.dispose() }
        runCatching { source?.dispose() }
        runCatching { capturer?.dispose() }
        runCatching { textureHelper?.dispose() }
        kind = null
        capturer = null
        peerConnection = null
        localTrack = null
        source = null
        textureHelper = null
        cameraName = null
        controls = CameraBroadcastControls()
        ssrc = 0L
        answered = false
        announced = false
        broadcastId = 0
    }

    private fun send(session: Int, name: String, params: Map<String, String>) {
        val sender = commandSender ?: return
        // A non-null result from sendCommand is treated as an error message. It is reported only
        // if the session is still current.
        signalExecutor.execute { sender.sendCommand(name, params)?.let { fail(session, it) } }
    }

    private fun fail(session: Int, message: String) {
        // The lock is held only for the comparison; onError runs outside it.
        if (synchronized(this) { session == generation }) onError(message)
    }

    /**
     * Derived from the current profile and bitrate, so it follows stepDown and setQuality.
     */
    private fun maxKbps(): Int = CameraBroadcastProfile.maxKbps(profile, bitrate)

    private fun wireType(kind: VideoBroadcastKind): String =
        if (kind == VideoBroadcastKind.SCREEN) RtcCommands.VIDEO_BROADCAST_TYPE_SCREEN else RtcCommands.VIDEO_BROADCAST_TYPE_CAMERA

    /**
     * A missing service counts as not low-memory.
     */
    private fun lowMemory(): Boolean = appContext.getSystemService(ActivityManager::class.java)?.isLowRamDevice == true

    /** Runs [onSuccess] for a created or set description while [session] is current; a failure ends the broadcast. */
    private fun sdpObserver(session: Int, onSuccess: (SessionDescription?) -> Unit) = object : SdpObserver {
        // Creation passes the description on, while a set passes null, so only the offer step uses
        // its argument.
        override fun onCreateSuccess(sdp: SessionDescription?) = whileCurrent(session) { onSuccess(sdp) }
        override fun onSetSuccess() = whileCurrent(session) { onSuccess(null) }
        // Failures reach onError only while the session is current.
        override fun onCreateFailure(error: String?) = fail(session, "createOffer failed: $error")
        override fun onSetFailure(error: String?) = fail(session, "setDescription failed: $error")
    }

    /**
     * The block runs under the manager's lock.
     */
    private fun whileCurrent(session: Int, block: () -> Unit) = synchronized(this) { if (session == generation) block() }

    private fun cameraEvents(): CameraVideoCapturer.CameraEventsHandler {
        val session = generation + 1
        return object : CameraVideoCapturer.CameraEventsHandler {
            /**
             * Only camera errors trigger the fallback; the other camera events are ignored.
             */
            override fun onCameraError(error: String?) = stepDown(session, error)
            override fun onCameraDisconnected() {}
            override fun onCameraFreezed(error: String?) {}
            override fun onCameraOpening(name: String?) {}
            override fun onFirstFrameAvailable() {}
            override fun onCameraClosed() {}
        }
    }

    /** Local candidates go to the server (mDNS host candidates skipped), then an empty one ends gathering. */
    private fun observer(session: Int) = object : PeerConnection.Observer {
        override fun onIceCandidate(candidate: IceCandidate) {
            val sdp = candidate.sdp ?: return
            // Candidates whose SDP contains ".local" are not sent.
            if (!sdp.contains(".local")) send(session, RtcCommands.RTC_ICE_CANDIDATE, mapOf("media_line" to candidate.sdpMLineIndex.toString(), "candidate" to sdp))
        }

        override fun onIceGatheringChange(state: PeerConnection.IceGatheringState?) {
            // The end of gathering is signalled as a candidate command with an empty parameter
            // map.
            if (state == PeerConnection.IceGatheringState.COMPLETE) send(session, RtcCommands.RTC_ICE_CANDIDATE, emptyMap())
        }

        override fun onConnectionChange(state: PeerConnection.PeerConnectionState) {
            // Only FAILED is reported; other connection states pass silently.
            if (state == PeerConnection.PeerConnectionState.FAILED) fail(session, "WebRTC connection $state")
        }

        override fun onSignalingChange(state: PeerConnection.SignalingState?) {}
        override fun onIceConnectionChange(state: PeerConnection.IceConnectionState?) {}
        override fun onIceConnectionReceivingChange(receiving: Boolean) {}
        override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) {}
        override fun onAddStream(stream: MediaStream) {}
        override fun onRemoveStream(stream: MediaStream) {}
        override fun onDataChannel(channel: DataChannel) {}
        override fun onRenegotiationNeeded() {}
    }

    private companion object {
        const val STUN_SERVER = "stun:stun.l.google.com:19302"
    }
}
