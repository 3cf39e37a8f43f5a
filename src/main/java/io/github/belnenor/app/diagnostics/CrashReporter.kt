/*
 * Records local crash diagnostics and queues crash reports for later delivery. install keeps the
 * application context, captures the newest abnormal exit the system recorded for an earlier
 * process, and registers a default uncaught exception handler that writes last_crash.txt, queues a
 * report and then hands off to the previous handler. record and the handler share a rolling
 * runtime_context.log, whose tail is attached to every queued report, while
 * appendPersistentDiagnostics copies all three files into a caller's writer. File access goes
 * through fileLock and a diagnostics folder under filesDir, and install must run first: record
 * does nothing before it, and the other paths read the lateinit appContext.
 */
package io.github.belnenor.app.diagnostics

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import android.os.StatFs
import java.io.BufferedWriter
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.io.Writer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Best-effort local crash diagnostics.
 *
 * The handler persists local diagnostic excerpts and queues a report for
 * background delivery, then chains to the previous uncaught exception handler.
 */
object CrashReporter {

    private const val LAST_CRASH = "last_crash.txt"
    private const val LAST_SYSTEM_EXIT = "last_system_exit.txt"
    private const val RUNTIME_CONTEXT = "runtime_context.log"
    /**
     * Size at which record truncates the context log, 128 KiB (131072 bytes).
     */
    private const val MAX_CONTEXT_BYTES = 128L * 1024
    /**
     * Upper bound on system trace bytes copied into last_system_exit.txt, 256 KiB.
     */
    private const val MAX_EXIT_TRACE_BYTES = 256 * 1024
    /**
     * Character cap (24576) on the context tail and on the exit excerpt placed in a queued report.
     */
    private const val MAX_REPORT_CONTEXT_CHARS = 24 * 1024

    /**
     * Guards against registering the handler more than once; record also checks it to stay inert
     * until install has run.
     */
    private val installed = AtomicBoolean(false)
    /**
     * Serialises every read and write of the diagnostic files across threads, including the
     * crashing thread.
     */
    private val fileLock = Any()

    /**
     * Heap allocated up front; the handler drops the reference so that, under memory pressure, the
     * array can be collected to make room for writing the crash.
     */
    @Volatile
    private var emergencyReserve: ByteArray? = ByteArray(64 * 1024)
    private lateinit var appContext: Context

