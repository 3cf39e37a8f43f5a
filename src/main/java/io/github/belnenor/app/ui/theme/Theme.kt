/*
 * Builds the app's Compose theme from a design id: the id is normalized, then parallel when-blocks
 * pick a color scheme (light or dark by system setting), a corner-shape set, a typography and a
 * set of UiDesignTokens alphas. The tokens are published through LocalUiDesignTokens around
 * MaterialTheme, so composables inside content can read both the Material values and the tokens. A
 * side effect also matches the system bar icon appearance to dark or light mode. Only "ts3" and
 * "ts6" have their own branches; every other normalized id gets the classic set.
 */
package io.github.belnenor.app.ui.theme

import android.app.Activity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import io.github.belnenor.app.settings.AppSettings

/**
 * Fallback tokens, read only where no BelneNorTheme provides them. Their alphas differ from the
 * NORMAL branch below, so they do not match the themed "normal" look.
 */
val LocalUiDesignTokens: ProvidableCompositionLocal<UiDesignTokens> = staticCompositionLocalOf {
    // A consumer reads this value only when no provider sits above it, and the lambda supplies it.
    UiDesignTokens(
        style = UiDesignStyle.NORMAL,
        panelAlpha = 0.28f,
        borderAlpha = 0.12f,
        ownItemAlpha = 0.28f,
        listItemAlpha = 0.0f,
        compactSpacing = false
    )
}

/**
 * Classic scheme for any id other than ts3 or ts6. Unlike the Ocean and Night schemes, it also
 * sets onSurface, onSurfaceVariant, outline and outlineVariant, so fewer slots fall back to
 * Material3's baseline values.
 */
private val ClassicLightColors = lightColorScheme(
    primary = Color(0xFF1F6B4A),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFD3EADF),
    onPrimaryContainer = Color(0xFF0A2E1F),
    secondary = Color(0xFF4F5C56),
    secondaryContainer = Color(0xFFE2E8E5),
    tertiary = Color(0xFF6E5A2E),
    tertiaryContainer = Color(0xFFF0E6C8),
    background = Color(0xFFF7F8F6),
    surface = Color(0xFFF7F8F6),
    onSurface = Color(0xFF1A211D),
    surfaceVariant = Color(0xFFE6EBE7),
    onSurfaceVariant = Color(0xFF5A635E),
    error = Color(0xFFB3261E),
    outline = Color(0xFF8A938E),
    outlineVariant = Color(0xFFD0D7D2)
)

/**
 * Dark counterpart of the classic scheme, chosen when the system reports dark mode. It sets the
 * same slots as the light version.
 */
private val ClassicDarkColors = darkColorScheme(
    primary = Color(0xFF7CBFA0),
    onPrimary = Color(0xFF0A2E1F),
    primaryContainer = Color(0xFF1A4333),
    onPrimaryContainer = Color(0xFFD3EADF),
    secondary = Color(0xFFA8B2AD),
    secondaryContainer = Color(0xFF2A322E),
    tertiary = Color(0xFFC9B57A),
    tertiaryContainer = Color(0xFF3D3420),
    background = Color(0xFF121614),
    surface = Color(0xFF121614),
    onSurface = Color(0xFFE4E8E5),
    surfaceVariant = Color(0xFF242A27),
    onSurfaceVariant = Color(0xFFA8B2AD),
    error = Color(0xFFFFB4AB),
    outline = Color(0xFF6E7872),
    outlineVariant = Color(0xFF2E3531)
)

/**
 * The Ocean schemes back the "ts6" design. Slots not listed here, such as onSurface and outline,
 * take lightColorScheme's defaults.
 */
private val OceanLightColors = lightColorScheme(
    primary = Color(0xFF0066CC),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFD8E9FF),
    onPrimaryContainer = Color(0xFF001A40),
    secondary = Color(0xFF007FA3),
    secondaryContainer = Color(0xFFC9F0FF),
    tertiary = Color(0xFF6B4EFF),
    tertiaryContainer = Color(0xFFE6E0FF),
    background = Color(0xFFF4F8FF),
    surface = Color(0xFFF4F8FF),
    surfaceVariant = Color(0xFFD5E2F5),
    error = Color(0xFFBA1A1A)
)

