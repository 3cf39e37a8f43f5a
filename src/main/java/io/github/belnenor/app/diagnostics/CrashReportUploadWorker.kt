package io.github.belnenor.app.diagnostics

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import io.github.belnenor.app.settings.AppSettingsRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

/**
 * Sends queued crash reports by email over SMTP, in the background.
 *
 * This worker only has to "drain the queue or report a retry": send every pending report,
 * back off with [Result.retry] on failure up to a bounded number of attempts, then give up.
 * Because the queue is durable ([CrashReportStore]), a report that is still unsent after the
 * last attempt stays on disk — nothing is lost by giving up here.
 *
 * The user's auto-send opt-in and the build-time mail config are checked again here, so a
 * toggle change or a missing credential stops delivery even for work that was already
 * enqueued.
 */
class CrashReportUploadWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        runCatching {
            upload()
        }.getOrElse { e ->
            Log.w(TAG, "crash report upload failed", e)
            CrashReporter.record(TAG, "upload failed: ${e.javaClass.simpleName}")
            // An exception thrown anywhere in upload falls under the same attempt limit.
            retryOrGiveUp()
        }
    }

    private suspend fun upload(): Result {
        // Honor the opt-in again at send time (the user may have turned it off after
        // enqueueing), and bail cleanly if SMTP is not configured in this build.
        val settings = runCatching {
            AppSettingsRepository(applicationContext).settings.first()
        }.getOrNull()
        // If settings cannot be read, sending goes ahead; only an explicit opt-out stops it.
        if (settings != null && !settings.autoSendCrashReports) return Result.success()

        val config = CrashMailConfig.fromBuildConfig()
        if (!config.smtpConfigured) return Result.success()

        val store = CrashReportDispatcher.store(applicationContext)
        // Pruning first caps how many reports one run tries to send.
        store.prune(System.currentTimeMillis())
        val pending = store.pending()
        if (pending.isEmpty()) return Result.success()

        val mailer = SmtpMailer(config)
        var anyFailed = false
        for (report in pending) {
            val source = store.read(report)
            if (source.isNullOrBlank()) {
                // Unreadable/empty — drop it so it does not wedge the queue.
                store.markSent(report)
                continue
            }
            val envelope = CrashReportEnvelope.parse(source, fallbackSubject = defaultSubject())
            // A failed send is caught per report, so the reports after it are still attempted.
            val sent = runCatching {
                // The attachment is named after the report file, e.g. crash-<millis>-0.report
                // becomes crash-<millis>-0.txt.
                mailer.send(
                    subject = envelope.subject,
                    bodyText = envelope.body.take(MAX_INLINE_BODY_CHARS),
                    attachmentName = report.name.removeSuffix(".report") + ".txt",
                    attachmentBytes = envelope.body.toByteArray(Charsets.UTF_8),
                )
            }
            sent.exceptionOrNull()?.let { e ->
                Log.w(TAG, "SMTP send failed", e)
                CrashReporter.record(TAG, "smtp failed: ${e.javaClass.simpleName}")
            }
            if (sent.isSuccess) {
                store.markSent(report)
            } else {
                anyFailed = true
            }
        }
        // Sent reports are already marked, so a retry resends only the ones that failed.
        return if (anyFailed) retryOrGiveUp() else Result.success()
    }

    /**
     * WorkManager counts runAttemptCount from 0, so this allows the first run plus 8 retries
     * before failure.
     */
    private fun retryOrGiveUp(): Result =
        if (runAttemptCount >= MAX_ATTEMPTS) Result.failure() else Result.retry()

    private fun defaultSubject(): String =
        "[GreenTeaSpeak] Crash 2.9.9 (391)"

    private companion object {
        const val TAG = "CrashReportUpload"

        /** Give up (keeping the reports queued) after this many attempts. */
        const val MAX_ATTEMPTS = 8

        /** The mail body is cut to this many chars; the full body always goes in the attachment. */
        const val MAX_INLINE_BODY_CHARS = 8 * 1024
    }
}