    fun install(context: Context) {
        appContext = context.applicationContext
        // appContext is assigned before this check, so a repeated call still refreshes the context
        // but never adds a second handler.
        if (!installed.compareAndSet(false, true)) return // One crash-handler chain is enough.

        // Runs before the handler is registered, so a failure here happens on the normal path
        // rather than inside crash handling.
        collectPreviousAbnormalExit()
        val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            emergencyReserve = null
            // Each best-effort persistence/background-delivery path is isolated
            // so neither a secondary throw nor OOM can skip previousHandler.
            try {
                persistJavaCrash(thread, throwable)
            } catch (_: Throwable) {
                // Last chance: chain to the platform handler below.
            }
            try {
                queueAutoReport(thread, throwable)
            } catch (_: Throwable) {
                // OOM or a secondary crash in the delivery path must not prevent
                // the platform handler from terminating the process normally.
            }
            // With no earlier handler the process is killed directly, so the app never continues
            // after an uncaught exception.
            if (previousHandler != null) previousHandler.uncaughtException(thread, throwable)
            else android.os.Process.killProcess(android.os.Process.myPid())
        }
        record("Application", "process started version=2.9.9 (391)")
    }

    /** Appends a short state marker to the runtime context log. */
    fun record(component: String, message: String) {
        // Calls before install are dropped, because diagnosticFile needs appContext.
        if (!installed.get()) return
        try {
            synchronized(fileLock) {
                val file = diagnosticFile(RUNTIME_CONTEXT)
                // Rotation replaces the whole file with one marker line; for example, a
                // 131072-byte log is reset to that marker before the new entry is appended.
                if (file.length() >= MAX_CONTEXT_BYTES) {
                    file.writeText("${timestamp()} [CrashReporter] context rotated\n")
                }
                // Newlines become spaces and the message is cut to 500 chars, so each call adds
                // exactly one line.
                file.appendText(
                    "${timestamp()} [$component] ${message.replace('\n', ' ').take(500)}\n",
                )
            }
        } catch (_: Throwable) {
            // Diagnostics must never affect the application path.
        }
    }

    /**
     * Writes a header for each file in a fixed order: crash, system exit, then context. A missing
     * file is reported as not available instead of failing.
     */
    fun appendPersistentDiagnostics(writer: Writer) {
        synchronized(fileLock) {
            listOf(LAST_CRASH, LAST_SYSTEM_EXIT, RUNTIME_CONTEXT).forEach { name ->
                writer.appendLine()
                writer.appendLine("===== $name =====")
                val file = diagnosticFile(name)
                // Holding fileLock keeps record or the crash handler from changing a file while it
                // is being copied.
                if (file.isFile) file.inputStream().reader().buffered().use { it.copyTo(writer) }
                else writer.appendLine("(not available)")
            }
        }
    }

    private fun persistJavaCrash(thread: Thread, throwable: Throwable) {
        synchronized(fileLock) {
            // Overwrites the previous crash file, so only the most recent Java crash is kept.
            val crash = diagnosticFile(LAST_CRASH)
            crash.outputStream().writer().buffered().use { out ->
                PrintWriter(out).use { writer ->
                    writer.println("timestamp=${timestamp()}")
                    writer.println("version=2.9.9 (391)")
                    writer.println("sdk=${Build.VERSION.SDK_INT}")
                    writer.println("device=${Build.MANUFACTURER} ${Build.MODEL}")
                    writer.println("thread=${thread.name} id=${thread.id}")
                    val runtime = Runtime.getRuntime()
                    writer.println(
                        "heapBytes used=${runtime.totalMemory() - runtime.freeMemory()} " +
                            "total=${runtime.totalMemory()} max=${runtime.maxMemory()}",
                    )
                    writer.println()
                    throwable.printStackTrace(writer)
                }
            }
            // record takes fileLock again on the same thread; JVM monitors are reentrant, so this
            // does not deadlock.
            record("CrashReporter", "uncaught ${throwable.javaClass.name} on ${thread.name}")
        }
    }

    private fun queueAutoReport(thread: Thread, throwable: Throwable) {
        val stackWriter = StringWriter()
        // Renders the trace into memory so that it can be embedded in the report text.
        PrintWriter(stackWriter).use { throwable.printStackTrace(it) }
        queueReport(
            threadName = thread.name,
            throwableClass = throwable.javaClass.name,
            throwableMessage = throwable.message,
            stackTrace = stackWriter.toString(),
        )
    }

    /**
     * Shared by the crash handler and the previous-exit path; it combines a device snapshot, the
     * report text and a subject into an envelope stored with the current time.
     */
    private fun queueReport(
        threadName: String,
        throwableClass: String,
        throwableMessage: String?,
        stackTrace: String,
    ) {
        val device = deviceSnapshot()
        val report = CrashReportFormatter.build(
            timestampIso = timestamp(),
            threadName = threadName,
            throwableClass = throwableClass,
            throwableMessage = throwableMessage,
            stackTrace = stackTrace,
            snapshot = device,
            contextLog = readContextTail(),
        )
        val subject = CrashReportFormatter.subject(device, throwableClass)
        CrashReportDispatcher.store(appContext).write(
            report = CrashReportEnvelope.wrap(subject, report),
            nowMs = System.currentTimeMillis(),
        )
    }

    private fun deviceSnapshot(): CrashReportFormatter.DeviceSnapshot {
        val runtime = Runtime.getRuntime()
        val available = runCatching {
            val stat = StatFs(appContext.filesDir.absolutePath)
            stat.availableBlocksLong * stat.blockSizeLong
        }.getOrElse { -1L }
        return CrashReportFormatter.DeviceSnapshot(
            appVersionName = "2.9.9",
            appVersionCode = 391,
            androidRelease = Build.VERSION.RELEASE ?: "",
            sdkInt = Build.VERSION.SDK_INT,
            manufacturer = Build.MANUFACTURER ?: "",
            model = Build.MODEL ?: "",
            device = Build.DEVICE ?: "",
            supportedAbis = Build.SUPPORTED_ABIS?.toList() ?: emptyList(),
            heapUsedBytes = runtime.totalMemory() - runtime.freeMemory(),
            heapTotalBytes = runtime.totalMemory(),
            heapMaxBytes = runtime.maxMemory(),
            availableStorageBytes = available,
            locale = Locale.getDefault().toLanguageTag(),
        )
    }

    private fun readContextTail(): String =
        runCatching {
            val file = diagnosticFile(RUNTIME_CONTEXT)
            // Keeps only the newest 24576 chars; a missing or unreadable log gives an empty
            // string.
            if (!file.isFile) "" else file.readText().takeLast(MAX_REPORT_CONTEXT_CHARS)
        }.getOrDefault("")

    private fun collectPreviousAbnormalExit() {
        // getHistoricalProcessExitReasons needs API 30 (R); older devices skip this capture.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
        runCatching {
            val manager = appContext.getSystemService(ActivityManager::class.java) ?: return@runCatching
            // Looks at up to 8 recorded exits and takes the first one in the returned list whose
            // reason is one of the abnormal reasons; the non-local return leaves the whole
            // function when none matches.
            val exit = manager.getHistoricalProcessExitReasons(appContext.packageName, 0, 8)
                .firstOrNull { it.reason in abnormalExitReasons }
                ?: return
            val output = diagnosticFile(LAST_SYSTEM_EXIT)
            // A file modified at or after the exit's timestamp was already written for that exit,
            // so neither the file nor the report is produced a second time.
            if (output.isFile && output.lastModified() >= exit.timestamp) return
            output.outputStream().writer(Charsets.UTF_8).buffered().use { out ->
                val writer = BufferedWriter(out)
                writer.appendLine("timestamp=${timestamp(exit.timestamp)}")
                writer.appendLine("capturedAt=${timestamp()}")
                writer.appendLine("version=2.9.9 (391)")
                writer.appendLine("reason=${exit.reason} (${exit.reason.reasonName()})")
                writer.appendLine("status=${exit.status}")
                writer.appendLine("importance=${exit.importance}")
                writer.appendLine("pssKb=${exit.pss} rssKb=${exit.rss}")
                writer.appendLine("description=${exit.description.orEmpty()}")
                exit.traceInputStream?.use { input ->
                    writer.appendLine()
                    writer.appendLine("----- system trace -----")
                    val buffer = ByteArray(8 * 1024)
                    var remaining = MAX_EXIT_TRACE_BYTES
                    // Reads in 8 KiB chunks until 256 KiB are copied or the stream ends; a 300 KiB
                    // trace stops after 32 full reads.
                    while (remaining > 0) {
                        val read = input.read(buffer, 0, minOf(buffer.size, remaining))
                        if (read < 0) break
                        writer.append(String(buffer, 0, read, Charsets.UTF_8))
                        remaining -= read
                    }
                }
                writer.flush()
            }
            // Java crashes were already queued by the uncaught exception handler;
            // only the bounded persisted excerpt is queued for other exits.
            if (exit.reason != ApplicationExitInfo.REASON_CRASH) runCatching {
                // Its own runCatching keeps a failed queue attempt from affecting anything around
                // it.
                queueReport(
                    threadName = "system",
                    throwableClass = "android.app.ApplicationExitInfo.${exit.reason.reasonName()}",
                    throwableMessage = exit.description,
                    stackTrace = output.readText().take(MAX_REPORT_CONTEXT_CHARS),
                )
            }
        }
    }

    /**
     * Every call ensures the diagnostics directory exists before resolving the file inside it.
     */
    private fun diagnosticFile(name: String): File =
        File(appContext.filesDir, "diagnostics").apply { mkdirs() }.resolve(name)

    /**
     * A new formatter is built on each call because SimpleDateFormat is not thread-safe; 0 formats
     * as 1970-01-01T00:00:00.000Z in UTC.
     */
    private fun timestamp(timeMs: Long = System.currentTimeMillis()): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(Date(timeMs))

    /**
     * A custom getter, so a new set is built on each access.
     */
    private val abnormalExitReasons: Set<Int>
        get() = setOf(
            ApplicationExitInfo.REASON_CRASH,
            ApplicationExitInfo.REASON_CRASH_NATIVE,
            ApplicationExitInfo.REASON_ANR,
            ApplicationExitInfo.REASON_LOW_MEMORY,
            ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE,
            ApplicationExitInfo.REASON_INITIALIZATION_FAILURE,
        )

    /**
     * Maps the six abnormal reason codes to the labels used in the file and the report class name;
     * any other code becomes OTHER.
     */
    private fun Int.reasonName(): String = when (this) {
        ApplicationExitInfo.REASON_CRASH -> "JAVA_CRASH"
        ApplicationExitInfo.REASON_CRASH_NATIVE -> "NATIVE_CRASH"
        ApplicationExitInfo.REASON_ANR -> "ANR"
        ApplicationExitInfo.REASON_LOW_MEMORY -> "LOW_MEMORY"
        ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "EXCESSIVE_RESOURCE_USAGE"
        ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "INITIALIZATION_FAILURE"
        else -> "OTHER"
    }
}
