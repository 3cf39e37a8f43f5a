/*
 * Keeps the screen in step with the welcome-gate flag: Main switches to Welcome while the gate
 * shows, and Welcome returns to Main once it doesn't; every other screen is left as it is.
 */
package io.github.belnenor.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class OnCreateWelcomeGate(
    private val showWelcomeGate: State<Boolean>,
    private val screen: MutableState<AppScreen>,
) {
    operator fun invoke() {
        if (showWelcomeGate.value && screen.value == AppScreen.Main) {
            screen.value = AppScreen.Welcome
        } else if (!showWelcomeGate.value && screen.value == AppScreen.Welcome) {
            screen.value = AppScreen.Main
        }
    }
}
