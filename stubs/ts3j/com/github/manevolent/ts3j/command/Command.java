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

    /** TS3 escaping of a name or value (\s \p \/ \\ \n ...); the stand-in server speaks it too. */
    public static String escape(String s) {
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

    public static String unescape(String s) {
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\' || i + 1 == s.length()) {
                out.append(c);
                continue;
            }
            char e = s.charAt(++i);
            switch (e) {
                case 's': out.append(' '); break;
                case 'p': out.append('|'); break;
                case 'a': out.append('\u0007'); break;
                case 'b': out.append('\b'); break;
                case 'f': out.append('\f'); break;
                case 'n': out.append('\n'); break;
                case 'r': out.append('\r'); break;
                case 't': out.append('\t'); break;
                case 'v': out.append('\u000b'); break;
                default: out.append(e); // \\ and \/
            }
        }
        return out.toString();
    }
}
