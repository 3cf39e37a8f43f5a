/*
 * Holds every argument of one settings screen call, together with its changed and defaults
 * bitmasks. When invoked as a two-argument function, it passes all of them to
 * recomposeSettingsScreen, with the first argument cast to Composer and the second to Int. Callers
 * must pass values of those types, or the casts throw ClassCastException.
 */
package io.github.belnenor.app.ui.settings

import androidx.compose.runtime.Composer
import io.github.belnenor.app.settings.AppSettings
import io.github.belnenor.app.settings.GreenTeaAccountState
import io.github.belnenor.app.update.AppUpdateUiState

// Restarts the settings screen composition with the captured arguments and change flags.
class SettingsScreenRestartLambda(
    val settings: AppSettings,
    val greenTeaAccountState: GreenTeaAccountState,
    val bytes: ByteArray?,
    val action1: Function0<*>,
    val action2: Function0<*>,
    val consumer1: Function1<*, *>,
    val action3: Function0<*>,
    val action4: Function0<*>,
    val action5: Function0<*>,
    val action6: Function0<*>,
    val action7: Function0<*>,
    val consumer2: Function1<*, *>,
    val biConsumer1: Function2<*, *, *>,
    val biConsumer2: Function2<*, *, *>,
    val action8: Function0<*>,
    val consumer3: Function1<*, *>,
    val action9: Function0<*>,
    val appUpdateUiState: AppUpdateUiState,
    val action10: Function0<*>,
    val action11: Function0<*>,
    val action12: Function0<*>,
    val changed: Int,
    val changed1: Int,
    val changed2: Int,
    val defaults: Int,
) : Function2<Any?, Any?, Any?> {
    /**
     * The argument order must match recomposeSettingsScreen exactly. The twelve actions share the
     * type Function0 and the three consumers share Function1, so swapping two of them would still
     * compile but would wire up the wrong callbacks.
     */
    override fun invoke(composer: Any?, changedFlags: Any?): Any? =
        recomposeSettingsScreen(
            settings, greenTeaAccountState, bytes, action1, action2, consumer1, action3, action4, action5,
            action6, action7, consumer2, biConsumer1, biConsumer2, action8, consumer3, action9, appUpdateUiState,
            action10, action11, action12, changed, changed1, changed2, defaults, composer as Composer,
            changedFlags as Int,
        )
}
