// Stand-in for the ts3j library's CommandProcessException: written from the app's callers (ConnectionFailure);
// thrown by connect() when the server refuses clientinit, with the server's message (cause: the CommandException).
package com.github.manevolent.ts3j.command;

public class CommandProcessException extends Exception {
    public CommandProcessException(String message, Throwable cause) {
        super(message, cause);
    }
}
