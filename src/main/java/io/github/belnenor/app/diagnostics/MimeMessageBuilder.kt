package io.github.belnenor.app.diagnostics

import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale

/**
 * Builds the MIME body of the diagnostics mail: a UTF-8 text part plus one
 * base64-encoded text attachment.
 */
object MimeMessageBuilder {

    private const val CRLF = "\r\n"

    /** Encodes [value] as an RFC 2047 base64 encoded-word when it contains anything but printable ASCII. */
    fun rfc2047(value: String): String {
        // Only printable ASCII from space to tilde passes through unchanged. Tab, newline or any
        // non-ASCII character causes the whole value to be encoded, so "Crash ü" becomes one
        // =?UTF-8?B?...?= word.
        if (value.all { it.code in 0x20..0x7E }) return value
        val encoded = Base64.getEncoder()
            .encodeToString(value.toByteArray(Charsets.UTF_8))
        return "=?UTF-8?B?$encoded?="
    }

    /** RFC 2822 date header for [timeMs] in the device's default time zone. */
    fun dateHeader(timeMs: Long): String {
        // Locale.US keeps day and month names in English, as the header format needs. A fresh
        // formatter per call avoids sharing SimpleDateFormat, which is not thread-safe.
        val formatter = SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US)
        return formatter.format(Date(timeMs))
    }

    /** Lines starting with '.' get an extra leading '.' so the SMTP layer keeps them in DATA. */
    fun dotStuff(payload: String): String =
        payload.split("\n").joinToString("\n") { line ->
            if (line.startsWith(".")) ".$line" else line
        }

    /**
     * The boundary must not begin any line of bodyText. Base64 output has no '-', so the
     * attachment cannot clash with it.
     */
    fun build(
        from: String,
        to: String,
        subject: String,
        bodyText: String,
        attachmentName: String,
        attachmentBytes: ByteArray,
        timeMs: Long,
        boundary: String,
    ): String {
        val out = StringBuilder()
        out.append("From: ").append(from).append(CRLF)
        out.append("To: ").append(to).append(CRLF)
        out.append("Subject: ").append(rfc2047(subject)).append(CRLF)
        out.append("Date: ").append(dateHeader(timeMs)).append(CRLF)
        out.append("MIME-Version: 1.0").append(CRLF)
        out.append("X-Mailer: GreenTeaSpeak-Android").append(CRLF)
        out.append("Content-Type: multipart/mixed; boundary=\"").append(boundary).append('"').append(CRLF)
        out.append(CRLF)

        out.append("--").append(boundary).append(CRLF)
        out.append("Content-Type: text/plain; charset=UTF-8").append(CRLF)
        out.append("Content-Transfer-Encoding: 8bit").append(CRLF)
        out.append(CRLF)
        // Existing CRLF pairs are folded to LF first so they do not turn into CR CR LF when every
        // LF becomes CRLF.
        out.append(bodyText.replace(CRLF, "\n").replace("\n", CRLF)).append(CRLF)

        out.append("--").append(boundary).append(CRLF)
        out.append("Content-Type: text/plain; charset=UTF-8; name=\"").append(attachmentName).append('"').append(CRLF)
        out.append("Content-Transfer-Encoding: base64").append(CRLF)
        out.append("Content-Disposition: attachment; filename=\"").append(attachmentName).append('"').append(CRLF)
        out.append(CRLF)
        // The MIME encoder wraps at 76 characters with CRLF between lines but adds none after the
        // last line, hence the explicit CRLF below.
        val base64 = Base64.getMimeEncoder(76, CRLF.toByteArray(Charsets.UTF_8))
            .encodeToString(attachmentBytes)
        out.append(base64).append(CRLF)

        // The trailing "--" marks the closing delimiter, after which no parts follow.
        out.append("--").append(boundary).append("--").append(CRLF)
        return out.toString()
    }
}
