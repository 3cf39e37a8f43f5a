@file:JvmName("CrashMailConfigKt")

package io.github.belnenor.app.diagnostics

/** Resolve the delivery mode from already-observed state, without touching disk. Pure and testable. */
fun resolveCrashDeliveryMode(
    hasPendingReports: Boolean,
    autoSendEnabled: Boolean,
    smtpConfigured: Boolean,
): CrashDeliveryMode = when {
    // Order matters: a disabled toggle wins over missing SMTP, and with no reports the other flags
    // are ignored.
    !hasPendingReports -> CrashDeliveryMode.NOTHING_PENDING
    !autoSendEnabled -> CrashDeliveryMode.DISABLED_BY_USER
    smtpConfigured -> CrashDeliveryMode.AUTOMATIC_SMTP
    else -> CrashDeliveryMode.MANUAL_INTENT
}
