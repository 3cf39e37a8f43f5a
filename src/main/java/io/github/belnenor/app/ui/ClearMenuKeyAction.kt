/*
 * Builds a callback that closes any open menu by clearing the shared key.
 */
package io.github.belnenor.app.ui

import androidx.compose.runtime.MutableState

internal fun clearMenuKeyAction(menuOpenForKey: MutableState<String?>): () -> Unit = { menuOpenForKey.value = null }
