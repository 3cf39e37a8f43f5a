/*
 * Lays out a name field, then a row holding host and port fields, all backed by caller-owned
 * MutableState. Name edits are stored directly, while host and port edits go through
 * SavedServerEditorHostListener and SavedServerEditorPortListener, which receive the states they
 * may change. The host listener is also given port, explicitPort, nickname and password. Each
 * listener is remembered, keyed on those state objects, so the same handler is reused across
 * recompositions until a different state instance is passed in.
 */
package io.github.belnenor.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.outlined.Dns
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import io.github.belnenor.app.R

/**
 * The error value is matched only against "host" and "port"; the name field never shows an error.
 */
@Composable
internal fun ColumnScope.ServerNameAndAddressSection(
    name: MutableState<String>,
    error: String?,
    host: MutableState<String>,
    port: MutableState<String>,
    explicitPort: MutableState<Boolean>,
    nickname: MutableState<String>,
    password: MutableState<String>
) {
    FavoriteEditorField(
        value = name.value,
        onValueChange = { name.value = it },
        label = stringResource(R.string.favorites_name_label),
        placeholder = stringResource(R.string.favorites_name_hint),
        leadingIcon = Icons.Filled.Bookmark,
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next)
    )
    // The port field has a fixed 104.dp width, and the host field takes the remaining width after
    // the 10.dp gap. Top alignment keeps both inputs level when only the host shows supporting
    // text, which happens whenever the port has no error.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top
    ) {
        FavoriteEditorField(
            value = host.value,
            // Host input may also update port and credentials, so the handler sees all of them
            onValueChange = remember(host, port, explicitPort, nickname, password) { SavedServerEditorHostListener(host, port, explicitPort, nickname, password) },
            label = stringResource(R.string.server_host_label),
            placeholder = stringResource(R.string.server_address_hint),
            leadingIcon = Icons.Outlined.Dns,
            modifier = Modifier.weight(1f),
            supportingText = if (error == "host") stringResource(R.string.server_host_error) else stringResource(R.string.favorites_address_hint),
            isError = error == "host",
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next)
        )
        FavoriteEditorField(
            value = port.value,
            onValueChange = remember(port, explicitPort) { SavedServerEditorPortListener(port, explicitPort) },
            label = stringResource(R.string.port_label),
            modifier = Modifier.width(104.dp),
            supportingText = if (error == "port") stringResource(R.string.port_error) else null,
            isError = error == "port",
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Next)
        )
    }
}
