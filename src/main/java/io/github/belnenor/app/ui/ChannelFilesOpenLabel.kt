/*
 * Renders the open label as localized Text; the RowScope receiver limits calls to row-scoped
 * content only.
 */
package io.github.belnenor.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import io.github.belnenor.app.R

@Composable
internal fun RowScope.ChannelFilesOpenLabel() { Text(stringResource(R.string.channel_files_open)) }
