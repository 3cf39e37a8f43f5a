package io.github.belnenor.app.update

/** Highlights of a release version. */
data class WhatsNewUiState(
    val version: String,
    val items: List<String>
)
