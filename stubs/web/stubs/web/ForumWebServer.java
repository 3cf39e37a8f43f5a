// Stand-in for the maker's forum web services (app/protocol ForumSession, ForumInboxApi, ForumBadgeApi,
// HosterControlApi, PublicGtsServerDirectory and the avatar / badge image URLs), behind HttpsProxyStandIn for the
// forum's hosts. It answers, from the accounts, conversations, badges and hosted servers it holds, changing them as
// the requests ask:
//   POST /?web-api/v1/login                 form username, password: auth-key, sign and the account's data
//   GET  /?web-api/v1/renew-data&auth-key=K fresh data for the key       GET /?web-api/v1/logout&... ends the key
//   POST /api/client.php                    JSON action: inbox|messages|conversations, conversation, reply, compose,
//                                           hosting_status, and start/stop/restart (the verb in the action's name)
//   GET  /messages[?id=N]                   the scraped inbox and conversation pages
//   GET  /hosting                           the hosting panel's server cards
//   POST /hosting                           form action (its verb), id | server_id | sid: start/stop/restart a held server
//   POST /api/badges.php                    JSON action sync | equip (badge_ids)
//   GET  weblist.greenteaspeak.de/api       the public server list: its own entries and every running hosted server
//   GET  /uploads/...                       avatar and badge images (PNG)
// The key is read from X-Forum-Auth or the auth_key cookie. The stand-in cannot sign: "sign" is random bytes, so the
// app's RSA check refuses the forum data.
package stubs.web;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;
import javax.net.ssl.SSLSocket;
import org.json.JSONArray;
import org.json.JSONObject;

public final class ForumWebServer extends HttpsProxyStandIn {
    static final List<String> HOSTS = List.of("forum-host.example", "community.example", "forum.example",
            "acmechat.example", "weblist.greenteaspeak.de");
    private static final long DAY = 86_400L;

    public static final class Message {
        public final String author, body;
        Message(String author, String body) { this.author = author; this.body = body; }
    }

    public static final class Conversation {
        public final String id, title, peer;
        public final List<Message> messages = Collections.synchronizedList(new ArrayList<>());
        public volatile boolean unread;
        Conversation(String id, String title, String peer) { this.id = id; this.title = title; this.peer = peer; }
    }

    public static final class Hosted {
        public final String id, name, host;
        public final int port, slots;
        public volatile boolean running;
        volatile long startedAt = System.currentTimeMillis() - 3 * 3_600_000L;
        Hosted(String id, String name, String host, int port, int slots, boolean running) {
            this.id = id; this.name = name; this.host = host; this.port = port; this.slots = slots; this.running = running;
        }
    }

    public static final class Account {
        public final String username, password, nickname;
        public final int userId;
        /** license_type -> expiry (epoch seconds). */
        public final Map<String, Long> licences = new LinkedHashMap<>();
        public final Map<Integer, String> badges = new LinkedHashMap<>();
        public final List<Integer> equipped = Collections.synchronizedList(new ArrayList<>());
        public final Map<String, Conversation> conversations = Collections.synchronizedMap(new LinkedHashMap<>());
        public final Map<String, Hosted> servers = Collections.synchronizedMap(new LinkedHashMap<>());
        public volatile String authKey;
        Account(String username, String password, String nickname, int userId) {
            this.username = username; this.password = password; this.nickname = nickname; this.userId = userId;
        }
    }

    public final Map<String, Account> accounts = Collections.synchronizedMap(new LinkedHashMap<>());
    /** Servers the public list names besides the running hosted ones: {name, host, port}. */
    public final List<String[]> publicServers = Collections.synchronizedList(new ArrayList<>());
    /** "host METHOD path" of every request answered, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final SecureRandom random = new SecureRandom();
    private int nextConversation = 100;

    /** Starts with one account, alice / tea-secret, and her inbox, badges and two hosted servers. */
    public ForumWebServer() throws Exception {
        super("web", HOSTS);
        long now = System.currentTimeMillis() / 1000;
        Account alice = new Account("alice", "tea-secret", "Alice Tea", 42);
        alice.licences.put("hoster", now + 5 * DAY);
        alice.licences.put("premium", now + 200 * DAY);
        alice.badges.put(1, "Early Bird");
        alice.badges.put(2, "Helper");
        alice.badges.put(3, "Bug Hunter");
        alice.equipped.add(1);
        Conversation question = new Conversation("12", "Server question", "bob");
        question.messages.add(new Message("bob", "Is the Tea Lounge up tonight?"));
        question.unread = true;
        Conversation thanks = new Conversation("13", "Thanks", "carol");
        thanks.messages.add(new Message("carol", "Thanks for the help with the channels!"));
        thanks.messages.add(new Message("alice", "You're welcome."));
        alice.conversations.put(question.id, question);
        alice.conversations.put(thanks.id, thanks);
        alice.servers.put("7", new Hosted("7", "Tea Lounge", "127.0.0.1", 9987, 32, true));
        alice.servers.put("8", new Hosted("8", "Night Cafe", "127.0.0.1", 9988, 16, false));
        accounts.put(alice.username, alice);
        publicServers.add(new String[] {"Community Hub", "127.0.0.1", "9990"});

        start();
    }

