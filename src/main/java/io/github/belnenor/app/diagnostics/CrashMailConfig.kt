package io.github.belnenor.app.diagnostics

/**
 * SMTP relay configuration for automatic crash-report delivery.
 *
 * If anything is missing, automatic sending stays disabled and crashes are delivered through the manual
 * share-intent path ([CrashDeliveryMode.MANUAL_INTENT]).
 */
data class CrashMailConfig(
    val host: String,
    val port: Int,
    val user: String,
    val password: String,
    val from: String,
    val startTls: Boolean,
    val recipient: String,
) {
    /** The envelope sender, defaulting to the authenticated account when [from] is unset. */
    val sender: String get() = from.ifBlank { user }

    /**
     * Every field must be non-blank and the port a valid TCP port. A blank from alone passes,
     * because sender falls back to user.
     */
    val smtpConfigured: Boolean
        get() = host.isNotBlank() && port in 1..65535 && user.isNotBlank() &&
            password.isNotBlank() && recipient.isNotBlank() && sender.isNotBlank()

    companion object {
        /** Fallback recipient used when build config does not pin one. Never a secret — just an inbox. */
        const val DEFAULT_RECIPIENT = "reports@mailbox.example"

        /** A relay named by the run in place of the build's (a test points it at a local SMTP server); null keeps the build's. */
        @Volatile
        internal var runRelay: CrashMailConfig? = null

        fun fromBuildConfig(): CrashMailConfig = runRelay ?: CrashMailConfig(
            host = "".trim(),
            port = 587,
            user = "".trim(),
            password = "",
            from = "".trim(),
            startTls = true,
            recipient = "reports@mailbox.example".trim().ifBlank { DEFAULT_RECIPIENT },
        )
    }
}
