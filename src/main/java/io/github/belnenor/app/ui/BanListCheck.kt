/*
 * Hides the ban list by clearing its shared visibility flag when the ban-list setting is off; it
 * never sets the flag to true.
 */
package io.github.belnenor.app.ui

import androidx.compose.runtime.MutableState
import io.github.belnenor.app.settings.AppSettings

internal class BanListCheck(
    private val appSettings: AppSettings,
    private val showBanList: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        if (!appSettings.banListEnabled) {
            showBanList.value = false
        }
    }
}