    @Override protected void handle(SSLSocket socket, String host) throws Exception {
        Map<String, String> head = readHead(socket.getInputStream());
        String[] line = head.get("").split(" ");
        byte[] body = socket.getInputStream().readNBytes(Integer.parseInt(head.getOrDefault("content-length", "0")));
        requests.add(host + " " + line[0] + " " + line[1]);
        Account account = accountFor(head);
        synchronized (this) { answer(socket.getOutputStream(), host, line[1], head, new String(body, StandardCharsets.UTF_8), account); }
    }

    private Account accountFor(Map<String, String> head) {
        String key = head.getOrDefault("x-forum-auth", "");
        for (String cookie : head.getOrDefault("cookie", "").split(";")) {
            if (key.isEmpty() && cookie.trim().startsWith("auth_key=")) key = cookie.trim().substring(9);
        }
        synchronized (accounts) {
            for (Account a : accounts.values()) if (a.authKey != null && a.authKey.equals(key)) return a;
        }
        return null;
    }

    private void answer(OutputStream out, String host, String path, Map<String, String> head, String body, Account a)
            throws Exception {
        String query = path.contains("?") ? path.substring(path.indexOf('?') + 1) : "";
        if (path.startsWith("/?web-api/v1/")) {
            String action = query.substring("web-api/v1/".length()).split("&")[0];
            if (action.equals("login")) {
                Map<String, String> form = form(body);
                Account login = accounts.get(form.getOrDefault("username", ""));
                if (login == null || !login.password.equals(form.get("password"))) {
                    json(out, 200, new JSONObject().put("success", false).put("message", "Wrong username or password"));
                    return;
                }
                login.authKey = hex(16);
                json(out, 200, session(login));
            } else if (a == null) {
                json(out, 200, new JSONObject().put("success", false).put("code", "1"));
            } else if (action.equals("logout")) {
                a.authKey = null;
                json(out, 200, new JSONObject().put("success", true));
            } else {
                json(out, 200, session(a));
            }
        } else if (path.equals("/api/client.php")) {
            if (a == null) {
                json(out, 200, new JSONObject().put("ok", false).put("code", "login_required").put("error", "login required"));
                return;
            }
            client(out, a, new JSONObject(body));
        } else if (path.equals("/api/badges.php")) {
            JSONObject request = new JSONObject(body);
            if (a == null) {
                json(out, 401, new JSONObject().put("ok", false).put("error", "Forum login required"));
                return;
            }
            if (request.optString("action").equals("equip")) {
                JSONArray ids = request.optJSONArray("badge_ids");
                List<Integer> chosen = new ArrayList<>();
                for (int i = 0; ids != null && i < ids.length(); i++) chosen.add(ids.getInt(i));
                if (chosen.size() > 3 || !a.badges.keySet().containsAll(chosen)) {
                    json(out, 200, new JSONObject().put("ok", false).put("error", "These badges can't be equipped"));
                    return;
                }
                a.equipped.clear();
                a.equipped.addAll(chosen);
            }
            json(out, 200, new JSONObject().put("ok", true).put("badges", badges(a, a.equipped))
                    .put("owned", badges(a, a.badges.keySet())).put("equip_max", 3));
        } else if (path.startsWith("/uploads/")) {
            send(out, 200, "image/png", png(path));
        } else if (host.equals("weblist.greenteaspeak.de") && path.equals("/api")) {
            JSONArray list = new JSONArray();
            synchronized (publicServers) {
                for (String[] s : publicServers) list.put(new JSONObject().put("name", s[0]).put("host", s[1]).put("port", Integer.parseInt(s[2])));
            }
            synchronized (accounts) {
                for (Account owner : accounts.values()) for (Hosted s : owner.servers.values()) if (s.running) {
                    list.put(new JSONObject().put("name", s.name).put("host", s.host).put("port", s.port).put("max_clients", s.slots));
                }
            }
            send(out, 200, "application/json", list.toString().getBytes(StandardCharsets.UTF_8));
        } else if ((path.startsWith("/messages") || path.startsWith("/hosting")) && a == null) {
            html(out, "<form action=\"/login\" method=\"post\"><input name=\"email\"><input name=\"password\" type=\"password\"></form>");
        } else if (path.startsWith("/messages") && form(query).containsKey("id")) {
            Conversation c = a.conversations.get(form(query).get("id"));
            if (c == null) { send(out, 404, "text/html", new byte[0]); return; }
            c.unread = false;
            StringBuilder page = new StringBuilder("<h1>" + esc(c.title) + "</h1>\n");
            synchronized (c.messages) {
                for (Message m : c.messages) page.append("<article class=\"pm-message").append(m.author.equals(a.username) ? " self" : "")
                        .append("\"><span class=\"msg-author\">").append(esc(m.author)).append("</span><p class=\"msg-body\">")
                        .append(esc(m.body)).append("</p></article>\n");
            }
            html(out, page.append("<form method=\"post\" action=\"/messages?id=").append(c.id)
                    .append("\"><input type=\"hidden\" name=\"csrf_token\" value=\"").append(hex(8))
                    .append("\"><textarea name=\"body\"></textarea></form>").toString());
        } else if (path.startsWith("/messages")) {
            StringBuilder page = new StringBuilder("<h1>Messages</h1>\n");
            synchronized (a.conversations) {
                for (Conversation c : a.conversations.values()) page.append("<a class=\"conv-row").append(c.unread ? " conv-unread" : "")
                        .append("\" href=\"/messages?id=").append(c.id).append("\"><span class=\"conv-title\">").append(esc(c.title))
                        .append("</span><span class=\"conv-msg-author\">").append(esc(c.peer)).append("</span><span class=\"conv-preview\">")
                        .append(esc(last(c).body)).append("</span></a>\n");
            }
            html(out, page.toString());
        } else if (path.startsWith("/hosting") && head.get("").startsWith("POST")) {
            Map<String, String> f = form(body);
            String verb = control(a.servers.get(f.getOrDefault("id", f.getOrDefault("server_id", f.getOrDefault("sid", "")))), f.getOrDefault("action", ""));
            if (verb == null) send(out, 404, "text/html", "<p class=\"flash_hosting_not_found\">Server nicht gefunden</p>".getBytes(StandardCharsets.UTF_8));
            else html(out, "<p class=\"flash\">Server " + Map.of("start", "gestartet", "stop", "gestoppt", "restart", "neu gestartet").get(verb) + "</p>");
        } else if (path.startsWith("/hosting")) {
            StringBuilder page = new StringBuilder("<h1>Hosting</h1>\n<input type=\"hidden\" name=\"csrf_token\" value=\"" + hex(8) + "\">\n");
            synchronized (a.servers) {
                for (Hosted s : a.servers.values()) page.append("<article class=\"hosting-card\" data-id=\"").append(s.id)
                        .append("\"><h3 class=\"hosting_servername\">").append(esc(s.name)).append("</h3><span class=\"hosting_owner\">")
                        .append(esc(a.username)).append("</span><span class=\"hosting_hostname\">").append(s.host).append("</span><span>Port ")
                        .append(s.port).append("</span><span>").append(s.slots).append(" Slots</span>")
                        .append(s.running ? "<span class=\"hosting_online\">online</span>" : "<span class=\"hosting_status_suspended\">gestoppt</span>")
                        .append("</article>\n");
            }
            html(out, page.toString());
        } else {
            send(out, 404, "text/plain", "not found\n".getBytes(StandardCharsets.UTF_8));
        }
    }

