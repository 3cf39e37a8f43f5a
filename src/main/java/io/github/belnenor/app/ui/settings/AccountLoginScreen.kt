/*
 * Compose UI for the account settings screen: the login form for signed-out users, and for
 * signed-in users a profile header, license summary, hoster server controls and badge setup.
 * AccountLoginScreen gets all account data and callbacks from its caller, keeps only local form
 * and dialog state, and runs the auto-refresh and auto-renew side effects. It passes everything to
 * AccountLoginScreenPaddingContent, whose result is applied to the scaffold padding. The smaller
 * composables below build the header, cards, rows and license entries from plain values and
 * lambdas. None of them stores account data itself.
 */
package io.github.belnenor.app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.outlined.OpenInNew
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.Dns
import androidx.compose.material.icons.outlined.MilitaryTech
import androidx.compose.material.icons.outlined.WorkspacePremium
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import io.github.belnenor.app.R
import io.github.belnenor.app.browser.InAppBrowser
import io.github.belnenor.app.protocol.ForumLicenseEntry
import io.github.belnenor.app.protocol.ForumLicenseKind
import io.github.belnenor.app.protocol.ForumPremiumLicense
import io.github.belnenor.app.protocol.HosterServer
import io.github.belnenor.app.settings.GreenTeaAccountState
import io.github.belnenor.app.ui.ForumAccountRoleRow
import io.github.belnenor.app.ui.decodeRemoteImage
import io.github.belnenor.app.ui.formatRestartCountdown
import io.github.belnenor.app.ui.formatUptimeSeconds
import io.github.belnenor.app.ui.licenseKindColor
import io.github.belnenor.app.ui.licenseKindLabel
import io.github.belnenor.app.ui.theme.tokenSurface
import io.github.belnenor.protocol.ForumBadgesState
import kotlinx.coroutines.delay
import java.text.DateFormat
import java.util.Date
import java.util.Locale

