/*
 * Holds a composable that draws the filled upward keyboard arrow icon, decorative because its
 * content description is null.
 */
package io.github.belnenor.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal val moveUpIcon: @Composable () -> Unit =
    { Icon(Icons.Filled.KeyboardArrowUp, contentDescription = null) }
