/*
 * Turns a device snapshot, exception details and a runtime log into a plain-text crash report and
 * a one-line subject. build writes fixed key=value header lines, then a stack trace section and a
 * log tail section, each capped in size. It passes the whole text through redact before returning
 * it. redact runs three regex replacements in a fixed order. The subject text is not redacted.
 */
package io.github.belnenor.app.diagnostics

/**
 * Formats automatic crash reports and redacts sensitive values.
 */
object CrashReportFormatter {
    /**
     * Group 1 is a key that contains a sensitive word, group 2 is the = or : separator, and group
     * 3 is the value, which ends at whitespace, a quote or one of & , ; ) ] }. The lookbehinds
     * reject keys ending in .java or .kt, so a frame such as (TokenStore.kt:42) stays as it is.
     */
    private val sensitiveAssignment = Regex(
        pattern = """([A-Za-z0-9_.\-]*(?:password|passwd|pwd|secret|token|api[_-]?key|apikey|""" +
            """private[_-]?key|privatekey|identity|credential|hash|salt|keyoffset)[A-Za-z0-9_.\-]*)""" +
            """(?<!\.java)(?<!\.kt)""" +
            """(\s*[=:]\s*)"?([^\s"&,;)\]}]*)"?""",
        option = RegexOption.IGNORE_CASE,
    )
    private val bearerToken = Regex("""(?i)\bbearer\s+[A-Za-z0-9._\-+/=]+""")
    private val authorizationLine = Regex(
        pattern = """^([ \t]*authorization[ \t]*[=:]).*$""",
        options = setOf(RegexOption.IGNORE_CASE, RegexOption.MULTILINE),
    )

    data class DeviceSnapshot(
        val appVersionName: String,
        val appVersionCode: Int,
        val androidRelease: String,
        val sdkInt: Int,
        val manufacturer: String,
        val model: String,
        val device: String,
        val supportedAbis: List<String>,
        val heapUsedBytes: Long,
        val heapTotalBytes: Long,
        val heapMaxBytes: Long,
        val availableStorageBytes: Long,
        val locale: String,
    )

    /**
     * Keeps only the simple class name, so java.lang.IllegalStateException becomes
     * IllegalStateException.
     */
    fun subject(snapshot: DeviceSnapshot, throwableClass: String): String =
        "[GreenTeaSpeak] Crash ${snapshot.appVersionName} (${snapshot.appVersionCode}) - " +
            "${throwableClass.substringAfterLast('.')} on ${snapshot.manufacturer} ${snapshot.model} " +
            "(Android ${snapshot.androidRelease})"

    fun build(
        timestampIso: String,
        threadName: String,
        throwableClass: String,
        throwableMessage: String?,
        stackTrace: String,
        snapshot: DeviceSnapshot,
        contextLog: String,
    ): String = buildString {
        appendLine("GreenTeaSpeak automatic crash report")
        appendLine("timestamp=$timestampIso")
        appendLine("appVersion=${snapshot.appVersionName} (${snapshot.appVersionCode})")
        appendLine("android=${snapshot.androidRelease} (SDK ${snapshot.sdkInt})")
        appendLine("device=${snapshot.manufacturer} ${snapshot.model} [${snapshot.device}]")
        // An empty ABI list joins to an empty string, which is printed as unknown.
        appendLine("abi=${snapshot.supportedAbis.joinToString(separator = ",").ifBlank { "unknown" }}")
        appendLine("locale=${snapshot.locale}")
        appendLine(
            "heapBytes used=${snapshot.heapUsedBytes} total=${snapshot.heapTotalBytes} " +
                "max=${snapshot.heapMaxBytes}",
        )
        appendLine("freeStorageBytes=${snapshot.availableStorageBytes}")
        appendLine("thread=$threadName")
        appendLine("exception=$throwableClass")
        appendLine("exceptionMessage=${throwableMessage.orEmpty()}")
        appendLine()
        appendLine("----- stack trace -----")
        // Keeps the first 32,768 characters, so the top of the trace is what survives.
        appendLine(stackTrace.take(MAX_STACK_CHARS).trimEnd().ifBlank { "(not available)" })
        appendLine()
        appendLine("----- runtime context (tail) -----")
        // Keeps the newest part of the log, which is its last 24,576 characters.
        appendLine(contextLog.takeLast(MAX_CONTEXT_CHARS).trim().ifBlank { "(empty)" })
    }.let { redact(it) }

    /**
     * Authorization lines are rewritten first, which drops their whole value whatever the scheme.
     * Then password="abc" becomes password=*** with its quotes dropped. A key with an empty value
     * after the separator is left unchanged.
     */
    fun redact(raw: String): String = raw.replace(authorizationLine) { match ->
        "${match.groupValues[1]} $REDACTED"
    }.replace(sensitiveAssignment) { match ->
        if (match.groupValues[3].isEmpty()) match.value else {
            "${match.groupValues[1]}${match.groupValues[2]}$REDACTED"
        }
    }.replace(bearerToken, "Bearer $REDACTED")

    private const val REDACTED = "***"
    private const val MAX_CONTEXT_CHARS = 24 * 1024
    private const val MAX_STACK_CHARS = 32 * 1024
}
