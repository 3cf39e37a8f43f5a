/*
 * Keeps the eleven arguments of the text field composable plus mask, mask1 and mask2, and on
 * invocation passes them unchanged, in declaration order, to recomposeTextField followed by the
 * Composer and the Int, so the field can be run again later with the same inputs as a (Composer,
 * Int) -> Unit.
 */
package io.github.belnenor.app.ui

import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.input.VisualTransformation

/** Re-runs the text field composable with the captured arguments. */
class TextFieldRecomposer(
    private val text: String,
    private val onValueChange: (String) -> Unit,
    private val label: String,
    private val modifier: Modifier,
    private val placeholder: String?,
    private val leadingIcon: ImageVector?,
    private val trailingIcon: (@Composable () -> Unit)?,
    private val supportingText: String?,
    private val isPassword: Boolean,
    private val visualTransformation: VisualTransformation,
    private val keyboardOptions: KeyboardOptions,
    private val mask: Int,
    private val mask1: Int,
    private val mask2: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * Nullable values such as placeholder, leadingIcon, trailingIcon and supportingText pass
     * through as null when absent; because a String also fits a String? slot, text or label
     * swapped into placeholder or supportingText would compile unnoticed.
     */
    override fun invoke(
        p1: Composer,
        p2: Int,
    ) = recomposeTextField(
        text, onValueChange, label, modifier, placeholder, leadingIcon, trailingIcon, supportingText,
        isPassword, visualTransformation, keyboardOptions, mask, mask1, mask2, p1, p2,
    )
}
