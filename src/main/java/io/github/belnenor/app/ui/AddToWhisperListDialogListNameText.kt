/*
 * Supplies a row's content: one text with the whisper list's name, stretched to full width; the
 * RowScope receiver passed to invoke goes unused.
 */
package io.github.belnenor.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import io.github.belnenor.app.whisper.WhisperList

internal class AddToWhisperListDialogListNameText(val list: WhisperList) :
    @Composable (RowScope.() -> Unit) {
    @Composable
    @Override
    override fun invoke(receiver: RowScope) {
        Text(
            text = list.name,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
