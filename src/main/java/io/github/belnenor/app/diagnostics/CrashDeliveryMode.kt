package io.github.belnenor.app.diagnostics

/**
 * How pending crashes will be delivered on the next launch.
 */
enum class CrashDeliveryMode {
    /** Nothing pending — nothing will be mailed. */
    NOTHING_PENDING,
    /** Reports exist but automatic sending is switched off in settings. */
    DISABLED_BY_USER,
    /** Reports exist and will be sent automatically (SMTP configured and the toggle is on). */
    AUTOMATIC_SMTP,
    /** Reports exist but SMTP relay is not configured — they are delivered manually through a mail intent. */
    MANUAL_INTENT,
}
