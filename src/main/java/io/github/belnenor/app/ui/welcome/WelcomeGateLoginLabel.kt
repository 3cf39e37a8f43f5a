/*
 * Renders the login text in a row-scoped slot at 16 sp and bold weight, with the default text
 * color.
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
 * Its bold weight is the only style difference from the register label.
 */
internal val welcomeGateLoginLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.welcome_login), fontSize = 16.sp, fontWeight = FontWeight.Bold)
}
