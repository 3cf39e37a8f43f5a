/*
 * Holds a composable that draws the filled delete icon with no content description, so it is
 * decorative.
 */
package io.github.belnenor.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal val deleteIcon: @Composable () -> Unit =
    { Icon(Icons.Filled.Delete, contentDescription = null) }
