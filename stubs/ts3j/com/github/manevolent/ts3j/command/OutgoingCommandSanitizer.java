// Stand-in for the ts3j library's OutgoingCommandSanitizer (project fork): written from the app's callers
// (GtsTeamspeakClientSocket) and its own isValidOutgoingClid (ClientMoveCommand.kt): a clid parameter that is not
// a plain positive decimal int is dropped before sending.
package com.github.manevolent.ts3j.command;

public final class OutgoingCommandSanitizer {
    private OutgoingCommandSanitizer() {}

    public static void sanitizeCommand(Command command) {
        command.getParameters().removeIf(p -> "clid".equalsIgnoreCase(p.getName()) && !isValidClid(p.getValue()));
    }

    private static boolean isValidClid(String raw) {
        String t = raw == null ? "" : raw.trim();
        if (t.isEmpty() || !t.chars().allMatch(Character::isDigit)) return false;
        try {
            return Integer.parseInt(t) > 0;
        } catch (NumberFormatException tooLong) {
            return false;
        }
    }
}
