// Stand-in for a music bot on a TS3 voice server (stubs/server): a client of VirtualServer without a connection of its
// own. It plays (in name only) a playlist from its data line and takes the private text commands a client sends it
// (info, play, pause, stop, next, previous, volume N, play/yt URL); each is answered with its state after the command.
package stubs.ts3server;

import static stubs.ts3server.Wire.kv;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class MusicBot {
    static final int STOPPED = 0, PLAYING = 1, PAUSED = 2;

    private final int botId;
    private final VirtualServer.Client client;
    private final List<Map<String, String>> songs = new ArrayList<>();
    private int current, state, volume;

    /** [rows]: the data line's rows, one song each (song_title, song_url, song_length in seconds); the first has bot_volume. */
    MusicBot(int botId, VirtualServer.Client client, List<Map<String, String>> rows) {
        this.botId = botId;
        this.client = client;
        for (Map<String, String> row : rows) {
            if (row.containsKey("song_url")) add(row.getOrDefault("song_title", ""), row.get("song_url"), row.getOrDefault("song_length", "0"));
        }
        volume = Math.max(0, Math.min(100, Integer.parseInt(rows.get(0).getOrDefault("bot_volume", "50"))));
        state = songs.isEmpty() ? STOPPED : PLAYING;
    }

    /** Applies one command; its state after it, or null when the text is no command. */
    Map<String, String> command(String text) {
        String[] words = text.trim().split("\\s+", 2);
        String arg = words.length > 1 ? words[1].trim() : "";
        switch (words[0].toLowerCase(Locale.ROOT)) {
            case "info": break;
            case "yt":
                if (arg.isEmpty()) return null;
                // fall through: a URL to play
            case "play":
                if (!arg.isEmpty()) {
                    add("", arg, "0");
                    current = songs.size() - 1;
                }
                state = songs.isEmpty() ? STOPPED : PLAYING;
                break;
            case "pause": if (state == PLAYING) state = PAUSED; break;
            case "stop": state = STOPPED; break;
            case "next": skip(1); break;
            case "previous": skip(-1); break;
            case "volume":
                try {
                    volume = Math.max(0, Math.min(100, Integer.parseInt(arg)));
                } catch (NumberFormatException e) {
                    return null;
                }
                break;
            default: return null;
        }
        Map<String, String> row = kv("bot_id", botId, "clid", client.clid, "bot_name", client.props.get("client_nickname"),
            "bot_player_state", state, "bot_volume", volume);
        if (!songs.isEmpty()) row.putAll(songs.get(current));
        return row;
    }

    private void add(String title, String url, String lengthSeconds) {
        songs.add(kv("song_id", songs.size() + 1, "song_title", title, "song_url", url, "song_length", lengthSeconds));
    }

    private void skip(int by) {
        if (songs.isEmpty()) return;
        current = Math.floorMod(current + by, songs.size());
        state = PLAYING;
    }
}
