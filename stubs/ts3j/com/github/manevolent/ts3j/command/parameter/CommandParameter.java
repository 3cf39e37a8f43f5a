// Stand-in for the ts3j library's CommandParameter: written from the app's callers (SingleCommand vararg).
package com.github.manevolent.ts3j.command.parameter;

public abstract class CommandParameter {
    public abstract String getName();

    public abstract String getValue();
}
