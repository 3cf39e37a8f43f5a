// Stand-in for the ts3j library's PacketBody1VoiceWhisper: written from the app's caller (WhisperTargetBuilder)
// and what the missing Ts3jSessionClient needs (whisper target setter, setWhisperHandler).
// Wire client->server: [codec u8][kind u8] then kind 0: [n channels u8][n clients u8][channel ids u64..][clids u16..]
// or kind 1: [GroupWhisperType u8][GroupWhisperTarget u8][target id u64]; then [data].
// Wire server->client (incoming whisper): [sender clid u16][codec u8][data].
package com.github.manevolent.ts3j.protocol.packet;

import com.github.manevolent.ts3j.enums.GroupWhisperTarget;
import com.github.manevolent.ts3j.enums.GroupWhisperType;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

public class PacketBody1VoiceWhisper extends PacketBody {
    private final WhisperTarget target;
    private final int clientId;
    private final int codec;
    private final byte[] codecData;

    /** Outgoing whisper. */
    public PacketBody1VoiceWhisper(WhisperTarget target, int codec, byte[] codecData) {
        this(target, 0, codec, codecData);
    }

    /** Incoming whisper from clid. */
    public PacketBody1VoiceWhisper(int clientId, int codec, byte[] codecData) {
        this(null, clientId, codec, codecData);
    }

    private PacketBody1VoiceWhisper(WhisperTarget target, int clientId, int codec, byte[] codecData) {
        this.target = target;
        this.clientId = clientId;
        this.codec = codec;
        this.codecData = codecData;
    }

    public static WhisperTarget createClient(int clientId) {
        WhisperTargetMultiple t = new WhisperTargetMultiple();
        t.setClientIds(new int[] {clientId});
        return t;
    }

    public static WhisperTarget createChannel(int channelId) {
        WhisperTargetMultiple t = new WhisperTargetMultiple();
        t.setChannelIds(new int[] {channelId});
        return t;
    }

    /** Everyone on the server: group whisper ALL_CLIENTS in ALL_CHANNELS. */
    public static WhisperTarget createServer() {
        return new WhisperTargetGroup();
    }

    public int getClientId() { return clientId; }

    public int getCodec() { return codec; }

    public byte[] getCodecData() { return codecData; }

    @Override public int getType() { return 1; }

    /**
     * Unlike a TS3 whisper body, this one has no voice packet id before the codec byte, and
     * target.write picks the list or group layout with its own kind byte rather than a header
     * flag.
     */
    @Override public byte[] toBytes() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(codec);
            target.write(out);
            out.write(codecData);
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public abstract static class WhisperTarget {
        WhisperTarget() {}

        abstract void write(DataOutputStream out) throws IOException;
    }

    public static class WhisperTargetMultiple extends WhisperTarget {
        private int[] clientIds = new int[0];
        private int[] channelIds = new int[0];

        public int[] getClientIds() { return clientIds; }
        public void setClientIds(int[] clientIds) { this.clientIds = clientIds; }
        public int[] getChannelIds() { return channelIds; }
        public void setChannelIds(int[] channelIds) { this.channelIds = channelIds; }

        @Override void write(DataOutputStream out) throws IOException {
            out.writeByte(0);
            out.writeByte(channelIds.length);
            out.writeByte(clientIds.length);
            for (int id : channelIds) out.writeLong(id);
            for (int id : clientIds) out.writeShort(id);
        }
    }

    public static class WhisperTargetGroup extends WhisperTarget {
        private GroupWhisperTarget whisperTarget = GroupWhisperTarget.ALL_CHANNELS;
        private GroupWhisperType whisperType = GroupWhisperType.ALL_CLIENTS;
        private long targetId;

        public GroupWhisperTarget getWhisperTarget() { return whisperTarget; }
        public void setWhisperTarget(GroupWhisperTarget whisperTarget) { this.whisperTarget = whisperTarget; }
        public GroupWhisperType getWhisperType() { return whisperType; }
        public void setWhisperType(GroupWhisperType whisperType) { this.whisperType = whisperType; }
        public long getTargetId() { return targetId; }
        public void setTargetId(long targetId) { this.targetId = targetId; }

        @Override void write(DataOutputStream out) throws IOException {
            out.writeByte(1);
            out.writeByte(whisperType.ordinal());
            out.writeByte(whisperTarget.ordinal());
            out.writeLong(targetId);
        }
    }
}
