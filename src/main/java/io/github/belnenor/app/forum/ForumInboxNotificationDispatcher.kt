package io.github.belnenor.app.forum

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import io.github.belnenor.app.MainActivity
import io.github.belnenor.app.R
import io.github.belnenor.app.protocol.ForumInboxNotice
import java.util.concurrent.TimeUnit

/**
 * Background forum PMs: while an account is logged in, [ForumInboxNotificationWorker] polls the inbox and posts a
 * notification for unread messages; tapping it opens the app's inbox.
 */
object ForumInboxNotificationDispatcher {
    /** Boolean extra of the intent that opens MainActivity on the forum inbox. */
    const val EXTRA_OPEN_FORUM_INBOX = "io.github.belnenor.app.OPEN_FORUM_INBOX"
    private const val WORK_NAME = "forum_inbox_poll"
    private const val CHANNEL_ID = "forum_inbox"
    private const val NOTIFICATION_ID = 4_201

    /** Schedules the periodic poll when logged in and cancels it otherwise; a running schedule is kept. */
    fun syncSchedule(context: Context, hasGreenTeaAccount: Boolean) {
        val workManager = WorkManager.getInstance(context)
        if (!hasGreenTeaAccount) {
            workManager.cancelUniqueWork(WORK_NAME)
            return
        }
        val request = PeriodicWorkRequestBuilder<ForumInboxNotificationWorker>(15, TimeUnit.MINUTES).build()
        workManager.enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request)
    }

    /** One notification for the inbox, replaced on each poll; it alerts only the first time. */
    fun notify(context: Context, notice: ForumInboxNotice) {
        val manager = NotificationManagerCompat.from(context)
        manager.createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_DEFAULT)
                .setName(context.getString(R.string.forum_inbox_open))
                .build(),
        )
        val open = PendingIntent.getActivity(
            context,
            0,
            Intent(context, MainActivity::class.java)
                .putExtra(EXTRA_OPEN_FORUM_INBOX, true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_app_gts)
            .setContentTitle(notice.senderName.ifBlank { context.getString(R.string.forum_inbox_open) })
            .setContentText(context.getString(R.string.forum_inbox_unread, notice.unreadCount))
            .setNumber(notice.unreadCount)
            .setContentIntent(open)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .build()
        manager.notify(NOTIFICATION_ID, notification)
    }
}
