// Stand-in for the ts3j library's Command: written from the app's callers (GtsTeamspeakClientSocket:
// executeCommand, build) and the missing Ts3jSessionClient (toMap); builds TS3 command text with TS3 escaping.
package com.github.manevolent.ts3j.command;

import com.github.manevolent.ts3j.command.parameter.CommandParameter;
import com.github.manevolent.ts3j.protocol.ProtocolRole;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class Command {
    private final String name;
    private final ProtocolRole role;
    private final List<CommandParameter> parameters = new ArrayList<>();

    protected Command(String name, ProtocolRole role) {
        this.name = name;
        this.role = role;
    }

    public String getName() { return name; }

    public ProtocolRole getRole() { return role; }

    /** The live parameter list (the sanitizer removes from it). */
    public List<CommandParameter> getParameters() { return parameters; }

    public void add(CommandParameter parameter) { parameters.add(parameter); }

    /** Wire text: `name k=v k=v`, keys and values TS3-escaped. */
    public String build() {
        StringBuilder text = new StringBuilder(name == null ? "" : name);
        for (CommandParameter p : parameters) {
            if (text.length() > 0) text.append(' ');
            text.append(escape(p.getName()));
            if (p.getValue() != null) text.append('=').append(escape(p.getValue()));
        }
        return text.toString();
    }

    public Map<String, String> toMap() {
        Map<String, String> map = new LinkedHashMap<>();
        for (CommandParameter p : parameters) map.put(p.getName(), p.getValue() == null ? "" : p.getValue());
        return map;
    }

    private static String escape(String s) {
        StringBuilder out = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '\\': out.append("\\\\"); break;
                case '/': out.append("\\/"); break;
                case ' ': out.append("\\s"); break;
                case '|': out.append("\\p"); break;
                case '\u0007': out.append("\\a"); break;
                case '\b': out.append("\\b"); break;
                case '\f': out.append("\\f"); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                case '\t': out.append("\\t"); break;
                case '\u000b': out.append("\\v"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }
}
