/*
 * Draws two 40 dp tabs and records a click as index 0 or 1 in the shared selected-tab state. Which
 * tab shows as selected comes from activeTab, a separate value, so the highlight moves only when
 * the caller passes a new one. CompactTabLabel lays out an 18 dp icon and a label in one row for
 * use as tab content.
 */
package io.github.belnenor.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.Tab
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

@Composable
internal fun ConnectedContentTabs(
    activeTab: Int,
    selectedTab: MutableIntState,
) {
    // The click lambda is remembered per state object, so recompositions pass Tab the same
    // instance unless selectedTab itself changes.
    val onFirstTabClick = remember(selectedTab) { { selectedTab.intValue = 0 } }
    Tab(
        selected = activeTab == 0,
        onClick = onFirstTabClick,
        modifier = Modifier.height(40.dp),
        content = ChannelsTabLabel,
    )

    val onSecondTabClick = remember(selectedTab) { { selectedTab.intValue = 1 } }
    Tab(
        selected = activeTab == 1,
        onClick = onSecondTabClick,
        modifier = Modifier.height(40.dp),
        content = UsersTabLabel,
    )
}

/** A small icon beside the tab's label, so both fit the 40 dp tab. */
@Composable
internal fun ColumnScope.CompactTabLabel(icon: ImageVector, text: String) {
    // The function is declared on ColumnScope to match Tab's content lambda, and the Row places
    // icon and text side by side inside that column.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
        Text(text, style = MaterialTheme.typography.labelLarge)
    }
}
