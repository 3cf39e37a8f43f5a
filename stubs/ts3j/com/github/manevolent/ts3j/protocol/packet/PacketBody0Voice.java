// Stand-in for the ts3j library's PacketBody0Voice: written from what the missing Ts3jSessionClient needs (voice in
// through setVoiceHandler). Wire: client->server [codec u8][data]; server->client [sender clid u16][codec u8][data].
// An empty data array marks the end of a talk spurt.
package com.github.manevolent.ts3j.protocol.packet;

public class PacketBody0Voice extends PacketBody {
    private final int clientId;
    private final int codec;
    private final byte[] codecData;

    public PacketBody0Voice(int clientId, int codec, byte[] codecData) {
        this.clientId = clientId;
        this.codec = codec;
        this.codecData = codecData;
    }

    /** Sender's clid (incoming packets). */
    public int getClientId() { return clientId; }

    public int getCodec() { return codec; }

    public byte[] getCodecData() { return codecData; }

    @Override public int getType() { return 0; }

    @Override public byte[] toBytes() {
        byte[] out = new byte[1 + codecData.length];
        out[0] = (byte) codec;
        System.arraycopy(codecData, 0, out, 1, codecData.length);
        return out;
    }
}
