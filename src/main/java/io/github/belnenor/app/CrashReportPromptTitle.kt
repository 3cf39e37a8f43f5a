/*
 * Shows the crash report prompt's title as Compose text loaded from string resources.
 */
package io.github.belnenor.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import io.github.belnenor.app.R

internal object CrashReportPromptTitle {
    /**
     * Operator invoke lets callers write CrashReportPromptTitle() like a composable function call.
     */
    @Composable
    operator fun invoke() {
        Text(stringResource(R.string.crash_report_prompt_title))
    }
}