/**
 * Used for ts6 in dark mode. Its unlisted slots come from darkColorScheme's defaults, not from the
 * light Ocean scheme.
 */
private val OceanDarkColors = darkColorScheme(
    primary = Color(0xFF9BC7FF),
    onPrimary = Color(0xFF002F66),
    primaryContainer = Color(0xFF004A93),
    onPrimaryContainer = Color(0xFFD8E9FF),
    secondary = Color(0xFF66D6FF),
    secondaryContainer = Color(0xFF004D63),
    tertiary = Color(0xFFC9B9FF),
    tertiaryContainer = Color(0xFF4A3AB0),
    background = Color(0xFF0B1220),
    surface = Color(0xFF0B1220),
    surfaceVariant = Color(0xFF34445F),
    error = Color(0xFFFFB4AB)
)

/**
 * The Night schemes back the "ts3" design. This light variant is what ts3 shows when the system is
 * not in dark mode.
 */
private val NightLightColors = lightColorScheme(
    primary = Color(0xFF365B9D),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFCCDAF5),
    onPrimaryContainer = Color(0xFF1A2D4F),
    secondary = Color(0xFF4A556E),
    secondaryContainer = Color(0xFFD6DCEC),
    tertiary = Color(0xFF465C8F),
    tertiaryContainer = Color(0xFFD8E2FF),
    background = Color(0xFFE8EBF0),
    surface = Color(0xFFE8EBF0),
    surfaceVariant = Color(0xFFD0D6DF),
    error = Color(0xFFBA1A1A)
)

/**
 * Dark Night scheme, used for ts3 when the system is in dark mode.
 */
private val NightDarkColors = darkColorScheme(
    primary = Color(0xFF82A8F8),
    onPrimary = Color(0xFF11274F),
    primaryContainer = Color(0xFF25385C),
    onPrimaryContainer = Color(0xFFCCDAF5),
    secondary = Color(0xFFB7BECC),
    secondaryContainer = Color(0xFF323844),
    tertiary = Color(0xFF8BB0F3),
    tertiaryContainer = Color(0xFF283A61),
    background = Color(0xFF262626),
    surface = Color(0xFF262626),
    surfaceVariant = Color(0xFF343434),
    error = Color(0xFFFFB4AB)
)

/**
 * Corner radii for the classic design, growing from 4 dp to 16 dp across the five Material size
 * slots.
 */
private val CompactShapes = Shapes(
    extraSmall = RoundedCornerShape(4.dp),
    small = RoundedCornerShape(6.dp),
    medium = RoundedCornerShape(10.dp),
    large = RoundedCornerShape(12.dp),
    extraLarge = RoundedCornerShape(16.dp)
)

/**
 * Nearly square corners, 1 to 8 dp, for ts3.
 */
private val Ts3Shapes = Shapes(
    extraSmall = RoundedCornerShape(1.dp),
    small = RoundedCornerShape(2.dp),
    medium = RoundedCornerShape(4.dp),
    large = RoundedCornerShape(6.dp),
    extraLarge = RoundedCornerShape(8.dp)
)

/**
 * The most rounded set, 10 to 30 dp, for ts6.
 */
private val Ts6Shapes = Shapes(
    extraSmall = RoundedCornerShape(10.dp),
    small = RoundedCornerShape(14.dp),
    medium = RoundedCornerShape(18.dp),
    large = RoundedCornerShape(24.dp),
    extraLarge = RoundedCornerShape(30.dp)
)

/**
 * Every choice below keys on the normalized id; any value other than "ts3" or "ts6" takes the
 * classic defaults.
 */
