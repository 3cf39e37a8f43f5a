// Stand-in for the ts3j library's PacketBody2Command: written from the app's caller (GtsTeamspeakClientSocket);
// the body is the command's TS3 text in UTF-8.
package com.github.manevolent.ts3j.protocol.packet;

import com.github.manevolent.ts3j.command.Command;
import com.github.manevolent.ts3j.protocol.ProtocolRole;
import java.nio.charset.StandardCharsets;

public class PacketBody2Command extends PacketBody {
    private final Command command;

    public PacketBody2Command(ProtocolRole role, Command command) {
        this.command = command;
    }

    @Override public int getType() { return 2; }

    @Override public byte[] toBytes() { return command.build().getBytes(StandardCharsets.UTF_8); }
}
