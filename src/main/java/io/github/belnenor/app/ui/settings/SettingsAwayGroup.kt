/*
 * Renders the calls section of a settings column: a switch for setAwayOnCall and a row that shows
 * the away message. Every change goes through onSettingsChange as a transform applied to the
 * current AppSettings. Turning the switch on also asks the caller to request phone permission.
 * Tapping the row sets the caller's showAwayDialog state to true.
 */
package io.github.belnenor.app.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Campaign
import androidx.compose.material.icons.outlined.Phone
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import io.github.belnenor.app.R
import io.github.belnenor.app.settings.AppSettings

@Composable
internal fun ColumnScope.CallsGroupContent(
    settings: AppSettings,
    onSettingsChange: ((AppSettings) -> AppSettings) -> Unit,
    onRequestPhonePermission: () -> Unit,
    showAwayDialog: MutableState<Boolean>
) {
    val awayOnCallTitle = stringResource(R.string.settings_away_on_call)
    val awayOnCallHint = stringResource(R.string.settings_away_on_call_hint)
    val awayOnCall = settings.setAwayOnCall
    // Keyed on both callbacks, so recomposition keeps the same lambda until the caller passes new
    // ones.
    val onAwaySwitch = remember(onSettingsChange, onRequestPhonePermission) {
        { enabled: Boolean ->
            onSettingsChange { it.copy(setAwayOnCall = enabled) }
            // The setting is written first, and permission is requested only when enabling, never
            // when disabling.
            if (enabled) onRequestPhonePermission()
        }
    }

    SettingsSwitchItem(
        title = awayOnCallTitle,
        subtitle = awayOnCallHint,
        checked = awayOnCall,
        onCheckedChange = onAwaySwitch,
        icon = Icons.Outlined.Phone
    )

    SettingsDivider()

    val awayMessageTitle = stringResource(R.string.settings_away_message)
    // An empty or whitespace-only message shows the "not set" text.
    val awayMessagePreview = settings.awayMessage.ifBlank {
        stringResource(R.string.settings_not_set)
    }
    // Remembered with no keys, so the lambda is kept from first composition.
    val onShowAway: () -> Unit = remember { { showAwayDialog.value = true } }
    SettingsNavItem(
        title = awayMessageTitle,
        subtitle = awayMessagePreview,
        onClick = onShowAway,
        icon = Icons.Outlined.Campaign
    )

}
