/*
 * Applies the language from each settings value this collector receives to the view model.
 */
package io.github.belnenor.app.settings

import kotlinx.coroutines.flow.FlowCollector

internal class AppLanguageCollector(private val viewModel: SettingsViewModel) : FlowCollector<AppSettings> {
    override suspend fun emit(value: AppSettings) {
        viewModel.applyLanguage(value.appLanguage)
    }
}
