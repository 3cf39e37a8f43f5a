package io.github.belnenor.protocol

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Address input, gts2server:// links, ServerConfig normalizing/validation and its proxy. */
class ServerAddressTest {
    @Test
    fun addressInputSplitsHostPortAndKeepsBareHostsOnTheDefaultPort() {
        assertEquals(ParsedServerAddress("ts.example.org", 10000, true), parseServerAddressInput(" ts.example.org:10000 "))
        assertEquals(ParsedServerAddress("::1", 9988, true), parseServerAddressInput("[::1]:9988"))
        assertEquals(ParsedServerAddress("ts.example.org", 9987, false), parseServerAddressInput("ts.example.org"))
        assertNull(parseServerAddressInput("  "))
    }

    @Test
    fun gts2LinkCarriesPortNicknameAndPasswordWithTheAuthorityPortWinning() {
        assertEquals(
            Gts2ServerLink("ts.example.org", 10001, "Bob", "secret", explicitPort = true),
            parseGts2ServerUri("gts2server://ts.example.org:10001?port=5&nickname=Bob&password=secret"),
        )
        assertEquals(10002, parseGts2ServerUri("gts2server://ts.example.org?port=10002")?.port)
        assertNull(parseGts2ServerUri("https://ts.example.org"))
    }

    @Test
    fun serverConfigTakesThePortWrittenInTheHostAndNamesTheFirstInvalidField() {
        val config = ServerConfig(host = " ts.example.org:10003 ", nickname = "  Bob  ").normalized()
        assertEquals(Triple("ts.example.org", 10003, "Bob"), Triple(config.host, config.port, config.nickname))
        assertEquals(true, config.explicitPort)
        assertNull(config.validationError())
        assertEquals("host", ServerConfig(host = " ", nickname = "Bob").validationError())
        assertEquals("port", ServerConfig(host = "h", port = 70000, nickname = "Bob").validationError())
        assertEquals("nickname", ServerConfig(host = "h", nickname = " Bo ").validationError())
    }

    @Test
    fun proxyIsUsedOnlyWithAHostAndAValidPort() {
        val config = ServerConfig(host = "h", nickname = "Bob", proxyHost = " 127.0.0.1 ", proxyPort = 1080, proxyUsername = " u ")
        assertEquals(Socks5Config("127.0.0.1", 1080, "u", ""), config.proxyConfig())
        assertNull(config.copy(proxyPort = 0).proxyConfig())
        assertNull(config.copy(proxyHost = "").proxyConfig())
    }
}
