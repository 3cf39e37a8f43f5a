/*
 * Supplies the channels tab label as a ColumnScope lambda, which passes the outlined Forum icon
 * and the localized tab_channels string to CompactTabLabel.
 */
package io.github.belnenor.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Forum
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import io.github.belnenor.app.R

internal val ChannelsTabLabel: @Composable() (ColumnScope.() -> Unit) = @Composable { CompactTabLabel(Icons.Outlined.Forum, stringResource(R.string.tab_channels)) }
