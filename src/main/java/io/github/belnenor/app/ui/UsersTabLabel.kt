/*
 * Supplies the users tab label as a ColumnScope lambda, which passes the outlined Groups icon and
 * the localized tab_users string to CompactTabLabel.
 */
package io.github.belnenor.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import io.github.belnenor.app.R

internal val UsersTabLabel: @Composable() (ColumnScope.() -> Unit) = @Composable { CompactTabLabel(Icons.Outlined.Groups, stringResource(R.string.tab_users)) }
