/*
 * Each scheduled run is one poll. It does nothing without a stored session; otherwise it fetches
 * unread data on the IO dispatcher and notifies only when the count is above zero.
 */
package io.github.belnenor.app.forum

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import io.github.belnenor.app.protocol.ForumInboxApi
import io.github.belnenor.app.settings.GreenTeaAccountRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** One poll of the forum inbox for the stored session; unread messages become a notification. */
class ForumInboxNotificationWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val session = GreenTeaAccountRepository(applicationContext).loadSessionData() ?: return Result.success()
        val notice = withContext(Dispatchers.IO) { ForumInboxApi().fetchUnread(session.authKey, session.rawData) }
        if (notice != null && notice.unreadCount > 0) ForumInboxNotificationDispatcher.notify(applicationContext, notice)
        // Every path that returns reports success, so a null or zero result isn't retried.
        return Result.success()
    }
}
