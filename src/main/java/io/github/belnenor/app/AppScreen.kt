package io.github.belnenor.app

/**
 * Private top-level enum, so only code in this file can use it.
 */
private enum class AppScreen { Welcome, Main, Settings, Account, ForumInbox }
