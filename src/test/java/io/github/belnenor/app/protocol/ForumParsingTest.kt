/*
 * Plain JVM tests of the forum parsers: inbox messages and conversation rows, the reply form,
 * avatar and profile URLs, licence JSON and hoster cards. Each test builds a small markup or JSON
 * sample inline and compares the parsed values field by field, including how each parser handles
 * missing classes, null keys and input that cannot be parsed.
 */
package io.github.belnenor.app.protocol

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Forum inbox, reply form, avatar/profile URLs, licences and the hoster panel, parsed from markup written here. */
class ForumParsingTest {
    /**
     * JUnit builds a new test instance, and with it this parser, for each test.
     */
    private val inbox = ForumInboxApi()

    @Test
    fun inboxMessagesKeepAuthorBodyAndOwnFlag() {
        val html = """
            <li class="pm-message outgoing"><span class="msg-author">Me</span><p class="msg-body">Tom &amp; Jerry &lt;3</p></li>
            <li class="pm-message"><span class="msg-author">Alice</span><p class="msg-body">Hi&nbsp;there</p></li>
        """
        // Entities are decoded, &nbsp; becomes a plain space, ids are list positions from "0", and
        // the outgoing class sets the own flag.
        assertEquals(
            listOf(ForumInboxMessage("0", "Me", "Tom & Jerry <3", true), ForumInboxMessage("1", "Alice", "Hi there", false)),
            inbox.parseMessagesHtml(html),
        )
        // The same classes on div elements parse the same way.
        val nested = """<div class="pm-message"><div class="msg-author">Bob</div><div class="msg-body">Up tonight?</div></div>"""
        assertEquals(listOf(ForumInboxMessage("0", "Bob", "Up tonight?", false)), inbox.parseMessagesHtml(nested))
        val row = """<div class="conv-row conv-unread"><div class="conv-title">Tea night</div><div class="conv-preview">bob: see you</div><a href="/messages?id=7">open</a></div>"""
        // The id comes from the link's id parameter, the peer from the preview text before its
        // colon, and conv-unread sets the unread flag.
        assertEquals(
            listOf(ForumConversation("7", "Tea night", "bob", "bob: see you", true, inbox.conversationUrl("7"))),
            inbox.parseConversationListHtml(row),
        )
        // Without author or body classes the whole element is the body: <br/> becomes a newline,
        // runs of spaces collapse and tags are dropped.
        val plain = inbox.parseMessagesHtml("""<div class="message">First<br/>second  <b>bold</b></div>""")
        assertEquals("First\nsecond bold", plain.single().body)
    }

    @Test
    fun replyFormKeepsItsActionFieldsAndCsrfToken() {
        val form = inbox.extractReplyForm(
            """<form action="/messages/reply?id=4" class="reply"><input type="hidden" name='csrf_token' value="t0k"><input type="submit" name="go" value="Send"><textarea name="body"> draft </textarea></form>""",
        )
        // The submit button's field is left out, the textarea value is trimmed, and the token is
        // kept both among the fields and on its own.
        assertEquals(ReplyForm("/messages/reply?id=4", mapOf("csrf_token" to "t0k", "body" to "draft"), "t0k"), form)
    }

    @Test
    fun avatarAndProfileUrlsAreBuiltOnTheForumBase() {
        val base = "https://forum.test/"
        // The name is trimmed and lower-cased, and its inner space is percent-encoded.
        assertEquals(listOf("https://forum.test/members/alice%20b"), ForumAvatarResolver.profilePageUrls(" Alice B ", null, baseUrl = base))
        // The quotes are stripped, and a bare file name is placed under the avatars path.
        assertEquals("https://forum.test/uploads/avatars/avatar-5.webp", ForumAvatarResolver.normalizeUrl("'avatar-5.webp'", base))
        // A non-web scheme gives null.
        assertEquals(null, ForumAvatarResolver.normalizeUrl("javascript:alert(1)", base))
        assertEquals("https://forum.test/uploads/avatars/avatar-7.webp", ForumAvatarResolver.staticCandidates(7, base).last())
    }

    @Test
    fun licenceEntriesAreRankedAndTheValidOneIsPrimary() {
        val license = ForumPremiumLicenseParser.parse(
            """{"licenses":[{"type":"premium","name":"Premium Gold","expires_at":1},{"type":"hosting","active":true}],"user_groups":[5]}""",
        )
        // The hosting entry outranks the premium one, which, with an expires_at of 1, counts as
        // expired.
        assertEquals(ForumLicenseKind.HOSTER, license.kind)
        assertEquals("Hoster", license.name)
        assertTrue(license.active && license.hasHosterLicense() && license.premiumGroupIds == listOf(5))
        assertTrue(license.entries.single { it.kind == ForumLicenseKind.PREMIUM }.isExpired())
        // Input that is not JSON gives the default, empty licence instead of throwing.
        assertEquals(ForumPremiumLicense(), ForumPremiumLicenseParser.parse("not json"))
    }

    @Test
    fun hosterCardsGiveIdAddressStateAndSlots() {
        val html = """
            <div class="hosting-card" data-id="42"><h3 class="hosting_servername">My TS</h3>
              <span class="hosting_owner">bob</span><span class="hosting_hostname">ts.example.org</span> Port 10011
              <span class="hosting_online">online</span> <div>32 Slots</div><a href="/hosting?action=log&id=42">Log</a></div>
            <div class="hosting-card" data-id="43"><span class="hosting_hostname">10.0.0.2</span> Uptime: 1h 5m 30s gestoppt</div>
        """
        val servers = HosterControlApi().parseServersHtml(html)
        val first = servers[0]
        assertEquals(listOf("42", "43"), servers.map { it.id })
        // The address joins the hostname with the port taken from the "Port 10011" text.
        assertEquals(listOf("My TS", "bob", "ts.example.org:10011"), listOf(first.name, first.ownerName, first.addressLabel))
        // "online" sets running, and "32 Slots" gives 32 as the client limit.
        assertEquals(listOf(true, 32, true), listOf(first.running, first.maxClients, first.canControl))
        // With no name element, the hostname becomes the name; "gestoppt" reads as stopped; 1h 5m
        // 30s is 3600 + 300 + 30 = 3930 s.
        assertEquals(listOf("10.0.0.2", false, 3930L), listOf(servers[1].name, servers[1].running, servers[1].uptimeSeconds))
        // a stats key sent as null gives way to the next one
        assertEquals(7200L, HosterPanelParsing.mergeStatsJson(servers[1], JSONObject("""{"uptime_seconds":null,"uptime":"2h"}""")).uptimeSeconds)
        // log links, given or built from the id, lie on the panel's host
        assertEquals("https://forum.example/hosting?action=log&id=42", first.resolvedLogsUrl())
        // The second card has no log link, so its URL is built from its data-id, 43.
        assertEquals("https://forum.example/hosting?action=log&id=43", servers[1].resolvedLogsUrl())
    }
}
