/*
 * Label for the minimum-slots filter: zero or below shows the "all" string, and any positive count
 * is formatted into the other string.
 */
package io.github.belnenor.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import io.github.belnenor.app.R

private class SlotsLabel(private val slots: Int) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // For example, slots = 4 takes the else branch and formats 4 into the string.
        val label = if (slots <= 0) {
            stringResource(R.string.public_servers_filter_min_slots_all)
        } else {
            stringResource(R.string.public_servers_filter_min_slots, slots)
        }
        Text(text = label)
    }
}
