/*
 * Checks the pure parsing of server addresses and gts2server links, and ServerConfig's
 * normalizing, validation and proxy settings. It then runs Socks5UdpRelay against a minimal SOCKS5
 * proxy, which a thread plays on 127.0.0.2. That proxy accepts one control connection and answers
 * the greeting and the UDP ASSOCIATE request with an unspecified bind address and its datagram
 * socket's port, then keeps the connection open. The relay must then send to the proxy's own
 * address, where the test reads the datagram and unwraps it.
 */
package io.github.belnenor.protocol

import java.io.DataInputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Address input, gts2server:// links, ServerConfig normalizing/validation and its proxy, with the SOCKS5 UDP relay. */
class ServerAddressTest {
    @Test
    fun addressInputSplitsHostPortAndKeepsBareHostsOnTheDefaultPort() {
        // The flag is true when a port was written; a bare host gets 9987 and false, and IPv6
        // brackets are stripped.
        assertEquals(ParsedServerAddress("ts.example.org", 10000, true), parseServerAddressInput(" ts.example.org:10000 "))
        assertEquals(ParsedServerAddress("::1", 9988, true), parseServerAddressInput("[::1]:9988"))
        assertEquals(ParsedServerAddress("ts.example.org", 9987, false), parseServerAddressInput("ts.example.org"))
        assertNull(parseServerAddressInput("  "))
    }

    @Test
    fun gts2LinkCarriesPortNicknameAndPasswordWithTheAuthorityPortWinning() {
        // The authority port 10001 beats the query's port=5; the query port applies only when the
        // authority has none.
        assertEquals(
            Gts2ServerLink("ts.example.org", 10001, "Bob", "secret", explicitPort = true),
            parseGts2ServerUri("gts2server://ts.example.org:10001?port=5&nickname=Bob&password=secret"),
        )
        assertEquals(10002, parseGts2ServerUri("gts2server://ts.example.org?port=10002")?.port)
        assertNull(parseGts2ServerUri("https://ts.example.org"))
    }

    @Test
    fun serverConfigTakesThePortWrittenInTheHostAndNamesTheFirstInvalidField() {
        // normalized() moves the port out of the host, marks it explicit and trims the nickname.
        val config = ServerConfig(host = " ts.example.org:10003 ", nickname = "  Bob  ").normalized()
        assertEquals(Triple("ts.example.org", 10003, "Bob"), Triple(config.host, config.port, config.nickname))
        assertEquals(true, config.explicitPort)
        assertNull(config.validationError())
        // validationError reports the first bad field: a blank host, port 70000, then the nickname
        // " Bo ".
        assertEquals("host", ServerConfig(host = " ", nickname = "Bob").validationError())
        assertEquals("port", ServerConfig(host = "h", port = 70000, nickname = "Bob").validationError())
        assertEquals("nickname", ServerConfig(host = "h", nickname = " Bo ").validationError())
    }

    @Test
    fun proxyIsUsedOnlyWithAHostAndAValidPort() {
        // Proxy host and username are trimmed, and the password defaults to empty.
        val config = ServerConfig(host = "h", nickname = "Bob", proxyHost = " 127.0.0.1 ", proxyPort = 1080, proxyUsername = " u ")
        assertEquals(Socks5Config("127.0.0.1", 1080, "u", ""), config.proxyConfig())
        // A port of 0 or a blank host yields no proxy at all.
        assertNull(config.copy(proxyPort = 0).proxyConfig())
        assertNull(config.copy(proxyHost = "").proxyConfig())
    }

    /** Many proxies answer UDP ASSOCIATE with 0.0.0.0; the relay is then at the proxy's own address (here 127.0.0.2). */
    @Test
    fun udpRelayAnsweredAsTheUnspecifiedAddressIsReachedAtTheProxy() {
        val proxy = InetAddress.getByName("127.0.0.2")
        ServerSocket(0, 1, proxy).use { control ->
            DatagramSocket(0, proxy).use { udp ->
                thread {
                    control.accept().use { socket ->
                        val input = DataInputStream(socket.getInputStream())
                        // Reads the client's 3-byte greeting and accepts it without
                        // authentication.
                        input.readFully(ByteArray(3))
                        socket.getOutputStream().write(byteArrayOf(5, 0))
                        input.readFully(ByteArray(10))
                        socket.getOutputStream().write(byteArrayOf(5, 0, 0, 1, 0, 0, 0, 0, (udp.localPort shr 8).toByte(), udp.localPort.toByte()))
                        // Blocks until the client closes, keeping the association alive while the
                        // datagram is sent.
                        input.read()
                    }
                }
                Socks5UdpRelay.open(Socks5Config(proxy.hostAddress, control.localPort), InetSocketAddress(InetAddress.getLoopbackAddress(), 9987)).use {
                    it.send("hi".toByteArray())
                    // Bounds the wait at 5 s, so the test fails rather than hangs.
                    udp.soTimeout = 5_000
                    val packet = DatagramPacket(ByteArray(64), 64)
                    udp.receive(packet)
                    // unwrapUdp strips the SOCKS5 UDP header and leaves only the payload.
                    assertEquals("hi", String(Socks5UdpRelay.unwrapUdp(packet.data, packet.length)))
                }
            }
        }
    }
}
