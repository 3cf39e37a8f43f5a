// Stand-in for WebRTC's native engine (libjingle_peerconnection_so of io.getstream:stream-webrtc-android), the
// camera (Camera2Capturer) and the screen capture (ScreenCapturerAndroid), none of which can run on the JVM. It keeps
// the library's Java API: a PeerConnectionFactory whose peer connections write plain SDP offers (one m=video per
// transceiver with its direction, H264 before VP8, an a=ssrc when sending), take any remote description, report one
// host ICE candidate and, when the remote side sends video to a receiving transceiver, a remote track; capturers that
// start at once and deliver no frames. Signalling (rtcsessiondescribe, rtcicecandidate, broadcastvideo*) stays the
// app's own. Put in place through io.github.belnenor.app.video.VideoRtcRuntime.
package org.webrtc;

import android.content.Context;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class StandInWebRtc {
    private static final String[] DIRECTIONS = {"sendrecv", "sendonly", "recvonly", "inactive"};
    private static long nextSsrc = 1000;

    private StandInWebRtc() {}

    public static PeerConnectionFactory factory(Context context) {
        ContextUtils.initialize(context.getApplicationContext());
        NativeLibrary.initialize(name -> true, "stand-in");
        return new Factory();
    }

    /** A front and a back camera with two capture formats. */
    public static CameraEnumerator cameras(Context context) {
        return new CameraEnumerator() {
            @Override public String[] getDeviceNames() { return new String[] {"front", "back"}; }
            @Override public boolean isFrontFacing(String name) { return name.equals("front"); }
            @Override public boolean isBackFacing(String name) { return name.equals("back"); }
            @Override public List<CameraEnumerationAndroid.CaptureFormat> getSupportedFormats(String name) {
                return List.of(new CameraEnumerationAndroid.CaptureFormat(1280, 720, 15000, 30000),
                    new CameraEnumerationAndroid.CaptureFormat(640, 480, 15000, 30000));
            }
            @Override public CameraVideoCapturer createCapturer(String name, CameraVideoCapturer.CameraEventsHandler events) {
                return new Capturer(name);
            }
        };
    }

    public static VideoCapturer screen() {
        return new Capturer(null);
    }

    static final class Factory extends PeerConnectionFactory {
        Factory() { super(1); }

        @Override public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration config, PeerConnection.Observer observer) {
            return new Connection(observer);
        }

        @Override public VideoSource createVideoSource(boolean screencast) { return new Source(); }

        @Override public VideoTrack createVideoTrack(String id, VideoSource source) { return new Track(id); }

        @Override public void dispose() {}
    }

    static final class Connection extends PeerConnection {
        private final Observer observer;
        private final List<String> directions = new ArrayList<>();

        Connection(Observer observer) {
            super(() -> 1L);
            this.observer = observer;
        }

        @Override public RtpTransceiver addTransceiver(MediaStreamTrack.MediaType type, RtpTransceiver.RtpTransceiverInit init) {
            directions.add(DIRECTIONS[init.getDirectionNativeIndex()]);
            // addTransceiver gives null in this stub, unlike WebRTC, which returns the new
            // RtpTransceiver, so a caller must not use the result.
            return null;
        }

        @Override public RtpTransceiver addTransceiver(MediaStreamTrack track, RtpTransceiver.RtpTransceiverInit init) {
            return addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO, init);
        }

        @Override public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
            StringBuilder sdp = new StringBuilder("v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
            for (int i = 0; i < directions.size(); i++) {
                sdp.append("m=video 9 UDP/TLS/RTP/SAVPF 96 97 98 99\r\nc=IN IP4 0.0.0.0\r\na=mid:").append(i)
                    .append("\r\na=").append(directions.get(i))
                    .append("\r\na=rtpmap:96 H264/90000\r\na=rtpmap:97 rtx/90000\r\na=fmtp:97 apt=96\r\n")
                    .append("a=rtpmap:98 VP8/90000\r\na=rtpmap:99 rtx/90000\r\na=fmtp:99 apt=98\r\n");
                if (!directions.get(i).equals("recvonly")) sdp.append("a=ssrc:").append(nextSsrc++).append(" cname:stand-in\r\n");
            }
            // The offer reaches the observer before createOffer returns, while WebRTC calls the
            // observer later, on its own signalling thread.
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp.toString()));
        }

        @Override public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
            // Success, then one fixed host candidate and gathering complete, all arrive on the
            // caller's thread here; WebRTC gathers real candidates and reports them
            // asynchronously.
            sdpObserver.onSetSuccess();
            observer.onIceGatheringChange(IceGatheringState.GATHERING);
            observer.onIceCandidate(new IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 9 typ host"));
            observer.onIceGatheringChange(IceGatheringState.COMPLETE);
        }

        @Override public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
            // Any remote description succeeds in this stub, whereas WebRTC reports onSetFailure
            // for SDP it cannot apply.
            sdpObserver.onSetSuccess();
            boolean sends = sdp.description.contains("a=sendonly") || sdp.description.contains("a=sendrecv");
            if (sends && directions.contains("recvonly")) observer.onAddTrack(receiver(new Track("remote")), new MediaStream[0]);
        }

        @Override public boolean addIceCandidate(IceCandidate candidate) { return true; }

        /**
         * Always empty here, even after sending transceivers were added, while WebRTC lists a
         * sender for each transceiver.
         */
        @Override public List<RtpSender> getSenders() { return List.of(); }

        @Override public void close() {}

        @Override public void dispose() {}
    }

    /** RtpReceiver's constructor asks the native engine for its track, so this one is made without it. */
    private static RtpReceiver receiver(VideoTrack track) {
        try {
            Field field = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
            field.setAccessible(true);
            Object unsafe = field.get(null);
            Receiver receiver = (Receiver) unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, Receiver.class);
            receiver.remote = track;
            return receiver;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static final class Receiver extends RtpReceiver {
        VideoTrack remote;

        Receiver() { super(0); }

        @Override public MediaStreamTrack track() { return remote; }
    }

    static final class Source extends VideoSource {
        private final CapturerObserver observer = new CapturerObserver() {
            @Override public void onCapturerStarted(boolean success) {}
            @Override public void onCapturerStopped() {}
            @Override public void onFrameCaptured(VideoFrame frame) {}
        };

        Source() { super(1); }

        @Override public CapturerObserver getCapturerObserver() { return observer; }

        @Override public void dispose() {}
    }

    static final class Track extends VideoTrack {
        private final String id;
        private final Set<VideoSink> sinks = new HashSet<>();
        private boolean enabled = true;

        Track(String id) {
            super(1);
            this.id = id;
        }

        @Override public String id() { return id; }
        @Override public String kind() { return VIDEO_TRACK_KIND; }
        @Override public boolean enabled() { return enabled; }
        @Override public boolean setEnabled(boolean on) { enabled = on; return true; }
        @Override public void addSink(VideoSink sink) { sinks.add(sink); }
        @Override public void removeSink(VideoSink sink) { sinks.remove(sink); }
        @Override public void dispose() {}
    }

    /** A camera (switching between front and back) or, without a name, the screen. */
    static final class Capturer implements CameraVideoCapturer {
        private String camera;
        private CapturerObserver observer;

        Capturer(String camera) { this.camera = camera; }

        @Override public void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver observer) { this.observer = observer; }
        /**
         * Success is reported at once and no frame ever reaches the observer, unlike a real
         * capturer, which keeps delivering frames until stopCapture.
         */
        @Override public void startCapture(int width, int height, int fps) { observer.onCapturerStarted(true); }
        @Override public void stopCapture() { observer.onCapturerStopped(); }
        @Override public void changeCaptureFormat(int width, int height, int fps) {}
        @Override public void dispose() {}
        @Override public boolean isScreencast() { return camera == null; }

        @Override public void switchCamera(CameraSwitchHandler handler) {
            switchCamera(handler, "front".equals(camera) ? "back" : "front");
        }

        @Override public void switchCamera(CameraSwitchHandler handler, String name) {
            camera = name;
            if (handler != null) handler.onCameraSwitchDone("front".equals(name));
        }
    }
}
