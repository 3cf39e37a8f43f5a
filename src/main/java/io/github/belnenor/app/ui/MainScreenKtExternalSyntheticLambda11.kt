/*
 * Packages nineteen captured values (a participant, flags, maps, lists, callbacks and integers)
 * into one object that can be called with a composer and a change value. Each call passes every
 * stored value, in field order, to a single static function on MainScreenKt and returns that
 * function's result.
 */
package io.github.belnenor.app.ui

import androidx.compose.runtime.Composer

import io.github.belnenor.protocol.Ts3Participant

import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function1
import kotlin.jvm.functions.Function2

// Holds the captured values of a composable lambda and forwards them to MainScreenKt.
class `MainScreenKt$$ExternalSyntheticLambda11`(
    @JvmField val `f$0`: Ts3Participant?,
    @JvmField val `f$1`: Boolean,
    @JvmField val `f$2`: Int,
    @JvmField val `f$3`: Map<*, *>?,
    @JvmField val `f$4`: List<*>?,
    @JvmField val `f$5`: Map<*, *>?,
    @JvmField val `f$6`: Map<*, *>?,
    @JvmField val `f$7`: Map<*, *>?,
    @JvmField val `f$8`: Boolean,
    @JvmField val `f$9`: Boolean,
    @JvmField val `f$10`: Boolean,
    @JvmField val `f$11`: Function0<*>?,
    @JvmField val `f$12`: Function0<*>?,
    @JvmField val `f$13`: List<*>?,
    @JvmField val `f$14`: Int,
    @JvmField val `f$15`: Function1<*, *>?,
    @JvmField val `f$16`: Int,
    @JvmField val `f$17`: Int,
    @JvmField val `f$18`: Int
) : Function2<Any?, Any?, Any?> {

    /**
     * Both arguments arrive untyped through Function2. The nullable casts let null through, but a
     * value of any other type throws ClassCastException before the target runs.
     */
    override fun invoke(composer: Any?, changed: Any?): Any? {
        // Values are matched to the target's parameters only by position, so reordering, adding or
        // removing a field needs the same change here.
        return MainScreenKt.`$r8$lambda$1wB9C6N1_8Raq5ZntA6t5m_EwqQ`(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`,
                `f$10`, `f$11`, `f$12`, `f$13`, `f$14`, `f$15`, `f$16`, `f$17`, `f$18`, composer as Composer?, changed as Int?)
    }
}
