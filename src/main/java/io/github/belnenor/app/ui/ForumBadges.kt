/*
 * Draws forum role chips and badge images, both for a participant and for an account.
 * ForumBadgeRow and ForumAccountRoleRow each lay out a Row of coloured text chips made by
 * ForumFlagChip, and return before any layout when nothing applies. ForumBadgeRow also adds one
 * ForumBadgeImage per badge. ForumBadgeImage looks up pre-fetched image bytes by URL and decodes
 * them, falling back to a name chip when no bitmap results. The compact flag shrinks padding, font
 * size and image size throughout.
 */
package io.github.belnenor.app.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import io.github.belnenor.app.R
import io.github.belnenor.app.protocol.ForumLicenseKind
import io.github.belnenor.protocol.ForumBadge
import io.github.belnenor.protocol.Ts3Participant
import io.github.belnenor.protocol.hasForumBadgeDisplay

/**
 * Chips appear in a fixed order: staff, premium, banned, then badge images in forumBadges order.
 * With compact, the row gets 4dp start padding and 14dp images; otherwise 0dp padding and 20dp
 * images.
 */
@Composable
fun ForumBadgeRow(
    participant: Ts3Participant,
    remoteBadgeImages: Map<String, ByteArray>,
    compact: Boolean = true,
    modifier: Modifier = Modifier,
) {
    // Returning here skips the Row entirely, so an empty row adds no padding or spacing to the
    // caller's layout.
    if (!participant.hasForumBadgeDisplay()) return
    Row(
        modifier = modifier.padding(start = if (compact) 4.dp else 0.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (participant.isForumStaff) {
            ForumFlagChip(
                text = stringResource(R.string.forum_badge_staff),
                color = Color(0xFF6A1B9A),
                compact = compact,
            )
        }
        if (participant.isForumPremium) {
            ForumFlagChip(
                text = stringResource(R.string.forum_badge_premium),
                color = Color(0xFFEF6C00),
                compact = compact,
            )
        }
        if (participant.isForumBanned) {
            ForumFlagChip(
                text = stringResource(R.string.forum_badge_banned),
                color = Color(0xFFC62828),
                compact = compact,
            )
        }
        // Each badge is its own ForumBadgeImage call, so each badge keeps its own tooltip state.
        participant.forumBadges.forEach { badge ->
            ForumBadgeImage(
                badge = badge,
                remoteBadgeImages = remoteBadgeImages,
                size = if (compact) 14.dp else 20.dp,
            )
        }
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ForumBadgeImage(
    badge: ForumBadge,
    remoteBadgeImages: Map<String, ByteArray>,
    modifier: Modifier = Modifier,
    size: Dp = 16.dp,
    clickable: Boolean = true,
) {
    // The state is remembered per call site, so it survives recomposition but resets if the badge
    // leaves composition.
    var showTooltip by remember { mutableStateOf(false) }
    // The lookup uses the trimmed URL, so surrounding whitespace in imageUrl does not change the
    // key; the map must be keyed the same way.
    val key = badge.imageUrl.trim()
    val bytes = remoteBadgeImages[key]
    // Keyed on the array reference, so decoding reruns only when a different array is supplied. A
    // missing entry gives null and the chip fallback below.
    val bitmap = remember(bytes) {
        bytes?.let { decodeRemoteImage(it) }
    }
    // A long press opens the badge tooltip.
    val imageModifier = if (clickable) {
        modifier.combinedClickable(onClick = { }, onLongClick = { showTooltip = true })
    } else {
        // Without clickable there is no long-press handler, so the tooltip can never open.
        modifier
    }
    when {
        // The fallback chip shows at most 12 characters of the name; a 15-character name shows
        // only its first 12.
        bitmap != null -> Image(
            bitmap = bitmap,
            contentDescription = badge.name,
            modifier = imageModifier
                .size(size)
                .clip(RoundedCornerShape(2.dp)),
            contentScale = ContentScale.Fit,
        )
        else -> ForumFlagChip(
            text = badge.name.take(12),
            color = MaterialTheme.colorScheme.primary.copy(alpha = 0.85f),
            compact = true,
            modifier = imageModifier,
        )
    }
    // The dialog is composed next to the image, and its dismiss callback clears the flag that
    // opened it.
    if (showTooltip) {
        ForumBadgeTooltipDialog(
            badge = badge,
            onDismiss = { showTooltip = false },
        )
    }
}

/**
 * Takes explicit flags rather than a participant, and defaults to non-compact chips.
 */
@Composable
fun ForumAccountRoleRow(
    isStaff: Boolean,
    staffTitle: String = "",
    isPremium: Boolean = false,
    isBanned: Boolean,
    licenseKind: ForumLicenseKind = ForumLicenseKind.NONE,
    isLicenseExpired: Boolean = false,
    compact: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // Premium counts toward showing the row, but below its chip appears only when licenseKind is
    // NONE, so a premium chip and a licence chip never both show.
    val hasLicenseChip = licenseKind != ForumLicenseKind.NONE || isPremium
    if (!isStaff && !hasLicenseChip && !isBanned) return
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (isStaff) {
            // A blank or whitespace-only title falls back to the localised staff label; "  Lead
            // Moderator  " becomes "Lead Moderator", then is capped at 24 characters.
            val title = staffTitle.trim().ifBlank { stringResource(R.string.forum_badge_staff) }
            ForumFlagChip(
                text = title.take(24),
                color = Color(0xFF6A1B9A),
                compact = compact,
            )
        }
        if (licenseKind != ForumLicenseKind.NONE) {
            val label = licenseKindLabel(licenseKind)
            // An expired licence passes the label into a format string and swaps the kind's colour
            // for one fixed colour.
            val chipText = if (isLicenseExpired) {
                stringResource(R.string.account_license_expired_chip, label)
            } else {
                label
            }
            ForumFlagChip(
                text = chipText,
                color = if (isLicenseExpired) Color(0xFF8D6E63) else licenseKindColor(licenseKind),
                compact = compact,
            )
        } else if (isPremium) {
            ForumFlagChip(
                text = stringResource(R.string.forum_badge_premium),
                color = Color(0xFFEF6C00),
                compact = compact,
            )
        }
        if (isBanned) {
            ForumFlagChip(
                text = stringResource(R.string.forum_badge_banned),
                color = Color(0xFFC62828),
                compact = compact,
            )
        }
    }
}

/**
 * Composable because stringResource needs composition. NONE maps to an empty string, which
 * ForumAccountRoleRow never requests because it checks for NONE first.
 */
@Composable
fun licenseKindLabel(kind: ForumLicenseKind): String = when (kind) {
    ForumLicenseKind.PRIVATE -> stringResource(R.string.account_license_private)
    ForumLicenseKind.PREMIUM -> stringResource(R.string.account_license_premium)
    ForumLicenseKind.HOSTER -> stringResource(R.string.account_license_hoster)
    ForumLicenseKind.NONE -> ""
}

/**
 * A plain function, since picking a colour needs no composition.
 */
fun licenseKindColor(kind: ForumLicenseKind): Color = when (kind) {
    ForumLicenseKind.PRIVATE -> Color(0xFF00897B)
    ForumLicenseKind.PREMIUM -> Color(0xFFEF6C00)
    ForumLicenseKind.HOSTER -> Color(0xFF1565C0)
    ForumLicenseKind.NONE -> Color(0xFF546E7A)
}

/**
 * tiny overrides compact: tiny gives a 3dp corner, 3dp by 0dp padding and 9sp text; compact gives
 * 4dp by 1dp padding and 10sp; otherwise 8dp by 3dp padding with labelMedium. Text is always
 * white, so the colour passed in must contrast with white.
 */
@Composable
fun ForumFlagChip(
    text: String,
    color: Color,
    compact: Boolean,
    tiny: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // The background comes before the padding in the modifier chain, so the fill covers the padded
    // area; reversing them would fill only behind the text.
    Text(
        text = text,
        modifier = modifier
            .background(color, RoundedCornerShape(if (tiny) 3.dp else 4.dp))
            .padding(
                horizontal = if (tiny) 3.dp else if (compact) 4.dp else 8.dp,
                vertical = if (tiny) 0.dp else if (compact) 1.dp else 3.dp,
            ),
        color = Color.White,
        style = if (tiny) {
            MaterialTheme.typography.labelSmall.copy(fontSize = 9.sp)
        } else if (compact) {
            MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp)
        } else {
            MaterialTheme.typography.labelMedium
        },
    )
}
