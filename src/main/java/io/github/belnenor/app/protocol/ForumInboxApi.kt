/*
 * Reads and writes a forum's private messages with an auth key: the unread badge, the conversation
 * list, one thread's messages, replies and new messages. Each public method first POSTs a JSON
 * body to the client API and tries a fixed list of action names in order. If no action gives
 * usable JSON, it falls back to fetching the forum's HTML pages and scraping them with regular
 * expressions. Sending falls back to loading the page, lifting the form's fields and CSRF token,
 * and posting them back form-encoded, with one cookie jar carried across those requests. The
 * private helpers turn network and parse failures into null or false, while the public fetch and
 * send methods throw ForumInboxException on a final failure; fetchUnread instead ends in null.
 */
package io.github.belnenor.app.protocol

import io.github.belnenor.app.GtsClientUserAgent
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/** Abruf der Forum-Inbox-Badge und Konversationen. */
internal class ForumInboxApi(private val apiBaseUrl: String = "https://community.example") {

    /**
     * Returns the first notice any source yields, or null when the key is blank or every source
     * gives nothing. The sources are tried in a fixed order: the client API actions, the scraped
     * messages page, the renew-data endpoint, and last the caller's cached session JSON.
     */
    fun fetchUnread(authKey: String, sessionDataJson: String? = null): ForumInboxNotice? {
        val key = authKey.trim()
        if (key.isEmpty()) return null
        // A response that parses to null, such as one with no unread count and no unread flag,
        // falls through to the next action instead of ending the search.
        for (action in CLIENT_ACTIONS) {
            postClient(key, action)?.let { json ->
                parse(json)?.let { return it }
            }
        }
        // Only reached when all client actions failed or reported nothing unread.
        scrapeMessagesHtml(key)?.let { return it }
        getRenewData(key)?.let { json ->
            parse(json)?.let { return it }
        }
        // Local data only, so this last fallback costs no request.
        return parseSessionData(sessionDataJson)
    }

    /**
     * Unlike fetchUnread, this throws rather than returning empty, so callers can show why the
     * list is missing.
     */
    fun fetchConversations(authKey: String): List<ForumConversation> {
        val key = authKey.trim()
        if (key.isEmpty()) throw ForumInboxException("Forum login required")
        // An action whose JSON holds no conversation items counts as a miss, and the next action
        // is tried.
        for (action in CLIENT_ACTIONS) {
            postClient(key, action)?.let { json ->
                val list = parseConversationList(json)
                if (list.isNotEmpty()) return list
            }
        }
        val html = fetchMessagesHtml(key)
            ?: throw ForumInboxException("Inbox konnte nicht geladen werden")
        val list = parseConversationListHtml(html)
        // An HTML page that loaded but matched no rows is reported as an error, not as an empty
        // inbox.
        if (list.isEmpty()) throw ForumInboxException("Keine Nachrichten gefunden")
        return list
    }

    /**
     * Loads one thread's messages, first through the detail actions and then from the thread's
     * HTML page. Both routes work on the normalized conversation, so the id and URL they use
     * agree.
     */
    fun fetchConversation(authKey: String, conversation: ForumConversation): ForumConversationDetail {
        val key = authKey.trim()
        if (key.isEmpty()) throw ForumInboxException("Forum login required")
        // The normalized id and canonical URL are used for every request below, whatever form the
        // caller's conversation had.
        val target = normalizeConversation(conversation)
        // Each action sends the id under both "conversation_id" and "id". A response with no
        // non-blank message bodies makes parseConversationDetail return null, and the next action
        // is tried.
        for (action in DETAIL_ACTIONS) {
            val body = JSONObject()
                .put("action", action)
                .put("auth_key", key)
                .put("conversation_id", target.id)
                .put("id", target.id)
            postClient(key, body)?.let { json ->
                parseConversationDetail(json, target)?.let { return it }
            }
        }
        // A fresh jar for the HTML fallback; cookies the page sets are stored into it by
        // fetchHtml.
        val cookies = CookieJar().apply { putAuth(key) }
        val html = fetchHtml(target.openUrl, key, cookies)
            ?: throw ForumInboxException("Unterhaltung konnte nicht geladen werden")
        // A session that has expired often still gives a 2xx login page, so the markup is checked
        // before parsing it as a thread.
        if (looksLikeLoginPage(html)) {
            throw ForumInboxException("Forum-Login abgelaufen — bitte erneut anmelden")
        }
        // May be empty if no message markup matched; that is returned as a detail with no
        // messages, not as an error.
        val messages = parseMessagesHtml(html)
        return ForumConversationDetail(
            conversation = target,
            messages = messages,
            canReply = !looksLikeLoginPage(html),
        )
    }

    /**
     * Returns true once any route confirms the post, and throws when the key or text is blank, the
     * thread can't be loaded, the session has expired, or the form post fails.
     */
    fun reply(authKey: String, conversation: ForumConversation, message: String): Boolean {
        val key = authKey.trim()
        val text = message.trim()
        if (key.isEmpty()) throw ForumInboxException("Forum login required")
        if (text.isEmpty()) throw ForumInboxException("Nachricht ist leer")
        val target = normalizeConversation(conversation)
        // The text goes under four field names because the accepted name isn't known; each action
        // in REPLY_ACTIONS is tried in order.
        for (action in REPLY_ACTIONS) {
            val body = JSONObject()
                .put("action", action)
                .put("auth_key", key)
                .put("conversation_id", target.id)
                .put("id", target.id)
                .put("body", text)
                .put("message", text)
                .put("content", text)
                .put("text", text)
            // A transport or parse failure for one action just moves on to the next.
            val json = postClient(key, body) ?: continue
            if (jsonLooksSuccessful(json)) return true
            // A login error skips the remaining actions but still tries the HTML route below,
            // which carries its own session check.
            if (jsonRequiresLogin(json)) break
        }
        // One jar is shared by the next three requests, so cookies set by one page are sent with
        // the later ones.
        val cookies = CookieJar().apply { putAuth(key) }
        // The result is discarded; the request runs only so that the cookies from the messages
        // page land in the jar before the thread is opened.
        fetchHtml("$BASE_URL/messages", key, cookies)
        val threadHtml = fetchHtml(target.openUrl, key, cookies)
            ?: throw ForumInboxException("Unterhaltung konnte nicht geladen werden")
        if (looksLikeLoginPage(threadHtml)) {
            throw ForumInboxException("Forum-Login abgelaufen — bitte erneut anmelden")
        }
        // The thread HTML is passed on so the reply form and its CSRF token are taken from the
        // same page load.
        if (postHtmlReply(target.openUrl, key, text, threadHtml, cookies)) return true
        throw ForumInboxException("Antwort konnte nicht gesendet werden")
    }

