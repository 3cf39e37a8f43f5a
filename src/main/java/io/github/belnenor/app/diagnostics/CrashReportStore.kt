package io.github.belnenor.app.diagnostics

import java.io.File

/**
 * Durable crash-report queue on top of an arbitrary directory.
 *
 * Each report is one file named `crash-<epochMillis>-<counter>.report` holding the
 * already-assembled plain-text report. Once a report has been handed off it is deleted; if
 * deletion fails a `.sent` marker is created instead, so a report is never lost before it
 * has been sent and is not resent afterwards.
 *
 * Plain `java.io.File` only — no android.* — so the queue is fully unit-testable with a
 * temp directory.
 *
 * Throttling: [prune] caps how many reports may be pending and discards ones older than a
 * retention window, so a crash on every launch cannot exhaust storage. The store only bounds
 * *count* and *age*.
 */
class CrashReportStore(private val directory: File) {

    /** Writes one crash report. Null if the directory could not be created. */
    fun write(report: String, nowMs: Long): File? = runCatching {
        // A missing directory is created here; if that fails, write returns null instead of
        // throwing.
        if (!directory.isDirectory && !directory.mkdirs()) return@runCatching null
        var n = 0
        var file = File(directory, "crash-$nowMs-$n$REPORT_SUFFIX")
        // Reports written in the same millisecond get counters 0, 1, 2…; the search stops once the
        // counter reaches 100.
        while (file.exists() && n < 100) {
            n++
            file = File(directory, "crash-$nowMs-$n$REPORT_SUFFIX")
        }
        file.writeText(report)
        file
    }.getOrNull()

    /** Pending reports (written but not yet marked sent), oldest first. */
    fun pending(): List<File> = runCatching {
        // listFiles returns null for a missing or unreadable directory, which here yields an empty
        // queue.
        directory.listFiles().orEmpty()
            .filter { it.isFile && it.name.endsWith(REPORT_SUFFIX) && !sentMarker(it).exists() }
            .sortedBy { timestampOf(it) ?: it.lastModified() }
    }.getOrDefault(emptyList())

    /** True if there is at least one report waiting to be sent. */
    fun hasPending(): Boolean = pending().isNotEmpty()

    /** Reads a report file and returns its source text, or null if it cannot be read. */
    fun read(report: File): String? = runCatching { report.readText() }.getOrNull()

    /**
     * Marks [report] as sent. Deleting the report is the normal case; if deletion fails a
     * `.sent` marker keeps it out of [pending] so it is not resent. Best-effort — a crash
     * mid-way just leaves it pending for a harmless retry.
     */
    fun markSent(report: File) {
        runCatching {
            // A marker is written only when the report survives deletion; otherwise any leftover
            // marker is removed too.
            if (!report.delete() && report.exists()) sentMarker(report).writeText("sent") else sentMarker(report).delete()
        }
    }

    /** Discards all pending reports without sending them (the user chose "don't send"). */
    fun discardAll() {
        pending().forEach { markSent(it) }
    }

    /**
     * Bounds the queue to [maxReports] pending reports and drops any older than [maxAgeMs].
     * Run before sending so a stream of new crashes cannot grow storage without limit.
     * Keeps the newest reports.
     */
    fun prune(nowMs: Long, maxReports: Int = MAX_REPORTS, maxAgeMs: Long = MAX_AGE_MS) {
        runCatching {
            val all = pending()
            val tooOld = all.filter { file ->
                val ts = timestampOf(file) ?: file.lastModified()
                // lastModified gives 0 when unknown, so such reports are never aged out. With the
                // defaults, a report is dropped once it is more than 1,209,600,000 ms old.
                ts > 0 && nowMs - ts > maxAgeMs
            }
            tooOld.forEach { markSent(it) }
            val remaining = all - tooOld.toSet()
            // pending is oldest first, so take removes the oldest: 13 remaining with a cap of 10
            // marks the first 3 as sent.
            if (remaining.size > maxReports) {
                (remaining.take(remaining.size - maxReports)).forEach { markSent(it) }
            }
            // Housekeeping: drop orphan `.sent` markers whose report is already gone.
            directory.listFiles()?.let { files ->
                files.filter { it.name.endsWith(SENT_SUFFIX) && !File(it.parentFile, it.name.removeSuffix(SENT_SUFFIX)).exists() }
                    .forEach { it.delete() }
            }
        }
    }

    private fun sentMarker(report: File) = File(report.parentFile, report.name + SENT_SUFFIX)

    companion object {
        /** Keep at most this many pending reports; newest wins. */
        private const val MAX_REPORTS = 10

        /** Drop reports older than this (two weeks). */
        private val MAX_AGE_MS = 14L * 24 * 60 * 60 * 1000

        const val REPORT_SUFFIX = ".report"
        private const val SENT_SUFFIX = ".sent"

        // \Q…\E makes the suffix's dot match literally; group 1 is the timestamp used for
        // ordering.
        private val namePattern = Regex("""^crash-(\d+)-(\d+)\Q$REPORT_SUFFIX\E$""")

        /** Recovers the report's epoch millis from its name, or null if it does not match. */
        fun timestampOf(report: File): Long? =
            namePattern.find(report.name)?.groupValues?.get(1)?.toLongOrNull()
    }
}
