/*
 * Turns a confirm callback and label into a composable text button; the class is private to this
 * file.
 */
package io.github.belnenor.app.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

private class ConfirmDialogButton(
  private val onConfirm: () -> Unit,
  private val confirmLabel: String,
) {
  @Composable
  operator fun invoke() {
    TextButton(onClick = onConfirm) {
      Text(confirmLabel)
    }
  }
}
