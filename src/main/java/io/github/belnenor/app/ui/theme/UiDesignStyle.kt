package io.github.belnenor.app.ui.theme

/**
 * Picked by BelneNorTheme. NORMAL covers every id except "ts3" and "ts6".
 */
enum class UiDesignStyle {
    NORMAL,
    TS3,
    TS6
}
