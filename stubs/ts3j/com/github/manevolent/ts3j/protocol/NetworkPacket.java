// Stand-in for the ts3j library's NetworkPacket: written from the app's callers (Ts3NetworkPacketParser,
// GtsTeamspeakClientSocket); a datagram with its parsed header and a buffer positioned at the body.
package com.github.manevolent.ts3j.protocol;

import com.github.manevolent.ts3j.protocol.header.PacketHeader;
import java.net.DatagramPacket;
import java.nio.ByteBuffer;

public class NetworkPacket {
    private final DatagramPacket datagram;
    private final PacketHeader header;
    private final ByteBuffer buffer;

    public NetworkPacket(DatagramPacket datagram, PacketHeader header, ByteBuffer buffer) {
        this.datagram = datagram;
        this.header = header;
        this.buffer = buffer;
    }

    public DatagramPacket getDatagram() { return datagram; }

    public PacketHeader getHeader() { return header; }

    /** Positioned after the header: the remaining bytes are the body. */
    public ByteBuffer getBuffer() { return buffer; }
}
