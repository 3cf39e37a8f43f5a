/*
 * Pins the helpers the connection code applies to Throwables. They decide which failures get a
 * retry, how the deepest message is extracted and cleaned, which of two failures is reported, and
 * how channel-password and permission errors are recognised by TS3 error id or by message text. It
 * also checks the result keys from BanIdentity's validation and how ChannelFilePaths normalizes
 * and splits paths.
 */
package io.github.belnenor.protocol

import com.github.manevolent.ts3j.command.CommandException
import com.github.manevolent.ts3j.command.CommandProcessException
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

/** Failure classification, ban identity validation and channel file paths. */
class ProtocolRulesTest {
    @Test
    fun onlyIoFailuresAndTheCloneLimitAreRetried() {
        // A plain IOException is retried, but not one whose message reports the join attempt
        // limit.
        assertTrue(IOException("reset").isRetryableConnectionFailure())
        assertTrue(CommandProcessException("Too many clones already connected", null).isRetryableConnectionFailure())
        // An IOException cause does not make a command failure retryable; only the clone-limit
        // text does.
        assertFalse(CommandProcessException("banned", IOException("x")).isRetryableConnectionFailure())
        assertFalse(RuntimeException(CommandException("invalid password", 1028)).isRetryableConnectionFailure())
        assertFalse(IOException("join attempt limit reached").isRetryableConnectionFailure())
    }

    @Test
    fun rootMessageIsTheDeepestOneWithItsWhitespaceCollapsed() {
        // Takes the innermost cause's message, trims it and collapses each run of whitespace to
        // one space.
        assertEquals("server said no", RuntimeException("outer", IOException("server\n  said\tno ")).rootTs3Message())
    }

    @Test
    fun aGenericEstablishFailureGivesWayToTheSpecificAsynchronousOne() {
        val generic = IOException("Problem establishing connection")
        val specific = CommandProcessException("client_version rejected", null)
        // The specific failure wins whichever argument position it takes.
        assertSame(specific, resolveConnectionFailure(generic, specific))
        assertSame(specific, resolveConnectionFailure(specific, generic))
        assertTrue(specific.isVersionRejected())
        // Recognition goes by message text, so unrelated IO text does not count.
        assertFalse(IOException("forum data seems to be outdated").isVersionRejected())
    }

    @Test
    fun channelPasswordAndPermissionErrorsAreKnownByIdOrText() {
        // Matched by error id 781 even with an empty message, or by the message text alone.
        assertTrue(CommandException("", 781).isChannelPasswordError())
        assertTrue(IOException("invalid channel password").isChannelPasswordError())
        // The permission id 2568 is found through the wrapping exception's cause.
        assertTrue(RuntimeException(CommandException("", 2568)).isInsufficientPermission())
        assertFalse(IOException("timeout").isInsufficientPermission())
    }

    @Test
    fun banNeedsAValidUidOrIp() {
        // Returns the key of the failing field: both blank gives uid_or_ip, and a padded IPv4 or
        // an IPv6 address passes.
        assertEquals("uid_or_ip", BanIdentity.validationError(" ", ""))
        assertNull(BanIdentity.validationError("", " 192.168.0.10 "))
        assertNull(BanIdentity.validationError("", "2001:db8::1"))
        assertNull(BanIdentity.validationError("abcdefgh12345678=", ""))
        assertEquals("ip", BanIdentity.validationError("", "300.1.1.1"))
        assertEquals("ip", BanIdentity.validationError("", "host.example"))
        // A non-blank but invalid uid fails even when the IP is valid.
        assertEquals("uid", BanIdentity.validationError("short", "10.0.0.1"))
    }

    @Test
    fun channelFilePathsAreRootedWithoutTrailingSlashes() {
        // Trims, adds the leading slash and drops the trailing one.
        assertEquals("/docs", ChannelFilePaths.normalize(" docs/ "))
        // Slashes on both sides of the join collapse to one separator, and joining to the root
        // yields no double slash.
        assertEquals("/docs/a.txt", ChannelFilePaths.join("/docs/", "/a.txt/"))
        assertEquals("/b.txt", ChannelFilePaths.join("/", "b.txt"))
        assertEquals("/docs", ChannelFilePaths.parent("/docs/sub/"))
        // The parent of a top-level entry is the root.
        assertEquals("/", ChannelFilePaths.parent("/docs"))
        assertEquals("sub", ChannelFilePaths.fileName("/docs/sub/"))
        // A parent reference is not offered for navigation.
        assertFalse(ChannelFilePaths.isNavigableName("../"))
    }
}