    private void client(OutputStream out, Account a, JSONObject request) throws Exception {
        String action = request.optString("action");
        Conversation c = a.conversations.get(request.optString("conversation_id"));
        Hosted s = a.servers.get(request.optString("id"));
        String text = request.optString("body");
        switch (action) {
            case "inbox", "messages", "conversations" -> {
                JSONArray list = new JSONArray();
                synchronized (a.conversations) {
                    for (Conversation each : a.conversations.values()) list.put(new JSONObject().put("conversation_id", each.id)
                            .put("title", each.title).put("username", each.peer).put("preview", last(each).body).put("unread", each.unread));
                }
                json(out, 200, new JSONObject().put("success", true).put("conversations", list));
            }
            case "conversation", "messages_thread", "inbox_thread", "message" -> {
                if (c == null) { json(out, 200, new JSONObject().put("success", false).put("error", "Conversation not found")); return; }
                c.unread = false;
                JSONArray messages = new JSONArray();
                synchronized (c.messages) {
                    for (Message m : c.messages) messages.put(new JSONObject().put("body", m.body).put("username", m.author)
                            .put("is_self", m.author.equals(a.username)));
                }
                json(out, 200, new JSONObject().put("success", true).put("conversation", new JSONObject()
                        .put("conversation_id", c.id).put("title", c.title).put("username", c.peer).put("messages", messages)));
            }
            case "reply", "send", "send_message", "pm_reply", "inbox_reply", "message_reply", "pm_send" -> {
                if (c == null || text.isBlank()) { json(out, 200, new JSONObject().put("success", false).put("error", "Conversation not found")); return; }
                c.messages.add(new Message(a.username, text));
                json(out, 200, new JSONObject().put("success", true).put("error", false));
            }
            case "compose", "pm_compose", "send_pm", "new_message", "message_compose", "inbox_compose" -> {
                String to = request.optString("recipient").trim();
                if (to.isEmpty() || text.isBlank()) { json(out, 200, new JSONObject().put("success", false).put("error", "Recipient and message needed")); return; }
                Conversation started = new Conversation(String.valueOf(nextConversation++), text.length() > 40 ? text.substring(0, 40) : text, to);
                started.messages.add(new Message(a.username, text));
                a.conversations.put(started.id, started);
                json(out, 200, new JSONObject().put("success", true).put("error", false).put("conversation_id", started.id));
            }
            case "hosting_status", "hosting_stats", "hosting_info", "hosting_server_status" -> {
                if (s == null) { json(out, 200, new JSONObject().put("ok", false).put("error", "Server not found")); return; }
                JSONObject status = new JSONObject().put("ok", true).put("running", s.running).put("max_clients", s.slots);
                if (s.running) status.put("uptime_seconds", (System.currentTimeMillis() - s.startedAt) / 1000).put("clients_online", 0);
                json(out, 200, status);
            }
            default -> {
                if (control(s, action) == null) {
                    json(out, 200, new JSONObject().put("ok", false).put("error", s != null ? "Unknown action" : "Server not found"));
                    return;
                }
                json(out, 200, new JSONObject().put("ok", true));
            }
        }
    }

