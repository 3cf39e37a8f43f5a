/*
 * Renders the continue-without-login text for a row slot in the WelcomeMuted color, at 15 sp with
 * medium weight.
 */
package io.github.belnenor.app.ui.welcome

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import io.github.belnenor.app.R

/**
 * It is smaller and lighter than the login and register labels, which both use 16 sp.
 */
internal val welcomeGateContinueLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.welcome_continue_without_login), color = WelcomeMuted, fontSize = 15.sp, fontWeight = FontWeight.Medium)
}
