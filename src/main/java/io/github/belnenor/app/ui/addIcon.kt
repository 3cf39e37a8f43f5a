/*
 * Holds a composable that draws the filled add icon with a null content description, marking it
 * decorative.
 */
package io.github.belnenor.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

private val addIcon: @Composable () -> Unit =
    { Icon(Icons.Filled.Add, contentDescription = null) }
