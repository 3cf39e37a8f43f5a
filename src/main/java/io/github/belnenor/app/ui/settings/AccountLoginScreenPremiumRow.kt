/*
 * Shows the premium licence section for an account by passing its premium value and the
 * shop-opening callback to PremiumLicenseContent.
 */
package io.github.belnenor.app.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import io.github.belnenor.app.settings.GreenTeaAccountState

internal class AccountLoginScreenPremiumRow(
    private val account: GreenTeaAccountState,
    private val onOpenShop: () -> Unit,
) {
    @Composable
    operator fun invoke(accountScope: ColumnScope) {
        PremiumLicenseContent(account.premium, onOpenShop)
    }
}
