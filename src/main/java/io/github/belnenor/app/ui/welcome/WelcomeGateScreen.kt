/*
 * Draws the app's entry gate: a full-screen Box layers a Canvas-painted backdrop under a centred
 * column holding a logo, a two-tone title, three lines of text, three action buttons and a footer.
 * The screen holds no state of its own, and each button only forwards its click to the matching
 * callback, so the caller decides where each choice leads. A weighted spacer splits the free
 * height, keeping the header near the top and the buttons and footer at the bottom. The backdrop
 * and the content share the colour constants declared below.
 */
package io.github.belnenor.app.ui.welcome

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.belnenor.app.R

/**
 * Accent colour for the title half, pitch, features, buttons and the backdrop's glow layers.
 */
private val WelcomeGreen = Color(0xFF00E676)
/**
 * Used both as the Box fill and as the end colour of the backdrop gradients, so the painted layers
 * fade into the plain background without a visible seam.
 */
private val WelcomeInk = Color(0xFF050805)
/**
 * Internal rather than private, so other files in this module can read it.
 */
internal val WelcomeMuted = Color(0xFFB7C4BB)

/**
 * Welcome gate offering login, registration or continuing without login,
 * drawn over a Canvas-painted stylised planet backdrop.
 */
@Composable
fun WelcomeGateScreen(
    onLogin: () -> Unit,
    onRegister: () -> Unit,
    onContinueWithoutLogin: () -> Unit,
) {
    // Box draws its children in order, so the backdrop is painted first and the column sits on top
    // of it.
    Box(modifier = Modifier.fillMaxSize().background(WelcomeInk)) {
        WelcomePlanetBackdrop(modifier = Modifier.fillMaxSize())
        // The system-bar insets are applied only to the column, so the backdrop still extends
        // under the status and navigation bars.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(horizontal = 28.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(56.dp))
            Image(
                painter = painterResource(R.drawable.ic_app_gts),
                contentDescription = stringResource(R.string.app_name),
                modifier = Modifier.size(96.dp).clip(CircleShape),
                contentScale = ContentScale.Crop,
            )
            Spacer(Modifier.height(18.dp))
            Text(
                text = buildAnnotatedString {
                    // One Text with two styled spans keeps both words on a single line that
                    // centres as a whole.
                    withStyle(SpanStyle(color = WelcomeGreen, fontSize = 30.sp, fontWeight = FontWeight.Bold, letterSpacing = (-0.3).sp)) { append("GreenTea") }
                    withStyle(SpanStyle(color = Color.White, fontSize = 30.sp, fontWeight = FontWeight.Bold, letterSpacing = (-0.3).sp)) { append("Speak") }
                },
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                text = stringResource(R.string.welcome_tagline),
                color = Color.White,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(14.dp))
            Text(
                text = stringResource(R.string.welcome_pitch),
                color = WelcomeGreen,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                lineHeight = 20.sp,
                modifier = Modifier.padding(horizontal = 8.dp),
            )
            Spacer(Modifier.height(8.dp))
            Text(
                text = stringResource(R.string.welcome_features),
                color = WelcomeGreen.copy(alpha = 0.9f),
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
                letterSpacing = 0.4.sp,
                textAlign = TextAlign.Center,
            )
            // Takes whatever height is left after the fixed-size children are measured, which
            // pushes the button group and footer to the bottom of the safe area.
            Spacer(Modifier.weight(1f))
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The primary action is filled, registration is outlined and continuing without
                // login is plain text, so the three choices read in descending emphasis.
                Button(
                    onClick = onLogin,
                    shape = RoundedCornerShape(28.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = WelcomeGreen, contentColor = Color.Black),
                    modifier = Modifier.fillMaxWidth().height(52.dp),
                ) {
                    Text(stringResource(R.string.welcome_login), fontWeight = FontWeight.Bold, fontSize = 15.sp)
                }
                OutlinedButton(
                    onClick = onRegister,
                    shape = RoundedCornerShape(28.dp),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = WelcomeGreen),
                    border = BorderStroke(1.5.dp, WelcomeGreen),
                    modifier = Modifier.fillMaxWidth().height(52.dp),
                ) {
                    Text(stringResource(R.string.welcome_register), fontWeight = FontWeight.Bold, fontSize = 15.sp)
                }
                TextButton(
                    onClick = onContinueWithoutLogin,
                    modifier = Modifier.fillMaxWidth().height(48.dp),
                ) {
                    Text(stringResource(R.string.welcome_continue), color = WelcomeGreen, fontWeight = FontWeight.Bold, fontSize = 14.sp)
                }
            }
            // Pinned to the bottom by the weighted Spacer above.
            Spacer(Modifier.height(10.dp))
            // The footer sits below the weighted spacer, so it stays at the bottom of the screen
            // together with the buttons.
            Text(
                text = stringResource(R.string.welcome_footer),
                color = Color.White.copy(alpha = 0.45f),
                fontSize = 12.sp,
                textAlign = TextAlign.Center,
            )
            // This gap is measured from the navigation-bar inset, not from the physical screen
            // edge.
            Spacer(Modifier.height(12.dp))
        }
    }
}

