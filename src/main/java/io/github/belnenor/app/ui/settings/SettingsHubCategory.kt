package io.github.belnenor.app.ui.settings

/**
 * Top-level categories of the settings hub. Pure Kotlin, no Android dependencies.
 */
enum class SettingsHubCategory {
    /**
     * Declaration order sets ordinal and entries order; reordering changes both.
     */
    Account,
    Servers,
    Audio,
    Notifications,
    Design,
    Privacy,
    About,
}
