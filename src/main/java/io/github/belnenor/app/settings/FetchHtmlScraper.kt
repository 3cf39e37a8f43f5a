/*
 * Returns fetchHtml bound to this view model as a plain function.
 */
package io.github.belnenor.app.settings

fun SettingsViewModel.fetchHtmlScraper(): (String) -> String? = this::fetchHtml
