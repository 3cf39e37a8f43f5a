/*
 * Builds a NetworkPacket from a received UDP datagram. It reflectively creates the header type
 * that the socket's role expects for incoming packets, then reads that header from a big-endian
 * buffer over the datagram bytes.
 */
package io.github.belnenor.protocol

import com.github.manevolent.ts3j.protocol.NetworkPacket
import com.github.manevolent.ts3j.protocol.header.PacketHeader
import com.github.manevolent.ts3j.protocol.socket.client.AbstractTeamspeakClientSocket
import java.lang.reflect.InvocationTargetException
import java.net.DatagramPacket
import java.nio.ByteBuffer
import java.nio.ByteOrder

object Ts3NetworkPacketParser {

    @Throws(
        IllegalAccessException::class,
        InstantiationException::class,
        NoSuchMethodException::class,
        InvocationTargetException::class,
    )
    fun parse(socket: AbstractTeamspeakClientSocket, datagram: DatagramPacket): NetworkPacket {
        val headerClass = socket.role.`in`.headerClass
        // Needs a no-argument constructor on the header class; reflection failures propagate as
        // the declared exceptions.
        val header = headerClass.getDeclaredConstructor().newInstance() as PacketHeader
        // The buffer shares the datagram's array, bounded to offset through offset plus length, so
        // only the received bytes are read.
        val buffer = ByteBuffer.wrap(datagram.data, datagram.offset, datagram.length)
        buffer.order(ByteOrder.BIG_ENDIAN)
        header.read(buffer)
        return NetworkPacket(datagram, header, buffer)
    }
}
