/*
 * Sends one diagnostics mail over SMTP with the host, port, credentials and addresses from the
 * config. `send` opens the socket and uses TLS from the start on port 465, or upgrades a plain
 * connection with STARTTLS when the config asks for it. It then drives a `Session` through
 * greeting, EHLO, authentication, envelope, DATA and QUIT. `Session` owns the reader and writer of
 * one socket and turns each reply into a `Reply`. Any reply code outside the expected set ends the
 * exchange with an `IOException`.
 */
package io.github.belnenor.app.diagnostics

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.InetSocketAddress
import java.net.Socket
import java.util.Base64
import java.util.Locale
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/**
 * Minimal SMTP client: implicit TLS on port 465 or optional STARTTLS, AUTH PLAIN or
 * AUTH LOGIN, one DATA transaction.
 */
class SmtpMailer(
    private val config: CrashMailConfig,
    private val connectTimeoutMs: Int = 15_000,
    private val readTimeoutMs: Int = 25_000,
) {

    /**
     * Steps run in the order the protocol needs: greeting, EHLO, an optional TLS upgrade with a
     * second EHLO, AUTH, MAIL FROM, RCPT TO, DATA, body, then the closing dot. `use` closes the
     * socket on success and on any exception.
     */
    @Throws(IOException::class)
    fun send(subject: String, bodyText: String, attachmentName: String, attachmentBytes: ByteArray) {
        // Only port 465 means implicit TLS, and only then is the first socket an `SSLSocket`. Any
        // other port starts in plain text.
        val useSsl = config.port == IMPLICIT_TLS_PORT
        val factory = SSLSocketFactory.getDefault() as SSLSocketFactory
        val socket: Socket =
            if (useSsl) factory.createSocket() else Socket()
        socket.use {
            it.connect(InetSocketAddress(config.host, config.port), connectTimeoutMs)
            it.soTimeout = readTimeoutMs
            if (it is SSLSocket) {
                enableHostnameVerification(it)
                it.startHandshake()
            }
            // This is a `var` because the STARTTLS branch swaps in a session bound to the TLS
            // socket.
            var session = Session(it)
            session.expect(220)
            var capabilities = session.ehlo()
            if (!useSsl && config.startTls) {
                session.command("STARTTLS", 220)
                // Passing false for autoClose leaves the plain socket open when the TLS layer
                // closes, so `use` still closes it. The capabilities are read again because the
                // server repeats EHLO over TLS.
                val tls = factory.createSocket(
                    it, config.host, config.port, false,
                ) as SSLSocket
                tls.soTimeout = readTimeoutMs
                enableHostnameVerification(tls)
                tls.startHandshake()
                session = Session(tls)
                capabilities = session.ehlo()
            }
            session.authenticate(capabilities)
            session.command("MAIL FROM:<${config.sender}>", 250)
            // A 251 reply, a forwarded recipient, is accepted as well as 250.
            session.command("RCPT TO:<${config.recipient}>", 250, 251)
            session.command("DATA", 354)
            val message = MimeMessageBuilder.build(
                from = config.sender,
                to = config.recipient,
                subject = subject,
                bodyText = bodyText,
                attachmentName = attachmentName,
                attachmentBytes = attachmentBytes,
                timeMs = System.currentTimeMillis(),
                boundary = "gts-${System.nanoTime().toString(16)}",
            )
            // Dot-stuffing runs before `writeRaw` normalises line endings, and the lone "." sent
            // next ends the DATA section.
            session.writeRaw(MimeMessageBuilder.dotStuff(message))
            session.command(".", 250)
            // The server has already accepted the message with its 250 reply, so a failed QUIT is
            // ignored.
            runCatching { session.command("QUIT", 221) }
        }
    }

    /**
     * The "HTTPS" algorithm makes the handshake check the certificate against the host name. It
     * must be set before `startHandshake`.
     */
    private fun enableHostnameVerification(socket: SSLSocket) {
        val params = socket.sslParameters
        params.endpointIdentificationAlgorithm = "HTTPS"
        socket.sslParameters = params
    }

    private inner class Session @Throws(IOException::class) constructor(socket: Socket) {
        private val reader = BufferedReader(
            InputStreamReader(socket.getInputStream(), Charsets.UTF_8),
        )
        private val writer = BufferedWriter(
            OutputStreamWriter(socket.getOutputStream(), Charsets.UTF_8),
        )

        /** Sends EHLO (falling back to HELO) and returns the capability lines. */
        @Throws(IOException::class)
        fun ehlo(): List<String> {
            writeLine("EHLO ${greetingName()}")
            val reply = readReply()
            // After a HELO fallback the list is empty, so `authenticate` then takes the AUTH LOGIN
            // path.
            if (reply.code == 250) return reply.lines
            writeLine("HELO ${greetingName()}")
            val helo = readReply()
            if (helo.code != 250) throw IOException("SMTP HELO failed: ${helo.code}")
            return emptyList()
        }

        @Throws(IOException::class)
        fun authenticate(capabilities: List<String>) {
            // For example, the line "AUTH LOGIN PLAIN" contains PLAIN and selects AUTH PLAIN. When
            // no AUTH line exists, the empty string selects LOGIN.
            val advertised = capabilities.firstOrNull { it.uppercase(Locale.US).startsWith("AUTH") }
                ?.uppercase(Locale.US).orEmpty()
            val b64user = Base64.getEncoder()
                .encodeToString(config.user.toByteArray(Charsets.UTF_8))
            val b64pass = Base64.getEncoder()
                .encodeToString(config.password.toByteArray(Charsets.UTF_8))
            if ("PLAIN" in advertised) {
                // The PLAIN blob is an empty authorisation identity, then NUL, the user, NUL and
                // the password, all base64-encoded together.
                val blob = "\u0000${config.user}\u0000${config.password}"
                command("AUTH PLAIN " +
                    Base64.getEncoder().encodeToString(blob.toByteArray(Charsets.UTF_8)), 235)
            } else {
                command("AUTH LOGIN", 334)
                command(b64user, 334)
                try {
                    command(b64pass, 235)
                } catch (e: IOException) {
                    throw IOException("SMTP AUTH LOGIN password rejected")
                }
            }
        }

        @Throws(IOException::class)
        fun command(line: String, vararg expected: Int) {
            writeLine(line)
            val reply = readReply()
            // With no expected codes, any reply passes. The error message shows only the first 12
            // characters of the command.
            if (expected.isNotEmpty() && reply.code !in expected) {
                throw IOException("SMTP command rejected (${reply.code}) for ${line.take(12)}")
            }
        }

        @Throws(IOException::class)
        fun expect(vararg expected: Int) {
            val reply = readReply()
            if (reply.code !in expected) throw IOException("Unexpected SMTP greeting: ${reply.code}")
        }

        @Throws(IOException::class)
        fun writeRaw(payload: String) {
            // Normalise to CRLF, the only line ending DATA allows.
            writer.write(payload.replace("\r\n", "\n").replace("\n", "\r\n"))
            // When the payload has no final newline, a CRLF is added so the closing "." starts its
            // own line.
            if (!payload.endsWith("\n")) writer.write("\r\n")
            writer.flush()
        }

        @Throws(IOException::class)
        private fun writeLine(line: String) {
            writer.write(line)
            writer.write("\r\n")
            writer.flush()
        }

        @Throws(IOException::class)
        private fun readReply(): Reply {
            val lines = mutableListOf<String>()
            var code = -1
            while (true) {
                val line = reader.readLine()
                    ?: throw IOException("SMTP connection closed")
                // A line such as "250" with no text ends the reply. If it doesn't parse as a
                // number, the code keeps its last value, or -1.
                if (line.length < 4) {
                    line.trim().toIntOrNull()?.let { code = it }
                    return Reply(code, lines)
                }
                // For example, "250-SIZE 1000" gives code 250, stores "SIZE 1000" and keeps
                // reading, while "250 OK" ends the reply.
                code = line.substring(0, 3).toIntOrNull()
                    ?: throw IOException("Malformed SMTP reply")
                lines += line.substring(4)
                // A '-' after the code marks a continuation line.
                if (line[3] != '-') return Reply(code, lines)
            }
        }

        private fun greetingName(): String {
            return "android.localdomain"
        }
    }

    /**
     * `code` is the last three-digit code read, and `lines` holds the text after each code.
     */
    private data class Reply(val code: Int, val lines: List<String>)

    private companion object {
        /** Implicit-TLS submission port. */
        const val IMPLICIT_TLS_PORT = 465
    }
}