/**
 * Root of the account screen; every user action goes out through a callback, so the caller owns
 * login, badges, hosters and handshake state. The username, password, password visibility and
 * badge-dialog flag are held here as saveable MutableState objects and handed down whole, so the
 * child content can both read and change them. The hoster and handshake parameters have no-op or
 * neutral defaults, so a caller that passes none of them still compiles.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AccountLoginScreen(
  account: GreenTeaAccountState,
  forumAvatar: ByteArray? = null,
  state: ForumBadgesState?,
  badgeImages: Map<String, ByteArray>,
  badgeLoading: Boolean,
  error: String?,
  busy: Boolean,
  badgeError: String?,
  onBack: () -> Unit,
  onLogin: (String, String) -> Unit,
  onLogout: () -> Unit,
  onClearError: () -> Unit,
  onClearBadgeError: () -> Unit,
  onSyncBadges: () -> Unit,
  onEquipBadges: (List<Int>) -> Unit,
  hosters: List<HosterServer> = emptyList(),
  hosterIds: Set<String> = emptySet(),
  hosterNote: String? = null,
  onRefreshHosterServers: () -> Unit = {},
  onConnectHoster: (String, Int) -> Unit = { _, _ -> },
  onStartHoster: (HosterServer) -> Unit = {},
  onStopHoster: (HosterServer) -> Unit = {},
  onRestartHoster: (HosterServer) -> Unit = {},
  onOpenLogs: () -> Unit = {},
  onOpenShop: () -> Unit = {},
  handshakeProofFresh: Boolean = true,
  handshakeRenewing: Boolean = false,
  handshakeStatus: String? = null,
  onRenewHandshake: () -> Unit = {},
  onClearHandshakeRenewError: () -> Unit = {},
  onOpenForumInbox: () -> Unit = {},
  onClearHosterControlError: () -> Unit = {},
  onConnect: () -> Unit = {},
  onSyncAll: () -> Unit = {},
) {
  // Seeded from account.username only on first composition; rememberSaveable has no key here, so a
  // later change to the account's username does not replace what the user has typed.
  val username = rememberSaveable { mutableStateOf(account.username) }
  val password = rememberSaveable { mutableStateOf("") }
  val passwordVisible = rememberSaveable { mutableStateOf(false) }
  // Shared switch for the badge dialog; the child content sets it to open the dialog, and the
  // block at the end of this function reads it and clears it.
  val showBadgeDialog = rememberSaveable { mutableStateOf(false) }
  // Keyed on account.loggedIn, so logging in or out resets the guard to false and gives the new
  // session one more automatic renewal attempt.
  var autoRenewAttempted by rememberSaveable(account.loggedIn) { mutableStateOf(false) }
  val context = LocalContext.current
  val focusManager = LocalFocusManager.current

  // Re-fetches hoster servers whenever login state or the premium license kind changes, for
  // example when the kind becomes HOSTER. After a logout the effect still relaunches but does
  // nothing.
  LaunchedEffect(account.loggedIn, account.premium.kind) {
    if (account.loggedIn) onRefreshHosterServers()
  }

  // Once the proof is fresh again, the guard is cleared so that a later staleness can trigger
  // another automatic renewal.
  LaunchedEffect(handshakeProofFresh) {
    if (handshakeProofFresh) autoRenewAttempted = false
  }

  // Renew a stale handshake proof automatically, at most once until it becomes fresh again.
  LaunchedEffect(account.loggedIn, handshakeProofFresh, autoRenewAttempted, handshakeRenewing) {
    if (account.loggedIn && !handshakeProofFresh && !handshakeRenewing && !autoRenewAttempted) {
      // The guard is set before the call because it is also a key of this effect. The change
      // relaunches the effect, and the condition above then blocks a second call. If renewal fails
      // and the proof stays stale, nothing retries until the proof turns fresh or the login state
      // changes.
      autoRenewAttempted = true
      onRenewHandshake()
    }
  }

  // Trimmed so that a URL made only of whitespace counts as empty and yields no profile action.
  val profileUrl = account.profileUrl.trim()
  // A nullable lambda: null when logged out or when there is no URL. The header and avatar use
  // null to drop their click handling and the "open profile" hint.
  val openProfile = if (account.loggedIn && profileUrl.isNotEmpty()) {
    {
      InAppBrowser.open(context, profileUrl)
    }
  } else {
    null
  }

  // The content lambda passes the full state to AccountLoginScreenPaddingContent and invokes the
  // function it returns with the scaffold padding. Several values are renamed on the way: busy
  // becomes loginInProgress, hosterNote becomes hosterControlError, hosterIds becomes
  // hosterBusyIds and handshakeStatus becomes handshakeRenewError. The display name falls back to
  // the username when it is blank.
  Scaffold(
    topBar = {
      TopAppBar(
        title = { Text(stringResource(R.string.account_title)) },
        navigationIcon = {
          IconButton(onClick = onBack) {
            Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = null)
          }
        },
      )
    },
  ) { padding ->
    AccountLoginScreenPaddingContent(
      account = account,
      displayName = account.displayName.ifBlank { account.username },
      forumAvatar = forumAvatar,
      openProfile = openProfile,
      handshakeProofFresh = handshakeProofFresh,
      handshakeRenewing = handshakeRenewing,
      onRenewHandshake = onRenewHandshake,
      hosterServers = hosters,
      onLogout = onLogout,
      handshakeRenewError = handshakeStatus,
      onClearHandshakeRenewError = onClearHandshakeRenewError,
      onOpenForumInbox = onOpenForumInbox,
      onOpenShop = onOpenShop,
      hosterControlError = hosterNote,
      hosterBusyIds = hosterIds,
      onConnectHosterServer = onConnectHoster,
      onClearHosterControlError = onClearHosterControlError,
      onStartHosterServer = onStartHoster,
      onStopHosterServer = onStopHoster,
      onRestartHosterServer = onRestartHoster,
      context = context,
      onRefreshHosterServers = onRefreshHosterServers,
      badgesState = state,
      badgeImages = badgeImages,
      badgeError = badgeError,
      badgeLoading = badgeLoading,
      onClearBadgeError = onClearBadgeError,
      onSyncBadges = onSyncBadges,
      showBadgeDialog = showBadgeDialog,
      loginInProgress = busy,
      username = username,
      onClearError = onClearError,
      password = password,
      loginError = error,
      focusManager = focusManager,
      passwordVisible = passwordVisible,
      onLogin = onLogin,
    )(padding)
  }

  // Both conditions are needed. If the flag is set while the badge state is null, the flag stays
  // true, and the dialog appears as soon as a state arrives. Confirm equips the chosen badges and
  // then closes; dismiss only closes.
  if (showBadgeDialog.value && state != null) {
    ForumBadgeConfigureDialog(
      state = state,
      remoteBadgeImages = badgeImages,
      loading = badgeLoading,
      onDismiss = { showBadgeDialog.value = false },
      onConfirm = {
        onEquipBadges(it)
        showBadgeDialog.value = false
      },
    )
  }
}

/**
 * Profile card. When onOpenProfile is non-null, the whole padded column and the avatar both run
 * it, and an "open profile" hint row is added below. When it is null, the card is inert.
 */
