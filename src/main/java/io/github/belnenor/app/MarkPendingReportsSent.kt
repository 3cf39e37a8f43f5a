/*
 * Forwards to CrashReportDispatcher.markAllSent, passing this activity as the context.
 */
package io.github.belnenor.app

import io.github.belnenor.app.diagnostics.CrashReportDispatcher

internal fun MainActivity.markPendingReportsSent() {
    CrashReportDispatcher.markAllSent(this)
}
