/*
 * Runs a TeamSpeak client socket that can send its UDP traffic through a SOCKS5 relay set by the
 * "connect.proxy.*" options, and passes outgoing commands through OutgoingCommandSanitizer.
 * connect resolves the address and opens the relay before calling the base connect. After that,
 * readNetworkPacket and writeNetworkPacket use the relay when one exists and fall back to the base
 * socket otherwise. close, disconnect and a failed connect all drop the relay, so the next connect
 * starts from scratch. Joining a channel goes through clientMove, which checks the built wire text
 * for the client id before the command is run.
 */
package io.github.belnenor.protocol

import com.github.manevolent.ts3j.command.Command
import com.github.manevolent.ts3j.command.OutgoingCommandSanitizer
import com.github.manevolent.ts3j.command.SingleCommand
import com.github.manevolent.ts3j.command.response.CommandResponse
import com.github.manevolent.ts3j.protocol.NetworkPacket
import com.github.manevolent.ts3j.protocol.ProtocolRole
import com.github.manevolent.ts3j.protocol.client.ClientConnectionState
import com.github.manevolent.ts3j.protocol.packet.PacketBody2Command
import com.github.manevolent.ts3j.protocol.socket.client.LocalTeamspeakClientSocket
import java.io.EOFException
import java.io.IOException
import java.net.DatagramPacket
import java.net.InetSocketAddress
import java.net.SocketException
import java.net.SocketTimeoutException

/** GTS [LocalTeamspeakClientSocket] with optional SOCKS5 UDP relay. */
internal class GtsTeamspeakClientSocket : LocalTeamspeakClientSocket() {
    /**
     * Null when no proxy is configured or the socket is not connected; every read and write checks
     * it to choose between the relay and the base socket.
     */
    private var socksRelay: Socks5UdpRelay? = null

    override fun connect(remote: InetSocketAddress, password: String?, timeout: Long) {
        val resolved = if (remote.isUnresolved) {
            resolveServerAddress(remote.hostString ?: "", remote.port)
        } else {
            remote
        }
        // A relay left by an earlier connect is closed before it is replaced, so reconnecting does
        // not keep two relays open.
        socksRelay?.close()
        // No proxy config means no relay; an error while opening the relay is wrapped in an
        // IOException that keeps the cause.
        socksRelay = readProxyConfig()?.let { config ->
            runCatching { Socks5UdpRelay.open(config, resolved) }
                .getOrElse { error ->
                    throw IOException("SOCKS5 proxy failed: ${error.message}", error)
                }
        }
        // If the base connect throws, the relay is closed and cleared so later reads and writes do
        // not use it, and the original error is rethrown unchanged.
        try {
            super.connect(resolved, password, timeout)
        } catch (error: Throwable) {
            socksRelay?.close()
            socksRelay = null
            throw error
        }
    }

    override fun readNetworkPacket(timeout: Int): NetworkPacket {
        val relay = socksRelay ?: return super.readNetworkPacket(timeout)
        val remote = remoteSocketAddress ?: throw IOException("disconnected")
        if (state == ClientConnectionState.DISCONNECTED) throw IOException("disconnected")
        return try {
            val bytes = relay.receive(timeout)
            // The relayed payload is wrapped with the server as its address, so the parser treats
            // it like a packet read straight from the server.
            val datagram = DatagramPacket(bytes, bytes.size, remote.address, remote.port)
            Ts3NetworkPacketParser.parse(this, datagram)
        } catch (error: SocketTimeoutException) {
            throw error
        } catch (error: SocketException) {
            // isClosed treats the socket as closed when reading localSocketAddress throws.
            if (isClosed()) throw EOFException() else throw error
        }
    }

    override fun writeNetworkPacket(packet: NetworkPacket) {
        val relay = socksRelay
        if (relay == null) {
            super.writeNetworkPacket(packet)
            return
        }
        if (state == ClientConnectionState.DISCONNECTED) {
            throw IllegalStateException("DISCONNECTED")
        }
        val datagram = packet.datagram
        // Only the used part of the datagram buffer, from offset for length bytes, is copied,
        // because the backing array can be larger.
        val bytes = ByteArray(datagram.length)
        System.arraycopy(datagram.data, datagram.offset, bytes, 0, datagram.length)
        relay.send(bytes)
    }

