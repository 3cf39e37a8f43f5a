package io.github.belnenor.app.diagnostics

/**
 * Text envelope for a report: the mail subject on the first line, a blank separator, then the message body.
 */
object CrashReportEnvelope {
    private const val SUBJECT_PREFIX = "Subject: "

    data class Envelope(val subject: String, val body: String)

    /**
     * Line breaks in the subject become spaces, so the header stays on one line and parse can find
     * where it ends.
     */
    fun wrap(subject: String, body: String): String =
        SUBJECT_PREFIX + subject.replace('\n', ' ').replace('\r', ' ') + "\n\n" + body

    /**
     * Parses a stored envelope. Tolerant of truncated input: a missing header yields the whole input as
     * the body with [fallbackSubject], and a blank subject falls back to [fallbackSubject].
     */
    fun parse(raw: String, fallbackSubject: String): Envelope {
        // CRLF is normalized so the header ends at the first '\n' and the subject carries no '\r'.
        val normalized = raw.replace("\r\n", "\n")
        if (!normalized.startsWith(SUBJECT_PREFIX)) {
            return Envelope(subject = fallbackSubject, body = normalized)
        }
        val firstNewline = normalized.indexOf('\n')
        if (firstNewline < 0) {
            return Envelope(
                subject = normalized.removePrefix(SUBJECT_PREFIX).trim().ifBlank { fallbackSubject },
                body = "",
            )
        }
        val subject = normalized.substring(SUBJECT_PREFIX.length, firstNewline).trim()
        // Drops the single blank separator, e.g. "Subject: A\n\nbody" gives subject "A" and body
        // "body".
        val body = normalized.substring(firstNewline + 1).removePrefix("\n")
        return Envelope(subject = subject.ifBlank { fallbackSubject }, body = body)
    }
}
