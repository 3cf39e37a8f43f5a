package io.github.belnenor.app.ui.settings

import io.github.belnenor.app.protocol.ForumConversation

// Default `contentType` selector: no conversation has a content type.
internal val ConversationListDefaultContentType: (ForumConversation) -> Nothing? = { _ -> null }
