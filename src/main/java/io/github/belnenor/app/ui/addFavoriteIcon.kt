/*
 * Holds a reusable composable that draws the filled add icon with no content description, so it
 * stays decorative.
 */
package io.github.belnenor.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

private val addFavoriteIcon: @Composable () -> Unit =
    { Icon(Icons.Filled.Add, contentDescription = null) }
