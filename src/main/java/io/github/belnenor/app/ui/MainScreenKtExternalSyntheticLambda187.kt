/*
 * Captures a hundred and fourteen values for a composable callback. They include a connection form
 * state, four lists, the service state, the app settings, one flag, a forum inbox notice, a string
 * and fourteen trailing integers, and most of the rest are callbacks taking between zero and six
 * arguments. Calling the object with a composer and a change value forwards all of them, in field
 * order, to one static function on MainScreenKt and returns its result. No field changes after
 * construction, so the constructor must receive every value in the order the target expects. The
 * callbacks are typed with star projections, so this class only stores and passes them and never
 * calls them itself.
 */
package io.github.belnenor.app.ui

import androidx.compose.runtime.Composer

import io.github.belnenor.app.ConnectionFormState
import io.github.belnenor.app.protocol.ForumInboxNotice
import io.github.belnenor.app.service.TeamSpeakServiceState
import io.github.belnenor.app.settings.AppSettings

import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function1
import kotlin.jvm.functions.Function2
import kotlin.jvm.functions.Function3
import kotlin.jvm.functions.Function4
import kotlin.jvm.functions.Function5
import kotlin.jvm.functions.Function6

// Holds the captured values of a composable lambda and forwards them to MainScreenKt.
class `MainScreenKt$$ExternalSyntheticLambda187`(
    @JvmField val `f$0`: ConnectionFormState?,
    @JvmField val `f$1`: List<*>?,
    @JvmField val `f$2`: List<*>?,
    @JvmField val `f$3`: List<*>?,
    @JvmField val `f$4`: TeamSpeakServiceState?,
    @JvmField val `f$5`: AppSettings?,
    @JvmField val `f$6`: Function1<*, *>?,
    @JvmField val `f$7`: Function1<*, *>?,
    @JvmField val `f$8`: Function2<*, *, *>?,
    @JvmField val `f$9`: Function1<*, *>?,
    @JvmField val `f$10`: Function1<*, *>?,
    @JvmField val `f$11`: Function2<*, *, *>?,
    @JvmField val `f$12`: Function2<*, *, *>?,
    @JvmField val `f$13`: Function1<*, *>?,
    @JvmField val `f$14`: Function0<*>?,
    @JvmField val `f$15`: Function0<*>?,
    @JvmField val `f$16`: Function1<*, *>?,
    @JvmField val `f$17`: Function2<*, *, *>?,
    @JvmField val `f$18`: Function2<*, *, *>?,
    @JvmField val `f$19`: Function1<*, *>?,
    @JvmField val `f$20`: Function1<*, *>?,
    @JvmField val `f$21`: Function1<*, *>?,
    @JvmField val `f$22`: Function2<*, *, *>?,
    @JvmField val `f$23`: Function0<*>?,
    @JvmField val `f$24`: Function0<*>?,
    @JvmField val `f$25`: Function3<*, *, *, *>?,
    @JvmField val `f$26`: Function1<*, *>?,
    @JvmField val `f$27`: Function1<*, *>?,
    @JvmField val `f$28`: Function0<*>?,
    @JvmField val `f$29`: Function2<*, *, *>?,
    @JvmField val `f$30`: Boolean,
    @JvmField val `f$31`: Function0<*>?,
    @JvmField val `f$32`: Function1<*, *>?,
    @JvmField val `f$33`: Function2<*, *, *>?,
    @JvmField val `f$34`: Function0<*>?,
    @JvmField val `f$35`: Function2<*, *, *>?,
    @JvmField val `f$36`: Function2<*, *, *>?,
    @JvmField val `f$37`: Function2<*, *, *>?,
    @JvmField val `f$38`: Function1<*, *>?,
    @JvmField val `f$39`: Function2<*, *, *>?,
    @JvmField val `f$40`: Function2<*, *, *>?,
    @JvmField val `f$41`: Function3<*, *, *, *>?,
    @JvmField val `f$42`: Function1<*, *>?,
    @JvmField val `f$43`: Function2<*, *, *>?,
    @JvmField val `f$44`: Function6<*, *, *, *, *, *, *>?,
    @JvmField val `f$45`: Function2<*, *, *>?,
    @JvmField val `f$46`: Function3<*, *, *, *>?,
    @JvmField val `f$47`: Function2<*, *, *>?,
    @JvmField val `f$48`: Function2<*, *, *>?,
    @JvmField val `f$49`: Function3<*, *, *, *>?,
    @JvmField val `f$50`: Function2<*, *, *>?,
    @JvmField val `f$51`: Function3<*, *, *, *>?,
    @JvmField val `f$52`: Function3<*, *, *, *>?,
    @JvmField val `f$53`: Function2<*, *, *>?,
    @JvmField val `f$54`: Function2<*, *, *>?,
    @JvmField val `f$55`: Function0<*>?,
    @JvmField val `f$56`: Function1<*, *>?,
    @JvmField val `f$57`: Function2<*, *, *>?,
    @JvmField val `f$58`: Function2<*, *, *>?,
    @JvmField val `f$59`: Function2<*, *, *>?,
    @JvmField val `f$60`: Function1<*, *>?,
    @JvmField val `f$61`: Function3<*, *, *, *>?,
    @JvmField val `f$62`: Function2<*, *, *>?,
    @JvmField val `f$63`: Function2<*, *, *>?,
    @JvmField val `f$64`: Function2<*, *, *>?,
    @JvmField val `f$65`: Function1<*, *>?,
    @JvmField val `f$66`: Function3<*, *, *, *>?,
    @JvmField val `f$67`: Function3<*, *, *, *>?,
    @JvmField val `f$68`: Function4<*, *, *, *, *>?,
    @JvmField val `f$69`: Function4<*, *, *, *, *>?,
    @JvmField val `f$70`: Function3<*, *, *, *>?,
    @JvmField val `f$71`: Function3<*, *, *, *>?,
    @JvmField val `f$72`: Function2<*, *, *>?,
    @JvmField val `f$73`: Function0<*>?,
    @JvmField val `f$74`: Function0<*>?,
    @JvmField val `f$75`: Function0<*>?,
    @JvmField val `f$76`: Function1<*, *>?,
    @JvmField val `f$77`: Function1<*, *>?,
    @JvmField val `f$78`: Function1<*, *>?,
    @JvmField val `f$79`: Function0<*>?,
    @JvmField val `f$80`: Function1<*, *>?,
    @JvmField val `f$81`: Function0<*>?,
    @JvmField val `f$82`: Function5<*, *, *, *, *, *>?,
    @JvmField val `f$83`: Function5<*, *, *, *, *, *>?,
    @JvmField val `f$84`: Function2<*, *, *>?,
    @JvmField val `f$85`: Function6<*, *, *, *, *, *, *>?,
    @JvmField val `f$86`: Function2<*, *, *>?,
    @JvmField val `f$87`: Function2<*, *, *>?,
    @JvmField val `f$88`: Function2<*, *, *>?,
    @JvmField val `f$89`: Function3<*, *, *, *>?,
    @JvmField val `f$90`: ForumInboxNotice?,
    @JvmField val `f$91`: Function0<*>?,
    @JvmField val `f$92`: String?,
    @JvmField val `f$93`: Function0<*>?,
    @JvmField val `f$94`: List<*>?,
    @JvmField val `f$95`: Function1<*, *>?,
    @JvmField val `f$96`: Function0<*>?,
    @JvmField val `f$97`: Function0<*>?,
    @JvmField val `f$98`: Function1<*, *>?,
    @JvmField val `f$99`: Function0<*>?,
    @JvmField val `f$100`: Int,
    @JvmField val `f$101`: Int,
    @JvmField val `f$102`: Int,
    @JvmField val `f$103`: Int,
    @JvmField val `f$104`: Int,
    @JvmField val `f$105`: Int,
    @JvmField val `f$106`: Int,
    @JvmField val `f$107`: Int,
    @JvmField val `f$108`: Int,
    @JvmField val `f$109`: Int,
    @JvmField val `f$110`: Int,
    @JvmField val `f$111`: Int,
    @JvmField val `f$112`: Int,
    @JvmField val `f$113`: Int
) : Function2<Any?, Any?, Any?> {

    // Invoking the object is this class's only behaviour. Each call reads every stored field and
    // passes the same references on without checking them. The composer and change value arrive
    // untyped through Function2, and the nullable casts accept null but throw ClassCastException
    // for any other type before the target is entered.
    override fun invoke(composer: Any?, changed: Any?): Any? {
        // The call sends f$0 first and f$113 last, followed by the composer and change value, a
        // hundred and sixteen arguments in all. The declared types here do not tell apart
        // neighbouring fields such as the long runs of Function2 values or the fourteen Int values
        // at the end. Keeping the order right is therefore the only thing that pairs each value
        // with its intended parameter, and any edit to the field list must be matched in this call
        // and in the target.
        return MainScreenKt.`$r8$lambda$AWfSUFMCIB3IEa_vCIOwhmDo43E`(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`,
                `f$10`, `f$11`, `f$12`, `f$13`, `f$14`, `f$15`, `f$16`, `f$17`, `f$18`, `f$19`, `f$20`, `f$21`, `f$22`, `f$23`, `f$24`, `f$25`, `f$26`,
                `f$27`, `f$28`, `f$29`, `f$30`, `f$31`, `f$32`, `f$33`, `f$34`, `f$35`, `f$36`, `f$37`, `f$38`, `f$39`, `f$40`, `f$41`, `f$42`, `f$43`,
                `f$44`, `f$45`, `f$46`, `f$47`, `f$48`, `f$49`, `f$50`, `f$51`, `f$52`, `f$53`, `f$54`, `f$55`, `f$56`, `f$57`, `f$58`, `f$59`, `f$60`,
                `f$61`, `f$62`, `f$63`, `f$64`, `f$65`, `f$66`, `f$67`, `f$68`, `f$69`, `f$70`, `f$71`, `f$72`, `f$73`, `f$74`, `f$75`, `f$76`, `f$77`,
                `f$78`, `f$79`, `f$80`, `f$81`, `f$82`, `f$83`, `f$84`, `f$85`, `f$86`, `f$87`, `f$88`, `f$89`, `f$90`, `f$91`, `f$92`, `f$93`, `f$94`,
                `f$95`, `f$96`, `f$97`, `f$98`, `f$99`, `f$100`, `f$101`, `f$102`, `f$103`, `f$104`, `f$105`, `f$106`, `f$107`, `f$108`, `f$109`,
                `f$110`, `f$111`, `f$112`, `f$113`, composer as Composer?, changed as Int?)
    }
}
