package io.github.belnenor.app.video

import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjection
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraEnumerator
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.PeerConnectionFactory
import org.webrtc.ScreenCapturerAndroid
import org.webrtc.VideoCapturer

/**
 * The process-wide WebRTC engine: one [PeerConnectionFactory] and one shared [EglBase], both made on
 * first use, and the camera and screen capturers. Where the native engine can't run, a stand-in
 * takes the place of [createFactory], [cameraEnumerator] and [screenCapturer].
 */
object VideoRtcRuntime {
    private var factory: PeerConnectionFactory? = null

    /** Null when EGL or the native library is missing; renderers then stay uninitialised. */
    private val egl: EglBase? by lazy { runCatching { EglBase.create() }.getOrNull() }

    internal var createFactory: (Context) -> PeerConnectionFactory = { context ->
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(context.applicationContext).createInitializationOptions())
        val eglContext = eglBase()?.eglBaseContext
        PeerConnectionFactory.builder()
            .setVideoEncoderFactory(DefaultVideoEncoderFactory(eglContext, true, true))
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(eglContext))
            .createPeerConnectionFactory()
    }
    internal var cameraEnumerator: (Context) -> CameraEnumerator = ::Camera2Enumerator
    internal var screenCapturer: (Intent, MediaProjection.Callback) -> VideoCapturer = ::ScreenCapturerAndroid

    /** Throws when the native engine can't load; callers catch it. */
    @Synchronized
    fun ensureFactory(context: Context): PeerConnectionFactory = factory ?: createFactory(context).also { factory = it }

    fun eglBase(): EglBase? = egl
}
