// Stand-in for the ts3j library's CommandException: written from the app's callers (ConnectionFailure,
// Ts3SessionClient @Throws); a server reply `error id=N msg=...` with N != 0.
package com.github.manevolent.ts3j.command;

public class CommandException extends Exception {
    private final int errorId;

    public CommandException(String message, int errorId) {
        super(message);
        this.errorId = errorId;
    }

    public int getErrorId() { return errorId; }
}
