package io.github.belnenor.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import io.github.belnenor.app.R
import io.github.belnenor.app.settings.SavedServer
import io.github.belnenor.protocol.DEFAULT_TS3_PORT
import io.github.belnenor.protocol.formatServerAddress
import io.github.belnenor.protocol.parseGts2ServerUri
import io.github.belnenor.protocol.parseServerAddressInput

/**
 * Adds a saved server ([initial] null, prefilled with [nickname]) or edits [initial]. Field errors
 * show only after a save was tried; the dialog stays open until the draft is valid.
 */
@Composable
internal fun SavedServerEditorDialog(
    initial: SavedServer?,
    nickname: String,
    onSave: (SavedServer) -> Unit,
    onDismiss: () -> Unit,
) {
    val base = initial ?: SavedServer(name = "", host = "", nickname = nickname)
    val name = remember { mutableStateOf(base.name) }
    val host = remember { mutableStateOf(base.host) }
    val port = remember { mutableStateOf(base.port.toString()) }
    val explicitPort = remember { mutableStateOf(base.explicitPort) }
    val nick = remember { mutableStateOf(base.nickname) }
    val password = remember { mutableStateOf(base.password) }
    val passwordVisible = remember { mutableStateOf(false) }
    val privilegeKey = remember { mutableStateOf(base.privilegeKey) }
    val proxyHost = remember { mutableStateOf(base.proxyHost) }
    val proxyPort = remember { mutableStateOf(base.proxyPort.takeIf { it > 0 }?.toString().orEmpty()) }
    val proxyUsername = remember { mutableStateOf(base.proxyUsername) }
    val proxyPassword = remember { mutableStateOf(base.proxyPassword) }
    val proxyPasswordVisible = remember { mutableStateOf(false) }
    val submitted = remember { mutableStateOf(false) }
    val draft = base.copy(
        name = name.value, host = host.value, port = port.value.toIntOrNull() ?: 0,
        explicitPort = explicitPort.value, nickname = nick.value, password = password.value,
        privilegeKey = privilegeKey.value.trim(), proxyHost = proxyHost.value.trim(),
        proxyPort = proxyPort.value.toIntOrNull() ?: 0, proxyUsername = proxyUsername.value,
        proxyPassword = proxyPassword.value,
    )
    val error = if (submitted.value) draft.validationError() else null
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(if (initial == null) R.string.favorites_add else R.string.favorites_edit)) },
        text = {
            Column(
                Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                ServerNameAndAddressSection(name, error, host, port, explicitPort, nick, password)
                ServerCredentialsSection(nick, error, password, passwordVisible)
                ProxySettingsSection(privilegeKey, proxyUsername, proxyPassword, proxyHost, proxyPort, proxyPasswordVisible).run { invoke() }
            }
        },
        confirmButton = { TextButton(onClick = SavedServerTrySave(draft, onSave, submitted, name), content = saveButtonLabel) },
        dismissButton = { TextButton(onClick = onDismiss, content = cancelButtonLabel) },
    )
}

/** One single-line field of the saved-server editor. */
@Composable
internal fun FavoriteEditorField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier.fillMaxWidth(),
    placeholder: String? = null,
    leadingIcon: ImageVector? = null,
    trailingIcon: (@Composable () -> Unit)? = null,
    supportingText: String? = null,
    isError: Boolean = false,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        modifier = modifier,
        placeholder = placeholder?.let { { Text(it) } },
        leadingIcon = leadingIcon?.let { { Icon(it, contentDescription = null) } },
        trailingIcon = trailingIcon,
        supportingText = supportingText?.let { { Text(it) } },
        isError = isError,
        visualTransformation = visualTransformation,
        keyboardOptions = keyboardOptions,
        singleLine = true,
    )
}

/**
 * Host field edits, as MainViewModel.setHost does for the connect form: a typed port moves to the
 * port field, and a gts2server link also fills nickname and password when it carries them.
 */
internal fun applyHostValue(
    host: MutableState<String>,
    port: MutableState<String>,
    explicitPort: MutableState<Boolean>,
    nickname: MutableState<String>,
    password: MutableState<String>,
    text: String,
) {
    val parsed = parseServerAddressInput(text)
    host.value = parsed?.host ?: text
    if (parsed?.explicitPort == true) {
        port.value = parsed.port.toString()
        explicitPort.value = true
    }
    parseGts2ServerUri(text)?.let { link ->
        link.nickname?.takeIf { it.isNotBlank() }?.let { nickname.value = it }
        link.password?.takeIf { it.isNotBlank() }?.let { password.value = it }
    }
}

/** Port field edits, as MainViewModel.setPort: digits only; explicit unless empty or 9987. */
internal fun applyPortValue(port: MutableState<String>, explicitPort: MutableState<Boolean>, text: String) {
    port.value = text.filter(Char::isDigit)
    explicitPort.value = port.value.toIntOrNull().let { it != null && it != DEFAULT_TS3_PORT }
}

/** Marks the form submitted and saves a valid draft; a blank name is named after the address. */
internal fun savedServerEditorDialogTrySave(
    draft: SavedServer,
    onSave: (SavedServer) -> Unit,
    submitted: MutableState<Boolean>,
    name: MutableState<String>,
) {
    submitted.value = true
    if (draft.validationError() != null) return
    val server = draft.normalized()
    onSave(server.copy(name = name.value.trim().ifBlank { formatServerAddress(server.host, server.port) }))
}
