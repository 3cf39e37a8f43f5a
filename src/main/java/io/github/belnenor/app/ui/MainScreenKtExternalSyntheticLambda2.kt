/*
 * Stores nine values captured for a callback that receives a Uri: a coroutine scope, three mutable
 * states, one read-only state, a context, two multi-argument callbacks and the service state. When
 * invoked, it forwards them in field order, followed by the Uri, to one static function on
 * MainScreenKt.
 */
package io.github.belnenor.app.ui

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import io.github.belnenor.app.service.TeamSpeakServiceState

import kotlin.jvm.functions.Function1
import kotlin.jvm.functions.Function3
import kotlin.jvm.functions.Function4

import kotlinx.coroutines.CoroutineScope

// Holds the captured values of a Uri callback and forwards them to MainScreenKt.
class `MainScreenKt$$ExternalSyntheticLambda2`(
    @JvmField val `f$0`: CoroutineScope?,
    @JvmField val `f$1`: MutableState<*>?,
    @JvmField val `f$2`: State<*>?,
    @JvmField val `f$3`: Context?,
    @JvmField val `f$4`: Function4<*, *, *, *, *>?,
    @JvmField val `f$5`: Function3<*, *, *, *>?,
    @JvmField val `f$6`: TeamSpeakServiceState?,
    @JvmField val `f$7`: MutableState<*>?,
    @JvmField val `f$8`: MutableState<*>?
) : Function1<Any?, Any?> {

    /**
     * The argument arrives untyped through Function1 and is cast to Uri?. Null is forwarded as is,
     * while a non-Uri value throws ClassCastException.
     */
    override fun invoke(uri: Any?): Any? {
        return MainScreenKt.`$r8$lambda$JZnvoB_5CLRhtrKMQ_ov8ywmpi4`(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, uri as Uri?)
    }
}
