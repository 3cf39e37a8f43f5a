package io.github.belnenor.app.ui.settings

import io.github.belnenor.app.protocol.ForumInboxMessage

// Default `contentType` selector: no message has a content type.
internal val ConversationDetailDefaultKey: (ForumInboxMessage) -> Nothing? = { _ -> null }
