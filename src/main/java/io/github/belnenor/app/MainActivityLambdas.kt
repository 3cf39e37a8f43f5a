/*
 * Collects the update and crash-report composables in one object. Five fields alias top-level
 * lambda vals, so each read returns that same instance.
 */
package io.github.belnenor.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal object MainActivityLambdas {
	val emptyContent: @Composable () -> Unit = EmptyContent

	val updateDownloadingTitle: @Composable () -> Unit = UpdateDownloadingTitle

	val crashReportSendLabel: @Composable RowScope.() -> Unit = CrashReportSendLabel

	val crashReportDiscardLabel: @Composable RowScope.() -> Unit = CrashReportDiscardLabel

	/**
	 * Unlike the others, this wraps a call to CrashReportPromptTitle in a lambda made once when
	 * the object is initialized.
	 */
	val crashReportPromptTitle: @Composable () -> Unit = { CrashReportPromptTitle() }

	val crashReportPromptMessage: @Composable () -> Unit = CrashReportPromptMessage

}
