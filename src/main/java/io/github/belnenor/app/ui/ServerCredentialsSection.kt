/*
 * Renders the nickname and server password inputs as two fields stacked in the caller's column.
 * Each field writes edits straight back into the MutableState passed in, so the caller owns and
 * reads the values. The password field's masking follows passwordVisible, and that same state is
 * handed to PasswordVisibilityToggle in the trailing slot.
 */
package io.github.belnenor.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Person
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import io.github.belnenor.app.R

@Composable
internal fun ColumnScope.ServerCredentialsSection(
    nickname: MutableState<String>,
    error: String?,
    password: MutableState<String>,
    passwordVisible: MutableState<Boolean>
) {
    // Only the literal error value "nickname" marks this field as invalid and shows its error
    // text; null or any other value leaves it plain.
    FavoriteEditorField(
        value = nickname.value,
        onValueChange = { nickname.value = it },
        label = stringResource(R.string.nickname_label),
        leadingIcon = Icons.Outlined.Person,
        supportingText = if (error == "nickname") stringResource(R.string.nickname_error) else null,
        isError = error == "nickname",
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next)
    )
    // The transformation only changes how the text is drawn, never the stored value;
    // ImeAction.Done is used because this is the last field here.
    FavoriteEditorField(
        value = password.value,
        onValueChange = { password.value = it },
        label = stringResource(R.string.server_password_label),
        leadingIcon = Icons.Outlined.Lock,
        visualTransformation = if (passwordVisible.value) VisualTransformation.None else PasswordVisualTransformation(),
        trailingIcon = { PasswordVisibilityToggle(passwordVisible) },
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done)
    )
}