    /** Starts, stops or restarts [s] by the verb in the action's name; the verb, or null for no server or verb. */
    private static String control(Hosted s, String action) {
        String verb = action.contains("restart") ? "restart" : action.contains("start") ? "start" : action.contains("stop") ? "stop" : "";
        if (verb.isEmpty() || s == null) return null;
        if (verb.equals("stop")) s.running = false;
        else {
            if (verb.equals("restart") || !s.running) s.startedAt = System.currentTimeMillis();
            s.running = true;
        }
        return verb;
    }

    private JSONObject session(Account a) throws Exception {
        JSONArray licences = new JSONArray();
        for (Map.Entry<String, Long> l : a.licences.entrySet()) {
            licences.put(new JSONObject().put("license_type", l.getKey()).put("expires_at", l.getValue()).put("active", true));
        }
        JSONObject data = new JSONObject().put("user_id", a.userId).put("username", a.username).put("nickname", a.nickname)
                .put("licenses", licences).put("badges", badges(a, a.equipped));
        byte[] sign = new byte[256];
        random.nextBytes(sign);
        return new JSONObject().put("success", true).put("auth-key", a.authKey).put("data", data)
                .put("sign", Base64.getEncoder().encodeToString(sign));
    }

    private static JSONArray badges(Account a, Iterable<Integer> ids) throws Exception {
        JSONArray list = new JSONArray();
        synchronized (a.equipped) { for (int id : ids) list.put(new JSONObject().put("id", id).put("name", a.badges.get(id)).put("description", a.badges.get(id))); }
        return list;
    }

    private static Message last(Conversation c) {
        synchronized (c.messages) { return c.messages.isEmpty() ? new Message("", "") : c.messages.get(c.messages.size() - 1); }
    }

    /** A 48 px square in a colour of its own for each path. */
    private static byte[] png(String path) throws IOException {
        BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor((path.hashCode() & 0xff) / 255f, 0.6f, 0.85f));
        g.fillRect(0, 0, 48, 48);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private String hex(int bytes) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < bytes; i++) s.append(String.format("%02x", random.nextInt(256)));
        return s.toString();
    }

    private static Map<String, String> form(String text) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return fields;
    }

    private static String esc(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void json(OutputStream out, int code, JSONObject body) throws Exception {
        send(out, code, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void html(OutputStream out, String body) throws IOException {
        send(out, 200, "text/html; charset=UTF-8", ("<html><body>\n" + body + "\n</body></html>\n").getBytes(StandardCharsets.UTF_8));
    }

    private static void send(OutputStream out, int code, String type, byte[] body) throws IOException {
        out.write(("HTTP/1.1 " + code + (code == 200 ? " OK" : " Error") + "\r\nContent-Type: " + type + "\r\nContent-Length: "
                + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }
}
