/*
 * Renders a status entry for a lazy list: a fixed cached-tree label, followed by a last-updated
 * line only when the service state holds a cache timestamp. The timestamp is formatted with the
 * default locale's short date and time style, so the text differs between devices and languages.
 */
package io.github.belnenor.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import io.github.belnenor.app.R
import io.github.belnenor.app.service.TeamSpeakServiceState
import java.text.DateFormat
import java.util.Date

internal class ChannelListStatusItem(
  private val state: TeamSpeakServiceState,
) {
  @Composable
  operator fun invoke(item: LazyItemScope) {
    // Horizontal padding of 16dp lines the entry up with surrounding rows, and 6dp vertical keeps
    // the two text lines compact.
    Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp)) {
      Text(
        text = stringResource(R.string.channel_tree_cached),
        color = MaterialTheme.colorScheme.tertiary,
        style = MaterialTheme.typography.labelMedium,
      )
      // With a null channelTreeCachedAtMs only the label is shown; a present value is treated as
      // epoch milliseconds.
      state.channelTreeCachedAtMs?.let { timestamp ->
        Text(
          text = stringResource(R.string.channel_tree_last_updated, formatChannelCacheTimestamp(timestamp)),
          color = MaterialTheme.colorScheme.onSurfaceVariant,
          style = MaterialTheme.typography.labelSmall,
        )
      }
    }
  }
}

/**
 * Both date and time use SHORT style in the JVM default locale and time zone, so the same
 * timestamp can render differently on each device.
 */
internal fun formatChannelCacheTimestamp(timestamp: Long): String =
    DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(timestamp))
