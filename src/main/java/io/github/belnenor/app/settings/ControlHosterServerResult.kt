/*
 * Asks the hoster control client to apply an action to one server, returning any thrown exception
 * as a failed Result.
 */
package io.github.belnenor.app.settings

import io.github.belnenor.app.protocol.HosterControlAction
import io.github.belnenor.app.protocol.HosterServer

suspend fun SettingsViewModel.controlHosterServerResult(
    authKey: String,
    server: HosterServer,
    action: HosterControlAction,
): Result<Boolean> = runCatching {
    hosterControlApi.control(authKey, server, action)
}
