/*
 * Stores the same twenty-eight captured values as the class ending in 123, with the same types and
 * order, but forwards them to a different static function on MainScreenKt. Calling it as a
 * two-argument function passes every field in order, then the composer and change values, and
 * returns what that function returns. Because the fields are read-only, one instance always
 * forwards the values it was built with.
 */
package io.github.belnenor.app.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

import io.github.belnenor.app.service.TeamSpeakServiceState
import io.github.belnenor.app.settings.AppSettings

import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function1
import kotlin.jvm.functions.Function2

// Holds the captured values of a composable lambda and forwards them to MainScreenKt.
class `MainScreenKt$$ExternalSyntheticLambda125`(
    @JvmField val `f$0`: Modifier?,
    @JvmField val `f$1`: TeamSpeakServiceState?,
    @JvmField val `f$2`: AppSettings?,
    @JvmField val `f$3`: Function2<*, *, *>?,
    @JvmField val `f$4`: Function2<*, *, *>?,
    @JvmField val `f$5`: Function1<*, *>?,
    @JvmField val `f$6`: Function1<*, *>?,
    @JvmField val `f$7`: Function1<*, *>?,
    @JvmField val `f$8`: Function1<*, *>?,
    @JvmField val `f$9`: Function1<*, *>?,
    @JvmField val `f$10`: Function2<*, *, *>?,
    @JvmField val `f$11`: Function1<*, *>?,
    @JvmField val `f$12`: Function0<*>?,
    @JvmField val `f$13`: Function0<*>?,
    @JvmField val `f$14`: Function0<*>?,
    @JvmField val `f$15`: Function0<*>?,
    @JvmField val `f$16`: Boolean,
    @JvmField val `f$17`: Boolean,
    @JvmField val `f$18`: Function1<*, *>?,
    @JvmField val `f$19`: Function1<*, *>?,
    @JvmField val `f$20`: Function1<*, *>?,
    @JvmField val `f$21`: Boolean,
    @JvmField val `f$22`: Boolean,
    @JvmField val `f$23`: Function1<*, *>?,
    @JvmField val `f$24`: Int,
    @JvmField val `f$25`: Int,
    @JvmField val `f$26`: Int,
    @JvmField val `f$27`: Int
) : Function2<Any?, Any?, Any?> {

    /**
     * The composer is cast to Composer? and the change value to Int?. Null is forwarded as is,
     * while an argument of any other type throws ClassCastException.
     */
    override fun invoke(composer: Any?, changed: Any?): Any? {
        // This class shares no code with the class ending in 123, so an edit to one argument list
        // or field layout does not carry over to the other. Each must be kept in step with its own
        // target's parameter order.
        return MainScreenKt.`$r8$lambda$jBAQsO_uYi0XC6ZODLJsyKImqPE`(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`,
                `f$10`, `f$11`, `f$12`, `f$13`, `f$14`, `f$15`, `f$16`, `f$17`, `f$18`, `f$19`, `f$20`, `f$21`, `f$22`, `f$23`, `f$24`, `f$25`, `f$26`,
                `f$27`, composer as Composer?, changed as Int?)
    }
}
