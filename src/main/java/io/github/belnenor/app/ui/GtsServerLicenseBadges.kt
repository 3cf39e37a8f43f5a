/*
 * Maps each server-license kind to a short code, a localized full name and a chip color, and the
 * badge combines all three into a ForumFlagChip. The full name becomes the chip's content
 * description.
 */
package io.github.belnenor.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import io.github.belnenor.app.R
import io.github.belnenor.protocol.GtsServerLicenseKind

/**
 * Compact server-license badge: a styled text chip with the license's short
 * code, described by its full name. Nothing is drawn for
 * [GtsServerLicenseKind.NONE].
 */
@Composable
fun GtsServerLicenseBadge(kind: GtsServerLicenseKind, modifier: Modifier = Modifier) {
    // The early return means the empty code and name for NONE are never rendered. The NONE
    // branches below exist only so that each when covers every kind.
    if (kind == GtsServerLicenseKind.NONE) return
    // The name is read here because stringResource is composable and the semantics lambda is not,
    // so it could not be called inside that block.
    val fullName = gtsServerLicenseFullName(kind)
    ForumFlagChip(
        gtsServerLicenseShortCode(kind),
        gtsServerLicenseColor(kind),
        true,
        true,
        modifier.semantics { contentDescription = fullName },
    )
}

fun gtsServerLicenseShortCode(kind: GtsServerLicenseKind): String = when (kind) {
    GtsServerLicenseKind.NPG -> "NPG"
    GtsServerLicenseKind.CGL -> "CGL"
    GtsServerLicenseKind.AGHP -> "AGHP"
    GtsServerLicenseKind.NONE -> ""
}

@Composable
fun gtsServerLicenseFullName(kind: GtsServerLicenseKind): String = when (kind) {
    GtsServerLicenseKind.NPG -> stringResource(R.string.server_license_npg)
    GtsServerLicenseKind.CGL -> stringResource(R.string.server_license_cgl)
    GtsServerLicenseKind.AGHP -> stringResource(R.string.server_license_aghp)
    GtsServerLicenseKind.NONE -> ""
}

/**
 * NONE still maps to a color so the when is exhaustive, even though the badge returns before
 * asking for it.
 */
fun gtsServerLicenseColor(kind: GtsServerLicenseKind): Color = when (kind) {
    GtsServerLicenseKind.NPG -> Color(0xFF00897B)
    GtsServerLicenseKind.CGL -> Color(0xFFEF6C00)
    GtsServerLicenseKind.AGHP -> Color(0xFF1565C0)
    GtsServerLicenseKind.NONE -> Color(0xFF546E7A)
}
