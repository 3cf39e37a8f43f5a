package io.github.belnenor.app

import io.github.belnenor.app.diagnostics.CrashReportDispatcher

import java.io.File

/**
 * Returns the dispatcher's File unchanged (null when nothing is pending or the export fails); this
 * activity supplies the context.
 */
internal fun MainActivity.exportPendingReports(): File? =
    CrashReportDispatcher.exportPendingReports(this)
