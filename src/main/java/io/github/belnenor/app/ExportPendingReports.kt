package io.github.belnenor.app

import io.github.belnenor.app.diagnostics.CrashReportDispatcher

import java.io.File

/**
 * Returns the dispatcher's File unchanged; this activity supplies the context.
 */
internal fun MainActivity.exportPendingReports(): File =
    CrashReportDispatcher.exportPendingReports(this)
