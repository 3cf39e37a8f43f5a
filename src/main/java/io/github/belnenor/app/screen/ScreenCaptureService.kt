package io.github.belnenor.app.screen

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import io.github.belnenor.app.R
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Foreground service of type mediaProjection with the "sharing your screen" notification: Android
 * lets the projection consent be used only while such a service runs.
 */
class ScreenCaptureService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, getString(R.string.notification_sending_screen), NotificationManager.IMPORTANCE_LOW),
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(getString(R.string.notification_sending_screen))
            .setContentText(getString(R.string.notification_sending_screen_hint))
            .setOngoing(true)
            .build()
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
        foreground.value = true
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        foreground.value = false
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL_ID = "screen_capture"
        private const val NOTIFICATION_ID = 2
        private const val START_TIMEOUT_MS = 5_000L
        private val foreground = MutableStateFlow(false)

        /** Starts the service and waits until it is in the foreground; false when it didn't get there. */
        suspend fun startAfterConsent(context: Context): Boolean = runCatching {
            context.startForegroundService(Intent(context, ScreenCaptureService::class.java))
            withTimeoutOrNull(START_TIMEOUT_MS) { foreground.first { it } } ?: false
        }.getOrDefault(false)

        fun stopQuietly(context: Context) {
            runCatching { context.stopService(Intent(context, ScreenCaptureService::class.java)) }
        }
    }
}
