package io.github.belnenor.app

/**
 * The app's top-level screens, switched by MainActivity.
 */
internal enum class AppScreen { Welcome, Main, Settings, Account, ForumInbox }
