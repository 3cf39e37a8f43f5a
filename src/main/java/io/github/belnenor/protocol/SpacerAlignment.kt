/*
 * Declares the three spacer alignments, in ordinal order LEFT, CENTER, RIGHT.
 */
package io.github.belnenor.protocol

enum class SpacerAlignment {
    LEFT,
    CENTER,
    RIGHT,
}
