package io.github.belnenor.app.diagnostics

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Stores crashes locally and coordinates automatic/manual delivery.
 *
 * Storage and delivery failures are swallowed rather than thrown into the caller; reports simply remain
 * queued for the next opportunity.
 */
object CrashReportDispatcher {
    /**
     * Unique work name: with KEEP below, repeated launches never stack a second upload while one
     * is still queued or running.
     */
    private const val WORK_NAME = "crash-report-upload"
    private const val PENDING_DIR = "diagnostics/pending_reports"

    fun store(context: Context): CrashReportStore = CrashReportStore(File(context.filesDir, PENDING_DIR))

    /** The delivery mode for the next launch, given the user's automatic-sending setting. */
    fun deliveryMode(context: Context, autoSendEnabled: Boolean): CrashDeliveryMode = runCatching {
        val store = store(context)
        // Prune with the current time before asking hasPending, so the mode reflects the store as
        // it is after pruning.
        store.prune(System.currentTimeMillis())
        // Any exception while reading the store yields NOTHING_PENDING, so onAppStart then
        // enqueues nothing.
        resolveCrashDeliveryMode(
            hasPendingReports = store.hasPending(),
            autoSendEnabled = autoSendEnabled,
            smtpConfigured = CrashMailConfig.fromBuildConfig().smtpConfigured,
        )
    }.getOrDefault(CrashDeliveryMode.NOTHING_PENDING)

    /**
     * Called on app start. Only enqueues the delivery worker when automatic sending is both enabled
     * and SMTP is configured; otherwise nothing is sent here (manual sending goes through
     * [manualMailIntent]).
     */
    fun onAppStart(context: Context, autoSendEnabled: Boolean) {
        runCatching {
            // runCatching is inline, so this return leaves onAppStart itself.
            if (deliveryMode(context, autoSendEnabled) != CrashDeliveryMode.AUTOMATIC_SMTP) return

            // Runs only with a network connection; failed attempts retry with exponential backoff
            // from 30 seconds (30, 60, 120 seconds and so on).
            val request = OneTimeWorkRequest.Builder(CrashReportUploadWorker::class.java)
                .setConstraints(
                    Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
                )
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()
            WorkManager.getInstance(context).enqueueUniqueWork(
                WORK_NAME,
                ExistingWorkPolicy.KEEP,
                request,
            )
        }
    }

    /**
     * Concatenates all pending reports into one readable text file in the cache and returns it, or
     * null when nothing is pending or the export fails.
     */
    fun exportPendingReports(context: Context): File? = runCatching {
        val store = store(context)
        val pending = store.pending()
        // No file is created when nothing is pending.
        if (pending.isEmpty()) return@runCatching null
        val dir = File(context.cacheDir, "debug_logs").apply { mkdirs() }
        // Locale.US keeps the digits ASCII. Two exports within the same second share a file name,
        // so the later one replaces the earlier.
        val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        val out = File(dir, "greenteaspeak_crash_$stamp.log")
        out.bufferedWriter().use { writer ->
            writer.appendLine("GreenTeaSpeak crash reports (${pending.size})")
            writer.appendLine("appVersion=2.9.9 (391)")
            pending.forEach { report ->
                writer.appendLine()
                writer.appendLine("=========================================")
                // An unreadable report leaves an empty section instead of stopping the export.
                writer.appendLine(store.read(report).orEmpty())
            }
        }
        out
    }.getOrNull()

    /** Builds the `ACTION_SEND` intent carrying [attachment] for manual user-driven delivery. */
    fun manualMailIntent(context: Context, attachment: File): Intent {
        val config = CrashMailConfig.fromBuildConfig()
        // The authority must match a FileProvider declared as packageName.fileprovider, and the
        // file must sit under a path it exposes; otherwise this throws IllegalArgumentException.
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            attachment,
        )
        return Intent(Intent.ACTION_SEND).apply {
            type = "message/rfc822"
            putExtra(Intent.EXTRA_EMAIL, arrayOf(config.recipient))
            putExtra(Intent.EXTRA_SUBJECT, "[GreenTeaSpeak] Crash report 2.9.9 (391)")
            putExtra(Intent.EXTRA_TEXT, "Automatic crash report from the GreenTeaSpeak Android client. The full log is attached.")
            putExtra(Intent.EXTRA_STREAM, uri)
            // Lets the receiving mail app open the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }

    /** Marks every currently-pending report as successfully delivered (deletes the local copies). */
    fun markAllSent(context: Context) {
        // A failed delete is swallowed, and the reports stay pending.
        runCatching { store(context).discardAll() }
    }
}
