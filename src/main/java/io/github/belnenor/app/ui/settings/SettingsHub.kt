package io.github.belnenor.app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.outlined.VolumeUp
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.DarkMode
import androidx.compose.material.icons.outlined.Dns
import androidx.compose.material.icons.outlined.GridView
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Menu
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.People
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import io.github.belnenor.app.R

/**
 * Top-level settings navigation hub. Each row opens a category through
 * [onOpenCategory]; a bottom bar links to the other main sections.
 */
@Composable
fun SettingsHub(
    versionLabel: String,
    unreadCount: Int = 0,
    onMenuClick: () -> Unit,
    onOpenCategory: (SettingsHubCategory) -> Unit,
    onNavServers: () -> Unit,
    onNavMessages: () -> Unit,
    onNavFriends: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(HubBg)
            .statusBarsPadding()
            .navigationBarsPadding(),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onMenuClick) {
                Icon(
                    imageVector = Icons.Outlined.Menu,
                    contentDescription = null,
                    tint = HubTitle,
                )
            }
            Text(
                text = stringResource(R.string.settings_title),
                color = HubTitle,
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = (-0.4).sp,
            )
        }

        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 8.dp),
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(22.dp))
                    .background(HubCard),
            ) {
                HubRow(
                    icon = Icons.Outlined.Person,
                    title = stringResource(R.string.settings_hub_account),
                    subtitle = stringResource(R.string.settings_hub_account_hint),
                    onClick = { onOpenCategory(SettingsHubCategory.Account) },
                )
                HubDividerLine()
                HubRow(
                    icon = Icons.Outlined.Dns,
                    title = stringResource(R.string.settings_hub_servers),
                    subtitle = stringResource(R.string.settings_hub_servers_hint),
                    onClick = { onOpenCategory(SettingsHubCategory.Servers) },
                )
                HubDividerLine()
                HubRow(
                    icon = Icons.AutoMirrored.Outlined.VolumeUp,
                    title = stringResource(R.string.settings_hub_audio),
                    subtitle = stringResource(R.string.settings_hub_audio_hint),
                    onClick = { onOpenCategory(SettingsHubCategory.Audio) },
                )
                HubDividerLine()
                HubRow(
                    icon = Icons.Outlined.Notifications,
                    title = stringResource(R.string.settings_hub_notifications),
                    subtitle = stringResource(R.string.settings_hub_notifications_hint),
                    onClick = { onOpenCategory(SettingsHubCategory.Notifications) },
                )
                HubDividerLine()
                HubRow(
                    icon = Icons.Outlined.DarkMode,
                    title = stringResource(R.string.settings_hub_design),
                    subtitle = stringResource(R.string.settings_hub_design_hint),
                    onClick = { onOpenCategory(SettingsHubCategory.Design) },
                )
                HubDividerLine()
                HubRow(
                    icon = Icons.Outlined.Shield,
                    title = stringResource(R.string.settings_hub_privacy),
                    subtitle = stringResource(R.string.settings_hub_privacy_hint),
                    onClick = { onOpenCategory(SettingsHubCategory.Privacy) },
                )
                HubDividerLine()
                HubRow(
                    icon = Icons.Outlined.Info,
                    title = stringResource(R.string.settings_hub_about),
                    subtitle = stringResource(
                        R.string.settings_hub_about_hint,
                        versionLabel,
                    ),
                    onClick = { onOpenCategory(SettingsHubCategory.About) },
                )
            }
            Spacer(Modifier.height(24.dp))
        }

        SettingsHubBottomBar(
            unreadCount = unreadCount,
            onNavServers = onNavServers,
            onNavMessages = onNavMessages,
            onNavFriends = onNavFriends,
        )
    }
}

@Composable
private fun HubRow(
    icon: ImageVector,
    title: String,
    subtitle: String,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = HubTitle,
        )
        Spacer(Modifier.width(16.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = title,
                color = HubTitle,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = subtitle,
                color = HubSubtitle,
                fontSize = 13.sp,
                modifier = Modifier.padding(top = 2.dp),
            )
        }
        Icon(
            imageVector = Icons.AutoMirrored.Outlined.KeyboardArrowRight,
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = HubSubtitle,
        )
    }
}

@Composable
private fun HubDividerLine() {
    HorizontalDivider(
        color = HubDivider,
        thickness = 0.8.dp,
        modifier = Modifier.padding(start = 58.dp, end = 16.dp),
    )
}

@Composable
private fun SettingsHubBottomBar(
    unreadCount: Int,
    onNavServers: () -> Unit,
    onNavMessages: () -> Unit,
    onNavFriends: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(HubBg)
            .padding(top = 8.dp, bottom = 10.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        HubNavItem(
            icon = Icons.Outlined.GridView,
            label = stringResource(R.string.settings_hub_nav_servers),
            selected = false,
            onClick = onNavServers,
        )
        HubNavItem(
            icon = Icons.Outlined.ChatBubbleOutline,
            label = stringResource(R.string.settings_hub_nav_messages),
            selected = false,
            badge = unreadCount,
            onClick = onNavMessages,
        )
        HubNavItem(
            icon = Icons.Outlined.People,
            label = stringResource(R.string.settings_hub_nav_friends),
            selected = false,
            onClick = onNavFriends,
        )
        HubNavItem(
            icon = Icons.Outlined.Settings,
            label = stringResource(R.string.settings_hub_nav_settings),
            selected = true,
            onClick = {},
        )
    }
}

@Composable
private fun HubNavItem(
    icon: ImageVector,
    label: String,
    selected: Boolean,
    badge: Int = 0,
    onClick: () -> Unit,
) {
    val tint = if (selected) HubAccent else HubNavIdle
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
        modifier = Modifier
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 4.dp),
    ) {
        Box(contentAlignment = Alignment.TopEnd) {
            Icon(
                imageVector = icon,
                contentDescription = label,
                modifier = Modifier
                    .padding(top = if (badge > 0) 2.dp else 0.dp, end = if (badge > 0) 6.dp else 0.dp)
                    .size(24.dp),
                tint = tint,
            )
            if (badge > 0) {
                Box(
                    modifier = Modifier
                        .size(16.dp)
                        .clip(CircleShape)
                        .background(HubAccent),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = if (badge > 9) "9+" else badge.toString(),
                        color = Color.Black,
                        fontSize = 9.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
        Text(
            text = label,
            color = tint,
            fontSize = 11.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
            modifier = Modifier.padding(top = 4.dp),
        )
    }
}

private val HubBg = Color(0xFF020B10)
private val HubCard = Color(0xFF0A1620)
private val HubAccent = Color(0xFF2ECC71)
val HubTitle = Color(0xFFFFFFFF)
private val HubSubtitle = Color(0xFF7A8F9C)
private val HubDivider = Color(0xFF152532)
private val HubNavIdle = Color(0xFF8A9AA6)