@Composable
internal fun AccountProfileHeader(
  displayName: String,
  forumAvatar: ByteArray?,
  staff: Boolean,
  staffTitle: String,
  licenseKind: ForumLicenseKind,
  licenseExpired: Boolean,
  banned: Boolean,
  onOpenProfile: (() -> Unit)?,
) {
  // The surfaceVariant colour at 55% alpha lets the page background show through the card.
  Surface(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), shape = MaterialTheme.shapes.extraLarge, color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.55f)) {
    // The conditional clickable sits before the inner 18dp padding, so the padded area is part of
    // the tap target too.
    Column(modifier = Modifier.fillMaxWidth().then(if (onOpenProfile != null) Modifier.clickable(onClick = onOpenProfile) else Modifier).padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
      Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
        ForumProfileAvatar(
          bytes = forumAvatar,
          size = 72.dp,
          onClick = onOpenProfile,
        )
        // weight(1f) lets the text column take whatever width is left after the 72dp avatar and
        // the 14dp gap. A long name is cut to two lines with an ellipsis.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
          Text(displayName, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)

          ForumAccountRoleRow(
            isStaff = staff,
            staffTitle = staffTitle,
            isBanned = banned,
            licenseKind = licenseKind,
            isLicenseExpired = licenseExpired,
          )

          // Fallback label, shown only when the role row has nothing to show. Not staff, license
          // NONE and not banned gives the plain member text; any one of those set hides it.
          if (!staff && licenseKind == ForumLicenseKind.NONE && !banned) {
            Text(stringResource(R.string.account_status_member), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelLarge)
          }
        }
      }
      if (onOpenProfile != null) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
          Icon(Icons.AutoMirrored.Outlined.OpenInNew, contentDescription = null, modifier = Modifier.size(16.dp), tint = MaterialTheme.colorScheme.primary)
          Text(stringResource(R.string.account_open_profile), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelLarge)
        }
      }
    }
  }
}

/**
 * Title above a group of cards, in primary colour. The 28dp start inset is wider than the card's
 * 16dp outer margin.
 */
@Composable
internal fun AccountSectionHeader(title: String) {
  Text(
    text = title,
    modifier = Modifier
      .fillMaxWidth()
      .padding(start = 28.dp, top = 14.dp, end = 16.dp, bottom = 8.dp),
    color = MaterialTheme.colorScheme.primary,
    fontWeight = FontWeight.SemiBold,
    style = MaterialTheme.typography.titleSmall,
  )
}

/**
 * Card container. The first 16dp horizontal padding is applied before tokenSurface, so it is an
 * outer margin. The second 16dp padding comes after, so it is the inner spacing around the
 * content.
 */
@Composable
internal fun AccountCard(content: @Composable ColumnScope.() -> Unit) {
  Column(
    modifier = Modifier
      .padding(horizontal = 16.dp)
      .fillMaxWidth()
      .tokenSurface(shape = MaterialTheme.shapes.large)
      .padding(16.dp),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    content()
  }
}

@Composable
internal fun ForumProfileAvatar(
  bytes: ByteArray?,
  size: Dp,
  onClick: (() -> Unit)? = null,
) {
  // Decodes only when the key changes. ByteArray compares by reference, so a new array with the
  // same bytes decodes again. A null result from decodeRemoteImage falls through to the
  // placeholder icon.
  val image = remember(bytes) { bytes?.let { decodeRemoteImage(it) } }
  val openText = stringResource(R.string.account_open_profile)
  // Clipped to a circle before the background and the optional click, so both the fill and the
  // ripple stay round.
  Box(
    modifier = Modifier
      .size(size)
      .clip(CircleShape)
      .background(MaterialTheme.colorScheme.primaryContainer, CircleShape)
      .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier),
    contentAlignment = Alignment.Center,
  ) {
    if (image != null) {
      Image(
        bitmap = image,
        contentDescription = if (onClick != null) openText else null,
        modifier = Modifier.fillMaxSize(),
        contentScale = ContentScale.Crop,
      )
    } else {
      // The placeholder icon is 53% of the avatar size, for example 72dp × 0.53 ≈ 38dp. It gets a
      // content description only when tapping it does something.
      if (onClick != null) {
        Icon(
          Icons.Outlined.AccountCircle,
          contentDescription = openText,
          modifier = Modifier.size(size * 0.53f),
          tint = MaterialTheme.colorScheme.onPrimaryContainer,
        )
      } else {
        Icon(
          Icons.Outlined.AccountCircle,
          contentDescription = null,
          modifier = Modifier.size(size * 0.53f),
          tint = MaterialTheme.colorScheme.onPrimaryContainer,
        )
      }
    }
  }
}

