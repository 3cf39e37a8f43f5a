/*
 * Renders the register text in a row-scoped slot at 16 sp and semi-bold weight, with no color
 * override.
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
 * Its semi-bold weight sits between the login label's bold and the continue label's medium.
 */
internal val welcomeGateRegisterLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.welcome_register), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
}
