/*
 * Lists the tutorial pages, each pairing a title string resource with a body string resource.
 */
package io.github.belnenor.app.tutorial

import io.github.belnenor.app.R

enum class TutorialPage(
    val titleRes: Int,
    val bodyRes: Int,
) {
    WELCOME(R.string.tutorial_welcome_title, R.string.tutorial_welcome_body),
    CONNECT(R.string.tutorial_connect_title, R.string.tutorial_connect_body),
    TALK(R.string.tutorial_talk_title, R.string.tutorial_talk_body),
    CHANNELS(R.string.tutorial_channels_title, R.string.tutorial_channels_body),
    MUSICBOT(R.string.tutorial_musicbot_title, R.string.tutorial_musicbot_body),
    CHAT(R.string.tutorial_chat_title, R.string.tutorial_chat_body),
    ACCOUNT(R.string.tutorial_account_title, R.string.tutorial_account_body),
    FORUM_INBOX(R.string.tutorial_forum_inbox_title, R.string.tutorial_forum_inbox_body),
    ;

    companion object {
        /**
         * entries follows declaration order, so reordering the constants above reorders this list;
         * a new page needs a constant with both resources.
         */
        val pages: List<TutorialPage> = entries
    }
}