    override fun close() {
        socksRelay?.close()
        socksRelay = null
        super.close()
    }

    override fun executeCommand(command: Command): CommandResponse<Iterable<SingleCommand>> {
        OutgoingCommandSanitizer.sanitizeCommand(command)
        return super.executeCommand(command)
    }

    /**
     * The clientdisconnect command is sent only while CONNECTED and without waiting for an ack;
     * any error is swallowed, and the state and relay are reset in every case.
     */
    override fun disconnect(reason: String?) {
        try {
            if (state == ClientConnectionState.CONNECTED) {
                val command = buildClientDisconnectCommand(reason)
                OutgoingCommandSanitizer.sanitizeCommand(command)
                writePacketWithoutAck(PacketBody2Command(ProtocolRole.CLIENT, command))
            }
        } catch (_: Exception) {
            // Ignored; the state and relay are reset below.
        } finally {
            runCatching { state = ClientConnectionState.DISCONNECTED }
            socksRelay?.close()
            socksRelay = null
        }
    }

    /** Sends `channelsubscribeall` immediately. */
    fun subscribeAllImmediate() {
        val cmd = SingleCommand("channelsubscribeall", ProtocolRole.CLIENT)
        OutgoingCommandSanitizer.sanitizeCommand(cmd)
        // Written as a packet directly rather than through executeCommand, so no response is
        // awaited.
        writePacket(PacketBody2Command(ProtocolRole.CLIENT, cmd))
    }

    override fun clientMove(clientId: Int, channelId: Int, password: String?) {
        // Uses an explicit positive id, else the own id if positive, else 0. Example:
        // clientMove(0, 5, null) with own id 12 gives 12, and the wire must contain "clid=12";
        // with no own id it gives 0, and the wire must not contain "clid" in any case, or check
        // throws IllegalStateException.
        val targetClid = clientId.takeIf { it > 0 }
            ?: getClientId()?.takeIf { it > 0 }
            ?: 0
        val command = buildClientMoveCommand(channelId, password.orEmpty(), targetClid)
        OutgoingCommandSanitizer.sanitizeCommand(command)
        val wire = command.build()
        if (targetClid > 0) {
            check(wire.contains("clid=$targetClid")) {
                "clientmove must keep numeric own clid (got $wire)"
            }
        } else {
            check(!wire.contains("clid", ignoreCase = true)) {
                "clientmove must not mention invalid clid (got $wire)"
            }
        }
        // The wire text is logged to both the diagnostic log and stderr before the command is
        // sent.
        ConnectionDiagnosticLog.append("gts clientmove wire=$wire")
        System.err.println("TS3_DIAG: gts clientmove wire=$wire")
        executeCommand(command).complete()
    }

    /** Joins a channel with a single clientmove for the own client. */
    override fun joinChannel(channelId: Int, password: String?) {
        // Passing 0 makes clientMove fall back to the own client id.
        clientMove(0, channelId, password)
    }

    private fun readProxyConfig(): Socks5Config? {
        val host = getOption("connect.proxy.host", String::class.java)?.trim().orEmpty()
        val port = getOption("connect.proxy.port", Int::class.javaObjectType) ?: 0
        // A proxy is used only with a non-blank host and a port from 1 to 65535; a missing port
        // reads as 0, so no proxy is used. A missing username or password becomes empty.
        if (host.isBlank() || port !in 1..65535) return null
        return Socks5Config(
            host = host,
            port = port,
            username = getOption("connect.proxy.username", String::class.java).orEmpty(),
            password = getOption("connect.proxy.password", String::class.java).orEmpty(),
        )
    }

    private fun isClosed(): Boolean = runCatching { localSocketAddress }.isFailure
}
