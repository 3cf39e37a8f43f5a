// Stand-in for the ts3j library's ProtocolRole: written from the app's callers (SingleCommand builders,
// Ts3NetworkPacketParser); both roles use the one stand-in header class.
package com.github.manevolent.ts3j.protocol;

import com.github.manevolent.ts3j.protocol.header.PacketHeader;

public enum ProtocolRole {
    CLIENT, SERVER;

    public Class<? extends PacketHeader> getHeaderClass() {
        return PacketHeader.class;
    }
}
