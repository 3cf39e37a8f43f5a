/*
 * Carries UDP datagrams to one target through a SOCKS5 proxy. open connects over TCP, negotiates
 * no-auth or username/password, sends UDP ASSOCIATE and reads the relay address, then pairs that
 * still-open TCP connection with a new local UDP socket. send wraps each payload in the SOCKS5 UDP
 * header naming the target and sends it to the relay, and receive waits for one datagram and
 * strips that header. wrapUdp and unwrapUdp only transform bytes and touch no socket.
 */
package io.github.belnenor.protocol

import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket

/**
 * Instances come only from open, after the handshake has succeeded; the relay then owns both
 * sockets, and close releases them.
 */
class Socks5UdpRelay private constructor(
    /** The UDP association lasts as long as this TCP control connection (RFC 1928). */
    private val controlSocket: Socket,
    private val udpSocket: DatagramSocket,
    private val relayEndpoint: InetSocketAddress,
    private val targetEndpoint: InetSocketAddress,
) : AutoCloseable {

    fun send(payload: ByteArray) {
        // An empty payload sends nothing, so no header-only datagram reaches the relay.
        if (payload.isEmpty()) return
        val packet = wrapUdp(payload, targetEndpoint)
        udpSocket.send(DatagramPacket(packet, packet.size, relayEndpoint.address, relayEndpoint.port))
    }

    fun receive(timeoutMs: Int): ByteArray {
        // DatagramSocket treats 0 as waiting forever, so 0 or a negative value becomes 1 ms; on
        // expiry receive throws SocketTimeoutException.
        udpSocket.soTimeout = timeoutMs.coerceAtLeast(1)
        val buffer = ByteArray(MAX_DATAGRAM_BYTES)
        val packet = DatagramPacket(buffer, buffer.size)
        udpSocket.receive(packet)
        return unwrapUdp(packet.data, packet.length)
    }

    /**
     * Each close runs in its own runCatching, so a failure closing the UDP socket still lets the
     * control socket close, and both errors are swallowed.
     */
    override fun close() {
        runCatching { udpSocket.close() }
        runCatching { controlSocket.close() }
    }

    companion object {
        private const val CONNECT_TIMEOUT_MS = 12_000
        private const val MAX_DATAGRAM_BYTES = 65_535
        private const val SOCKS_VERSION: Byte = 0x05
        private const val AUTH_NONE: Byte = 0x00
        private const val AUTH_USER_PASS: Byte = 0x02
        private const val CMD_UDP_ASSOCIATE: Byte = 0x03
        private const val ATYP_IPV4: Byte = 0x01
        private const val ATYP_DOMAIN: Byte = 0x03
        private const val ATYP_IPV6: Byte = 0x04

        /** Negotiates a UDP association over TCP with the proxy and returns a relay for [target]. */
        fun open(config: Socks5Config, target: InetSocketAddress): Socks5UdpRelay {
            val proxy = config.normalized()
            require(proxy.isValid()) { "Invalid SOCKS5 proxy configuration" }
            // An unresolved target is resolved here once, so every later send carries an IPv4 or
            // IPv6 header rather than a domain name.
            val resolvedTarget = if (target.isUnresolved) {
                InetSocketAddress(InetAddress.getByName(target.hostString), target.port)
            } else {
                target
            }

            val tcp = Socket()
            tcp.connect(InetSocketAddress(proxy.host, proxy.port), CONNECT_TIMEOUT_MS)
            // This read timeout bounds each handshake read below and stays set on the control
            // socket afterwards.
            tcp.soTimeout = CONNECT_TIMEOUT_MS
            try {
                val out = tcp.getOutputStream()
                val input = tcp.getInputStream()
                negotiateAuth(out, input, proxy)
                val bound = requestUdpAssociate(out, input)
                // A proxy that answers the unspecified address (0.0.0.0 or ::) relays at its own address.
                val relayEndpoint = if (bound.address?.isAnyLocalAddress == true) InetSocketAddress(tcp.inetAddress, bound.port) else bound
                // The local UDP socket binds to an ephemeral port, and send addresses every
                // datagram to the relay endpoint.
                return Socks5UdpRelay(
                    controlSocket = tcp,
                    udpSocket = DatagramSocket(),
                    relayEndpoint = relayEndpoint,
                    targetEndpoint = resolvedTarget,
                )
            } catch (e: Throwable) {
                // On any failure, including one from creating the UDP socket, the TCP connection
                // is closed before rethrowing so it does not leak.
                tcp.close()
                throw e
            }
        }

        /**
         * With a non-blank username it offers both no-auth and username/password; otherwise it
         * offers only no-auth, so a proxy that picks username/password then fails with an
         * IOException.
         */
        private fun negotiateAuth(out: OutputStream, input: InputStream, proxy: Socks5Config) {
            val hasAuth = proxy.username.isNotBlank()
            if (hasAuth) {
                out.write(byteArrayOf(SOCKS_VERSION, 2, AUTH_NONE, AUTH_USER_PASS))
            } else {
                out.write(byteArrayOf(SOCKS_VERSION, 1, AUTH_NONE))
            }
            out.flush()

            val method = readExact(input, 2)
            if (method[0] != SOCKS_VERSION) throw IOException("Unsupported SOCKS version")
            when (method[1]) {
                AUTH_NONE -> Unit
                AUTH_USER_PASS -> {
                    if (!hasAuth) throw IOException("SOCKS5 proxy requires authentication")
                    val user = proxy.username.toByteArray(Charsets.UTF_8)
                    val pass = proxy.password.toByteArray(Charsets.UTF_8)
                    // Each length goes into a single byte, hence the 255-byte cap measured on the
                    // UTF-8 encoding.
                    if (user.size > 255 || pass.size > 255) throw IOException("SOCKS5 credentials too long")
                    // Layout is version 1, user length, user, password length, password; user "ab"
                    // and password "xyz" give 8 bytes: 1, 2, a, b, 3, x, y, z.
                    val auth = ByteArray(3 + user.size + pass.size)
                    auth[0] = 0x01
                    auth[1] = user.size.toByte()
                    System.arraycopy(user, 0, auth, 2, user.size)
                    auth[2 + user.size] = pass.size.toByte()
                    System.arraycopy(pass, 0, auth, 3 + user.size, pass.size)
                    out.write(auth)
                    out.flush()
                    val authResp = readExact(input, 2)
                    if (authResp[1].toInt() != 0) throw IOException("SOCKS5 authentication failed")
                }
                else -> throw IOException("SOCKS5 proxy rejected all auth methods")
            }
        }

        private fun requestUdpAssociate(out: OutputStream, input: InputStream): InetSocketAddress {
            out.write(byteArrayOf(SOCKS_VERSION, CMD_UDP_ASSOCIATE, 0x00, ATYP_IPV4, 0, 0, 0, 0, 0, 0))
            out.flush()
            val header = readExact(input, 4)
            if (header[1].toInt() != 0) {
                // The reply code is masked to 0..255 so that codes above 127 do not show as
                // negative numbers.
                throw IOException("SOCKS5 UDP associate failed (${header[1].toInt() and 0xFF})")
            }
            return readBoundAddress(input, header[3])
        }

        private fun readBoundAddress(input: InputStream, atyp: Byte): InetSocketAddress = when (atyp) {
            ATYP_IPV4 -> {
                val address = InetAddress.getByAddress(readExact(input, 4))
                InetSocketAddress(address, readPort(input))
            }
            ATYP_IPV6 -> {
                val address = InetAddress.getByAddress(readExact(input, 16))
                InetSocketAddress(address, readPort(input))
            }
            ATYP_DOMAIN -> {
                // The domain form begins with a one-byte length, read unsigned, so it ranges from
                // 0 to 255.
                val len = readExact(input, 1)[0].toInt() and 0xFF
                val host = String(readExact(input, len), Charsets.US_ASCII)
                InetSocketAddress(host, readPort(input))
            }
            else -> throw IOException("Unsupported SOCKS5 address type")
        }

        private fun readPort(input: InputStream): Int {
            val port = readExact(input, 2)
            // Big-endian: bytes 0x1F, 0x90 give 8080.
            return ((port[0].toInt() and 0xFF) shl 8) or (port[1].toInt() and 0xFF)
        }

        /**
         * Loops because a single read may return fewer bytes than asked for; a count of 0 returns
         * an empty array without reading.
         */
        private fun readExact(input: InputStream, count: Int): ByteArray {
            val buffer = ByteArray(count)
            var offset = 0
            while (offset < count) {
                val read = input.read(buffer, offset, count - offset)
                if (read < 0) throw EOFException("SOCKS5 stream closed")
                offset += read
            }
            return buffer
        }

        /**
         * Output is three zero bytes (reserved and fragment 0), the target header, then the
         * payload; 5 bytes to an IPv4 target on port 443 give 3 + 7 + 5 = 15 bytes, the port
         * encoded as 0x01, 0xBB.
         */
        internal fun wrapUdp(payload: ByteArray, target: InetSocketAddress): ByteArray {
            val header = encodeTargetHeader(target)
            val out = ByteArray(3 + header.size + payload.size)
            out[0] = 0x00
            out[1] = 0x00
            out[2] = 0x00
            System.arraycopy(header, 0, out, 3, header.size)
            System.arraycopy(payload, 0, out, 3 + header.size, payload.size)
            return out
        }

        internal fun unwrapUdp(data: ByteArray, length: Int): ByteArray {
            // 10 bytes is the smallest valid datagram: 3 leading bytes plus a 7-byte IPv4 header
            // with no payload.
            if (length < 10) throw IOException("SOCKS5 UDP response too short")
            if (data[0].toInt() != 0 || data[1].toInt() != 0) {
                throw IOException("SOCKS5 UDP fragment not supported")
            }
            val atyp = data[3]
            // The address header starts at index 3, so for IPv4 the payload starts at 3 + 7 = 10,
            // and for a domain of length 11 it starts at 3 + 15 = 18.
            val payloadOffset = 3 + targetHeaderLength(atyp, data, 4, length)
            // Only the domain form can get past the 10-byte minimum yet still run past the end of
            // the datagram, for example a 10-byte datagram with a domain length of 200.
            if (payloadOffset > length) throw IOException("SOCKS5 UDP header truncated")
            // The copy leaves the caller a payload-only array, so the large receive buffer is not
            // kept.
            return data.copyOfRange(payloadOffset, length)
        }

        private fun encodeTargetHeader(target: InetSocketAddress): ByteArray {
            val port = target.port
            val hi = ((port shr 8) and 0xFF).toByte()
            val lo = (port and 0xFF).toByte()
            val address = target.address
            if (address is Inet4Address) {
                return byteArrayOf(ATYP_IPV4, address.address[0], address.address[1], address.address[2], address.address[3], hi, lo)
            }
            // Any 16-byte address is written as IPv6; IPv4 addresses were handled just above.
            if (address != null && address.address.size == 16) {
                val raw = address.address
                val out = ByteArray(1 + raw.size + 2)
                out[0] = ATYP_IPV6
                System.arraycopy(raw, 0, out, 1, raw.size)
                out[out.size - 2] = hi
                out[out.size - 1] = lo
                return out
            }
            // Reached only when the address is null or neither 4 nor 16 bytes, as with an
            // unresolved target.
            val host = target.hostString?.trim().orEmpty()
            if (host.isBlank()) throw IOException("SOCKS5 target address unresolved")
            val domain = host.toByteArray(Charsets.US_ASCII)
            if (domain.size > 255) throw IOException("SOCKS5 domain name too long")
            val out = ByteArray(2 + domain.size + 2)
            out[0] = ATYP_DOMAIN
            out[1] = domain.size.toByte()
            System.arraycopy(domain, 0, out, 2, domain.size)
            out[out.size - 2] = hi
            out[out.size - 1] = lo
            return out
        }

        /**
         * Fixed sizes for IP forms; for a domain, the length byte at offset is read, so length 11
         * gives 1 + 1 + 11 + 2 = 15.
         */
        private fun targetHeaderLength(atyp: Byte, data: ByteArray, offset: Int, length: Int): Int = when (atyp) {
            ATYP_IPV4 -> 1 + 4 + 2
            ATYP_IPV6 -> 1 + 16 + 2
            ATYP_DOMAIN -> {
                if (offset >= length) throw IOException("SOCKS5 domain header truncated")
                val len = data[offset].toInt() and 0xFF
                1 + 1 + len + 2
            }
            else -> throw IOException("Unsupported SOCKS5 address type")
        }
    }
}