/** Stylised background: dark green-to-ink sky, a green glow halo, a planet
 *  centred above the top edge, a softer green lip and a dark lower band. */
@Composable
private fun WelcomePlanetBackdrop(modifier: Modifier = Modifier) {
    // Layers are drawn in order, each over the previous one. All geometry is a fraction of the
    // canvas width or height, so the picture scales with the screen.
    Canvas(modifier = modifier) {
        // On a 1080 by 2400 px canvas, for example, the halo is centred at (540, 384) with a
        // radius of 972 px.
        val w = size.width
        val h = size.height

        // Sky: vertical dark green -> ink.
        drawRect(
            brush = Brush.verticalGradient(
                listOf(Color(0xFF07140C), WelcomeInk, WelcomeInk),
            ),
        )

        // Glow halo.
        drawCircle(
            brush = Brush.radialGradient(
                listOf(WelcomeGreen.copy(alpha = 0.55f), WelcomeGreen.copy(alpha = 0.18f), Color.Transparent),
                center = Offset(w * 0.5f, h * 0.16f),
                radius = w * 0.9f,
            ),
            radius = w * 0.9f,
            center = Offset(w * 0.5f, h * 0.16f),
        )

        // Planet, centred horizontally just above the top edge; its gradient
        // centre sits slightly lower than the circle's centre.
        val planetRadius = w * 0.95f
        // The negative y places the centre above the top edge. On the 1080 by 2400 example, the
        // centre is 120 px above the top and the radius is 1026 px, so the visible arc reaches
        // down to about 906 px. The gradient centre is shifted down by 0.15 of the radius, about
        // 154 px, so the lighter core shows just inside the top edge.
        val planetCenter = Offset(w * 0.5f, -0.05f * h)
        // Each radial brush uses the same radius as its circle, so the last colour stop lands
        // exactly on the circle's edge. For the glow layers that stop is transparent, which leaves
        // no hard rim.
        drawCircle(
            brush = Brush.radialGradient(
                listOf(Color(0xFF1A3D2A), Color(0xFF0B1A12), WelcomeInk),
                center = planetCenter + Offset(0f, planetRadius * 0.15f),
                radius = planetRadius,
            ),
            radius = planetRadius,
            center = planetCenter,
        )

        // A soft green lip over the planet.
        drawCircle(
            brush = Brush.radialGradient(
                listOf(WelcomeGreen.copy(alpha = 0.35f), WelcomeGreen.copy(alpha = 0.08f), Color.Transparent),
                center = Offset(w * 0.5f, h * 0.22f),
                radius = w * 0.55f,
            ),
            radius = w * 0.55f,
            center = Offset(w * 0.5f, h * 0.22f),
        )

        // Dark band for legibility where the content stack sits.
        drawRect(
            brush = Brush.verticalGradient(
                0f to Color.Transparent,
                0.42f to Color.Transparent,
                0.58f to WelcomeInk.copy(alpha = 0.7f),
                0.72f to WelcomeInk,
                1f to WelcomeInk,
            ),
        )
    }
}