/**
 * Navigation row whose title is a string resource id. The clip comes before clickable, so the
 * ripple has 12dp rounded corners.
 */
@Composable
internal fun AccountNavRow(title: Int, onClick: () -> Unit) {
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .clip(RoundedCornerShape(12.dp))
      .clickable(onClick = onClick)
      .padding(vertical = 10.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Text(stringResource(title), modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
    Icon(Icons.AutoMirrored.Outlined.KeyboardArrowRight, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
  }
}

/**
 * Like AccountNavRow, but the tap passes this row's url to onOpen, and a primary-coloured "open"
 * label sits before the arrow.
 */
@Composable
internal fun StaffToolRow(title: Int, url: String, onOpen: (String) -> Unit) {
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .clip(RoundedCornerShape(12.dp))
      .clickable { onOpen(url) }
      .padding(vertical = 10.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Text(stringResource(title), modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
    Text(stringResource(R.string.account_staff_open), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium)
    Icon(Icons.AutoMirrored.Outlined.KeyboardArrowRight, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
  }
}

/**
 * Describes one hoster server: owner, headline, status pill, address, slots, uptime, restart
 * countdown and logs button. Start/stop/restart controls appear only when showId is set and the
 * server has an id, and a connect button appears when the server allows it. busy disables the
 * controls and shows spinners in place of their labels.
 */
@Composable
internal fun HosterServerRow(
  server: HosterServer,
  busy: Boolean,
  showId: Boolean,
  onConnect: (String, Int) -> Unit,
  onStart: () -> Unit,
  onStop: () -> Unit,
  onRestart: () -> Unit,
  onOpenLogs: (String) -> Unit,
) {
  // A once-per-second clock that drives the restart countdown. The effect is keyed on
  // restartAtEpochMs, so any change to it, including to null, cancels the loop and relaunches the
  // effect. With no restart scheduled, the loop does not run and nowMs stays at its first value.
  val nowMs = remember { mutableLongStateOf(System.currentTimeMillis()) }
  LaunchedEffect(server.restartAtEpochMs) {
    while (server.restartAtEpochMs != null) {
      nowMs.longValue = System.currentTimeMillis()
      delay(1_000)
    }
  }

  val owner = server.ownerName.trim()
  val hosterColor = licenseKindColor(ForumLicenseKind.HOSTER)
  // The two values combine as follows. Both known gives the online/max form. Only the maximum
  // known gives the max-only form. An online count without a maximum shows nothing.
  val slots = when {
    server.clientsOnline != null && server.maxClients != null ->
      stringResource(R.string.account_hoster_slots, server.clientsOnline, server.maxClients)
    server.maxClients != null ->
      stringResource(R.string.account_hoster_slots_max, server.maxClients)
    else -> null
  }
  val running = server.running
  // running has three states. Null means unknown, and it produces no status text and therefore no
  // pill.
  val statusText = when (running) {
    true -> stringResource(R.string.account_hoster_running)
    false -> stringResource(R.string.account_hoster_offline)
    null -> null
  }

  Column(
    verticalArrangement = Arrangement.spacedBy(6.dp),
    modifier = Modifier.fillMaxWidth(),
  ) {
    Row(verticalAlignment = Alignment.CenterVertically) {
      Icon(
        Icons.Outlined.Dns,
        contentDescription = null,
        modifier = Modifier.size(20.dp),
        tint = hosterColor,
      )
      Spacer(Modifier.width(8.dp))
      Column(modifier = Modifier.weight(1f)) {
        if (owner.isNotEmpty()) {
          Text(
            stringResource(R.string.account_hoster_owner, owner),
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
          )
        }
        // Headline choice. The server name is used when it is not blank and differs from the
        // owner, ignoring case; otherwise the address label if it is not empty; otherwise the
        // owner. For example, name "main" with owner "Main" falls through to the address label.
        val headline = server.name.takeIf { it.isNotBlank() && !it.equals(owner, ignoreCase = true) }
          ?: server.addressLabel.takeIf { it.isNotEmpty() }
          ?: owner
        // When name, address label and owner are all empty, no headline is drawn.
        if (headline.isNotBlank()) {
          Text(
            headline,
            style = MaterialTheme.typography.titleMedium,
            color = hosterColor,
            fontWeight = FontWeight.SemiBold,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
          )
        }
      }
      if (statusText != null) {
        Surface(
          shape = RoundedCornerShape(999.dp),
          color = if (running == true) hosterColor.copy(alpha = 0.18f) else MaterialTheme.colorScheme.errorContainer,
        ) {
          Text(
            statusText,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
            style = MaterialTheme.typography.labelMedium,
            color = if (running == true) hosterColor else MaterialTheme.colorScheme.error,
          )
        }
      }
    }
    // The address gets its own line unless it matches the server name, ignoring case. It is not
    // compared with the headline.
    if (server.addressLabel.isNotEmpty() && !server.addressLabel.equals(server.name, ignoreCase = true)) {
      Text(server.addressLabel, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
    }
    if (slots != null) {
      Text(slots, style = MaterialTheme.typography.bodyMedium)
    }
    server.uptimeSeconds?.let { seconds ->
      Text(
        stringResource(R.string.account_hoster_uptime, formatUptimeSeconds(seconds)),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
      )
    }
    // formatRestartCountdown gets the ticking clock value. A null result, for example when no
    // restart is set, hides the line.
    formatRestartCountdown(server.restartAtEpochMs, nowMs.longValue)?.let { countdown ->
      Text(
        stringResource(R.string.account_hoster_restart_countdown, countdown),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.tertiary,
      )
    }
    // The logs button exists only when resolvedLogsUrl returns a URL; the tap passes that URL to
    // onOpenLogs.
    server.resolvedLogsUrl()?.let { logsUrl ->
      OutlinedButton(
        onClick = { onOpenLogs(logsUrl) },
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
      ) {
        Text(stringResource(R.string.account_hoster_logs))
      }
    }
    if (showId && !server.id.isNullOrBlank()) {
      Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
      ) {
        // Start is enabled unless busy or known to be running, so an unknown state still allows
        // it. While busy, a spinner replaces the label on each button whose state condition holds.
        // With running null, both Start and Stop show a spinner.
        OutlinedButton(
          onClick = onStart,
          modifier = Modifier.weight(1f),
          enabled = !busy && running != true,
          shape = RoundedCornerShape(14.dp),
        ) {
          if (busy && running != true) {
            CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
          } else {
            Text(stringResource(R.string.account_hoster_start))
          }
        }
        OutlinedButton(
          onClick = onStop,
          modifier = Modifier.weight(1f),
          enabled = !busy && running != false,
          shape = RoundedCornerShape(14.dp),
        ) {
          if (busy && running != false) {
            CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
          } else {
            Text(stringResource(R.string.account_hoster_stop))
          }
        }
        // Restart needs a confirmed running state; both offline and unknown disable it.
        OutlinedButton(
          onClick = onRestart,
          modifier = Modifier.weight(1f),
          enabled = !busy && running == true,
          shape = RoundedCornerShape(14.dp),
        ) {
          if (busy && running == true) {
            CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
          } else {
            Text(stringResource(R.string.account_hoster_restart))
          }
        }
      }
    }
    // Connect passes the server's host and port to onConnect, independent of the control buttons
    // above.
    if (server.canConnect) {
      Button(
        onClick = { onConnect(server.host, server.port) },
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
      ) {
        Text(stringResource(R.string.account_hoster_connect))
      }
    }
  }
}

/**
 * Shows a renewal warning when the nearest expiry is within 7 days, then one row per visible
 * entry, or a "no premium" line when there are none.
 */
@Composable
internal fun PremiumLicenseContent(license: ForumPremiumLicense, onOpenShop: () -> Unit = {}) {
  val entries = license.visibleEntries()
  val days = license.daysUntilNearestExpiry()
  // days <= 7 also takes in 0, and negative values if daysUntilNearestExpiry returns any.
  if (days != null && days <= 7) {
    // Finds the entry the warning names: the currently valid entry with the earliest expiry. Its
    // label is the kind label unless the kind is NONE, then its own label name. With no such
    // entry, the generic premium string is used.
    val soonest = license.visibleEntries()
      .filter { it.isCurrentlyValid() && it.expiresAtMs != null }
      .minByOrNull { it.expiresAtMs ?: Long.MAX_VALUE }
    val label = soonest?.let { if (it.kind != ForumLicenseKind.NONE) licenseKindLabel(it.kind) else it.labelName() }
      ?: stringResource(R.string.account_license_premium)
    Surface(
      modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
      shape = RoundedCornerShape(12.dp),
      color = MaterialTheme.colorScheme.tertiaryContainer,
    ) {
      Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
          stringResource(R.string.account_premium_expires_soon, label, days),
          color = MaterialTheme.colorScheme.onTertiaryContainer,
          style = MaterialTheme.typography.bodyMedium,
        )
        OutlinedButton(
          onClick = onOpenShop,
          modifier = Modifier.fillMaxWidth(),
          shape = RoundedCornerShape(12.dp),
        ) {
          Text(stringResource(R.string.account_premium_shop))
        }
      }
    }
  }
  // The early return comes after the warning block, so a warning can still show above the "none"
  // line.
  if (entries.isEmpty()) {
    Row(verticalAlignment = Alignment.CenterVertically) {
      Icon(
        Icons.Outlined.WorkspacePremium,
        contentDescription = null,
        modifier = Modifier.size(20.dp),
        tint = MaterialTheme.colorScheme.onSurfaceVariant,
      )
      Spacer(Modifier.width(8.dp))
      Text(
        stringResource(R.string.account_premium_none),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyLarge,
      )
    }
    return
  }
  // The 12dp gap goes only between entries, not before the first one.
  entries.forEachIndexed { index, entry ->
    if (index > 0) Spacer(Modifier.height(12.dp))
    LicenseEntryRow(entry)
  }
}

@Composable
private fun LicenseEntryRow(entry: ForumLicenseEntry) {
  val expired = entry.isExpired()
  val valid = entry.isCurrentlyValid()
  // Priority is expired, then valid, then neutral. An entry that is neither expired nor currently
  // valid gets the neutral colour, but its pill still reads valid, because the pill checks only
  // expired.
  val color = when {
    expired -> MaterialTheme.colorScheme.error
    valid -> licenseKindColor(entry.kind)
    else -> MaterialTheme.colorScheme.onSurfaceVariant
  }
  // The kind label comes first. Entries of kind NONE use their own label name when it is not
  // blank, otherwise the generic premium string.
  val label = when {
    entry.kind != ForumLicenseKind.NONE -> licenseKindLabel(entry.kind)
    entry.labelName().isNotBlank() -> entry.labelName()
    else -> stringResource(R.string.account_license_premium)
  }
  Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
    Row(verticalAlignment = Alignment.CenterVertically) {
      Icon(
        if (entry.kind == ForumLicenseKind.HOSTER) Icons.Outlined.Dns else Icons.Outlined.MilitaryTech,
        contentDescription = null,
        modifier = Modifier.size(20.dp),
        tint = color,
      )
      Spacer(Modifier.width(8.dp))
      Text(label, style = MaterialTheme.typography.titleMedium, color = color, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
      Surface(
        shape = RoundedCornerShape(999.dp),
        color = when {
          expired -> MaterialTheme.colorScheme.errorContainer
          else -> color.copy(alpha = 0.16f)
        },
      ) {
        Text(
          stringResource(
            when {
              expired -> R.string.account_premium_status_expired
              else -> R.string.account_premium_status_valid
            },
          ),
          modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
          style = MaterialTheme.typography.labelMedium,
          color = if (expired) MaterialTheme.colorScheme.error else color,
        )
      }
    }
    // Shown only for a positive timestamp, formatted as a medium-length date in the device locale.
    // The 28dp start padding equals the 20dp icon plus the 8dp spacer, so the date lines up under
    // the label.
    entry.expiresAtMs?.takeIf { it > 0L }?.let { expiresAt ->
      val formatted = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(Date(expiresAt))
      Text(
        stringResource(
          when {
            expired -> R.string.account_premium_expired_on
            else -> R.string.account_premium_expires
          },
          formatted,
        ),
        style = MaterialTheme.typography.bodySmall,
        color = if (expired) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.padding(start = 28.dp),
      )
    }
  }
}
