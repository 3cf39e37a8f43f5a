package io.github.belnenor.app.service

import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.PixelFormat
import android.os.IBinder
import android.provider.Settings
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowManager
import android.widget.TextView
import io.github.belnenor.app.R
import io.github.belnenor.app.settings.AppSettingsRepository
import io.github.belnenor.protocol.ConnectionPhase
import kotlin.math.hypot
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

/**
 * The floating push-to-talk button over other apps: held, it talks through the voice service's binder;
 * dragged, it moves, and the place is kept in `pttOverlayXDp/YDp`.
 */
class PttOverlayService : Service() {
    private var button: TextView? = null
    private var binder: TeamSpeakService.SessionBinder? = null
    private var talking = false
    private val windowManager by lazy { getSystemService(WINDOW_SERVICE) as WindowManager }
    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            binder = service as? TeamSpeakService.SessionBinder
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            binder = null
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Without the permission the window would be refused.
        if (!canDrawOverlays(this)) return stopSelf()
        // Flags 0: the overlay never starts a voice service of its own.
        bindService(Intent(this, TeamSpeakService::class.java), connection, 0)
        val settings = AppSettingsRepository(this).currentBlocking()
        val density = resources.displayMetrics.density
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT,
        ).apply {
            gravity = Gravity.TOP or Gravity.START
            // A negative saved coordinate means the button was never moved.
            x = ((settings.pttOverlayXDp.takeIf { it >= 0f } ?: DEFAULT_OFFSET_DP) * density).roundToInt()
            y = ((settings.pttOverlayYDp.takeIf { it >= 0f } ?: DEFAULT_OFFSET_DP) * density).roundToInt()
        }
        val padding = (16 * density).roundToInt()
        button = TextView(this).apply {
            setText(R.string.notification_ptt)
            setTextColor(getColor(R.color.widget_text_primary))
            setBackgroundResource(R.drawable.widget_button_accent_bg)
            setPadding(padding, padding / 2, padding, padding / 2)
            setOnTouchListener(OverlayTouch(params))
        }
        windowManager.addView(button, params)
    }

    override fun onDestroy() {
        setTalking(false)
        button?.let { windowManager.removeView(it) }
        button = null
        runCatching { unbindService(connection) }
        super.onDestroy()
    }

    private fun setTalking(active: Boolean) {
        if (talking == active) return
        talking = active
        binder?.setPushToTalkActive(active)
        button?.setText(if (active) R.string.notification_ptt_stop else R.string.notification_ptt)
    }

    /** Press talks; past a widened touch slop the press becomes a drag, which stops talking. */
    private inner class OverlayTouch(private val params: WindowManager.LayoutParams) : View.OnTouchListener {
        private val slop = ViewConfiguration.get(this@PttOverlayService).scaledTouchSlop * 2.5f
        private var lastX = 0f
        private var lastY = 0f
        private var travel = 0f

        override fun onTouch(view: View, event: MotionEvent): Boolean {
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    lastX = event.rawX
                    lastY = event.rawY
                    travel = 0f
                    setTalking(true)
                }
                MotionEvent.ACTION_MOVE -> {
                    val dx = event.rawX - lastX
                    val dy = event.rawY - lastY
                    lastX = event.rawX
                    lastY = event.rawY
                    travel += hypot(dx, dy)
                    if (travel > slop) {
                        setTalking(false)
                        params.x += dx.roundToInt()
                        params.y += dy.roundToInt()
                        windowManager.updateViewLayout(view, params)
                    }
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    setTalking(false)
                    if (travel > slop) {
                        val density = resources.displayMetrics.density
                        val repository = AppSettingsRepository(this@PttOverlayService)
                        CoroutineScope(Dispatchers.IO).launch {
                            repository.update { it.copy(pttOverlayXDp = params.x / density, pttOverlayYDp = params.y / density) }
                        }
                    }
                }
            }
            return true
        }
    }

    companion object {
        private const val DEFAULT_OFFSET_DP = 16f

        /** The button needs the draw-over-other-apps permission. */
        fun canDrawOverlays(context: Context): Boolean = Settings.canDrawOverlays(context)

        /** Runs in the voice service: the button shows while a push-to-talk session is connected and the setting is on. */
        internal suspend fun follow(service: TeamSpeakService) {
            combine(service.mutableState, AppSettingsRepository(service).settings) { state, settings ->
                settings.pttOverlayEnabled && state.status.phase == ConnectionPhase.CONNECTED &&
                    state.microphoneMode == MicrophoneMode.PUSH_TO_TALK
            }.distinctUntilChanged().collect { show ->
                val intent = Intent(service, PttOverlayService::class.java)
                if (show && canDrawOverlays(service)) service.startService(intent) else service.stopService(intent)
            }
        }
    }
}