    /**
     * Same flow as reply, with a recipient added and the compose page in place of a thread page.
     * Throws when the key, recipient or text is blank, or when every route fails.
     */
    fun compose(authKey: String, recipient: String, message: String): Boolean {
        val key = authKey.trim()
        val recipientName = recipient.trim()
        val text = message.trim()
        if (key.isEmpty()) throw ForumInboxException("Forum login required")
        if (recipientName.isEmpty()) throw ForumInboxException("Empfänger fehlt")
        if (text.isEmpty()) throw ForumInboxException("Nachricht ist leer")
        // The recipient is sent under four names and the text under four, for the same reason as
        // in reply.
        for (action in COMPOSE_ACTIONS) {
            val body = JSONObject()
                .put("action", action)
                .put("auth_key", key)
                .put("recipient", recipientName)
                .put("to", recipientName)
                .put("username", recipientName)
                .put("user_name", recipientName)
                .put("body", text)
                .put("message", text)
                .put("content", text)
                .put("text", text)
            val json = postClient(key, body) ?: continue
            if (jsonLooksSuccessful(json)) return true
            if (jsonRequiresLogin(json)) break
        }
        val cookies = CookieJar().apply { putAuth(key) }
        // Run for its cookies only, as in reply.
        fetchHtml("$BASE_URL/messages", key, cookies)
        val composeHtml = fetchHtml(COMPOSE_URL, key, cookies)
            ?: throw ForumInboxException("Neue Nachricht konnte nicht geöffnet werden")
        if (looksLikeLoginPage(composeHtml)) {
            throw ForumInboxException("Forum-Login abgelaufen — bitte erneut anmelden")
        }
        // postHtmlCompose returns false when the page has no form it accepts, which ends in the
        // exception below.
        if (postHtmlCompose(COMPOSE_URL, key, recipientName, text, composeHtml, cookies)) return true
        throw ForumInboxException("Nachricht konnte nicht gesendet werden")
    }

    /**
     * Finds a notice in a JSON response. It looks first inside nested "data" and then "inbox"
     * objects, and only then at the object itself.
     */
    internal fun parse(response: JSONObject): ForumInboxNotice? {
        // The identity check stops the recursion if "data" gives back the same object.
        response.optJSONObject("data")?.takeIf { it !== response }?.let { nested ->
            parse(nested)?.let { return it }
        }
        response.optJSONObject("inbox")?.let { inbox ->
            parse(inbox)?.let { return it }
        }

        // Example: {"unread_count":0,"new_messages":3} gives 3, since zero is skipped and keys are
        // checked in UNREAD_KEYS order. Without a positive count, the number of unread list items
        // is used instead.
        val unread = firstPositiveInt(response, UNREAD_KEYS)
            ?: firstUnreadFromList(response)
        // With no count at all, a true "unread" or "is_unread" flag still counts as one unread
        // item, as the default below shows.
        if (unread == null) {
            val hasUnread = response.optBoolean("unread", false) ||
                response.optBoolean("is_unread", false)
            if (!hasUnread) return null
        }

        // The sender is blank when nothing names one; a notice is still returned.
        val fromName = firstName(response)
            ?: firstNameFromList(response)
            ?: ""
        return ForumInboxNotice(unreadCount = unread ?: 1, senderName = fromName)
    }

    /**
     * Counts the unread rows in an inbox page. The sender is the peer of the first unread row, and
     * null is returned when no row is unread.
     */
    internal fun parseHtml(html: String): ForumInboxNotice? {
        val items = parseConversationListHtml(html)
        val unread = items.count { it.unread }
        if (unread <= 0) return null
        return ForumInboxNotice(unreadCount = unread, senderName = items.firstOrNull { it.unread }?.peerName ?: "")
    }

    /**
     * A nested list is used only if it is non-empty; otherwise the items at this level are read.
     */
    internal fun parseConversationList(response: JSONObject): List<ForumConversation> {
        response.optJSONObject("data")?.takeIf { it !== response }?.let { nested ->
            parseConversationList(nested).takeIf { it.isNotEmpty() }?.let { return it }
        }
        response.optJSONObject("inbox")?.let { nested ->
            parseConversationList(nested).takeIf { it.isNotEmpty() }?.let { return it }
        }
        // Items with no usable id are dropped by conversationFromJson.
        return conversationItems(response).mapNotNull(::conversationFromJson)
    }

