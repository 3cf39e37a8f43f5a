/*
 * Composable RowScope lambda that shows the crash-report discard string resource as a single Text,
 * for button content.
 */
package io.github.belnenor.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

@Suppress("ObjectPropertyName")
internal val CrashReportDiscardLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.crash_report_prompt_discard))
}
