package io.github.belnenor.app.ui.settings

import io.github.belnenor.app.protocol.ForumInboxMessage

// Default `contentType` selector: no message has a content type.
internal val ConversationDetailDefaultContentType: (ForumInboxMessage) -> Nothing? = { _ -> null }
