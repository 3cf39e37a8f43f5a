/*
 * Captures every argument of one accountLoginScreenRestart call so that call can be repeated later
 * as a plain two-argument function taking a Composer and an Int. Its only behaviour is invoke,
 * which passes the stored values again in constructor order and adds the two arguments it
 * receives.
 */
package io.github.belnenor.app.ui.settings

import androidx.compose.runtime.Composer
import io.github.belnenor.app.settings.GreenTeaAccountState
import io.github.belnenor.protocol.ForumBadgesState

// Holds the login screen's arguments so the screen can be run again with them.
internal class AccountLoginScreenRestartLambda(
    private val account: GreenTeaAccountState,
    private val bytes: ByteArray,
    private val forumBadges: ForumBadgesState,
    private val map: Map<*, *>,
    private val flag1: Boolean,
    private val text1: String,
    private val flag2: Boolean,
    private val text2: String,
    private val action1: () -> Unit,
    private val callback1: Function2<*, *, *>,
    private val action2: () -> Unit,
    private val action3: () -> Unit,
    private val action4: () -> Unit,
    private val action5: () -> Unit,
    private val handler1: Function1<*, *>,
    private val list: List<*>,
    private val set: Set<*>,
    private val text3: String,
    private val action6: () -> Unit,
    private val callback2: Function2<*, *, *>,
    private val handler2: Function1<*, *>,
    private val handler3: Function1<*, *>,
    private val handler4: Function1<*, *>,
    private val action7: () -> Unit,
    private val action8: () -> Unit,
    private val flag3: Boolean,
    private val flag4: Boolean,
    private val text4: String,
    private val action9: () -> Unit,
    private val action10: () -> Unit,
    private val action11: () -> Unit,
    private val changed: Int,
    private val changed1: Int,
    private val changed2: Int,
    private val changed3: Int,
    private val defaults: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * p1 and p2 come from the caller on each invocation. The stored values are read-only, so every
     * call reuses the arguments captured at construction.
     */
    override fun invoke(p1: Composer, p2: Int) {
        // The arguments are positional and many share a type, such as the star-projected Function1
        // handlers and the unit actions. Swapping two of them would still compile but would bind
        // the wrong values, so the order must match accountLoginScreenRestart's parameter list
        // exactly.
        accountLoginScreenRestart(
            account, bytes, forumBadges, map, flag1, text1, flag2, text2, action1,
            callback1, action2, action3, action4, action5, handler1, list, set, text3, action6, callback2,
            handler2, handler3, handler4, action7, action8, flag3, flag4, text4, action9, action10,
            action11, changed, changed1, changed2, changed3, defaults, p1, p2
        )
    }
}