    /**
     * Reads the inbox rows from the page markup. The primary path takes elements whose class
     * contains "conv-row". The fallback takes any link whose href contains "messages" and carries
     * a numeric id.
     */
    internal fun parseConversationListHtml(html: String): List<ForumConversation> {
        val source = html.trim()
        if (source.isEmpty()) return emptyList()
        // The lazy body with the backreference stops at the first closing tag of the same name, so
        // the body may be cut short at a nested element. elementInner below re-reads the full
        // content.
        val rowPattern = Regex(
            """<(article|a|div)([^>]*class="[^"]*conv-row[^"]*"[^>]*)>([\s\S]*?)</\1>""",
            RegexOption.IGNORE_CASE,
        )
        val rows = rowPattern.findAll(source).toList()
        if (rows.isEmpty()) {
            // Fallback when no conv-row markup exists. The link text serves as both title and peer
            // name, and a link is unread when its inner markup mentions "unread".
            return Regex("""<a[^>]+href="([^"]*messages[^"]*)"[^>]*>([\s\S]*?)</a>""", RegexOption.IGNORE_CASE)
                .findAll(source)
                .mapNotNull { match ->
                    val href = match.groupValues.getOrNull(1).orEmpty()
                    // Tags are stripped and the text is cut to 80 characters.
                    val text = stripTags(match.groupValues.getOrNull(2).orEmpty()).take(80)
                    if (text.isBlank()) null else {
                        conversationIdFromUrl(href)?.let { id ->
                            ForumConversation(
                                id = id,
                                title = text,
                                peerName = text,
                                preview = "",
                                unread = match.groupValues.getOrNull(2).orEmpty().contains("unread", ignoreCase = true),
                                openUrl = conversationUrl(id),
                            )
                        }
                    }
                }
                .distinctBy { it.id }
                .toList()
        }
        // Rows keep their page order; distinctBy keeps the first row for each id.
        return rows.mapIndexed { index, match ->
            val attrs = match.groupValues.getOrNull(2).orEmpty()
            // The group-3 match only fixes where the row's content starts; the nesting-aware scan
            // gives the real content.
            val inner = elementInner(source, match.groupValues[1], match.groups[3]!!)
            // The unread marker can sit on the row's own class or anywhere inside it.
            val unread = attrs.contains("conv-unread", ignoreCase = true) ||
                inner.contains("conv-unread", ignoreCase = true)
            val title = firstHtmlText(inner, "conv-title")
                ?: firstHtmlText(inner, "conv-msg-subject")
                ?: "Nachricht"
            val preview = firstHtmlText(inner, "conv-preview").orEmpty()
            // The peer name falls back through the author markup, then a "name:" prefix in the
            // preview, then the title, so it is never empty.
            val peerName = firstHtmlText(inner, "conv-msg-author")
                ?: firstHtmlText(inner, "conv-msg-userlink")
                ?: previewSender(preview)
                ?: title
            // Takes the first href in the row's attributes followed by its content, which is
            // usually the row's own link.
            val href = Regex("""href="([^"]+)"""", RegexOption.IGNORE_CASE)
                .find(attrs + inner)
                ?.groupValues?.getOrNull(1)
                ?.orEmpty()
                .orEmpty()
            val data = Regex("""data-(?:id|conversation(?:-id)?|cid)="([^"]+)"""", RegexOption.IGNORE_CASE)
                .find(attrs + inner)
                ?.groupValues?.getOrNull(1)
            // The id comes from the URL first, then from a data attribute; a row with neither gets
            // a positional id such as "html-2". That id matches none of the URL patterns, so its
            // openUrl carries it as is.
            val id = conversationIdFromUrl(href) ?: data ?: "html-$index"
            ForumConversation(
                id = id,
                title = title,
                peerName = peerName,
                preview = preview,
                unread = unread,
                openUrl = conversationUrl(id),
            )
        }
            .distinctBy { it.id }
    }

    /**
     * Reads a thread's messages from HTML. It uses bubble markup with known message classes when
     * present; otherwise it falls back to any p or div whose class mentions message, content or
     * body, with no author.
     */
    internal fun parseMessagesHtml(html: String): List<ForumInboxMessage> {
        val bubblePattern = Regex(
            """<(article|div|li)([^>]*class="[^"]*(?:pm-message|msg-row|message-row|conv-message|mailbox-message)[^"]*"[^>]*)>([\s\S]*?)</(?:article|div|li)>""",
            RegexOption.IGNORE_CASE,
        )
        val bubbles = bubblePattern.findAll(html).toList()
        // When bubbles exist, the plain pattern is never tried, even if every bubble turns out to
        // have an empty body.
        if (bubbles.isNotEmpty()) {
            return bubbles.mapIndexed { index, match ->
                val attrs = match.groupValues.getOrNull(2).orEmpty()
                val inner = elementInner(html, match.groupValues[1], match.groups[3]!!)
                val sender = firstHtmlText(inner, "msg-author")
                    ?: firstHtmlText(inner, "pm-author")
                    ?: firstHtmlText(inner, "conv-msg-author")
                    ?: firstHtmlText(inner, "username")
                    ?: "User"
                // With no body class, the whole bubble's text is used, capped at 2000 characters.
                val body = firstHtmlText(inner, "msg-body")
                    ?: firstHtmlText(inner, "pm-body")
                    ?: firstHtmlText(inner, "message-body")
                    ?: stripTags(inner).take(2000)
                // Own messages are recognized by "outgoing" or "self" in the bubble's attributes,
                // or by "msg-own" anywhere inside it.
                val outgoing = attrs.contains("outgoing", ignoreCase = true) ||
                    attrs.contains("self", ignoreCase = true) ||
                    inner.contains("msg-own", ignoreCase = true)
                ForumInboxMessage(
                    id = index.toString(),
                    author = sender,
                    body = body,
                    isOwn = outgoing,
                )
            }.filter { it.body.isNotBlank() }
        }
        val plainPattern = Regex(
            """<(?:p|div)[^>]*class="[^"]*(?:message|content|body)[^"]*"[^>]*>([\s\S]*?)</(?:p|div)>""",
            RegexOption.IGNORE_CASE,
        )
        return plainPattern.findAll(html).mapIndexed { index, match ->
            ForumInboxMessage(
                id = index.toString(),
                author = "",
                body = stripTags(match.groupValues.getOrNull(1).orEmpty()).take(2000),
                isOwn = false,
            )
        }.filter { it.body.length >= 2 }.toList()
    }

    /**
     * Returns null, so the caller tries the next action, when no messages array exists or none of
     * its entries has a body.
     */
    private fun parseConversationDetail(
        response: JSONObject,
        fallback: ForumConversation,
    ): ForumConversationDetail? {
        // The message container may be nested under "data" or "conversation", or be the response
        // itself.
        val data = response.optJSONObject("data")
            ?: response.optJSONObject("conversation")
            ?: response
        // A top-level "messages" array is also accepted when the nested object lacks one.
        val messagesArray = data.optJSONArray("messages")
            ?: data.optJSONArray("posts")
            ?: response.optJSONArray("messages")
            ?: return null
        val messages = mutableListOf<ForumInboxMessage>()
        for (i in 0 until messagesArray.length()) {
            val item = messagesArray.optJSONObject(i) ?: continue
            val body = item.optString("body")
                .ifBlank { item.optString("message") }
                .ifBlank { item.optString("content") }
                .ifBlank { item.optString("text") }
                .trim()
            if (body.isBlank()) continue
            // Entries without an id get their array index; skipped entries leave gaps, such as ids
            // 0 and 2.
            val id = item.optString("id").ifBlank { i.toString() }
            val sender = firstName(item).orEmpty()
            val outgoing = item.optBoolean("is_own", false) ||
                item.optBoolean("outgoing", false) ||
                item.optBoolean("is_self", false)
            messages += ForumInboxMessage(
                id = id,
                author = sender,
                body = body,
                isOwn = outgoing,
            )
        }
        if (messages.isEmpty()) return null
        // Conversation fields from the response win when they carry an id; otherwise the caller's
        // normalized conversation is kept.
        val conversation = conversationFromJson(data) ?: fallback
        // canReply is always true on the JSON route.
        return ForumConversationDetail(conversation = conversation, messages = messages, canReply = true)
    }

    /**
     * Builds a conversation from a JSON item, or null when no id key has a value. Each field falls
     * back through several keys.
     */
    private fun conversationFromJson(item: JSONObject): ForumConversation? {
        val id = item.optString("id")
            .ifBlank { item.optString("conversation_id") }
            .ifBlank { item.optString("cid") }
            .ifBlank { item.optString("thread_id") }
            .trim()
        if (id.isBlank()) return null
        val title = item.optString("title")
            .ifBlank { item.optString("subject") }
            .ifBlank { firstName(item) ?: "" }
            .ifBlank { "Nachricht" }
        val peerName = firstName(item).orEmpty().ifBlank { title }
        val preview = item.optString("preview")
            .ifBlank { item.optString("last_message") }
            .ifBlank { item.optString("snippet") }
        // Whatever URL is found is made absolute. If it carries a numeric id, it is rebuilt in
        // canonical form: "/messages/view/42" becomes BASE_URL/messages?id=42. Other URLs are kept
        // as is.
        val openUrl = item.optString("url")
            .ifBlank { item.optString("open_url") }
            .ifBlank { item.optString("link") }
            .ifBlank { conversationUrl(id) }
        return ForumConversation(
            id = id,
            title = title,
            peerName = peerName,
            preview = preview,
            unread = itemIsUnread(item),
            openUrl = absoluteUrl(openUrl).let { url ->
                conversationIdFromUrl(url)?.let { conversationUrl(it) } ?: url
            },
        )
    }

    /**
     * Only text that starts with "{" is parsed; malformed JSON becomes null through runCatching.
     */
    private fun parseSessionData(raw: String?): ForumInboxNotice? {
        val trimmed = raw?.trim().orEmpty()
        if (trimmed.isEmpty() || !trimmed.startsWith("{")) return null
        return runCatching { parse(JSONObject(trimmed)) }.getOrNull()
    }

    /**
     * The minimal body used for listing and badge actions.
     */
    private fun postClient(authKey: String, action: String): JSONObject? {
        val body = JSONObject()
            .put("action", action)
            .put("auth_key", authKey)
        return postClient(authKey, body)
    }

    /**
     * Note that the caller's body is changed, since auth_key is put on it. Any failure, from
     * connecting to parsing, gives null, and the connection is closed either way.
     */
    private fun postClient(authKey: String, body: JSONObject): JSONObject? {
        val payload = body.put("auth_key", authKey)
            .toString()
            .toByteArray(Charsets.UTF_8)
        val connection = (URL(clientApiUrl()).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 12_000
            readTimeout = 12_000
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=UTF-8")
            // Sets the JSON headers and the key's headers from applyAuth.
            applyAuth(this, authKey)
        }
        return try {
            connection.outputStream.use { it.write(payload) }
            // readJson reads error bodies too, so a login error reply is still seen by
            // jsonRequiresLogin.
            readJson(connection)
        } catch (_: Exception) {
            null
        } finally {
            connection.disconnect()
        }
    }

    /**
     * GET with the key in the query string, using the configured base URL.
     */
    private fun getRenewData(authKey: String): JSONObject? =
        getJson("${apiBaseUrl.trimEnd('/')}/?web-api/v1/renew-data?auth-key=${enc(authKey)}", authKey)

    /**
     * The messages endpoint may answer with JSON instead of a page. A body starting with "{" or
     * "[" is treated only as JSON and never scraped as HTML.
     */
    private fun scrapeMessagesHtml(authKey: String): ForumInboxNotice? {
        val html = fetchMessagesHtml(authKey) ?: return null
        val trimmed = html.trimStart()
        if (trimmed.startsWith("{") || trimmed.startsWith("[")) {
            parseJsonObject(html)?.let { return parse(it) }
            return null
        }
        return parseHtml(html)
    }

    private fun fetchMessagesHtml(authKey: String): String? {
        val cookies = CookieJar().apply { putAuth(authKey) }
        // The key goes under both the hyphen and the underscore spelling.
        val endpoint = "$BASE_URL/messages?auth-key=${enc(authKey)}&auth_key=${enc(authKey)}"
        return fetchHtml(endpoint, authKey, cookies)
    }

    /**
     * Returns the body of a 2xx response, or null for any other status or a failure. Redirects are
     * followed.
     */
    private fun fetchHtml(
        url: String,
        authKey: String,
        cookies: CookieJar = CookieJar().apply { putAuth(authKey) },
    ): String? {
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 12_000
            readTimeout = 12_000
            instanceFollowRedirects = true
            // applyAuth sets Accept to JSON; the next line replaces it, so this order matters.
            applyAuth(this, authKey)
            setRequestProperty("Accept", "text/html,application/json")
            setRequestProperty("Cookie", cookies.header())
        }
        return try {
            val code = connection.responseCode
            // Cookies are stored before the status check, so those set by a non-2xx reply are kept
            // too.
            cookies.store(connection)
            if (code !in 200..299) return null
            connection.inputStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
        } catch (_: Exception) {
            null
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Posts a reply through the page's form and reports whether the forum confirmed it.
     */
    private fun postHtmlReply(
        threadUrl: String,
        authKey: String,
        message: String,
        threadHtml: String,
        cookies: CookieJar,
    ): Boolean {
        // Without a real reply form, a minimal form made of just the CSRF token and body is tried.
        val form = extractReplyForm(threadHtml) ?: bareReplyForm(threadHtml) ?: return false
        // The copy keeps the form's field order and hidden values; body alone carries the text,
        // and the other text names are removed.
        val fields = LinkedHashMap(form.fields)
        fields["body"] = message
        fields.remove("message")
        fields.remove("content")
        fields.remove("text")
        // A token found only by the separate regex is added when the form fields lack it.
        if (!fields.containsKey("csrf_token") && form.csrf.isNotBlank()) fields["csrf_token"] = form.csrf
        fields["auth_key"] = authKey
        fields["auth-key"] = authKey
        val target = resolveFormAction(form.action, threadUrl)
        val payload = fields.entries.joinToString("&") { (key, value) ->
            "${enc(key)}=${enc(value)}"
        }
        val connection = (URL(target).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 15_000
            readTimeout = 15_000
            doOutput = true
            // Redirects are not followed, so a 3xx Location pointing at the messages pages can be
            // read as success.
            instanceFollowRedirects = false
            setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
            setRequestProperty("User-Agent", USER_AGENT)
            setRequestProperty("Accept", "text/html,application/json")
            setRequestProperty("Cookie", cookies.header())
            setRequestProperty("X-Forum-Auth", authKey)
            setRequestProperty("Referer", threadUrl)
            setRequestProperty("Origin", BASE_URL)
        }
        return try {
            connection.outputStream.bufferedWriter(Charsets.UTF_8).use { it.write(payload) }
            cookies.store(connection)
            val code = connection.responseCode
            val location = connection.getHeaderField("Location").orEmpty()
            // Error statuses are read from errorStream; a failed read yields an empty body, not an
            // exception.
            val body = runCatching {
                (if (code >= 400) connection.errorStream else connection.inputStream)
                    ?.bufferedReader(Charsets.UTF_8)
                    ?.use { it.readText() }
                    .orEmpty()
            }.getOrDefault("")
            // Checked in order. A login page means failure. A redirect toward messages means
            // success. Any other non-2xx means failure. A 2xx counts only if the body shows a sent
            // marker or echoes the first 24 characters of the message.
            when {
                looksLikeLoginPage(body) -> false
                code in 300..399 && location.contains("messages", ignoreCase = true) -> true
                code !in 200..299 -> false
                looksLikeLoginPage(body) -> false
                body.contains("flash_msg_sent", ignoreCase = true) ||
                    body.contains("Nachricht gesendet", ignoreCase = true) ||
                    body.contains("message sent", ignoreCase = true) ||
                    body.contains(message.take(24)) -> true
                else -> false
            }
        } catch (_: Exception) {
            false
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Same posting flow as postHtmlReply, but only a form that extractComposeForm accepts is used;
     * there is no bare fallback.
     */
    private fun postHtmlCompose(
        composeUrl: String,
        authKey: String,
        recipient: String,
        message: String,
        composeHtml: String,
        cookies: CookieJar,
    ): Boolean {
        val form = extractComposeForm(composeHtml) ?: return false
        val fields = LinkedHashMap(form.fields)
        // All four text names are filled here, unlike the single body field in postHtmlReply.
        fields["body"] = message
        fields["message"] = message
        fields["content"] = message
        fields["text"] = message
        // "recipient" is always set; the other recipient names are set only when the form already
        // has them.
        listOf("recipient", "to", "username", "user_name", "receiver").forEach { key ->
            if (fields.containsKey(key) || key == "recipient") fields[key] = recipient
        }
        if (!fields.containsKey("csrf_token") && form.csrf.isNotBlank()) fields["csrf_token"] = form.csrf
        fields["auth_key"] = authKey
        fields["auth-key"] = authKey
        val target = resolveFormAction(form.action, composeUrl)
        val payload = fields.entries.joinToString("&") { (key, value) ->
            "${enc(key)}=${enc(value)}"
        }
        val connection = (URL(target).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 15_000
            readTimeout = 15_000
            doOutput = true
            instanceFollowRedirects = false
            setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
            setRequestProperty("User-Agent", USER_AGENT)
            setRequestProperty("Accept", "text/html,application/json")
            setRequestProperty("Cookie", cookies.header())
            setRequestProperty("X-Forum-Auth", authKey)
            setRequestProperty("Referer", composeUrl)
            setRequestProperty("Origin", BASE_URL)
        }
        return try {
            connection.outputStream.bufferedWriter(Charsets.UTF_8).use { it.write(payload) }
            cookies.store(connection)
            val code = connection.responseCode
            val location = connection.getHeaderField("Location").orEmpty()
            val body = runCatching {
                (if (code >= 400) connection.errorStream else connection.inputStream)
                    ?.bufferedReader(Charsets.UTF_8)
                    ?.use { it.readText() }
                    .orEmpty()
            }.getOrDefault("")
            when {
                looksLikeLoginPage(body) -> false
                // Same outcome rules as for replies, except a 2xx body is also accepted when it
                // holds "conv-" markup, as an inbox list page does.
                code in 300..399 && location.contains("messages", ignoreCase = true) -> true
                code !in 200..299 -> false
                body.contains("Nachricht gesendet", ignoreCase = true) ||
                    body.contains("message sent", ignoreCase = true) -> true
                body.contains("conv-", ignoreCase = true) -> true
                else -> false
            }
        } catch (_: Exception) {
            false
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Picks the first form that has a body field and either a recipient field or the word
     * "compose" in its attributes or content. Returns its action, fields and CSRF token, or null.
     */
    internal fun extractComposeForm(html: String): ReplyForm? {
        val formPattern = Regex("""<form([^>]*)>([\s\S]*?)</form>""", RegexOption.IGNORE_CASE)
        for (formMatch in formPattern.findAll(html)) {
            val attrs = formMatch.groupValues.getOrNull(1).orEmpty()
            val inner = formMatch.groupValues.getOrNull(2).orEmpty()
            val hasBody = Regex(
                """<(?:textarea|input)[^>]*name=["']body["']""",
                RegexOption.IGNORE_CASE,
            ).containsMatchIn(inner)
            val hasRecipient = Regex(
                """name=["'](?:recipient|to|username|user_name|receiver)["']""",
                RegexOption.IGNORE_CASE,
            ).containsMatchIn(inner)
            // A form failing either check is skipped, and the next form is examined.
            if (!hasBody || (!hasRecipient && !attrs.contains("compose", ignoreCase = true) &&
                    !inner.contains("compose", ignoreCase = true))
            ) {
                continue
            }
            val fields = linkedMapOf<String, String>()
            Regex("""<input([^>]+)>""", RegexOption.IGNORE_CASE).findAll(inner).forEach { input ->
                val tag = input.groupValues.getOrNull(1).orEmpty()
                val name = attrValue(tag, "name") ?: return@forEach
                val type = attrValue(tag, "type").orEmpty().lowercase()
                // Button-like and file inputs are left out, so only values the form would submit
                // as text are collected.
                if (type !in setOf("submit", "button", "file", "image")) {
                    fields[name] = attrValue(tag, "value").orEmpty()
                }
            }
            // Textareas are read after inputs, so a textarea overrides an input with the same
            // name.
            Regex("""<textarea([^>]*)>([\s\S]*?)</textarea>""", RegexOption.IGNORE_CASE).findAll(inner).forEach { ta ->
                val tag = ta.groupValues.getOrNull(1).orEmpty()
                val name = attrValue(tag, "name") ?: return@forEach
                fields[name] = decodeHtmlEntities(ta.groupValues.getOrNull(2).orEmpty().trim())
            }
            // The name check above matches markup; this confirms a body field was actually parsed.
            if (!fields.containsKey("body")) continue
            val action = attrValue(attrs, "action").orEmpty()
            // The token falls back to a direct search of the form's markup when the collected
            // field is blank.
            val csrfToken = fields["csrf_token"].orEmpty().ifBlank {
                Regex("""name=["']csrf_token["'][^>]*value=["']([^"']+)["']""", RegexOption.IGNORE_CASE)
                    .find(inner)
                    ?.groupValues?.getOrNull(1)
                    .orEmpty()
            }
            return ReplyForm(action = action, fields = fields, csrf = csrfToken)
        }
        return null
    }

    /**
     * Like extractComposeForm, but a form qualifies through a body field, reply placeholder text,
     * or "reply" in its attributes.
     */
    internal fun extractReplyForm(html: String): ReplyForm? {
        val formPattern = Regex("""<form([^>]*)>([\s\S]*?)</form>""", RegexOption.IGNORE_CASE)
        for (formMatch in formPattern.findAll(html)) {
            val attrs = formMatch.groupValues.getOrNull(1).orEmpty()
            val inner = formMatch.groupValues.getOrNull(2).orEmpty()
            val hasBody = Regex(
                """<(?:textarea|input)[^>]*name=["']body["']""",
                RegexOption.IGNORE_CASE,
            ).containsMatchIn(inner)
            val isReply = hasBody ||
                inner.contains("msg_placeholder_reply", ignoreCase = true) ||
                inner.contains("msg_reply", ignoreCase = true) ||
                attrs.contains("reply", ignoreCase = true)
            if (!isReply) continue
            val fields = linkedMapOf<String, String>()
            Regex("""<input([^>]+)>""", RegexOption.IGNORE_CASE).findAll(inner).forEach { input ->
                val tag = input.groupValues.getOrNull(1).orEmpty()
                val name = attrValue(tag, "name") ?: return@forEach
                val type = attrValue(tag, "type").orEmpty().lowercase()
                if (type !in setOf("submit", "button", "file", "image")) {
                    fields[name] = attrValue(tag, "value").orEmpty()
                }
            }
            Regex("""<textarea([^>]*)>([\s\S]*?)</textarea>""", RegexOption.IGNORE_CASE).findAll(inner).forEach { ta ->
                val tag = ta.groupValues.getOrNull(1).orEmpty()
                val name = attrValue(tag, "name") ?: return@forEach
                fields[name] = decodeHtmlEntities(ta.groupValues.getOrNull(2).orEmpty().trim())
            }
            // A form that merely mentions reply but has no body field is skipped.
            if (!fields.containsKey("body") && !hasBody) continue
            val action = attrValue(attrs, "action").orEmpty()
            val csrfToken = fields["csrf_token"].orEmpty().ifBlank {
                Regex("""name=["']csrf_token["'][^>]*value=["']([^"']+)["']""", RegexOption.IGNORE_CASE)
                    .find(inner)
                    ?.groupValues?.getOrNull(1)
                    .orEmpty()
            }
            return ReplyForm(action = action, fields = fields, csrf = csrfToken)
        }
        return null
    }

    /**
     * Example: id "" and openUrl ".../messages/view/9" give id "9" and openUrl
     * BASE_URL/messages?id=9. If no id can be found, the conversation is returned unchanged.
     */
    internal fun normalizeConversation(conversation: ForumConversation): ForumConversation {
        val id = conversation.id.trim().ifBlank { conversationIdFromUrl(conversation.openUrl).orEmpty() }
        return conversation.copy(
            id = id.ifBlank { conversation.id },
            openUrl = if (id.isNotBlank()) conversationUrl(id) else conversation.openUrl,
        )
    }

    /**
     * The id is trimmed and URL-encoded into the canonical thread URL.
     */
    internal fun conversationUrl(id: String): String =
        "$BASE_URL/messages?id=${enc(id.trim())}"

    /**
     * Builds a form with only the CSRF token and an empty body, posting to the thread URL, since
     * the empty action falls back there. The token may come in either attribute order.
     */
    private fun bareReplyForm(html: String): ReplyForm? {
        val csrf = Regex("""name=["']csrf_token["'][^>]*value=["']([^"']+)["']""", RegexOption.IGNORE_CASE)
            .find(html)?.groupValues?.getOrNull(1)
            ?: Regex("""value=["']([^"']+)["'][^>]*name=["']csrf_token["']""", RegexOption.IGNORE_CASE)
                .find(html)?.groupValues?.getOrNull(1)
            ?: ""
        // Gives up only when there is no token and the page looks like a login page; a missing
        // token alone still yields a form.
        if (csrf.isBlank() && looksLikeLoginPage(html)) return null
        return ReplyForm(action = "", fields = linkedMapOf("csrf_token" to csrf, "body" to ""), csrf = csrf)
    }

    internal fun htmlContainsReplyForm(html: String): Boolean =
        extractReplyForm(html) != null

    /**
     * Case-insensitive. An email field plus a password field is enough on its own. Otherwise one
     * of the sign-up or "anmelden" markers must appear along with "login" or "password".
     */
    internal fun looksLikeLoginPage(html: String): Boolean {
        val lower = html.lowercase()
        if (lower.contains("name=\"email\"") && lower.contains("name=\"password\"")) return true
        if (!lower.contains("auth_create_account") && !lower.contains(">anmelden<")) return false
        return lower.contains("login") || lower.contains("password")
    }

    /**
     * Absolute URLs are kept and root-relative ones get BASE_URL; anything else goes through
     * absoluteUrl, so "send" becomes BASE_URL/messages/send.
     */
    private fun resolveFormAction(action: String, fallback: String): String {
        val trimmed = action.trim()
        if (trimmed.isEmpty()) return fallback
        return when {
            trimmed.startsWith("http://") || trimmed.startsWith("https://") -> trimmed
            trimmed.startsWith("/") -> "$BASE_URL$trimmed"
            else -> absoluteUrl(trimmed)
        }
    }

    /**
     * Either quote style is accepted, and the value is entity-decoded; name="x" value='a&amp;b'
     * gives "a&b" for value.
     */
    private fun attrValue(attrs: String, name: String): String? {
        val match = Regex("""\b$name\s*=\s*(["'])(.*?)\1""", setOf(RegexOption.IGNORE_CASE)).find(attrs) ?: return null
        return decodeHtmlEntities(match.groupValues.getOrNull(2).orEmpty())
    }

    private fun getJson(endpoint: String, authKey: String): JSONObject? {
        val connection = (URL(endpoint).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 12_000
            readTimeout = 12_000
            applyAuth(this, authKey)
        }
        return try {
            readJson(connection)
        } catch (_: Exception) {
            null
        } finally {
            connection.disconnect()
        }
    }

    /**
     * The error stream is read on failure status so that JSON error bodies still reach the caller.
     */
    private fun readJson(connection: HttpURLConnection): JSONObject? {
        val code = connection.responseCode
        // If there is no error stream, inputStream is used, which may throw; callers catch that.
        val stream = (if (code in 200..299) connection.inputStream else connection.errorStream ?: connection.inputStream)
            ?: return null
        val body = stream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        return parseJsonObject(body)
    }

    /**
     * A top-level array is wrapped under "conversations", where conversationItems looks first.
     * Text that is not JSON gives null.
     */
    private fun parseJsonObject(body: String): JSONObject? {
        val trimmed = body.trimStart()
        if (trimmed.isBlank()) return null
        return when {
            trimmed.startsWith("[") -> JSONObject().put("conversations", JSONArray(trimmed))
            trimmed.startsWith("{") -> JSONObject(trimmed)
            else -> null
        }
    }

    /**
     * A login error or a non-blank error field means failure. Otherwise ok, success or a status of
     * ok/success means success. A reply with none of these is not success, so the next action is
     * tried.
     */
    private fun jsonLooksSuccessful(json: JSONObject): Boolean {
        if (jsonRequiresLogin(json)) return false
        if (json.has("error") && json.opt("error") != false && !json.optString("error").isNullOrBlank()) return false
        if (json.optBoolean("ok", false) || json.optBoolean("success", false)) return true
        if (json.optString("status").equals("ok", ignoreCase = true) ||
            json.optString("status").equals("success", ignoreCase = true)
        ) {
            return true
        }
        return false
    }

    /**
     * Matches a login_required code, or an error text mentioning login or "anmelden",
     * case-insensitively.
     */
    private fun jsonRequiresLogin(json: JSONObject): Boolean =
        json.optString("code").equals("login_required", ignoreCase = true) ||
            json.optString("error").contains("anmelden", ignoreCase = true) ||
            json.optString("error").contains("login", ignoreCase = true)

    /**
     * The key goes out both as X-Forum-Auth and as a Bearer token, along with a JSON Accept and
     * the app's user agent.
     */
    private fun applyAuth(connection: HttpURLConnection, authKey: String) {
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("User-Agent", USER_AGENT)
        connection.setRequestProperty("X-Forum-Auth", authKey)
        connection.setRequestProperty("Authorization", "Bearer $authKey")
    }

    /**
     * Only the JSON endpoints use the constructor's base URL; the HTML paths use BASE_URL.
     */
    private fun clientApiUrl(): String =
        "${apiBaseUrl.trimEnd('/')}/api/client.php"

    /**
     * Returns the number of unread items in the list, or null when there are no items or none is
     * unread.
     */
    private fun firstUnreadFromList(response: JSONObject): Int? {
        val items = conversationItems(response)
        if (items.isEmpty()) return null
        val unreadItems = items.filter { itemIsUnread(it) }
        if (unreadItems.isEmpty()) return null
        return unreadItems.size
    }

    /**
     * Prefers the first unread item's sender and falls back to the first item.
     */
    private fun firstNameFromList(response: JSONObject): String? {
        val items = conversationItems(response)
        val item = items.firstOrNull { itemIsUnread(it) } ?: items.firstOrNull()
        return item?.let(::firstName)
    }

    /**
     * The first of these keys holding an array wins, so the key order sets priority; non-object
     * entries are dropped.
     */
    private fun conversationItems(response: JSONObject): List<JSONObject> {
        listOf("conversations", "data", "messages", "alerts", "list", "result", "inbox").forEach { key ->
            response.optJSONArray(key)?.let { array ->
                return (0 until array.length()).mapNotNull { array.optJSONObject(it) }
            }
        }
        // With no array at this level, a nested "data" object is searched the same way.
        response.optJSONObject("data")?.takeIf { it !== response }?.let {
            return conversationItems(it)
        }
        return emptyList()
    }

    private fun itemIsUnread(item: JSONObject): Boolean {
        if (item.optBoolean("unread", false) || item.optBoolean("is_unread", false)) return true
        return firstPositiveInt(item, UNREAD_KEYS) != null
    }

    /**
     * Keys are checked in list order, and missing, null, zero and negative values are skipped.
     */
    private fun firstPositiveInt(obj: JSONObject, keys: List<String>): Int? {
        keys.forEach { key ->
            if (obj.has(key) && !obj.isNull(key)) {
                val value = obj.optInt(key, 0)
                if (value > 0) return value
            }
        }
        return null
    }

    /**
     * Flat name keys come first, in NAME_KEYS order. The nested user, sender, last_message and
     * last_from objects are searched only when no flat key gives text.
     */
    private fun firstName(obj: JSONObject): String? {
        NAME_KEYS.forEach { key ->
            val value = obj.optString(key).trim()
            // The literal strings true and false are rejected, since optString renders boolean
            // fields as text.
            if (value.isNotBlank() && value != "true" && value != "false") return value
        }
        obj.optJSONObject("user")?.let { firstName(it) }?.let { return it }
        obj.optJSONObject("sender")?.let { firstName(it) }?.let { return it }
        obj.optJSONObject("last_message")?.let { firstName(it) }?.let { return it }
        obj.optJSONObject("last_from")?.let { firstName(it) }?.let { return it }
        return null
    }

    /**
     * The class is matched as a substring, so "conv-title" also matches "conv-title-x". The text
     * runs only up to the next closing tag, so it stops at the first nested element.
     */
    private fun firstHtmlText(html: String, cssClass: String): String? {
        val value = Regex("""class="[^"]*$cssClass[^"]*"[^>]*>([\s\S]*?)</""", RegexOption.IGNORE_CASE)
            .find(html)
            ?.groupValues
            ?.getOrNull(1)
            ?.trim()
        if (value.isNullOrBlank()) return null
        return decodeHtmlEntities(value)
    }

    /** The markup from [inner] on up to the tag that closes its [tag] element, nested [tag] elements included. */
    private fun elementInner(html: String, tag: String, inner: MatchGroup): String {
        // Starts at 1 for the element whose opening tag has already been matched.
        var depth = 1
        // Example: for "a<div>b</div>c</div>", the inner opening tag raises the depth to 2 and the
        // two closing tags bring it back to 0, so "a<div>b</div>c" is returned.
        for (match in Regex("""<(/?)$tag\b[^>]*>""", RegexOption.IGNORE_CASE).findAll(html, inner.range.first)) {
            depth += if (match.groupValues[1].isEmpty()) 1 else -1
            if (depth == 0) return html.substring(inner.range.first, match.range.first)
        }
        // If the closing tag is never reached, the regex match's own content is used.
        return inner.value
    }

    /**
     * Returns the text before the first colon when that part is non-blank and at most 32
     * characters. Text without a colon is returned whole under the same limit, so "hi there" gives
     * "hi there".
     */
    private fun previewSender(preview: String): String? {
        val trimmed = preview.trim()
        if (trimmed.isEmpty()) return null
        val colon = trimmed.substringBefore(':').trim()
        if (colon.isNotBlank() && colon.length <= 32) return colon
        return null
    }

    /**
     * Digits only: "/messages/view/42" and "/messages/42" give "42", and "?cid=7" gives "7". Other
     * URLs give null.
     */
    private fun conversationIdFromUrl(href: String): String? {
        val url = href.trim()
        if (url.isEmpty()) return null
        return Regex("""/messages/(?:view/)?(\d+)""", RegexOption.IGNORE_CASE)
            .find(url)
            ?.groupValues
            ?.getOrNull(1)
            ?: Regex("""[?&](?:id|cid|conversation_id)=(\d+)""", RegexOption.IGNORE_CASE)
                .find(url)
                ?.groupValues
                ?.getOrNull(1)
    }

    /**
     * Bare relative paths are resolved under the messages path, so "42" becomes
     * BASE_URL/messages/42.
     */
    private fun absoluteUrl(href: String): String {
        val trimmed = href.trim()
        return when {
            trimmed.startsWith("http://") || trimmed.startsWith("https://") -> trimmed
            trimmed.startsWith("/") -> "$BASE_URL$trimmed"
            else -> "$BASE_URL/messages/${trimmed.trimStart('/')}"
        }
    }

    /**
     * Line breaks become newlines and other tags become spaces. Runs of spaces and tabs collapse,
     * but newlines stay. Entities are decoded last, so a decoded "<" is not stripped as a tag.
     */
    private fun stripTags(html: String): String =
        html.replace(Regex("""<br\s*/?>""", RegexOption.IGNORE_CASE), "\n")
            .replace(Regex("<[^>]+>"), " ")
            .replace(Regex("[ \\t]+"), " ")
            .trim()
            .let(::decodeHtmlEntities)

    /**
     * Only these six entities are handled; numeric entities other than &#39; stay as they are.
     */
    private fun decodeHtmlEntities(value: String): String = value
        .replace("&amp;", "&")
        .replace("&lt;", "<")
        .replace("&gt;", ">")
        .replace("&quot;", "\"")
        .replace("&#39;", "'")
        .replace("&nbsp;", " ")

    /**
     * Uses form encoding, in which a space becomes "+".
     */
    private fun enc(value: String): String =
        URLEncoder.encode(value, "UTF-8")

    companion object {
        internal const val BASE_URL = "https://community.example"
        // Public entry URL for the inbox page; the class itself builds its messages URLs from
        // BASE_URL directly.
        const val INBOX_URL = "$BASE_URL/messages"
        private const val COMPOSE_URL = "$BASE_URL/messages/compose"
        // Read again on each access, not cached.
        private val USER_AGENT: String get() = GtsClientUserAgent.value

        // Order matters: earlier actions are tried first and the first usable reply wins.
        private val CLIENT_ACTIONS = listOf(
            "inbox",
            "messages",
            "conversations",
        )

        private val DETAIL_ACTIONS = listOf(
            "conversation",
            "messages_thread",
            "inbox_thread",
            "message",
        )

        // Tried in this order until one reply looks successful or asks for login.
        private val REPLY_ACTIONS = listOf(
            "reply",
            "send",
            "send_message",
            "pm_reply",
            "inbox_reply",
            "message_reply",
            "pm_send",
        )

        private val COMPOSE_ACTIONS = listOf(
            "compose",
            "pm_compose",
            "send_pm",
            "new_message",
            "message_compose",
            "inbox_compose",
        )

        // Also used per item by itemIsUnread, so a positive value under any of these keys marks an
        // item unread.
        private val UNREAD_KEYS = listOf(
            "unread_count",
            "unreadCount",
            "unread_conversations",
            "unreadConversations",
            "new_messages",
            "newMessages",
            "unread",
        )
        // Checked in this order, so a nickname wins over a plain name or sender field.
        private val NAME_KEYS = listOf(
            "nickname",
            "display_name",
            "user_nickname",
            "username",
            "user_name",
            "sender_name",
            "from_name",
            "last_from",
            "last_sender",
            "author",
            "name",
            "sender",
            "from",
        )
    }
}
