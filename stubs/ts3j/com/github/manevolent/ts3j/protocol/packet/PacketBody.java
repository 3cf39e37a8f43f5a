// Stand-in for the ts3j library's PacketBody: written from the app's callers (writePacket(PacketBody),
// writePacketWithoutAck). A packet body as the stand-in protocol puts it after the 6-byte header.
package com.github.manevolent.ts3j.protocol.packet;

public abstract class PacketBody {
    /** Header type: 0 voice, 1 voice whisper, 2 command. */
    public abstract int getType();

    /** Body bytes as sent by a client. */
    public abstract byte[] toBytes();
}
