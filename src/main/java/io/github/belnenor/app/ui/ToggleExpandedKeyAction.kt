/*
 * Builds a callback that closes any menu and expands this key, or collapses it if already
 * expanded.
 */
package io.github.belnenor.app.ui

import androidx.compose.runtime.MutableState

internal fun toggleExpandedKeyAction(
    key: String,
    menuOpenForKey: MutableState<String?>,
    expandedKey: MutableState<String?>,
): () -> Unit =
    {
        menuOpenForKey.value = null
        expandedKey.value = if (expandedKey.value == key) null else key
    }
