/*
 * Holds a composable that draws the filled edit icon with a null content description, marking it
 * decorative.
 */
package io.github.belnenor.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal val editIcon: @Composable () -> Unit =
    { Icon(Icons.Filled.Edit, contentDescription = null) }
