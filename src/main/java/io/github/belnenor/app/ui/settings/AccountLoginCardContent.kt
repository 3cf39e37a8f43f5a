/*
 * Renders the sign-in form inside a column: a header row with an avatar given no image bytes and a
 * hint, username and password fields, an optional error line, and a submit button. The caller owns
 * the username, password and visibility states and passes them as MutableState, so edits here
 * write straight back to them. Every edit also calls onClearError, so an error from the last
 * attempt goes away on the first keystroke. Login can start from the keyboard's Done action or
 * from the button, and both pass the current values to onLogin under the same guard. While
 * loginInProgress is true, the fields and button are disabled and the button shows a spinner.
 */
package io.github.belnenor.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import io.github.belnenor.app.R

/**
 * Declared on ColumnScope, so it can only be called inside a Column, which stacks the rows, fields
 * and button vertically.
 */
@Composable
internal fun ColumnScope.AccountLoginCardContent(
    loginInProgress: Boolean,
    username: MutableState<String>,
    onClearError: () -> Unit,
    password: MutableState<String>,
    loginError: String?,
    focusManager: FocusManager,
    passwordVisible: MutableState<Boolean>,
    onLogin: (String, String) -> Unit,
) {
            Row(
                Modifier.fillMaxWidth().padding(bottom = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                ForumProfileAvatar(bytes = null, size = 56.dp)
                Text(
                    stringResource(R.string.account_login_hint),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            OutlinedTextField(
                value = username.value,
                onValueChange = {
                    username.value = it
                    onClearError()
                },
                Modifier.fillMaxWidth(),
                enabled = !loginInProgress,
                label = { Text(stringResource(R.string.username)) },
                shape = RoundedCornerShape(16.dp),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                keyboardActions = KeyboardActions(
                    onNext = {
                        focusManager.moveFocus(FocusDirection.Down)
                    },
                ),
                singleLine = true,
            )
            Spacer(Modifier.height(10.dp))
            OutlinedTextField(
                value = password.value,
                onValueChange = {
                    password.value = it
                    onClearError()
                },
                Modifier.fillMaxWidth(),
                enabled = !loginInProgress,
                label = { Text(stringResource(R.string.password)) },
                trailingIcon = { PasswordVisibilityToggle(passwordVisible) },
                visualTransformation = if (passwordVisible.value) {
                    VisualTransformation.None
                } else {
                    PasswordVisualTransformation()
                },
                shape = RoundedCornerShape(16.dp),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(
                    onDone = {
                        focusManager.clearFocus()
                        if (!loginInProgress &&
                            username.value.isNotBlank() &&
                            password.value.isNotBlank()
                        ) {
                            onLogin(username.value, password.value)
                        }
                    },
                ),
                singleLine = true,
            )
            // A null error draws no text and no extra padding, so the spacer below sits right
            // under the password field.
            if (loginError != null) {
                Text(
                    loginError,
                    Modifier.padding(top = 10.dp),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.error,
                )
            }
            Spacer(Modifier.height(14.dp))
            // onClick itself has no guard; it relies on the enabled condition below to block blank
            // or repeated logins.
            Button(
                onClick = {
                    focusManager.clearFocus()
                    onLogin(username.value, password.value)
                },
                Modifier.fillMaxWidth().height(52.dp),
                enabled = !loginInProgress &&
                    username.value.isNotBlank() &&
                    password.value.isNotBlank(),
                shape = RoundedCornerShape(16.dp),
            ) {
                // The Button content lambda runs in RowScope, which is what LoginButtonContent's
                // receiver requires.
                LoginButtonContent(loginInProgress)
            }
}
