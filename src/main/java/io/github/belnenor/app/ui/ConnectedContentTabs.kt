package io.github.belnenor.app.ui

import androidx.compose.foundation.layout.height
import androidx.compose.material3.Tab
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Selection reads activeTab, so a click moves the highlight only once activeTab changes.
 */
@Composable
private fun ConnectedContentTabs(
    activeTab: Int,
    selectedTab: MutableIntState,
) {
    // Remembered per selectedTab so the click lambda keeps its identity across recompositions.
    val onFirstTabClick = remember(selectedTab) { { selectedTab.intValue = 0 } }
    Tab(
        selected = activeTab == 0,
        onClick = onFirstTabClick,
        modifier = Modifier.height(40.dp),
        content = mainScreenTabLabel19,
    )

    val onSecondTabClick = remember(selectedTab) { { selectedTab.intValue = 1 } }
    Tab(
        selected = activeTab == 1,
        onClick = onSecondTabClick,
        modifier = Modifier.height(40.dp),
        content = mainScreenTabLabel20,
    )
}
