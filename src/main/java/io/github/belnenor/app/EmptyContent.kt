/*
 * Composable lambda that emits nothing, for slots that require content.
 */
package io.github.belnenor.app

import androidx.compose.runtime.Composable

@Suppress("ObjectPropertyName")
internal val EmptyContent: @Composable () -> Unit = {
}
