// Stand-in for the ts3j library's SocketRole: written from the app's caller (Ts3NetworkPacketParser:
// socket.role.in.headerClass); a client socket receives packets sent in the server role.
package com.github.manevolent.ts3j.protocol;

public enum SocketRole {
    CLIENT(ProtocolRole.SERVER);

    private final ProtocolRole in;

    SocketRole(ProtocolRole in) {
        this.in = in;
    }

    public ProtocolRole getIn() {
        return in;
    }
}