@Composable
fun BelneNorTheme(
    uiDesignId: String = "normal",
    content: @Composable () -> Unit
) {
    // This is read during composition, so switching the system dark mode recomposes with the other
    // scheme and updates the bar icons.
    val darkTheme = isSystemInDarkTheme()
    // All four when-blocks match on this value rather than the raw argument, so they always agree
    // on one design.
    val normalizedDesignId = AppSettings.normalizedUiDesignId(uiDesignId)

    // For example, "ts3" with the system in dark mode yields NightDarkColors, and "ts6" in light
    // mode yields OceanLightColors.
    val colorScheme = when (normalizedDesignId) {
        "ts3" -> if (darkTheme) NightDarkColors else NightLightColors
        "ts6" -> if (darkTheme) OceanDarkColors else OceanLightColors
        else -> if (darkTheme) ClassicDarkColors else ClassicLightColors
    }

    val shapes = when (normalizedDesignId) {
        "ts3" -> Ts3Shapes
        "ts6" -> Ts6Shapes
        else -> CompactShapes
    }

    // Each branch starts from Material3's default Typography and replaces only the named slots, so
    // for ts3 styles like bodyLarge keep their defaults. Each replacement TextStyle sets just
    // size, weight and letter spacing, leaving fields such as lineHeight unspecified.
    val typography = when (normalizedDesignId) {
        "ts3" -> Typography().copy(
            bodyMedium = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.Normal, letterSpacing = 0.sp),
            titleSmall = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.sp),
            labelLarge = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 0.sp)
        )
        "ts6" -> Typography().copy(
            bodyMedium = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.Medium, letterSpacing = 0.10.sp),
            titleSmall = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 0.15.sp),
            labelLarge = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 0.20.sp)
        )
        else -> Typography().copy(
            bodyLarge = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.Normal, letterSpacing = 0.10.sp),
            bodyMedium = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.Normal, letterSpacing = 0.10.sp),
            bodySmall = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.Normal, letterSpacing = 0.15.sp),
            titleLarge = TextStyle(fontSize = 24.sp, fontWeight = FontWeight.SemiBold, letterSpacing = (-0.4).sp),
            titleMedium = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.Medium, letterSpacing = 0.sp),
            titleSmall = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.Medium, letterSpacing = 0.sp),
            labelLarge = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.Medium, letterSpacing = 0.2.sp),
            labelMedium = TextStyle(fontSize = 11.sp, fontWeight = FontWeight.Medium, letterSpacing = 0.6.sp)
        )
    }

    // Only TS3 turns compact spacing on.
    val designTokens = when (normalizedDesignId) {
        "ts3" -> UiDesignTokens(
            style = UiDesignStyle.TS3,
            panelAlpha = 0.36f,
            borderAlpha = 0.12f,
            ownItemAlpha = 0.24f,
            listItemAlpha = 0.34f,
            compactSpacing = true
        )
        "ts6" -> UiDesignTokens(
            style = UiDesignStyle.TS6,
            panelAlpha = 0.55f,
            borderAlpha = 0.28f,
            ownItemAlpha = 0.44f,
            listItemAlpha = 0.18f,
            compactSpacing = false
        )
        else -> UiDesignTokens(
            style = UiDesignStyle.NORMAL,
            panelAlpha = 0.22f,
            borderAlpha = 0.10f,
            ownItemAlpha = 0.26f,
            listItemAlpha = 0.0f,
            compactSpacing = false
        )
    }

    // The hosting View gives access to the window and to its edit-mode flag.
    val view = LocalView.current
    // Edit mode is true in Android Studio layout previews, where there is no real Activity window
    // to change.
    if (!view.isInEditMode) {
        // SideEffect runs after every successful composition, so the bar appearance is reapplied
        // whenever darkTheme changes.
        SideEffect {
            // This casts the view's context straight to Activity; a context of another type would
            // throw ClassCastException here.
            val window = (view.context as Activity).window
            val insetsController = WindowCompat.getInsetsController(window, view)
            // A light appearance means dark icons. Light mode therefore gets dark status and
            // navigation bar icons, and dark mode gets light ones.
            insetsController.isAppearanceLightStatusBars = !darkTheme
            insetsController.isAppearanceLightNavigationBars = !darkTheme
        }
    }

    // Providing the tokens outside MaterialTheme puts them in scope for all of content. Because
    // the local is static, a new tokens value recomposes the whole subtree.
    CompositionLocalProvider(LocalUiDesignTokens provides designTokens) {
        MaterialTheme(
            colorScheme = colorScheme,
            shapes = shapes,
            typography = typography,
            content = content
        )
    }
}
