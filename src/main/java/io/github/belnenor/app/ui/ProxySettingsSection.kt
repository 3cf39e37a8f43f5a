/*
 * Draws the optional connection extras of the server editor into a column: a privilege key field,
 * a hint, a host and port row, then proxy username and password fields. Each field reads its text
 * from one of the constructor's mutable states and writes edits straight back, so the caller owns
 * the values and recomposition shows the changes. The password field also reads a shared
 * visibility flag that its trailing toggle flips.
 */
package io.github.belnenor.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Lan
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.VpnKey
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

import io.github.belnenor.app.R

/**
 * Stores the caller's state holders themselves, so every edit made here is seen by the code that
 * created them.
 */
internal class ProxySettingsSection(
    private val privilegeKey: androidx.compose.runtime.MutableState<String>,
    private val proxyUsername: androidx.compose.runtime.MutableState<String>,
    private val proxyPassword: androidx.compose.runtime.MutableState<String>,
    private val proxyHost: androidx.compose.runtime.MutableState<String>,
    private val proxyPort: androidx.compose.runtime.MutableState<String>,
    private val proxyPasswordVisible: MutableState<Boolean>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        FavoriteEditorField(
            privilegeKey.value,
            { privilegeKey.value = it },
            stringResource(R.string.privilege_key_optional),
            leadingIcon = Icons.Outlined.VpnKey,
        )
        Text(
            stringResource(R.string.proxy_geo_hint),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        // The host field has weight 1f, so it fills the width left after the fixed 104 dp port
        // field and the 10 dp gap. Top alignment keeps the tops of both fields level if their
        // heights differ.
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            FavoriteEditorField(
                proxyHost.value,
                { proxyHost.value = it },
                stringResource(R.string.proxy_host_optional),
                Modifier.weight(1f),
                leadingIcon = Icons.Outlined.Lan,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
            )
            FavoriteEditorField(
                proxyPort.value,
                { proxyPort.value = it.filter { ch -> ch.isDigit() }.take(5) },
                stringResource(R.string.proxy_port_optional),
                Modifier.width(104.dp),
                placeholder = "1080",
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Number,
                    imeAction = ImeAction.Next,
                ),
            )
        }
        FavoriteEditorField(
            proxyUsername.value,
            { proxyUsername.value = it },
            stringResource(R.string.proxy_username_optional),
            leadingIcon = Icons.Outlined.Person,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
        )
        FavoriteEditorField(
            proxyPassword.value,
            { proxyPassword.value = it },
            stringResource(R.string.proxy_password_optional),
            leadingIcon = Icons.Outlined.Lock,
            trailingIcon = { PasswordVisibilityToggle(proxyPasswordVisible) },
            visualTransformation = if (proxyPasswordVisible.value) {
                VisualTransformation.None
            } else {
                PasswordVisualTransformation()
            },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
        )
    }
}
