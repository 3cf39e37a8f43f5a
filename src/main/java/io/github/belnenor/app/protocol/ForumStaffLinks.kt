/*
 * Holds fixed web addresses for forum pages; nothing here builds or checks them.
 */
package io.github.belnenor.app.protocol

/** Quick links to forum pages. */
object ForumStaffLinks {
    const val MEMBERS = "https://community.example/members"
    const val FORUM = "https://community.example/forum"
    const val MESSAGES = "https://community.example/messages"
    const val STATUS = "https://status.community.example/status/pulse"
    const val REGISTER = "https://community.example/register"
    /**
     * ADMIN is the only entry ending in a slash, and STATUS is the only one on a separate host.
     */
    const val ADMIN = "https://community.example/admin/"
    const val HOSTING = "https://community.example/hosting"
    const val SHOP = "https://community.example/shop"
    const val FEATURE_REQUESTS = "https://community.example/feature-requests"
}
