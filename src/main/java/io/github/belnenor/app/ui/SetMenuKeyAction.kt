/*
 * Builds a callback that opens this key's menu, replacing any other open one.
 */
package io.github.belnenor.app.ui

import androidx.compose.runtime.MutableState

internal fun setMenuKeyAction(
    key: String,
    menuOpenForKey: MutableState<String?>,
): () -> Unit = { menuOpenForKey.value = key }
