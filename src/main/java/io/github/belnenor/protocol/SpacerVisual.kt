/*
 * Declares five spacer visual kinds; TEXT is first, with ordinal 0.
 */
package io.github.belnenor.protocol

enum class SpacerVisual {
    TEXT,
    DOTS,
    DASH_DOT,
    SOLID,
    DOUBLE_DOT,
}
