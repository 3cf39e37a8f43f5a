/*
 * Groups a design style, four alpha values and a compact-spacing flag.
 */
package io.github.belnenor.app.ui.theme

data class UiDesignTokens(
    val style: UiDesignStyle,
    val panelAlpha: Float,
    val listItemAlpha: Float,
    val ownItemAlpha: Float,
    val borderAlpha: Float,
    val compactSpacing: Boolean,
)
