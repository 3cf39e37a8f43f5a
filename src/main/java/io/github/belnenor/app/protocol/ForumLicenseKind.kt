/*
 * Lists the license categories, where NONE marks the absence of a license.
 */
package io.github.belnenor.app.protocol

enum class ForumLicenseKind {
    NONE,
    PRIVATE,
    PREMIUM,
    HOSTER
}
