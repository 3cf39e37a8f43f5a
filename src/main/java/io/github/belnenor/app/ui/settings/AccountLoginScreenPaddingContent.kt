/*
 * Builds the account screen's scrollable body from values and callbacks passed into the
 * constructor, and keeps no state of its own. The MutableState holders for username, password,
 * password visibility and the badge dialog belong to the caller and are shared with the child
 * composables that read and write them. Calling invoke with the scaffold padding picks one of two
 * layouts based on account.loggedIn. When logged in, it stacks the profile header, an optional
 * handshake warning and the inbox, premium, hoster, badges and staff sections, then a logout
 * button. When logged out, it shows the login form and two placeholder cards. User actions go
 * straight back out through the lambdas, so any resulting state change arrives in a new instance
 * on the next recomposition.
 */
package io.github.belnenor.app.ui.settings

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import io.github.belnenor.app.R
import io.github.belnenor.app.protocol.HosterServer
import io.github.belnenor.app.settings.GreenTeaAccountState
import io.github.belnenor.protocol.ForumBadgesState

/**
 * Scrollable body of the account screen, laid out inside the scaffold's padding.
 * Shows the profile and account sections when logged in, otherwise the login form.
 */
internal class AccountLoginScreenPaddingContent(
    private val account: GreenTeaAccountState,
    private val displayName: String,
    private val forumAvatar: ByteArray?,
    private val openProfile: (() -> Unit)?,
    private val handshakeProofFresh: Boolean,
    private val handshakeRenewing: Boolean,
    private val onRenewHandshake: () -> Unit,
    private val hosterServers: List<HosterServer>,
    private val onLogout: () -> Unit,
    private val handshakeRenewError: String?,
    private val onClearHandshakeRenewError: () -> Unit,
    private val onOpenForumInbox: () -> Unit,
    private val onOpenShop: () -> Unit,
    private val hosterControlError: String?,
    private val hosterBusyIds: Set<String>,
    private val onConnectHosterServer: (String, Int) -> Unit,
    private val onClearHosterControlError: () -> Unit,
    private val onStartHosterServer: (HosterServer) -> Unit,
    private val onStopHosterServer: (HosterServer) -> Unit,
    private val onRestartHosterServer: (HosterServer) -> Unit,
    private val context: Context,
    private val onRefreshHosterServers: () -> Unit,
    private val badgesState: ForumBadgesState?,
    private val badgeImages: Map<String, ByteArray>,
    private val badgeError: String?,
    private val badgeLoading: Boolean,
    private val onClearBadgeError: () -> Unit,
    private val onSyncBadges: () -> Unit,
    private val showBadgeDialog: MutableState<Boolean>,
    private val loginInProgress: Boolean,
    private val username: MutableState<String>,
    private val onClearError: () -> Unit,
    private val password: MutableState<String>,
    private val loginError: String?,
    private val focusManager: FocusManager,
    private val passwordVisible: MutableState<Boolean>,
    private val onLogin: (String, String) -> Unit,
) {
  // As an operator, invoke lets the caller use an instance like a composable lambda that takes the
  // scaffold's inner padding, so it can be passed where content receiving PaddingValues is
  // expected.
  @Composable
  operator fun invoke(padding: PaddingValues) {
    // Modifier order matters here. The scaffold padding is applied outside the scroll, so content
    // never scrolls under the bars. The 28dp bottom padding comes after verticalScroll, so it is
    // extra space at the end of the scrolled content rather than a fixed margin.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding)
            .verticalScroll(rememberScrollState())
            .padding(bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
      if (account.loggedIn) {
        AccountProfileHeader(
            displayName,
            forumAvatar,
            account.staff,
            account.staffTitle,
            account.premium.kind,
            // Expired only counts while the license is not currently valid.
            account.premium.isExpired() && !account.premium.isCurrentlyValid(),
            account.banned,
            openProfile,
        )
        // The warning card appears only while the handshake proof is stale, and the errorContainer
        // color marks it as a problem state.
        if (!handshakeProofFresh) {
          Surface(
              modifier = Modifier
                  .fillMaxWidth()
                  .padding(horizontal = 16.dp, vertical = 4.dp),
              shape = RoundedCornerShape(16.dp),
              color = MaterialTheme.colorScheme.errorContainer,
          ) {
            // The card object is built and then called right away with the trailing parentheses,
            // so its content is drawn inside this Surface.
            AccountLoginScreenHandshakeCard(handshakeRenewError, handshakeRenewing, onClearHandshakeRenewError, onRenewHandshake)()
          }
        }
        AccountSectionHeader(stringResource(R.string.forum_inbox_title))
        AccountCard {
          // The row object is called with the AccountCard content lambda's receiver, which it
          // needs in order to lay itself out in that scope.
          AccountLoginScreenInboxRow(onOpenForumInbox)(this)
        }
        AccountSectionHeader(stringResource(R.string.account_premium_section))
        AccountCard {
          AccountLoginScreenPremiumRow(account, onOpenShop)(this)
        }
        // The server list appears whenever the server list is non-empty, for staff and non-staff
        // alike.
        if (hosterServers.isNotEmpty()) {
          AccountSectionHeader(stringResource(R.string.account_hoster_section))
          AccountCard {
            AccountLoginHosterServersContent(
                hosterControlError,
                hosterServers,
                hosterBusyIds,
                account,
                onConnectHosterServer,
                onClearHosterControlError,
                onStartHosterServer,
                onStopHosterServer,
                onRestartHosterServer,
                context,
            )
          }
        }
        // This branch and the one above cannot both run, because one needs a non-empty list and
        // this one an empty list. For example, staff with zero servers get the refresh prompt,
        // while a non-staff user with zero servers sees no hoster section at all.
        if (account.staff && hosterServers.isEmpty()) {
          AccountSectionHeader(stringResource(R.string.account_hoster_section))
          AccountCard {
            AccountLoginHosterStaffEmptyContent(onRefreshHosterServers, context)
          }
        }
        // When logged in, the badges section is always shown, and its loading, error and dialog
        // states are handled by the badges content.
        AccountSectionHeader(stringResource(R.string.forum_badges_section))
        AccountCard {
          AccountLoginBadgesContent(
              badgesState,
              badgeImages,
              badgeError,
              badgeLoading,
              onClearBadgeError,
              onSyncBadges,
              showBadgeDialog,
          )
        }
        // The staff section is shown only for staff, and it gets the inbox callback along with the
        // account.
        if (account.staff) {
          AccountSectionHeader(stringResource(R.string.account_staff_section))
          AccountCard {
            AccountLoginStaffContent(account, onOpenForumInbox, context)
          }
        }
        Spacer(Modifier.height(12.dp))
        // Logging out only calls onLogout. Switching this screen to the login form depends on the
        // caller passing an account with loggedIn false on the next recomposition.
        OutlinedButton(
            onClick = onLogout,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .height(52.dp),
            shape = RoundedCornerShape(16.dp),
        ) {
          Text("Log out")
        }
      } else {
        // The login card gets the caller's MutableState holders, so typed credentials live outside
        // this instance and survive the recompositions caused by loginInProgress or loginError
        // changing.
        AccountSectionHeader(stringResource(R.string.account_login_title))
        AccountCard {
          AccountLoginCardContent(
              loginInProgress,
              username,
              onClearError,
              password,
              loginError,
              focusManager,
              passwordVisible,
              onLogin,
          )
        }
        // Logged-out users still see the premium and badges headers, each with a static prompt in
        // place of data that needs an account.
        AccountSectionHeader(stringResource(R.string.account_premium_section))
        AccountCard {
          Text("Log in to see your premium status")
        }
        AccountSectionHeader(stringResource(R.string.forum_badges_section))
        AccountCard {
          Text("Log in to see your badges")
        }
      }
    }
  }
}
