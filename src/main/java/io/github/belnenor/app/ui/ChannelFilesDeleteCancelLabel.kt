/*
 * Renders the shared cancel string for the delete flow; callable only where a RowScope receiver
 * exists.
 */
package io.github.belnenor.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import io.github.belnenor.app.R

@Composable
internal fun RowScope.ChannelFilesDeleteCancelLabel() { Text(stringResource(R.string.cancel)) }
