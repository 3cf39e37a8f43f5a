// Stand-in for the ts3j library's SingleCommand: written from the app's callers (ClientMoveCommand,
// ClientModerationCommand, GtsTeamspeakClientSocket); also one row of a command reply (toMap).
package com.github.manevolent.ts3j.command;

import com.github.manevolent.ts3j.command.parameter.CommandParameter;
import com.github.manevolent.ts3j.protocol.ProtocolRole;

public class SingleCommand extends Command {
    public SingleCommand(String name, ProtocolRole role, CommandParameter... parameters) {
        super(name, role);
        for (CommandParameter p : parameters) add(p);
    }
}
