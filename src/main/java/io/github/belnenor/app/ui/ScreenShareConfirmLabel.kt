/*
 * Renders the screen_share_confirm string as text for a RowScope slot, so it fits a button's
 * content lambda.
 */
package io.github.belnenor.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import io.github.belnenor.app.R

internal val ScreenShareConfirmLabel: @Composable() (RowScope.() -> Unit) = @Composable { Text(stringResource(R.string.screen_share_confirm)) }
