// Stand-in for the ts3j library's CommandSingleParameter: written from the app's callers
// (ClientMoveCommand, ClientModerationCommand): one key=value pair of a command.
package com.github.manevolent.ts3j.command.parameter;

public class CommandSingleParameter extends CommandParameter {
    private final String name;
    private final String value;

    public CommandSingleParameter(String name, String value) {
        this.name = name;
        this.value = value;
    }

    @Override public String getName() { return name; }

    @Override public String getValue() { return value; }
}
