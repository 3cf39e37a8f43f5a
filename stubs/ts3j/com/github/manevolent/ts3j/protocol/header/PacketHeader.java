// Stand-in for the ts3j library's PacketHeader: written from the app's caller (Ts3NetworkPacketParser reads it by
// reflection). No TS3 crypto: both ends are stand-ins, so the header is 6 plain big-endian bytes:
// type (0 voice, 1 whisper, 2 command, 4 ping, 5 pong, 6 ack), flags (1 = no ack wanted), packet id (u16), client id (u16).
package com.github.manevolent.ts3j.protocol.header;

import java.nio.ByteBuffer;

public class PacketHeader {
    public static final int SIZE = 6;
    private int type;
    private int flags;
    private int packetId;
    private int clientId;

    public PacketHeader() {}

    public void read(ByteBuffer buffer) {
        type = buffer.get() & 0xFF;
        flags = buffer.get() & 0xFF;
        packetId = buffer.getShort() & 0xFFFF;
        clientId = buffer.getShort() & 0xFFFF;
    }

    public void write(ByteBuffer buffer) {
        buffer.put((byte) type).put((byte) flags).putShort((short) packetId).putShort((short) clientId);
    }

    public int getType() { return type; }
    public void setType(int type) { this.type = type; }
    public int getFlags() { return flags; }
    public void setFlags(int flags) { this.flags = flags; }
    public int getPacketId() { return packetId; }
    public void setPacketId(int packetId) { this.packetId = packetId; }
    public int getClientId() { return clientId; }
    public void setClientId(int clientId) { this.clientId = clientId; }
}
