/*
 * Receives one remote video broadcast from the server over a receive-only WebRTC connection.
 * startWatch builds the peer connection and creates an offer, and the local SDP is sent as a
 * command on a single background thread. The server's answer and ICE candidates come back through
 * handleRtcNotify. Once the remote description is applied, queued candidates are flushed and a
 * join command is sent, and the received video track is handed out through onTrack. A generation
 * counter, bumped by every start and stop, is captured by each asynchronous step, and callbacks
 * posted to the main looper run only while that generation is still current.
 */
package io.github.belnenor.app.video

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import io.github.belnenor.app.diagnostics.CrashReporter
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.RtpReceiver
import org.webrtc.RtpTransceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.VideoTrack

/**
 * Recv-only WebRTC client that pulls a remote broadcast from the server.
 */
class VideoWatchManager(
    private val appContext: Context,
    private var commandSender: RtcCommandSender?,
    private val onTrack: (VideoTrack?) -> Unit,
    private val onError: (String) -> Unit,
) {
    /**
     * Peer-connection callbacks, server notifications and error handling are all posted to the
     * main looper before they change watch state or call onTrack/onError.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * One daemon thread runs the sendCommand calls, so they leave in the order they were submitted
     * and the caller never waits on the send.
     */
    private val signalExecutor: ExecutorService =
        Executors.newSingleThreadExecutor { r ->
            Thread(r, "video-watch-signal").apply { isDaemon = true }
        }

    /**
     * active says whether a watch is running. generation is incremented by every startWatch and
     * stopWatch, so a callback holding an older value fails isGenerationActive and does nothing.
     */
    private val active = AtomicBoolean(false)
    private val generation = AtomicInteger(0)

    private var watchedBid: Int = 0
    private var peerConnection: PeerConnection? = null
    private var remoteTrack: VideoTrack? = null
    /**
     * joined becomes true only after the server accepts broadcastvideojoin, and stopWatch sends a
     * leave only when it is true. joinRetryCount limits each watch to one retry.
     */
    private var joined = false
    private var joinRetryCount = 0

    // Remote ICE candidates arriving before the remote description are queued here.
    private var remoteDescriptionApplied = false
    /**
     * Drained by flushPendingRemoteIce once setRemoteDescription succeeds, and cleared on start
     * and stop so candidates meant for an earlier connection never reach a new one.
     */
    private val pendingRemoteIce = CopyOnWriteArrayList<IceCandidate>()

    /**
     * Only later sends use the new sender; a command already queued on signalExecutor keeps the
     * sender it captured.
     */
    fun updateCommandSender(sender: RtcCommandSender?) {
        commandSender = sender
    }

    fun isWatching(): Boolean = active.get()

    /**
     * Returns 0 whenever no watch is active, so callers can treat 0 as "nothing watched".
     */
    fun watchedBroadcastId(): Int = if (active.get()) watchedBid else 0

    /**
     * Calling startWatch(5) while already watching 5 does nothing. Calling it while watching 3
     * stops that watch first, which may send a leave for 3. A connected sender is required before
     * any new state is set.
     */
    fun startWatch(broadcastId: Int) {
        if (broadcastId <= 0) {
            onError("Invalid broadcast id")
            return
        }
        if (active.get() && watchedBid == broadcastId) {
            return
        }
        if (active.get()) {
            stopWatch()
        }

        val sender = commandSender
        if (sender == null || !sender.isConnected()) {
            onError("Not connected to server")
            return
        }

        // This value is passed to every asynchronous step of the new watch so that callbacks from
        // older watches are ignored.
        val watchGeneration = generation.incrementAndGet()
        watchedBid = broadcastId
        joined = false
        joinRetryCount = 0
        remoteDescriptionApplied = false
        pendingRemoteIce.clear()
        // active must be true before the connection is built, or isGenerationActive would reject
        // the new connection's first callbacks.
        active.set(true)
        CrashReporter.record(TAG, "start bid=$broadcastId")

        // A null peer connection or any other setup exception is reported through emitError, whose
        // stopWatch closes anything half-built.
        try {
            initializeRecvOnly()
            createOffer(watchGeneration)
        } catch (t: Throwable) {
            CrashReporter.record(TAG, "start failed: ${t.message}")
            emitError(t.message ?: "Watch failed", watchGeneration)
        }
    }

    /**
     * bid, sender and joined are captured before the reset so the leave command can still name the
     * broadcast. The generation bump comes first so callbacks already posted by the old connection
     * are dropped.
     */
    fun stopWatch() {
        val bid = watchedBid
        val sender = commandSender
        val wasJoined = joined

        generation.incrementAndGet()
        active.set(false)
        watchedBid = 0
        joined = false
        joinRetryCount = 0
        remoteDescriptionApplied = false
        pendingRemoteIce.clear()

        val track = remoteTrack
        remoteTrack = null

        // Posted rather than called directly so onTrack always runs on the main thread.
        mainHandler.post { onTrack(null) }

        // Each teardown step is wrapped separately, so an exception in one does not skip the later
        // steps or leave peerConnection set.
        runCatching { track?.setEnabled(false) }
        runCatching { peerConnection?.close() }
        runCatching { peerConnection?.dispose() }
        peerConnection = null

        // A join that is still in flight is not covered here; joinBroadcastIfNeeded releases it
        // itself when its reply arrives after the watch ended.
        if (wasJoined && bid > 0 && sender != null) {
            signalExecutor.execute {
                sender.sendCommand(
                    "broadcastvideoleave",
                    RtcBroadcastParams.leave(bid),
                )
            }
        }

        CrashReporter.record(TAG, "stopped bid=$bid")
    }

    /**
     * The generation is read on the calling thread before posting. A notification received before
     * a stop or restart but handled after it is therefore discarded. Other command names are
     * ignored.
     */
    fun handleRtcNotify(command: String, params: Map<String, String>) {
        val watchGeneration = generation.get()
        mainHandler.post {
            if (!isGenerationActive(watchGeneration) || !active.get()) return@post
            when (command) {
                "notifyrtcsessiondescription" ->
                    handleRemoteDescription(params, watchGeneration)
                "notifyrtcicecandidate" ->
                    handleRemoteIceCandidate(params)
            }
        }
    }

    /**
     * Creates a Unified Plan connection with a single receive-only video transceiver, and
     * continual gathering keeps collecting candidates after the first set. The observer is created
     * here, after startWatch bumped the counter, so it captures this watch's generation.
     */
    private fun initializeRecvOnly() {
        val factory = VideoRtcRuntime.ensureFactory(appContext)
        val iceServers = listOf(
            PeerConnection.IceServer.builder("stun:stun.l.google.com:19302")
                .createIceServer(),
        )
        val config = PeerConnection.RTCConfiguration(iceServers).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
        }
        peerConnection = factory.createPeerConnection(config, peerConnectionObserver())
            ?: throw IllegalStateException("PeerConnection creation failed")

        peerConnection?.addTransceiver(
            MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO,
            RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.RECV_ONLY),
        )
    }

    /**
     * Runs in the order createOffer, setLocalDescription, then send, and the SDP goes to the
     * server only after the local description is set. Audio is not requested.
     */
    private fun createOffer(expectedGeneration: Int) {
        val pc = peerConnection ?: return
        val constraints = MediaConstraints().apply {
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "false"))
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"))
        }
        pc.createOffer(object : SdpObserver {
            override fun onCreateSuccess(sdp: SessionDescription?) {
                // An offer that completes after the watch has changed is dropped without being
                // applied.
                if (sdp == null || !isGenerationActive(expectedGeneration)) return
                pc.setLocalDescription(object : SdpObserver {
                    override fun onCreateSuccess(sdp: SessionDescription?) {}
                    override fun onSetSuccess() {
                        sendSessionDescription(sdp, expectedGeneration)
                    }
                    override fun onCreateFailure(error: String?) {}
                    override fun onSetFailure(error: String?) {
                        emitError("setLocalDescription failed: $error", expectedGeneration)
                    }
                }, sdp)
            }

            override fun onSetSuccess() {}
            override fun onCreateFailure(error: String?) {
                emitError("createOffer failed: $error", expectedGeneration)
            }
            override fun onSetFailure(error: String?) {}
        }, constraints)
    }

    /**
     * If sendCommand returns an error string, the watch ends through emitError, but only if it is
     * still the same generation.
     */
    private fun sendSessionDescription(sdp: SessionDescription, expectedGeneration: Int) {
        val sender = commandSender ?: return
        signalExecutor.execute {
            val err = sender.sendCommand(
                "rtcsessiondescribe",
                mapOf(
                    "mode" to sdp.type.canonicalForm(),
                    "sdp" to sdp.description,
                ),
            )
            if (err != null) {
                emitError(err, expectedGeneration)
            }
        }
    }

    /**
     * The SDP text is read from sdp, answer or offer, and the type from mode, type or sdp_type.
     * Matching ignores case, and a missing or unknown type means ANSWER. For example, {"offer":
     * text} with no type key is applied as an ANSWER, while {"sdp": text, "mode": "Offer"} becomes
     * OFFER.
     */
    private fun handleRemoteDescription(params: Map<String, String>, expectedGeneration: Int) {
        val sdpText = params["sdp"] ?: params["answer"] ?: params["offer"] ?: return
        val typeStr = params["mode"] ?: params["type"] ?: params["sdp_type"] ?: "answer"
        val type = when (typeStr.lowercase()) {
            "offer" -> SessionDescription.Type.OFFER
            "pranswer" -> SessionDescription.Type.PRANSWER
            else -> SessionDescription.Type.ANSWER
        }
        val pc = peerConnection ?: return
        pc.setRemoteDescription(object : SdpObserver {
            override fun onCreateSuccess(sdp: SessionDescription?) {}
            // The state changes are posted to the main thread. Marking the description as applied
            // comes before the flush, so candidates arriving afterwards go straight to the
            // connection rather than into the queue.
            override fun onSetSuccess() {
                postIfCurrent(expectedGeneration) {
                    remoteDescriptionApplied = true
                    flushPendingRemoteIce()
                    joinBroadcastIfNeeded()
                }
            }
            override fun onCreateFailure(error: String?) {}
            override fun onSetFailure(error: String?) {
                emitError("setRemoteDescription failed: $error", expectedGeneration)
            }
        }, SessionDescription(type, sdpText))
    }

    /**
     * sdpMid falls back to an empty string and the m-line index to 0. A candidate without the
     * prefix, such as "1 1 udp ...", becomes "candidate:1 1 udp ...".
     */
    private fun handleRemoteIceCandidate(params: Map<String, String>) {
        val candidate = params["candidate"] ?: return
        if (candidate.isBlank()) return

        val sdpMid = params["sdp_mid"]
            ?: params["sdpMid"]
            ?: params["media_id"]
            ?: ""
        val sdpMLineIndex = params["sdp_mline_index"]?.toIntOrNull()
            ?: params["sdpMLineIndex"]?.toIntOrNull()
            ?: params["media_line"]?.toIntOrNull()
            ?: 0

        val ice = IceCandidate(
            sdpMid,
            sdpMLineIndex,
            if (candidate.startsWith("candidate:")) candidate else "candidate:$candidate",
        )
        // WebRTC cannot add a remote candidate before a remote description exists, so the
        // candidate waits in the queue.
        if (!remoteDescriptionApplied) {
            pendingRemoteIce.add(ice)
        } else {
            peerConnection?.addIceCandidate(ice)
        }
    }

    /**
     * Takes a snapshot, then clears the queue, then adds the candidates in their arrival order.
     */
    private fun flushPendingRemoteIce() {
        val pc = peerConnection ?: return
        val pending = pendingRemoteIce.toList()
        pendingRemoteIce.clear()
        pending.forEach { pc.addIceCandidate(it) }
    }

    /**
     * Called both after the remote description is applied and when a track arrives, and does
     * nothing once a join has been confirmed or the watch is inactive.
     */
    private fun joinBroadcastIfNeeded() {
        if (joined || !active.get()) return
        val bid = watchedBid
        val sender = commandSender ?: return
        if (bid <= 0) return

        signalExecutor.execute {
            val err = sender.sendCommand(
                "broadcastvideojoin",
                RtcBroadcastParams.join(bid),
            )
            // The reply is handled on the main thread. If the watch stopped or moved to another
            // broadcast meanwhile, a join that succeeded is undone with a leave.
            mainHandler.post {
                if (!active.get() || watchedBid != bid) {
                    // The watch ended while this join was in flight; release the server-side join.
                    if (err == null) {
                        signalExecutor.execute {
                            sender.sendCommand(
                                "broadcastvideoleave",
                                RtcBroadcastParams.leave(bid),
                            )
                        }
                    }
                    return@post
                }
                if (err != null) {
                    // One delayed retry when the server reports a transient disconnect.
                    if (joinRetryCount < 1 && err.contains("disconnected", ignoreCase = true)) {
                        joinRetryCount++
                        mainHandler.postDelayed({
                            if (!active.get() || watchedBid != bid || joined) return@postDelayed
                            val retrySender = commandSender
                            if (retrySender == null || !retrySender.isConnected()) {
                                // Uses the default generation, which is the current one, so the
                                // error is reported unless the watch has changed again.
                                emitError("Not connected to server")
                            } else {
                                joinBroadcastIfNeeded()
                            }
                        }, 800L)
                        return@post
                    }
                    emitError(err)
                } else {
                    joined = true
                    Log.i(TAG, "Joined remote broadcast bid=$bid")
                }
            }
        }
    }

    /**
     * Any error string returned for a candidate is ignored.
     */
    private fun sendIceCandidate(params: Map<String, String>) {
        val sender = commandSender ?: return
        signalExecutor.execute {
            sender.sendCommand("rtcicecandidate", params)
        }
    }

    private fun peerConnectionObserver(): PeerConnection.Observer {
        val watchGeneration = generation.get()
        return object : PeerConnection.Observer {
            override fun onSignalingChange(state: PeerConnection.SignalingState?) {}
            override fun onIceConnectionChange(state: PeerConnection.IceConnectionState?) {}
            override fun onIceConnectionReceivingChange(receiving: Boolean) {}
            // When gathering reaches COMPLETE, rtcicecandidate is sent with an empty parameter
            // map.
            override fun onIceGatheringChange(state: PeerConnection.IceGatheringState?) {
                postIfCurrent(watchGeneration) {
                    if (state == PeerConnection.IceGatheringState.COMPLETE) {
                        sendIceCandidate(emptyMap())
                    }
                }
            }

            // FAILED or CLOSED ends the watch. stopWatch's own close bumps the generation first,
            // so the CLOSED state it causes does not report an error.
            override fun onConnectionChange(state: PeerConnection.PeerConnectionState) {
                postIfCurrent(watchGeneration) {
                    if (state == PeerConnection.PeerConnectionState.FAILED ||
                        state == PeerConnection.PeerConnectionState.CLOSED
                    ) {
                        emitError("WebRTC connection $state", watchGeneration)
                    }
                }
            }

            // Only media_line and the candidate line are sent to the server; sdpMid is not
            // included.
            override fun onIceCandidate(candidate: IceCandidate) {
                postIfCurrent(watchGeneration) {
                    val sdp = candidate.sdp ?: return@postIfCurrent
                    // Skip mDNS (.local) host candidates.
                    if (sdp.contains(".local")) return@postIfCurrent
                    sendIceCandidate(
                        mapOf(
                            "media_line" to candidate.sdpMLineIndex.toString(),
                            "candidate" to sdp,
                        ),
                    )
                }
            }

            override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) {}
            override fun onAddStream(stream: MediaStream) {}
            override fun onRemoveStream(stream: MediaStream) {}
            override fun onDataChannel(channel: DataChannel) {}
            override fun onRenegotiationNeeded() {}

            // Tracks that are not video are ignored. A video track is stored, enabled and handed
            // to onTrack, and then a join is attempted.
            override fun onAddTrack(receiver: RtpReceiver, mediaStreams: Array<out MediaStream>) {
                val track = receiver.track() as? VideoTrack ?: return
                postIfCurrent(watchGeneration) {
                    remoteTrack = track
                    track.setEnabled(true)
                    onTrack(track)
                    joinBroadcastIfNeeded()
                }
            }
        }
    }

    /**
     * The error is recorded even when it is stale, but onError and stopWatch run only if the
     * generation is still current. Because stopWatch bumps the counter, a second error from the
     * same watch is dropped.
     */
    private fun emitError(message: String, expectedGeneration: Int = generation.get()) {
        CrashReporter.record(TAG, "error: $message")
        mainHandler.post {
            if (!isGenerationActive(expectedGeneration)) return@post
            onError(message)
            stopWatch()
        }
    }

    /**
     * A matching generation alone is not enough; the watch must also still be active.
     */
    private fun isGenerationActive(expectedGeneration: Int): Boolean =
        expectedGeneration == generation.get() && active.get()

    private fun postIfCurrent(expectedGeneration: Int, block: () -> Unit) {
        mainHandler.post {
            if (isGenerationActive(expectedGeneration)) block()
        }
    }

    private companion object {
        const val TAG = "VideoWatch"
    }
}
