/*
 * Wraps a call to mainScreenContent in an object that implements Function2 over Composer and Int,
 * so it can be stored and invoked later as content. All inputs, such as service state, channel and
 * chat item lists, settings, audio meters, action and handler callbacks, an enabled flag and a run
 * of Int values, are captured once as constructor properties. Each invoke hands every one of them,
 * plus the Composer and changed flags it receives, to mainScreenContent. No state is kept between
 * calls, and the class adds no logic of its own beyond this forwarding.
 */
package io.github.belnenor.app.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import io.github.belnenor.app.service.TeamSpeakServiceState
import io.github.belnenor.app.settings.AppSettings

/**
 * Every property is a read-only val, so repeated invocations always pass the same callbacks and
 * values; changing any of them needs a new instance. Many neighbouring properties share a type,
 * for example handler30 to handler32 are all (Int, Int) -> Unit and value88 to value99 are all
 * Int, so a mix-up in constructor order still compiles and silently routes a callback or value to
 * the wrong place.
 */
@Suppress("PackageDirectoryMismatch", "SpellCheckingInspection", "FunctionName")
class MainScreenContentLambda(
    private val modifier: Modifier,
    private val serviceState: TeamSpeakServiceState,
    private val items2: List<TeamSpeakChannelUiItem>,
    private val items3: List<TeamSpeakChannelUiItem>,
    private val items4: List<TeamSpeakChatUiItem>,
    private val settings: AppSettings,
    private val items6: List<OwnAudioMeter>,
    private val action7: () -> Unit,
    private val handler8: (Int) -> Unit,
    private val handler9: (Int) -> Unit,
    private val handler10: (Int, Boolean) -> Unit,
    private val handler11: (Int, Boolean) -> Unit,
    private val handler12: (Int) -> Unit,
    private val handler13: (Int) -> Unit,
    private val handler14: (Int, Int) -> Unit,
    private val handler15: (Int, Int) -> Unit,
    private val handler16: (Int) -> Unit,
    private val handler17: (Int) -> Unit,
    private val handler18: (Int) -> Unit,
    private val handler19: (Int, Int) -> Unit,
    private val action20: () -> Unit,
    private val action21: () -> Unit,
    private val handler22: (Int, Int, Float) -> Unit,
    private val handler23: (Int) -> Unit,
    private val handler24: (String) -> Unit,
    private val action25: () -> Unit,
    private val handler26: (Int?, Int?) -> Unit,
    private val enabled: Boolean,
    private val handler28: (Int, Int) -> Unit,
    private val action29: () -> Unit,
    private val handler30: (Int, Int) -> Unit,
    private val handler31: (Int, Int) -> Unit,
    private val handler32: (Int, Int) -> Unit,
    private val handler33: (Int) -> Unit,
    private val handler34: (Int, Boolean) -> Unit,
    private val handler35: (Int, String) -> Unit,
    private val handler36: (Int, String, String) -> Unit,
    private val handler37: (Int) -> Unit,
    private val handler38: (Int, String) -> Unit,
    private val handler39: (Int, String, String, String, String, String) -> Unit,
    private val handler40: (Int, Int) -> Unit,
    private val handler41: (Int, String, Int) -> Unit,
    private val handler42: (Int, Int) -> Unit,
    private val handler43: (Int, String) -> Unit,
    private val handler44: (Int, String, Int) -> Unit,
    private val handler45: (Int, Int) -> Unit,
    private val handler46: (Int, String, Int) -> Unit,
    private val handler47: (Int, Int, Int) -> Unit,
    private val handler48: (Int, String?) -> Unit,
    private val handler49: (Int, Boolean) -> Unit,
    private val action50: () -> Unit,
    private val handler51: (Int) -> Unit,
    private val handler52: (String, String) -> Unit,
    private val handler53: (Int, Boolean) -> Unit,
    private val handler54: (Int, String) -> Unit,
    private val handler55: (Int) -> Unit,
    private val handler56: (Int, Float, Float) -> Unit,
    private val handler57: (Boolean, Boolean) -> Unit,
    private val handler58: (Int, String) -> Unit,
    private val handler59: (Int, String) -> Unit,
    private val handler60: (String) -> Unit,
    private val handler61: (String?, Boolean, String?) -> Unit,
    private val handler62: (String, String, String) -> Unit,
    private val handler63: (String, String, String, String) -> Unit,
    private val handler64: (String, String, String, String) -> Unit,
    private val handler65: (String, String, String) -> Unit,
    private val handler66: (String, String, String) -> Unit,
    private val handler67: (String, String) -> Unit,
    private val action68: () -> Unit,
    private val action69: () -> Unit,
    private val action70: () -> Unit,
    private val handler71: (String?) -> Unit,
    private val handler72: (String?) -> Unit,
    private val handler73: (String?) -> Unit,
    private val action74: () -> Unit,
    private val handler75: (String?) -> Unit,
    private val action76: () -> Unit,
    private val action77: () -> Unit,
    private val handler78: (String?, String?, String, String?, String?) -> Unit,
    private val handler79: (String, String, String?, String?, Boolean) -> Unit,
    private val handler80: (String?, Set<String>) -> Unit,
    private val handler81: (String?, Boolean, String?, String?, Set<String>, List<String>) -> Unit,
    private val handler82: (String, Set<String>) -> Unit,
    private val handler83: (String, String?) -> Unit,
    private val handler84: (Set<String>, Boolean) -> Unit,
    private val handler85: (Int, Int, Boolean) -> Unit,
    private val handler86: (LocalServerSpeakingSettings) -> Unit,
    private val action87: () -> Unit,
    private val value88: Int,
    private val value89: Int,
    private val value90: Int,
    private val value91: Int,
    private val value92: Int,
    private val value93: Int,
    private val value94: Int,
    private val value95: Int,
    private val value96: Int,
    private val value97: Int,
    private val value98: Int,
    private val value99: Int,
) : Function2<Composer, Int, Unit> {
    // The composer and changed arguments are not read here; they are passed on last, unchanged, so
    // mainScreenContent runs inside the caller's composition with the caller's change flags.
    override fun invoke(composer: Composer, changed: Int) {
        // Arguments are passed by position in the same order as the constructor declares them,
        // from modifier through value99. Any change to the parameter list of mainScreenContent
        // must be mirrored here and in the constructor, keeping the positions in step, because a
        // same-typed pair swapped in only one place would not be caught by the compiler.
        mainScreenContent(modifier, serviceState, items2, items3, items4, settings, items6, action7, handler8, handler9, handler10, handler11, handler12, handler13, handler14, handler15, handler16, handler17, handler18, handler19, action20, action21, handler22, handler23, handler24, action25, handler26, enabled, handler28, action29, handler30, handler31, handler32, handler33, handler34, handler35, handler36, handler37, handler38, handler39, handler40, handler41, handler42, handler43, handler44, handler45, handler46, handler47, handler48, handler49, action50, handler51, handler52, handler53, handler54, handler55, handler56, handler57, handler58, handler59, handler60, handler61, handler62, handler63, handler64, handler65, handler66, handler67, action68, action69, action70, handler71, handler72, handler73, action74, handler75, action76, action77, handler78, handler79, handler80, handler81, handler82, handler83, handler84, handler85, handler86, action87, value88, value89, value90, value91, value92, value93, value94, value95, value96, value97, value98, value99, composer, changed,)
    }
}
