/*
 * Composable slot object that shows the given region string as plain text.
 */
package io.github.belnenor.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class RegionLabel(private val region: String) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(text = region)
    }
}
