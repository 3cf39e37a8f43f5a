/*
 * Provides theme-aware colors, modifiers and composables for panels, list rows, dividers and sheet
 * corners. Each reads LocalUiDesignTokens, so its style, alphas and border settings decide the
 * look, and the results follow the MaterialTheme color scheme. TokenPanel builds on the
 * tokenSurface modifier. The other helpers each read the tokens and color scheme directly.
 */
package io.github.belnenor.app.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Soft amber for notice accents (adapts to light/dark system theme). */
val noticeAmber: Color
  @Composable
  get() =
    if (isSystemInDarkTheme()) {
      Color(0xFFE0B45A)
    } else {
      Color(0xFF8A6A20)
    }

@Composable
fun tokenPanelColor(alpha: Float = LocalUiDesignTokens.current.panelAlpha): Color =
  MaterialTheme.colorScheme.surfaceVariant.copy(alpha = alpha)

/**
 * The default alpha is picked from isOwn, so passing an explicit alpha makes isOwn have no effect.
 */
@Composable
fun tokenListItemColor(
  isOwn: Boolean = false,
  alpha: Float =
    if (isOwn) {
      LocalUiDesignTokens.current.ownItemAlpha
    } else {
      LocalUiDesignTokens.current.listItemAlpha
    },
): Color =
  MaterialTheme.colorScheme.surfaceVariant.copy(alpha = alpha)

@Composable
fun Modifier.tokenSurface(
  shape: Shape = MaterialTheme.shapes.large,
  alpha: Float = LocalUiDesignTokens.current.panelAlpha,
  borderWidth: Dp? = null,
): Modifier {
  val t = LocalUiDesignTokens.current
  // An explicit borderWidth wins. Otherwise the width comes from the tokens: 0.dp when borderAlpha
  // is not positive, 1.dp for TS3, and 0.7.dp for other styles.
  val effectiveBorder =
    borderWidth
      ?: when {
        t.borderAlpha <= 0f -> 0.dp
        t.style == UiDesignStyle.TS3 -> 1.dp
        else -> 0.7.dp
      }
  // NORMAL without a token border gets an opaque surface with a fixed 1dp outline, so the alpha
  // and borderWidth arguments are ignored on this path.
  if (t.style == UiDesignStyle.NORMAL && t.borderAlpha <= 0f) {
    return this
      .clip(shape)
      .background(MaterialTheme.colorScheme.surface)
      .border(
        1.dp,
        MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.85f),
        shape,
      )
  }
  return this
    .clip(shape)
    .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = alpha))
    .then(
      if (effectiveBorder > 0.dp && t.borderAlpha > 0f) {
        Modifier.border(
          effectiveBorder,
          MaterialTheme.colorScheme.primary.copy(alpha = t.borderAlpha),
          shape,
        )
      } else {
        Modifier
      },
    )
}

@Composable
fun TokenPanel(
  modifier: Modifier = Modifier,
  shape: Shape = MaterialTheme.shapes.large,
  alpha: Float = LocalUiDesignTokens.current.panelAlpha,
  content: @Composable ColumnScope.() -> Unit,
) {
  // No borderWidth is passed, so the panel border always comes from the tokens.
  Column(
    modifier = modifier.tokenSurface(shape, alpha),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
    content = content,
  )
}

/** Compact list row with a 3dp accent strip; selected rows get primary strip + container. */
@Composable
fun AccentListRow(
  modifier: Modifier = Modifier,
  selected: Boolean = false,
  content: @Composable () -> Unit,
) {
  val t = LocalUiDesignTokens.current
  val shape = MaterialTheme.shapes.medium
  // Selection takes precedence over style. A listItemAlpha of 0.3 gives a row alpha of 0.5 here.
  val rowColor =
    when {
      selected -> MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.55f)
      t.style == UiDesignStyle.NORMAL -> MaterialTheme.colorScheme.surface
      else -> MaterialTheme.colorScheme.surfaceVariant.copy(alpha = t.listItemAlpha + 0.2f)
    }
  Row(
    modifier =
      modifier
        .fillMaxWidth()
        .height(IntrinsicSize.Min)
        .clip(shape)
        .background(rowColor)
        .then(
          if (t.style == UiDesignStyle.NORMAL) {
            Modifier.border(
              1.dp,
              MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.75f),
              shape,
            )
          } else {
            Modifier
          },
        ),
    verticalAlignment = Alignment.Top,
  ) {
    Box(
      modifier =
        Modifier
          .width(3.dp)
          .fillMaxHeight()
          .background(
            if (selected) {
              MaterialTheme.colorScheme.primary
            } else {
              MaterialTheme.colorScheme.primary.copy(alpha = 0.45f)
            },
          ),
    )
    // The weight gives the content all the width left after the 3dp strip.
    Box(
      modifier = Modifier.weight(1f),
      content = { content() },
    )
  }
}

@Composable
fun QuietDivider(modifier: Modifier = Modifier) {
  // The padding is added to the caller's modifier, so the line is inset 4dp from each side.
  HorizontalDivider(
    modifier = modifier.padding(horizontal = 4.dp),
    thickness = 1.dp,
    color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.7f),
  )
}

@Composable
fun sheetTopShape(): Shape =
  if (LocalUiDesignTokens.current.style == UiDesignStyle.TS3) {
    RoundedCornerShape(topStart = 8.dp, topEnd = 8.dp)
  } else {
    RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp)
  }
