// Stand-in for a TS3 voice server (stubs/server), its state: the in-memory virtual server (properties, channel tree,
// clients, server/channel groups with permissions, bans, privilege keys, channel files, video broadcasts) and the
// answers to the commands the app sends (gaps/core.md 4.3). Every answer and notification is computed from this state.
// Permission model: a client's value of a permission is the highest one among its server groups and its channel
// group in the channel concerned; Server Admin (sgid 6) holds all, Guest (sgid 8) the everyday ones. Admin comes from
// a privilege key (tokenuse / client_default_token) or the data file's stub_admin_* options.
package stubs.ts3server;

import static stubs.ts3server.Wire.kv;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * StandInServer calls command(), voice(), timedOut() and shutdown() while holding this object's
 * monitor. command() parses the text with Wire and lets a connection without a client run only
 * clientinit; it routes the rest through dispatch(). Unless the client has just left, it answers
 * with an error row (id 0 when the command worked) that carries back any return_code. Handlers
 * that move clients or alter channels report through Change, which records who saw whom beforehand
 * and then sends enterview, moved and leftview rows, or through ChannelChange, which compares
 * channel rows before and after. tell() sends to a client's connection, or passes the notification
 * to hear() for a music bot without one.
 */
final class VirtualServer {
    static final int ADMIN_GROUP = 6, GUEST_GROUP = 8, CHANNEL_ADMIN_GROUP = 5, OPERATOR_GROUP = 6, CHANNEL_GUEST_GROUP = 8;
    private static final List<String> PERMISSIONS = List.of(
        "b_virtualserver_modify", "b_virtualserver_token_use", "b_channel_create", "b_channel_create_permanent",
        "b_channel_modify", "b_channel_delete", "b_channel_join_ignore_password", "b_channel_join_ignore_maxclients",
        "b_client_move", "b_client_kick_from_channel", "b_client_kick_from_server", "b_client_ban_create",
        "b_client_ban_list", "b_client_ban_delete", "b_client_poke", "b_client_complain", "b_client_modify_other",
        "b_client_use_channel_commander", "b_client_server_textmessage_send", "b_client_channel_textmessage_send",
        "b_client_private_textmessage_send", "b_group_modify", "b_group_permission_list", "b_channel_group_assign",
        "b_ft_upload", "b_ft_download", "b_ft_manage", "b_ft_ignore_password", "i_client_talk_power",
        "i_group_needed_modify_power", "b_virtualserver_modify_name", "b_virtualserver_modify_welcomemessage",
        "b_virtualserver_modify_password", "b_virtualserver_modify_maxclients");
    /** With further real TS3 permissions that groups may hold (the app's permission editor sets them) but nothing here checks; i_icon_id is the group's icon. */
    private static final List<String> KNOWN_PERMISSIONS = Stream.concat(PERMISSIONS.stream(), Stream.of(
        "b_virtualserver_modify_hostbanner", "b_virtualserver_modify_icon_id",
        "b_virtualserver_info_view", "b_channel_create_semi_permanent", "b_channel_create_temporary", "b_channel_create_with_topic",
        "b_channel_create_with_password", "b_channel_modify_name", "b_channel_modify_topic", "b_channel_modify_password",
        "b_channel_modify_maxclients", "b_channel_delete_permanent", "b_channel_delete_semi_permanent", "b_channel_delete_temporary",
        "b_channel_join_permanent", "i_channel_needed_join_power", "b_channel_ignore_view_power", "b_channel_ignore_description_view_power",
        "i_client_kick_from_server_power", "i_client_kick_from_channel_power", "i_client_ban_power", "i_client_ban_max_bantime",
        "i_client_move_power", "i_client_poke_power", "i_client_needed_talk_power", "b_client_ignore_antiflood",
        "b_virtualserver_servergroup_create", "b_virtualserver_servergroup_delete", "b_virtualserver_channelgroup_create",
        "i_group_modify_power", "i_group_member_add_power", "i_group_needed_member_add_power", "i_group_member_remove_power",
        "i_group_needed_member_remove_power", "b_icon_manage", "b_client_use_avatar", "i_ft_file_upload_power",
        "i_ft_file_download_power", "i_ft_file_delete_power", "i_icon_id")).toList();
    private static final Set<String> CLIENT_UPDATE_KEYS = Set.of("client_nickname", "client_input_muted",
        "client_output_muted", "client_away", "client_away_message", "client_badges", "client_flag_avatar",
        "client_is_channel_commander", "client_input_hardware", "client_output_hardware", "client_nickname_phonetic",
        "client_talk_request", "client_talk_request_msg", "client_is_recording", "client_description");
    private static final Set<String> CLIENT_EDIT_KEYS = Set.of("client_is_talker", "client_is_channel_commander",
        "client_description", "client_is_priority_speaker", "client_talk_request");
    private static final Set<String> CLIENT_INIT_KEYS = Set.of("client_nickname", "client_version", "client_platform",
        "client_input_hardware", "client_output_hardware", "client_nickname_phonetic", "client_badges");
    private static final Set<String> CHANNEL_KEYS = Set.of("channel_name", "channel_topic", "channel_description",
        "channel_flag_permanent", "channel_flag_semi_permanent", "channel_flag_default", "channel_maxclients",
        "channel_maxfamilyclients", "channel_codec", "channel_codec_quality", "channel_needed_talk_power",
        "channel_icon_id", "channel_name_phonetic");
    private static final Set<String> SERVER_READ_ONLY = Set.of("virtualserver_clientsonline",
        "virtualserver_channelsonline", "virtualserver_uptime", "virtualserver_version", "virtualserver_platform",
        "virtualserver_id", "virtualserver_unique_identifier", "virtualserver_created", "virtualserver_port",
        "virtualserver_flag_password", "virtualserver_ask_for_privilegekey");

    // ---- model ----

    static final class Client {
        final int clid;
        final StandInServer.Connection conn;
        final DbClient db;
        final String ip;
        final Map<String, String> props = new LinkedHashMap<>();
        final Set<Integer> subscribed = new HashSet<>();
        int channel;

        Client(int clid, StandInServer.Connection conn, DbClient db, String ip) {
            this.clid = clid;
            this.conn = conn;
            this.db = db;
            this.ip = ip;
        }
    }

    static final class DbClient {
        final int dbid;
        final String uid;
        final long created = now();
        final Set<Integer> serverGroups = new TreeSet<>();
        final Map<Integer, Integer> channelGroups = new HashMap<>();
        String lastNick = "";
        long lastConnected;
        int connections;

        DbClient(int dbid, String uid) {
            this.dbid = dbid;
            this.uid = uid;
        }
    }

    static final class Channel {
        final int id;
        int parent;
        String password = "";
        boolean wasOccupied;
        final Map<String, String> props = new LinkedHashMap<>();

        Channel(int id, int parent) {
            this.id = id;
            this.parent = parent;
            props.putAll(kv("channel_name", "Channel " + id, "channel_topic", "", "channel_description", "",
                "channel_flag_permanent", 1, "channel_flag_semi_permanent", 0, "channel_flag_default", 0,
                "channel_maxclients", -1, "channel_maxfamilyclients", -1, "channel_codec", 4, "channel_codec_quality", 6,
                "channel_needed_talk_power", 0, "channel_icon_id", 0, "channel_name_phonetic", ""));
        }
    }

    static final class Group {
        final int id;
        final boolean channelGroup;
        final String name;
        final Map<String, int[]> perms = new LinkedHashMap<>(); // name -> {value, negated, skip}

        Group(int id, boolean channelGroup, String name, Object... permsAndValues) {
            this.id = id;
            this.channelGroup = channelGroup;
            this.name = name;
            for (int i = 0; i + 1 < permsAndValues.length; i += 2) {
                perms.put((String) permsAndValues[i], new int[] {(Integer) permsAndValues[i + 1], 0, 0});
            }
        }
    }

    static final class Ban {
        int id, invokerDbid, enforcements;
        String ip = "", name = "", uid = "", lastNick = "", reason = "", invokerName = "", invokerUid = "";
        long created = now(), duration;

        boolean active() { return duration <= 0 || created + duration > now(); }
    }

    static final class Token {
        final int type, group, channel;

        Token(int type, int group, int channel) {
            this.type = type;
            this.group = group;
            this.channel = channel;
        }
    }

    static final class FileNode {
        final boolean dir;
        final byte[] data;
        final long modified = now();

        FileNode(boolean dir, byte[] data) {
            this.dir = dir;
            this.data = data;
        }
    }

    static final class Broadcast {
        final int id;
        final Client owner;
        final String type;
        final Map<String, String> config = new LinkedHashMap<>();
        final Set<Client> viewers = new HashSet<>();

        Broadcast(int id, Client owner, String type) {
            this.id = id;
            this.owner = owner;
            this.type = type;
        }
    }

    static final class Ts3Error extends Exception {
        private static final long serialVersionUID = 1L;
        final int id;
        final Map<String, String> extra;

        Ts3Error(int id, String message, Map<String, String> extra) {
            super(message);
            this.id = id;
            this.extra = extra;
        }
    }

    private final StandInServer server;
    private FileTransfer fileTransfer;
    private final long startedAt = now();
    private final Map<String, String> props = new LinkedHashMap<>();
    private final Map<Integer, Channel> channels = new HashMap<>();
    private final Map<Integer, List<Integer>> children = new HashMap<>();
    private final Map<Integer, Client> clients = new TreeMap<>();
    private final Map<Integer, Group> serverGroups = new TreeMap<>();
    private final Map<Integer, Group> channelGroups = new TreeMap<>();
    private final Map<String, DbClient> dbByUid = new HashMap<>();
    private final Map<Integer, DbClient> db = new TreeMap<>();
    private final Map<Integer, Ban> bans = new TreeMap<>();
    private final Map<String, Token> tokens = new LinkedHashMap<>();
    private final Map<Integer, TreeMap<String, FileNode>> files = new HashMap<>();
    private final List<Map<String, String>> complaints = new ArrayList<>();
    private final Map<Integer, Broadcast> broadcasts = new TreeMap<>();
    private int nextClid = 1, nextCid = 1, nextDbid = 1, nextBanId = 1, nextBroadcastId = 1, nextServerFtId = 1;

    VirtualServer(StandInServer server, Path dataFile) throws IOException {
        this.server = server;
        props.putAll(kv("virtualserver_name", "TS3 stand-in server", "virtualserver_welcomemessage", "",
            "virtualserver_platform", "Linux", "virtualserver_version", "3.13.7 [Build: 1655727713]",
            "virtualserver_maxclients", 32, "virtualserver_password", "", "virtualserver_needed_identity_security_level", 8,
            "virtualserver_icon_id", 0, "virtualserver_hostmessage", "", "virtualserver_hostmessage_mode", 0,
            "virtualserver_hostbanner_url", "", "virtualserver_hostbanner_gfx_url", "", "virtualserver_hostbutton_tooltip", "",
            "virtualserver_hostbutton_url", "", "virtualserver_codec_encryption_mode", 0,
            "virtualserver_default_server_group", GUEST_GROUP, "virtualserver_default_channel_group", CHANNEL_GUEST_GROUP,
            "virtualserver_default_channel_admin_group", CHANNEL_ADMIN_GROUP, "virtualserver_created", now(),
            "virtualserver_unique_identifier", Base64.getEncoder().encodeToString(sha1(Long.toString(System.nanoTime()).getBytes(StandardCharsets.UTF_8)))));
        List<Object> all = new ArrayList<>();
        for (String p : PERMISSIONS) Collections.addAll(all, p, p.equals("i_client_talk_power") || p.equals("i_group_needed_modify_power") ? 75 : 1);
        serverGroups.put(ADMIN_GROUP, new Group(ADMIN_GROUP, false, "Server Admin", all.toArray()));
        serverGroups.put(GUEST_GROUP, new Group(GUEST_GROUP, false, "Guest", "b_virtualserver_token_use", 1,
            "b_channel_create", 1, "b_client_poke", 1, "b_client_complain", 1, "b_client_use_channel_commander", 1,
            "b_client_server_textmessage_send", 1, "b_client_channel_textmessage_send", 1,
            "b_client_private_textmessage_send", 1, "b_group_permission_list", 1, "b_ft_upload", 1, "b_ft_download", 1));
        channelGroups.put(CHANNEL_ADMIN_GROUP, new Group(CHANNEL_ADMIN_GROUP, true, "Channel Admin", "b_channel_modify", 1,
            "b_channel_delete", 1, "b_client_kick_from_channel", 1, "b_client_move", 1, "b_client_modify_other", 1,
            "b_channel_group_assign", 1, "b_ft_manage", 1, "b_ft_ignore_password", 1, "b_channel_join_ignore_password", 1));
        channelGroups.put(OPERATOR_GROUP, new Group(OPERATOR_GROUP, true, "Operator", "b_client_modify_other", 1,
            "b_client_kick_from_channel", 1));
        channelGroups.put(CHANNEL_GUEST_GROUP, new Group(CHANNEL_GUEST_GROUP, true, "Guest"));
        load(dataFile);
    }

    void attach(FileTransfer fileTransfer) { this.fileTransfer = fileTransfer; }

    /** Data file: one TS3-format line each: server / channel / token / ban / file / musicbot (see stubs/server/channels.txt). */
    private void load(Path dataFile) throws IOException {
        for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.trim().startsWith("#")) continue;
            Wire.Parsed p = Wire.parse(line);
            Map<String, String> r = p.rows.get(0);
            switch (String.valueOf(p.name)) {
                case "server":
                    props.putAll(r);
                    break;
                case "channel":
                    int id = Integer.parseInt(r.getOrDefault("cid", Integer.toString(nextCid)));
                    int parent = Integer.parseInt(r.getOrDefault("cpid", "0"));
                    if (channels.containsKey(id) || (parent != 0 && !channels.containsKey(parent))) {
                        throw new IOException("channel " + id + ": duplicate id or parent not defined above: " + line);
                    }
                    Channel ch = new Channel(id, parent);
                    ch.password = r.getOrDefault("channel_password", "");
                    r.forEach((k, v) -> { if (CHANNEL_KEYS.contains(k)) ch.props.put(k, v); });
                    channels.put(id, ch);
                    place(ch, parent, null);
                    nextCid = Math.max(nextCid, id + 1);
                    break;
                case "token":
                    tokens.put(r.get("token"), new Token(num(r, "tokentype", 0), num(r, "tokenid1", ADMIN_GROUP), num(r, "tokenid2", 0)));
                    break;
                case "ban":
                    Ban ban = new Ban();
                    ban.id = nextBanId++;
                    ban.ip = r.getOrDefault("ip", "");
                    ban.name = r.getOrDefault("name", "");
                    ban.uid = r.getOrDefault("uid", "");
                    ban.reason = r.getOrDefault("banreason", "");
                    ban.duration = num(r, "time", 0);
                    bans.put(ban.id, ban);
                    break;
                case "file":
                    String path = "/";
                    for (String part : r.get("name").split("/")) {
                        if (part.isEmpty()) continue;
                        tree(num(r, "cid", 0)).putIfAbsent(path, new FileNode(true, null));
                        path = path.equals("/") ? "/" + part : path + "/" + part;
                    }
                    tree(num(r, "cid", 0)).remove("/");
                    tree(num(r, "cid", 0)).put(path, new FileNode(false, r.getOrDefault("text", "").getBytes(StandardCharsets.UTF_8)));
                    break;
                case "musicbot":
                    addMusicBot(p.rows);
                    break;
                default:
                    throw new IOException("unknown data line: " + line);
            }
        }
        if (channels.isEmpty()) {
            Channel lobby = new Channel(nextCid++, 0);
            lobby.props.put("channel_name", "Default Channel");
            channels.put(lobby.id, lobby);
            place(lobby, 0, null);
        }
        if (channels.values().stream().noneMatch(c -> flag(c.props, "channel_flag_default"))) {
            channels.get(kids(0).get(0)).props.put("channel_flag_default", "1");
        }
    }

    // ---- entry points from StandInServer (called with this object's lock held) ----

    synchronized void command(StandInServer.Connection conn, String text) {
        Wire.Parsed p = Wire.parse(text);
        if (p.name == null) return;
        String returnCode = p.rows.get(0).get("return_code");
        p.rows.forEach(row -> row.remove("return_code"));
        List<Map<String, String>> reply = new ArrayList<>();
        Map<String, String> error = kv("id", 0, "msg", "ok");
        try {
            if (conn.client == null) {
                if (!p.name.equals("clientinit")) throw err(518, "client not logged in");
                clientInit(conn, p.rows.get(0));
            } else {
                dispatch(conn.client, p.name, p.rows, reply);
            }
        } catch (Ts3Error e) {
            error = kv("id", e.id, "msg", e.getMessage());
            error.putAll(e.extra);
        } catch (RuntimeException e) {
            System.err.println("ts3server: " + p.name + ": " + e);
            error = kv("id", 1538, "msg", "invalid parameter", "extra_msg", String.valueOf(e.getMessage()));
        }
        if (p.name.equals("clientdisconnect")) return;
        if (conn.client == null && !p.name.equals("clientinit")) return; // kicked/banned itself, connection gone
        if (!reply.isEmpty()) server.sendCommand(conn, Wire.build(null, reply));
        if (returnCode != null) error.put("return_code", returnCode);
        server.sendCommand(conn, Wire.build("error", error));
    }

    synchronized void voice(Client c, int type, ByteBuffer body) {
        int codec = body.get() & 0xFF;
        Collection<Client> targets;
        if (type == StandInServer.VOICE) {
            targets = clientsIn(Set.of(c.channel));
            if (!flag(c.props, "client_is_talker") && perm(c, "i_client_talk_power", c.channel) < num(channels.get(c.channel).props, "channel_needed_talk_power", 0)) {
                return;
            }
        } else if (body.get() == 0) {
            int channelCount = body.get() & 0xFF, clientCount = body.get() & 0xFF;
            Set<Integer> channelIds = new HashSet<>(), clientIds = new HashSet<>();
            for (int i = 0; i < channelCount; i++) channelIds.add((int) body.getLong());
            for (int i = 0; i < clientCount; i++) clientIds.add(body.getShort() & 0xFFFF);
            targets = clients.values().stream().filter(o -> channelIds.contains(o.channel) || clientIds.contains(o.clid)).collect(Collectors.toList());
        } else {
            int groupType = body.get() & 0xFF, groupTarget = body.get() & 0xFF;
            targets = groupWhisperTargets(c, groupType, groupTarget, body.getLong());
        }
        if (flag(c.props, "client_input_muted")) return;
        byte[] data = new byte[body.remaining()];
        body.get(data);
        byte[] out = ByteBuffer.allocate(3 + data.length).putShort((short) c.clid).put((byte) codec).put(data).array();
        for (Client t : targets) {
            if (t != c && t.conn != null && !flag(t.props, "client_output_muted")) server.sendVoice(t.conn, type, out);
        }
    }

    synchronized void timedOut(Client c) {
        if (clients.get(c.clid) == c) removeClient(c, 3, null, "connection lost", false, null);
    }

    synchronized void shutdown() {
        for (Client c : new ArrayList<>(clients.values())) {
            tell(c, "notifyclientleftview", kv("cfid", c.channel, "ctid", 0, "reasonid", 7, "clid", c.clid, "reasonmsg", "server shutdown"));
        }
        clients.clear();
    }

    synchronized byte[] fileData(int channelId, String path) {
        FileNode node = tree(channelId).get(path);
        return node == null || node.dir ? null : node.data.clone();
    }

    synchronized void finishUpload(FileTransfer.Transfer t, byte[] received) {
        if (t.channelId != 0 && !channels.containsKey(t.channelId)) return;
        FileNode old = tree(t.channelId).get(t.path);
        byte[] prefix = old == null || old.dir ? new byte[0] : Arrays.copyOf(old.data, (int) Math.min(t.seekPos, old.data.length));
        byte[] data = Arrays.copyOf(prefix, prefix.length + received.length);
        System.arraycopy(received, 0, data, prefix.length, received.length);
        tree(t.channelId).put(t.path, new FileNode(false, data));
        finishDownload(t, data.length);
    }

    synchronized void finishDownload(FileTransfer.Transfer t, long size) {
        if (clients.get(t.client.clid) != t.client) return;
        tell(t.client, "notifystatusfiletransfer", kv("clientftfid", t.clientFtId, "status", 2065,
            "msg", "file transfer complete", "size", size));
    }

    // ---- connect ----

    private void clientInit(StandInServer.Connection conn, Map<String, String> r) throws Ts3Error {
        String omega = r.getOrDefault("omega", "");
        byte[] publicKey;
        try {
            publicKey = Base64.getDecoder().decode(omega);
        } catch (IllegalArgumentException e) {
            publicKey = new byte[0];
        }
        if (publicKey.length == 0) throw err(519, "client could not validate identity");
        String uid = Base64.getEncoder().encodeToString(sha1(publicKey));
        int needed = num(props, "virtualserver_needed_identity_security_level", 8);
        if (securityLevel(omega + r.getOrDefault("client_key_offset", "0")) < needed) {
            throw err(519, "client could not validate identity: security level too low", kv("needed_security_level", needed));
        }
        String ip = conn.address.getAddress().getHostAddress();
        String nickname = r.getOrDefault("client_nickname", "").trim();
        if (nickname.length() < 3 || nickname.length() > 30) throw err(1541, "invalid nickname length");
        String serverPassword = props.getOrDefault("virtualserver_password", "");
        if (!serverPassword.isEmpty() && !passwordMatches(serverPassword, r.get("client_server_password"))) {
            throw err(1028, "invalid server password");
        }
        for (Ban ban : bans.values()) {
            boolean hit = !ban.uid.isEmpty() ? ban.uid.equals(uid)
                : !ban.name.isEmpty() ? ban.name.equalsIgnoreCase(nickname) : !ban.ip.isEmpty() && ban.ip.equals(ip);
            if (hit && ban.active()) {
                ban.enforcements++;
                throw err(3329, "connection failed, you are banned", kv("extra_msg", ban.reason));
            }
        }
        if (clients.size() >= num(props, "virtualserver_maxclients", 32)) throw err(1027, "max clients reached");

        DbClient record = dbByUid.computeIfAbsent(uid, u -> {
            DbClient d = new DbClient(nextDbid++, u);
            d.serverGroups.add(num(props, "virtualserver_default_server_group", GUEST_GROUP));
            db.put(d.dbid, d);
            return d;
        });
        nickname = uniqueNickname(nickname);
        record.lastNick = nickname;
        record.lastConnected = now();
        record.connections++;
        if (flag(props, "stub_everyone_admin") || listed("stub_admin_uids", uid) || listed("stub_admin_nicknames", nickname)) {
            record.serverGroups.add(ADMIN_GROUP);
        }
        Client c = new Client(nextClid++, conn, record, ip);
        c.props.putAll(kv("client_nickname", nickname, "client_version", "", "client_platform", "",
            "client_input_muted", 0, "client_output_muted", 0, "client_outputonly_muted", 0, "client_input_hardware", 1,
            "client_output_hardware", 1, "client_away", 0, "client_away_message", "", "client_flag_avatar", "",
            "client_is_talker", 0, "client_is_channel_commander", 0, "client_is_priority_speaker", 0,
            "client_is_recording", 0, "client_talk_request", 0, "client_talk_request_msg", "", "client_description", "",
            "client_country", "", "client_icon_id", 0, "client_badges", "", "client_nickname_phonetic", ""));
        r.forEach((k, v) -> { if (CLIENT_INIT_KEYS.contains(k) && !k.equals("client_nickname")) c.props.put(k, v); });

        Channel target = defaultChannel();
        String wanted = r.getOrDefault("client_default_channel", "").replace("/", "").trim();
        for (Channel ch : channels.values()) {
            if ((wanted.equals(Integer.toString(ch.id)) || wanted.equals(ch.props.get("channel_name")))
                && (ch.password.isEmpty() || passwordMatches(ch.password, r.get("client_default_channel_password")))) {
                target = ch;
            }
        }
        Change change = new Change();
        c.channel = target.id;
        clients.put(c.clid, c);
        conn.client = c;
        Map<String, String> init = kv("aclid", c.clid);
        init.putAll(serverRow(true));
        server.sendCommand(conn, Wire.build("initserver", init));
        for (Channel ch : preorder()) server.sendCommand(conn, Wire.build("channellist", channelRow(ch, false)));
        server.sendCommand(conn, "channellistfinished");
        change.publish(0, null, null);
        tellRows(c, "notifyservergrouplist", groupRows(serverGroups, "sgid"));
        tellRows(c, "notifychannelgrouplist", groupRows(channelGroups, "cgid"));
        String token = r.getOrDefault("client_default_token", "");
        if (!token.isEmpty()) {
            try {
                useToken(c, token);
            } catch (Ts3Error ignored) {
                // a stale default token does not stop the connect
            }
        }
    }

    // ---- command dispatch ----

    private void dispatch(Client c, String name, List<Map<String, String>> rows, List<Map<String, String>> reply) throws Ts3Error {
        Map<String, String> r = rows.get(0);
        switch (name) {
            case "clientdisconnect": removeClient(c, 8, null, r.get("reasonmsg"), false, null); break;
            case "clientmove": for (Map<String, String> row : rows) clientMove(c, row); break;
            case "clientupdate": clientUpdate(c, r); break;
            case "clientedit": clientEdit(c, r); break;
            case "clientkick": for (Map<String, String> row : rows) clientKick(c, row); break;
            case "clientpoke": clientPoke(c, r); break;
            case "clientinfo":
            case "clientgetvariables": reply.add(clientInfo(client(r))); break;
            case "clientlist":
                for (Client o : clients.values()) {
                    Map<String, String> row = kv("clid", o.clid, "cid", o.channel);
                    row.putAll(clientProps(o));
                    reply.add(row);
                }
                break;
            case "whoami":
                reply.add(kv("virtualserver_status", "online", "virtualserver_id", 1, "virtualserver_port", server.getPort(),
                    "client_id", c.clid, "clid", c.clid, "client_channel_id", c.channel, "cid", c.channel,
                    "client_nickname", c.props.get("client_nickname"), "client_database_id", c.db.dbid,
                    "client_unique_identifier", c.db.uid));
                break;
            case "getconnectioninfo": reply.add(connectionInfo(r.containsKey("clid") ? client(r) : c)); break;
            case "complainadd": complainAdd(c, r); break;
            case "sendtextmessage": sendTextMessage(c, r); break;
            case "channelsubscribe": subscribe(c, channelIds(rows), true); break;
            case "channelunsubscribe": subscribe(c, channelIds(rows), false); break;
            case "channelsubscribeall": subscribe(c, new ArrayList<>(channels.keySet()), true); break;
            case "channelunsubscribeall": subscribe(c, new ArrayList<>(channels.keySet()), false); break;
            case "channelcreate": reply.add(kv("cid", channelCreate(c, r))); break;
            case "channeledit": channelEdit(c, r); break;
            case "channeldelete": channelDelete(c, r); break;
            case "channelmove": channelMove(c, r); break;
            case "channelinfo": reply.add(channelInfo(channel(num(r, "cid")))); break;
            case "channelgetdescription":
                Channel described = channel(num(r, "cid"));
                reply.add(kv("cid", described.id, "channel_description", described.props.get("channel_description")));
                break;
            case "serveredit": serverEdit(c, r); break;
            case "banclient": reply.add(kv("banid", banClient(c, r))); break;
            case "banadd": reply.add(kv("banid", banAdd(c, r))); break;
            case "banlist": banList(c, reply); break;
            case "bandel":
                require(c, "b_client_ban_delete", 0);
                if (bans.remove(num(r, "banid")) == null) throw err(1281, "database empty result set");
                break;
            case "tokenuse": useToken(c, r.getOrDefault("token", "")); break;
            case "servergrouplist": reply.addAll(groupRows(serverGroups, "sgid")); break;
            case "channelgrouplist": reply.addAll(groupRows(channelGroups, "cgid")); break;
            case "servergroupadd": reply.add(kv("sgid", groupAdd(c, serverGroups, r))); break;
            case "channelgroupadd": reply.add(kv("cgid", groupAdd(c, channelGroups, r))); break;
            case "servergroupaddclient": serverGroupMember(c, r, true); break;
            case "servergroupdelclient": serverGroupMember(c, r, false); break;
            case "setclientchannelgroup": setClientChannelGroup(c, r); break;
            case "servergroupaddperm": groupPerms(c, group(serverGroups, num(r, "sgid")), rows, true); break;
            case "servergroupdelperm": groupPerms(c, group(serverGroups, num(r, "sgid")), rows, false); break;
            case "channelgroupaddperm": groupPerms(c, group(channelGroups, num(r, "cgid")), rows, true); break;
            case "channelgroupdelperm": groupPerms(c, group(channelGroups, num(r, "cgid")), rows, false); break;
            case "servergrouppermlist": groupPermList(c, group(serverGroups, num(r, "sgid")), "sgid", reply); break;
            case "channelgrouppermlist": groupPermList(c, group(channelGroups, num(r, "cgid")), "cgid", reply); break;
            case "permissionlist":
                for (String perm : KNOWN_PERMISSIONS) reply.add(kv("permid", permId(perm), "permname", perm, "permdesc", ""));
                break;
            case "permoverview": permOverview(r, reply); break;
            case "clientpermlist": throw err(1281, "database empty result set"); // no per-client permissions here
            case "ftgetfilelist": fileList(c, r); break;
            case "ftinitupload": fileInit(c, r, true); break;
            case "ftinitdownload": fileInit(c, r, false); break;
            case "ftdeletefile": fileDelete(c, rows); break;
            case "ftcreatedir": fileMkdir(c, r); break;
            case "broadcastvideo": broadcastVideo(c, r, reply); break;
            case "broadcastvideoconfigure": broadcastConfigure(c, r); break;
            case "broadcastvideojoin": broadcastJoin(c, r, true); break;
            case "broadcastvideoleave": broadcastJoin(c, r, false); break;
            case "requeststreaminfo": requestStreamInfo(c, r); break;
            case "rtcsessiondescribe": rtcForward(c, "notifyrtcsessiondescription", r); break;
            case "rtcicecandidate": rtcForward(c, "notifyrtcicecandidate", r); break;
            case "rtcsessionreset": rtcForward(c, "notifyrtcsessionreset", r); break;
            default: throw err(256, "command not found");
        }
    }

    // ---- clients ----

    private void clientMove(Client c, Map<String, String> r) throws Ts3Error {
        Channel target = channel(num(r, "cid"));
        Client who = r.containsKey("clid") ? client(r) : c;
        if (who != c) require(c, "b_client_move", target.id);
        if (who.channel == target.id) throw err(770, "already member of channel");
        if (who == c) {
            if (!target.password.isEmpty() && perm(c, "b_channel_join_ignore_password", target.id) <= 0
                && !passwordMatches(target.password, r.get("cpw"))) {
                throw err(781, "invalid channel password");
            }
            int max = num(target.props, "channel_maxclients", -1);
            if (max >= 0 && clientsIn(Set.of(target.id)).size() >= max && perm(c, "b_channel_join_ignore_maxclients", target.id) <= 0) {
                throw err(777, "channel maxclient reached");
            }
        }
        stopBroadcasts(who);
        Change change = new Change();
        who.channel = target.id;
        change.publish(who == c ? 0 : 1, who == c ? null : c, null);
        dropEmptyTemporaryChannels();
    }

    private void clientUpdate(Client c, Map<String, String> r) throws Ts3Error {
        for (Map.Entry<String, String> e : r.entrySet()) {
            if (!CLIENT_UPDATE_KEYS.contains(e.getKey())) throw err(1538, "invalid parameter", kv("extra_msg", e.getKey()));
        }
        if (r.containsKey("client_nickname")) {
            String nick = r.get("client_nickname").trim();
            if (nick.length() < 3 || nick.length() > 30) throw err(1541, "invalid nickname length");
            for (Client o : clients.values()) {
                if (o != c && o.props.get("client_nickname").equalsIgnoreCase(nick)) throw err(513, "nickname is already in use");
            }
            r.put("client_nickname", nick);
            c.db.lastNick = nick;
        }
        if (r.containsKey("client_is_channel_commander")) require(c, "b_client_use_channel_commander", c.channel);
        Map<String, String> before = clientProps(c);
        c.props.putAll(r);
        publishClientUpdate(c, before);
    }

    private void clientEdit(Client c, Map<String, String> r) throws Ts3Error {
        Client target = client(r);
        for (String key : r.keySet()) {
            if (key.equals("clid")) continue;
            if (!CLIENT_EDIT_KEYS.contains(key)) throw err(1538, "invalid parameter", kv("extra_msg", key));
            boolean own = target == c && (key.equals("client_is_channel_commander") || key.equals("client_description"));
            require(c, own ? "b_client_use_channel_commander" : "b_client_modify_other", target.channel);
        }
        Map<String, String> before = clientProps(target);
        r.forEach((k, v) -> { if (!k.equals("clid")) target.props.put(k, v); });
        if (flag(r, "client_is_talker")) target.props.put("client_talk_request", "0");
        publishClientUpdate(target, before);
    }

    private void publishClientUpdate(Client target, Map<String, String> before) {
        Map<String, String> changed = diff(before, clientProps(target));
        if (changed.isEmpty()) return;
        Map<String, String> row = kv("clid", target.clid);
        row.putAll(changed);
        for (Client v : viewersOf(target)) tell(v, "notifyclientupdated", row);
    }

    private void clientKick(Client c, Map<String, String> r) throws Ts3Error {
        Client target = client(r);
        int reason = num(r, "reasonid");
        String message = r.getOrDefault("reasonmsg", "");
        if (reason == 4) {
            require(c, "b_client_kick_from_channel", target.channel);
            Channel lobby = defaultChannel();
            if (target.channel == lobby.id) return;
            stopBroadcasts(target);
            Change change = new Change();
            target.channel = lobby.id;
            change.publish(4, c, message);
            dropEmptyTemporaryChannels();
        } else if (reason == 5) {
            require(c, "b_client_kick_from_server", target.channel);
            removeClient(target, 5, c, message, true, null);
        } else {
            throw err(1538, "invalid parameter", kv("extra_msg", "reasonid"));
        }
    }

    private void clientPoke(Client c, Map<String, String> r) throws Ts3Error {
        Client target = client(r);
        require(c, "b_client_poke", target.channel);
        Map<String, String> row = invoker(c);
        row.put("msg", r.getOrDefault("msg", ""));
        tell(target, "notifyclientpoke", row);
    }

    private void removeClient(Client target, int reason, Client by, String message, boolean tellTarget, Long banTime) {
        stopBroadcasts(target);
        if (tellTarget) {
            Map<String, String> row = kv("cfid", target.channel, "ctid", 0, "reasonid", reason, "clid", target.clid);
            if (by != null) row.putAll(invoker(by));
            if (message != null) row.put("reasonmsg", message);
            if (banTime != null) row.put("bantime", Long.toString(banTime));
            tell(target, "notifyclientleftview", row);
        }
        Change change = new Change();
        clients.remove(target.clid);
        if (target.conn != null) {
            target.conn.client = null;
            server.drop(target.conn);
        }
        change.publish(reason, by, message);
        dropEmptyTemporaryChannels();
    }

    private Map<String, String> clientInfo(Client o) {
        Map<String, String> row = kv("clid", o.clid, "cid", o.channel);
        row.putAll(clientProps(o));
        row.putAll(kv("client_created", o.db.created, "client_lastconnected", o.db.lastConnected,
            "client_totalconnections", o.db.connections, "connection_client_ip", o.ip,
            "client_idle_time", o.conn == null ? 0 : System.currentTimeMillis() - o.conn.lastSeen));
        return row;
    }

    private Map<String, String> connectionInfo(Client o) {
        StandInServer.Connection k = o.conn;
        // connection_ping_deviation is a fixed 0 here, and the loss figure counts command resends
        // against packets sent; a real TS3 server reports measured deviation and loss.
        long loss = k.packetsSent == 0 ? 0 : Math.round(10000.0 * k.resends / k.packetsSent);
        return kv("clid", o.clid, "connection_ping", Math.max(k.ping, 0), "connection_ping_deviation", 0,
            "connection_packetloss_total", String.format(java.util.Locale.ROOT, "%.4f", loss / 10000.0),
            "connection_connected_time", System.currentTimeMillis() - k.connectedAt,
            "connection_idle_time", System.currentTimeMillis() - k.lastSeen,
            "connection_client_ip", o.ip, "connection_client_port", k.address.getPort(),
            "connection_packets_sent_total", k.packetsSent, "connection_packets_received_total", k.packetsReceived,
            "connection_bytes_sent_total", k.bytesSent, "connection_bytes_received_total", k.bytesReceived);
    }

    private void complainAdd(Client c, Map<String, String> r) throws Ts3Error {
        require(c, "b_client_complain", c.channel);
        if (!db.containsKey(num(r, "tcldbid"))) throw err(512, "invalid clientID");
        complaints.add(kv("tcldbid", num(r, "tcldbid"), "fcldbid", c.db.dbid, "message", r.getOrDefault("message", ""), "timestamp", now()));
    }

    private void sendTextMessage(Client c, Map<String, String> r) throws Ts3Error {
        int mode = num(r, "targetmode");
        Map<String, String> row = kv("targetmode", mode, "msg", r.getOrDefault("msg", ""));
        Collection<Client> to;
        if (mode == 1) {
            Client target = clients.get(num(r, "target"));
            if (target == null) throw err(512, "invalid clientID");
            require(c, "b_client_private_textmessage_send", c.channel);
            row.put("target", Integer.toString(target.clid));
            to = new HashSet<>(List.of(c, target));
        } else if (mode == 2) {
            require(c, "b_client_channel_textmessage_send", c.channel);
            row.put("target", Integer.toString(c.channel));
            to = clientsIn(Set.of(c.channel));
        } else if (mode == 3) {
            require(c, "b_client_server_textmessage_send", c.channel);
            to = clients.values();
        } else {
            throw err(1538, "invalid parameter", kv("extra_msg", "targetmode"));
        }
        row.putAll(invoker(c));
        for (Client t : new ArrayList<>(to)) tell(t, "notifytextmessage", row);
    }

    private void subscribe(Client c, List<Integer> ids, boolean on) throws Ts3Error {
        for (int id : ids) channel(id);
        Change change = new Change();
        List<Map<String, String>> rows = new ArrayList<>();
        for (int id : ids) {
            if (on ? c.subscribed.add(id) : c.subscribed.remove(id)) rows.add(kv("cid", id));
        }
        if (!rows.isEmpty()) tellRows(c, on ? "notifychannelsubscribed" : "notifychannelunsubscribed", rows);
        change.publish(0, null, null);
    }

    // ---- channels ----

    private int channelCreate(Client c, Map<String, String> r) throws Ts3Error {
        String name = r.getOrDefault("channel_name", "").trim();
        if (name.isEmpty() || name.length() > 40) throw err(1538, "invalid parameter", kv("extra_msg", "channel_name"));
        boolean temporary = !flag(r, "channel_flag_permanent") && !flag(r, "channel_flag_semi_permanent");
        require(c, temporary ? "b_channel_create" : "b_channel_create_permanent", c.channel);
        int parent = num(r, "cpid", 0);
        if (parent != 0) channel(parent);
        checkNameFree(parent, name, 0);
        if (temporary && flag(r, "channel_flag_default")) throw err(774, "default channel requires permanent");
        ChannelChange change = new ChannelChange();
        Channel ch = new Channel(nextCid++, parent);
        channels.put(ch.id, ch);
        applyChannelProps(ch, r);
        ch.props.put("channel_flag_permanent", flag(r, "channel_flag_permanent") ? "1" : "0");
        place(ch, parent, r.containsKey("channel_order") ? num(r, "channel_order") : null);
        change.publish(c);
        c.db.channelGroups.put(ch.id, num(props, "virtualserver_default_channel_admin_group", CHANNEL_ADMIN_GROUP));
        if (temporary) {
            stopBroadcasts(c);
            Change move = new Change();
            c.channel = ch.id;
            move.publish(0, null, null);
            dropEmptyTemporaryChannels();
        }
        return ch.id;
    }

    private void channelEdit(Client c, Map<String, String> r) throws Ts3Error {
        Channel ch = channel(num(r, "cid"));
        require(c, "b_channel_modify", ch.id);
        for (String key : r.keySet()) {
            if (!key.equals("cid") && !key.equals("cpid") && !key.equals("channel_order") && !key.equals("channel_password")
                && !key.startsWith("channel_flag_maxclients_unlimited") && !key.startsWith("channel_flag_maxfamilyclients_unlimited")
                && !CHANNEL_KEYS.contains(key)) {
                throw err(1538, "invalid parameter", kv("extra_msg", key));
            }
        }
        int parent = r.containsKey("cpid") ? num(r, "cpid") : ch.parent;
        if (parent != ch.parent) checkParent(ch, parent);
        if (r.containsKey("channel_name") || parent != ch.parent) {
            checkNameFree(parent, r.getOrDefault("channel_name", ch.props.get("channel_name")).trim(), ch.id);
        }
        ChannelChange change = new ChannelChange();
        applyChannelProps(ch, r);
        if (parent != ch.parent || r.containsKey("channel_order")) {
            place(ch, parent, r.containsKey("channel_order") ? Integer.valueOf(num(r, "channel_order")) : null);
        }
        change.publish(c);
    }

    private void applyChannelProps(Channel ch, Map<String, String> r) {
        r.forEach((k, v) -> { if (CHANNEL_KEYS.contains(k)) ch.props.put(k, k.equals("channel_name") ? v.trim() : v); });
        if (r.containsKey("channel_password")) ch.password = r.get("channel_password");
        if (flag(r, "channel_flag_maxclients_unlimited")) ch.props.put("channel_maxclients", "-1");
        if (flag(r, "channel_flag_maxfamilyclients_unlimited")) ch.props.put("channel_maxfamilyclients", "-1");
        if (flag(r, "channel_flag_default")) {
            for (Channel other : channels.values()) if (other != ch) other.props.put("channel_flag_default", "0");
            ch.props.put("channel_flag_permanent", "1");
        }
    }

    private void channelDelete(Client c, Map<String, String> r) throws Ts3Error {
        Channel ch = channel(num(r, "cid"));
        require(c, "b_channel_delete", ch.id);
        List<Channel> doomed = subtree(ch);
        if (doomed.stream().anyMatch(d -> flag(d.props, "channel_flag_default"))) throw err(773, "can't delete default channel");
        Set<Integer> ids = doomed.stream().map(d -> d.id).collect(Collectors.toSet());
        Collection<Client> occupants = clientsIn(ids);
        if (!occupants.isEmpty() && num(r, "force", 0) != 1) throw err(772, "channel not empty");
        Change move = new Change();
        for (Client o : occupants) {
            stopBroadcasts(o);
            o.channel = defaultChannel().id;
        }
        move.publish(1, c, null);
        ChannelChange change = new ChannelChange();
        for (Channel d : doomed) removeChannel(d);
        change.publish(c);
    }

    private void channelMove(Client c, Map<String, String> r) throws Ts3Error {
        Channel ch = channel(num(r, "cid"));
        require(c, "b_channel_modify", ch.id);
        int parent = num(r, "cpid");
        checkParent(ch, parent);
        if (parent != ch.parent) checkNameFree(parent, ch.props.get("channel_name"), ch.id);
        ChannelChange change = new ChannelChange();
        place(ch, parent, r.containsKey("order") ? Integer.valueOf(num(r, "order")) : null);
        change.publish(c);
    }

    private Map<String, String> channelInfo(Channel ch) {
        Map<String, String> row = channelRow(ch, true);
        row.putAll(kv("pid", ch.parent, "total_clients", clientsIn(Set.of(ch.id)).size()));
        return row;
    }

    private void checkParent(Channel ch, int parent) throws Ts3Error {
        if (parent == 0) return;
        channel(parent);
        if (subtree(ch).stream().anyMatch(d -> d.id == parent)) throw err(768, "invalid channelID", kv("extra_msg", "parent inside the channel"));
    }

    private void checkNameFree(int parent, String name, int self) throws Ts3Error {
        for (int id : kids(parent)) {
            if (id != self && channels.get(id).props.get("channel_name").equalsIgnoreCase(name)) throw err(771, "channel name is already in use");
        }
    }

    /** Puts ch under parent after the sibling `after` (0 = first, null or unknown = last). */
    private void place(Channel ch, int parent, Integer after) {
        kids(ch.parent).remove(Integer.valueOf(ch.id));
        ch.parent = parent;
        List<Integer> siblings = kids(parent);
        int index = after == null ? siblings.size() : after == 0 ? 0 : siblings.indexOf(after) + 1;
        siblings.add(index <= 0 && after != null && after != 0 ? siblings.size() : index, ch.id);
    }

    private void removeChannel(Channel ch) {
        channels.remove(ch.id);
        kids(ch.parent).remove(Integer.valueOf(ch.id));
        children.remove(ch.id);
        files.remove(ch.id);
        for (Client o : clients.values()) o.subscribed.remove(ch.id);
    }

    private void dropEmptyTemporaryChannels() {
        List<Channel> empty = new ArrayList<>();
        for (Channel ch : preorder()) {
            boolean temporary = !flag(ch.props, "channel_flag_permanent") && !flag(ch.props, "channel_flag_semi_permanent");
            Set<Integer> ids = subtree(ch).stream().map(d -> d.id).collect(Collectors.toSet());
            if (temporary && ch.wasOccupied && clientsIn(ids).isEmpty() && empty.stream().noneMatch(e -> subtree(e).contains(ch))) {
                empty.add(ch);
            }
        }
        if (empty.isEmpty()) return;
        ChannelChange change = new ChannelChange();
        for (Channel ch : empty) for (Channel d : subtree(ch)) removeChannel(d);
        change.publish(null);
    }

    // ---- server, bans, tokens, groups, permissions ----

    /** A property with a b_virtualserver_modify_* permission of its own needs that too; the password flag goes with the password. */
    private void serverEdit(Client c, Map<String, String> r) throws Ts3Error {
        require(c, "b_virtualserver_modify", 0);
        Map<String, String> edit = new LinkedHashMap<>(r);
        // The flag follows the password (serverRow): 0 clears it, 1 sets the password sent beside it.
        if ("0".equals(edit.remove("virtualserver_flag_password"))) edit.put("virtualserver_password", "");
        for (String key : edit.keySet()) {
            if (!key.startsWith("virtualserver_") || SERVER_READ_ONLY.contains(key)) throw err(1538, "invalid parameter", kv("extra_msg", key));
            String own = "b_virtualserver_modify_" + key.substring("virtualserver_".length());
            if (PERMISSIONS.contains(own)) require(c, own, 0);
        }
        Map<String, String> before = serverRow(false);
        props.putAll(edit);
        publishServerEdit(before, c);
    }

    private void publishServerEdit(Map<String, String> before, Client by) {
        Map<String, String> changed = diff(before, serverRow(false));
        if (changed.isEmpty()) return;
        Map<String, String> row = kv("reasonid", 10);
        if (by != null) row.putAll(invoker(by));
        row.putAll(changed);
        for (Client o : clients.values()) tell(o, "notifyserveredited", row);
    }

    private int banClient(Client c, Map<String, String> r) throws Ts3Error {
        Client target = client(r);
        require(c, "b_client_ban_create", target.channel);
        Ban ban = newBan(c, r);
        ban.ip = target.ip;
        ban.uid = target.db.uid;
        ban.lastNick = target.props.get("client_nickname");
        removeClient(target, 6, c, ban.reason, true, ban.duration);
        return ban.id;
    }

    private int banAdd(Client c, Map<String, String> r) throws Ts3Error {
        require(c, "b_client_ban_create", 0);
        if (r.getOrDefault("ip", "").isEmpty() && r.getOrDefault("name", "").isEmpty() && r.getOrDefault("uid", "").isEmpty()) {
            throw err(1538, "invalid parameter", kv("extra_msg", "ip, name or uid needed"));
        }
        Ban ban = newBan(c, r);
        ban.ip = r.getOrDefault("ip", "");
        ban.name = r.getOrDefault("name", "");
        ban.uid = r.getOrDefault("uid", "");
        return ban.id;
    }

    private Ban newBan(Client c, Map<String, String> r) {
        Ban ban = new Ban();
        ban.id = nextBanId++;
        ban.duration = num(r, "time", 0);
        ban.reason = r.getOrDefault("banreason", "");
        ban.invokerName = c.props.get("client_nickname");
        ban.invokerUid = c.db.uid;
        ban.invokerDbid = c.db.dbid;
        bans.put(ban.id, ban);
        return ban;
    }

    private void banList(Client c, List<Map<String, String>> reply) throws Ts3Error {
        require(c, "b_client_ban_list", 0);
        bans.values().removeIf(b -> !b.active());
        if (bans.isEmpty()) throw err(1281, "database empty result set");
        for (Ban b : bans.values()) {
            reply.add(kv("banid", b.id, "ip", b.ip, "name", b.name, "uid", b.uid, "lastnickname", b.lastNick,
                "created", b.created, "duration", b.duration, "invokername", b.invokerName, "invokercldbid", b.invokerDbid,
                "invokeruid", b.invokerUid, "reason", b.reason, "enforcements", b.enforcements));
        }
    }

    private void useToken(Client c, String key) throws Ts3Error {
        require(c, "b_virtualserver_token_use", 0);
        Token token = tokens.get(key);
        if (token == null) throw err(2562, "invalid privilege key");
        Group g = group(token.type == 0 ? serverGroups : channelGroups, token.group);
        if (token.type != 0) channel(token.channel);
        Map<String, String> before = serverRow(false);
        tokens.remove(key);
        if (token.type == 0) addServerGroup(c, c.db, g);
        else assignChannelGroup(c, c.db, token.channel, g);
        publishServerEdit(before, null);
    }

    private int groupAdd(Client c, Map<Integer, Group> groups, Map<String, String> r) throws Ts3Error {
        require(c, "b_group_modify", 0);
        String name = r.getOrDefault("name", "").trim();
        if (name.isEmpty()) throw err(1538, "invalid parameter", kv("extra_msg", "name"));
        if (groups.values().stream().anyMatch(g -> g.name.equalsIgnoreCase(name))) throw err(1282, "database duplicate entry");
        boolean channelGroup = groups == channelGroups;
        int id = groups.keySet().stream().max(Integer::compare).orElse(0) + 1;
        groups.put(id, new Group(id, channelGroup, name));
        for (Client o : clients.values()) {
            tellRows(o, channelGroup ? "notifychannelgrouplist" : "notifyservergrouplist", groupRows(groups, channelGroup ? "cgid" : "sgid"));
        }
        return id;
    }

    private void serverGroupMember(Client c, Map<String, String> r, boolean add) throws Ts3Error {
        require(c, "b_group_modify", 0);
        Group g = group(serverGroups, num(r, "sgid"));
        DbClient record = db.get(num(r, "cldbid"));
        if (record == null) throw err(1281, "database empty result set");
        if (add) {
            if (record.serverGroups.contains(g.id)) throw err(1282, "database duplicate entry");
            addServerGroup(c, record, g);
            return;
        }
        Map<String, String> before = serverRow(false);
        if (!record.serverGroups.remove(g.id)) throw err(1281, "database empty result set");
        for (Client o : onlineClients(record)) {
            Map<String, String> row = kv("name", g.name, "sgid", g.id, "clid", o.clid, "cldbid", record.dbid);
            row.putAll(invoker(c));
            for (Client v : viewersOf(o)) tell(v, "notifyservergroupclientdeleted", row);
        }
        publishServerEdit(before, null);
    }

    private void addServerGroup(Client by, DbClient record, Group g) {
        Map<String, String> before = serverRow(false);
        if (!record.serverGroups.add(g.id)) return;
        for (Client o : onlineClients(record)) {
            Map<String, String> row = kv("name", g.name, "sgid", g.id, "clid", o.clid, "cldbid", record.dbid);
            row.putAll(invoker(by));
            for (Client v : viewersOf(o)) tell(v, "notifyservergroupclientadded", row);
        }
        publishServerEdit(before, null);
    }

    private void setClientChannelGroup(Client c, Map<String, String> r) throws Ts3Error {
        Group g = group(channelGroups, num(r, "cgid"));
        Channel ch = channel(num(r, "cid"));
        require(c, "b_channel_group_assign", ch.id);
        DbClient record = db.get(num(r, "cldbid"));
        if (record == null) throw err(1281, "database empty result set");
        assignChannelGroup(c, record, ch.id, g);
    }

    private void assignChannelGroup(Client by, DbClient record, int channelId, Group g) {
        record.channelGroups.put(channelId, g.id);
        for (Client o : onlineClients(record)) {
            if (o.channel != channelId) continue;
            Map<String, String> row = invoker(by);
            row.putAll(kv("cgid", g.id, "cgi", channelId, "cid", channelId, "clid", o.clid));
            for (Client v : viewersOf(o)) tell(v, "notifyclientchannelgroupchanged", row);
        }
    }

    /** A change that alters the group's row (its icon, its needed modify power) is sent to everyone as a new group list. */
    private void groupPerms(Client c, Group g, List<Map<String, String>> rows, boolean add) throws Ts3Error {
        require(c, "b_group_modify", 0);
        List<String> names = new ArrayList<>();
        for (Map<String, String> row : rows) names.add(permName(row));
        Map<Integer, Group> groups = g.channelGroup ? channelGroups : serverGroups;
        List<Map<String, String>> before = groupRows(groups, g.channelGroup ? "cgid" : "sgid");
        for (int i = 0; i < rows.size(); i++) {
            Map<String, String> row = rows.get(i);
            if (add) g.perms.put(names.get(i), new int[] {num(row, "permvalue", 0), num(row, "permnegated", 0), num(row, "permskip", 0)});
            else g.perms.remove(names.get(i));
        }
        List<Map<String, String>> after = groupRows(groups, g.channelGroup ? "cgid" : "sgid");
        if (after.equals(before)) return;
        for (Client o : clients.values()) tellRows(o, g.channelGroup ? "notifychannelgrouplist" : "notifyservergrouplist", after);
    }

    private void groupPermList(Client c, Group g, String idKey, List<Map<String, String>> reply) throws Ts3Error {
        require(c, "b_group_permission_list", 0);
        if (g.perms.isEmpty()) throw err(1281, "database empty result set");
        g.perms.forEach((name, v) -> reply.add(kv(idKey, g.id, "permid", permId(name), "permsid", name,
            "permvalue", v[0], "permnegated", v[1], "permskip", v[2])));
    }

    private void permOverview(Map<String, String> r, List<Map<String, String>> reply) throws Ts3Error {
        DbClient record = db.get(num(r, "cldbid"));
        if (record == null) throw err(1281, "database empty result set");
        int channelId = num(r, "cid", 0), only = num(r, "permid", 0);
        for (int sgid : record.serverGroups) {
            Group g = serverGroups.get(sgid);
            if (g != null) g.perms.forEach((name, v) -> {
                if (only == 0 || only == permId(name)) reply.add(kv("t", 0, "id", sgid, "id2", 0, "p", permId(name), "v", v[0], "n", v[1], "s", v[2]));
            });
        }
        Group cg = channelGroups.get(channelGroupOf(record, channelId));
        if (cg != null && channelId != 0) cg.perms.forEach((name, v) -> {
            if (only == 0 || only == permId(name)) reply.add(kv("t", 3, "id", cg.id, "id2", channelId, "p", permId(name), "v", v[0], "n", v[1], "s", v[2]));
        });
        if (reply.isEmpty()) throw err(1281, "database empty result set");
    }

    // ---- files (cid 0 holds the server's icons and avatars) ----

    private void fileList(Client c, Map<String, String> r) throws Ts3Error {
        int channelId = fileChannel(c, r, "b_ft_download");
        String dir = normalize(r.getOrDefault("path", "/"));
        if (!dir.equals("/") && (tree(channelId).get(dir) == null || !tree(channelId).get(dir).dir)) throw err(2051, "file not found");
        List<Map<String, String>> rows = new ArrayList<>();
        tree(channelId).forEach((path, node) -> {
            if (!path.equals("/") && parent(path).equals(dir)) {
                rows.add(kv("cid", channelId, "path", dir, "name", path.substring(path.lastIndexOf('/') + 1),
                    "size", node.dir ? 0 : node.data.length, "datetime", node.modified, "type", node.dir ? 0 : 1));
            }
        });
        if (rows.isEmpty()) throw err(1281, "database empty result set");
        tellRows(c, "notifyfilelist", rows);
        tell(c, "notifyfilelistfinished", kv("cid", channelId, "path", dir));
    }

    private void fileInit(Client c, Map<String, String> r, boolean upload) throws Ts3Error {
        int channelId = fileChannel(c, r, upload ? "b_ft_upload" : "b_ft_download");
        String path = normalize(r.get("name"));
        FileNode node = tree(channelId).get(path);
        int clientFtId = num(r, "clientftfid", 0), serverFtId = nextServerFtId++;
        if (upload) {
            long size = Long.parseLong(r.getOrDefault("size", "0"));
            String parent = parent(path);
            if (path.equals("/") || (!parent.equals("/") && (tree(channelId).get(parent) == null || !tree(channelId).get(parent).dir))) {
                throw err(2054, "invalid file path");
            }
            if (node != null && (node.dir || (num(r, "overwrite", 0) != 1 && num(r, "resume", 0) != 1))) throw err(2050, "file already exists");
            long seek = node != null && num(r, "resume", 0) == 1 && node.data.length < size ? node.data.length : 0;
            String key = fileTransfer.register(new FileTransfer.Transfer(true, c, channelId, path, size, seek, clientFtId, serverFtId));
            tell(c, "notifystartupload", kv("clientftfid", clientFtId, "serverftfid", serverFtId, "ftkey", key,
                "port", fileTransfer.port(), "seekpos", seek));
        } else {
            if (node == null || node.dir) throw err(2051, "file not found");
            long seek = Long.parseLong(r.getOrDefault("seekpos", "0"));
            if (seek < 0 || seek > node.data.length) throw err(1538, "invalid parameter", kv("extra_msg", "seekpos"));
            String key = fileTransfer.register(new FileTransfer.Transfer(false, c, channelId, path, node.data.length, seek, clientFtId, serverFtId));
            tell(c, "notifystartdownload", kv("clientftfid", clientFtId, "serverftfid", serverFtId, "ftkey", key,
                "port", fileTransfer.port(), "size", node.data.length, "seekpos", seek));
        }
    }

    private void fileDelete(Client c, List<Map<String, String>> rows) throws Ts3Error {
        int channelId = fileChannel(c, rows.get(0), "b_ft_manage");
        List<String> paths = new ArrayList<>();
        for (Map<String, String> row : rows) {
            String path = normalize(row.get("name"));
            if (!tree(channelId).containsKey(path)) throw err(2051, "file not found");
            paths.add(path);
        }
        for (String path : paths) tree(channelId).keySet().removeIf(p -> p.equals(path) || p.startsWith(path + "/"));
    }

    private void fileMkdir(Client c, Map<String, String> r) throws Ts3Error {
        int channelId = fileChannel(c, r, "b_ft_manage");
        String path = normalize(r.get("dirname"));
        String parent = parent(path);
        if (path.equals("/") || tree(channelId).containsKey(path)) throw err(2050, "file already exists");
        if (!parent.equals("/") && (tree(channelId).get(parent) == null || !tree(channelId).get(parent).dir)) throw err(2054, "invalid file path");
        tree(channelId).put(path, new FileNode(true, null));
    }

    private int fileChannel(Client c, Map<String, String> r, String permission) throws Ts3Error {
        int channelId = num(r, "cid", 0);
        if (channelId != 0) {
            Channel ch = channel(channelId);
            if (!ch.password.isEmpty() && perm(c, "b_ft_ignore_password", channelId) <= 0 && !passwordMatches(ch.password, r.get("cpw"))) {
                throw err(781, "invalid channel password");
            }
        }
        require(c, permission, channelId);
        return channelId;
    }

    private TreeMap<String, FileNode> tree(int channelId) {
        return files.computeIfAbsent(channelId, k -> new TreeMap<>());
    }

    private static String normalize(String path) throws Ts3Error {
        if (path == null) throw err(2048, "invalid file name");
        List<String> parts = new ArrayList<>();
        for (String part : path.replace('\\', '/').split("/")) {
            if (part.equals(".") || part.equals("..")) throw err(2048, "invalid file name");
            if (!part.isEmpty()) parts.add(part);
        }
        return "/" + String.join("/", parts);
    }

    private static String parent(String path) {
        int slash = path.lastIndexOf('/');
        return slash <= 0 ? "/" : path.substring(0, slash);
    }

    // ---- video broadcasts and RTC signalling (forwarded between clients) ----

    private void broadcastVideo(Client c, Map<String, String> r, List<Map<String, String>> reply) {
        String type = firstOf(r, "0", "type", "bt", "broadcast_type");
        String ssrc = firstOf(r, "", "ssrc");
        for (Broadcast b : new ArrayList<>(broadcasts.values())) {
            if (b.owner == c && b.type.equals(type)) stopBroadcast(b);
        }
        if (ssrc.equals("0")) return;
        Broadcast b = new Broadcast(nextBroadcastId++, c, type);
        r.forEach((k, v) -> { if (!k.isEmpty() && !k.equals("type")) b.config.put(k, v); });
        broadcasts.put(b.id, b);
        Map<String, String> row = kv("sclid", c.clid, "clid", c.clid, "bid", b.id, "bt", type, "status", "started");
        row.putAll(b.config);
        for (Client o : clientsIn(Set.of(c.channel))) tell(o, "notifybroadcastvideo", row);
        reply.add(kv("bid", b.id));
    }

    private void broadcastConfigure(Client c, Map<String, String> r) throws Ts3Error {
        Broadcast b = broadcast(r);
        if (b.owner != c) throw err(2568, "insufficient client permissions");
        r.forEach((k, v) -> { if (!k.isEmpty() && !k.equals("bid")) b.config.put(k, v); });
        Map<String, String> row = kv("sclid", c.clid, "bid", b.id, "bt", b.type);
        row.putAll(b.config);
        for (Client o : clientsIn(Set.of(c.channel))) tell(o, "notifybroadcastvideoconfig", row);
    }

    private void broadcastJoin(Client c, Map<String, String> r, boolean join) throws Ts3Error {
        Broadcast b = broadcast(r);
        if (join ? !b.viewers.add(c) : !b.viewers.remove(c)) return;
        Map<String, String> row = kv("sclid", b.owner.clid, "bid", b.id, "bt", b.type, "clid", c.clid);
        for (Client o : new HashSet<>(List.of(b.owner, c))) tell(o, join ? "notifystreamjoined" : "notifystreamleft", row);
    }

    private void requestStreamInfo(Client c, Map<String, String> r) {
        int channelId = num(r, "cid", c.channel);
        List<Map<String, String>> rows = new ArrayList<>();
        for (Broadcast b : broadcasts.values()) {
            if (b.owner.channel == channelId) rows.add(kv("sclid", b.owner.clid, "bid", b.id, "bt", b.type, "status", "started"));
        }
        if (!rows.isEmpty()) tellRows(c, "notifystreaminfo", rows);
    }

    private void rtcForward(Client c, String notification, Map<String, String> r) throws Ts3Error {
        String to = firstOf(r, "", "clid", "sclid", "target");
        Collection<Client> targets = to.isEmpty() ? clientsIn(Set.of(c.channel)) : List.of(client(kv("clid", to)));
        Map<String, String> row = new LinkedHashMap<>(r);
        row.put("sclid", Integer.toString(c.clid));
        for (Client o : targets) if (o != c) tell(o, notification, row);
    }

    private Broadcast broadcast(Map<String, String> r) throws Ts3Error {
        Broadcast b = broadcasts.get(Integer.parseInt(firstOf(r, "0", "bid")));
        if (b == null) throw err(1281, "database empty result set");
        return b;
    }

    private void stopBroadcasts(Client c) {
        for (Broadcast b : new ArrayList<>(broadcasts.values())) {
            if (b.owner == c) stopBroadcast(b);
            else if (b.viewers.remove(c)) tell(b.owner, "notifystreamleft", kv("sclid", b.owner.clid, "bid", b.id, "bt", b.type, "clid", c.clid));
        }
    }

    private void stopBroadcast(Broadcast b) {
        broadcasts.remove(b.id);
        Map<String, String> row = kv("sclid", b.owner.clid, "clid", b.owner.clid, "bid", b.id, "bt", b.type, "status", "stopped");
        for (Client o : clientsIn(Set.of(b.owner.channel))) tell(o, "notifybroadcastvideo", row);
    }

    // ---- music bots: clients without a connection (MusicBot) ----

    private final Map<Integer, MusicBot> musicBots = new HashMap<>();

    /** A data line's music bot: a client (client_* init keys, uid music#…) in channel cid, with one song a row. */
    private void addMusicBot(List<Map<String, String>> rows) throws IOException {
        Map<String, String> r = rows.get(0);
        Channel ch = channels.get(num(r, "cid", 0));
        if (ch == null) throw new IOException("musicbot: channel not defined above: " + r);
        int dbid = nextDbid++;
        DbClient record = new DbClient(dbid, r.getOrDefault("client_unique_identifier", "music#" + dbid));
        record.serverGroups.add(num(props, "virtualserver_default_server_group", GUEST_GROUP));
        db.put(record.dbid, record);
        dbByUid.put(record.uid, record);
        Client bot = new Client(nextClid++, null, record, "127.0.0.1");
        bot.props.put("client_nickname", "Music Bot");
        r.forEach((k, v) -> { if (CLIENT_INIT_KEYS.contains(k)) bot.props.put(k, v); });
        bot.channel = ch.id;
        clients.put(bot.clid, bot);
        musicBots.put(bot.clid, new MusicBot(record.dbid, bot, rows));
    }

    /** What the server tells a music bot: a private text message to it is a command, answered to its sender. */
    private void hear(Client bot, String name, Map<String, String> row) {
        MusicBot musicBot = musicBots.get(bot.clid);
        Client sender = clients.get(num(row, "invokerid", 0));
        if (musicBot == null || sender == null || sender == bot || !name.equals("notifytextmessage") || !"1".equals(row.get("targetmode"))) return;
        Map<String, String> status = musicBot.command(row.getOrDefault("msg", ""));
        if (status != null) tell(sender, "notifymusicstatusupdate", status);
    }

    // ---- visibility: who sees which client ----

    /** Records who sees whom; publish() then sends enterview / moved / leftview for every difference. */
    private final class Change {
        private final Map<Integer, Integer> channelBefore = new HashMap<>();
        private final Map<Integer, Set<Integer>> seenBefore = new HashMap<>();

        Change() {
            for (Client c : clients.values()) {
                channelBefore.put(c.clid, c.channel);
                seenBefore.put(c.clid, visibleIds(c));
            }
        }

        void publish(int reason, Client by, String message) {
            for (Client o : clients.values()) channels.get(o.channel).wasOccupied = true;
            for (Client v : new ArrayList<>(clients.values())) {
                Set<Integer> before = seenBefore.getOrDefault(v.clid, Set.of());
                Set<Integer> after = visibleIds(v);
                for (int id : after) {
                    Client o = clients.get(id);
                    Integer from = channelBefore.get(id);
                    boolean subject = from == null || from != o.channel;
                    if (!before.contains(id)) {
                        Map<String, String> row = kv("cfid", from == null ? 0 : from, "ctid", o.channel, "reasonid", subject ? reason : 0, "clid", id);
                        if (subject && by != null) row.putAll(invoker(by));
                        row.putAll(clientProps(o));
                        tell(v, "notifycliententerview", row);
                    } else if (subject) {
                        Map<String, String> row = kv("clid", id, "cfid", from, "ctid", o.channel, "reasonid", reason);
                        if (by != null) row.putAll(invoker(by));
                        if (message != null) row.put("reasonmsg", message);
                        tell(v, "notifyclientmoved", row);
                    }
                }
                for (int id : before) {
                    if (after.contains(id)) continue;
                    Client o = clients.get(id);
                    int from = channelBefore.get(id), to = o == null ? 0 : o.channel;
                    boolean subject = o == null || from != to;
                    Map<String, String> row = kv("cfid", from, "ctid", to, "reasonid", subject ? reason : 0, "clid", id);
                    if (subject && by != null) row.putAll(invoker(by));
                    if (subject && message != null) row.put("reasonmsg", message);
                    tell(v, "notifyclientleftview", row);
                }
            }
        }
    }

    /** Records every channel row; publish() sends created / moved / edited / deleted for every difference. */
    private final class ChannelChange {
        private final Map<Integer, Map<String, String>> before = channelRows();

        void publish(Client by) {
            Map<String, String> who = by == null ? kv("invokerid", 0, "invokername", "Server", "invokeruid", "") : invoker(by);
            Map<Integer, Map<String, String>> after = channelRows();
            List<Integer> gone = new ArrayList<>(before.keySet());
            gone.removeAll(after.keySet());
            Collections.reverse(gone);
            for (int id : gone) tellEveryone("notifychanneldeleted", merge(kv("cid", id), who));
            after.forEach((id, row) -> {
                Map<String, String> old = before.get(id);
                if (old == null) {
                    tellEveryone("notifychannelcreated", merge(row, who));
                    return;
                }
                Map<String, String> changed = diff(old, row);
                if (changed.remove("cpid") != null) {
                    changed.remove("channel_order");
                    tellEveryone("notifychannelmoved", merge(kv("cid", id, "cpid", row.get("cpid"), "order", row.get("channel_order"), "reasonid", 10), who));
                }
                if (!changed.isEmpty()) tellEveryone("notifychanneledited", merge(merge(kv("cid", id, "reasonid", 10), who), changed));
            });
        }
    }

    private Set<Integer> visibleIds(Client v) {
        Set<Integer> ids = new TreeSet<>();
        for (Client o : clients.values()) if (o.channel == v.channel || v.subscribed.contains(o.channel)) ids.add(o.clid);
        return ids;
    }

    private List<Client> viewersOf(Client o) {
        List<Client> viewers = new ArrayList<>();
        for (Client v : clients.values()) if (visibleIds(v).contains(o.clid)) viewers.add(v);
        return viewers;
    }

    // ---- rows ----

    private Map<String, String> serverRow(boolean live) {
        Map<String, String> row = new LinkedHashMap<>();
        props.forEach((k, v) -> { if (k.startsWith("virtualserver_") && !k.equals("virtualserver_password")) row.put(k, v); });
        row.put("virtualserver_flag_password", props.getOrDefault("virtualserver_password", "").isEmpty() ? "0" : "1");
        row.put("virtualserver_ask_for_privilegekey", askForPrivilegeKey() ? "1" : "0");
        row.put("virtualserver_id", "1");
        if (live) {
            row.putAll(kv("virtualserver_clientsonline", clients.size(), "virtualserver_channelsonline", channels.size(),
                "virtualserver_uptime", now() - startedAt, "virtualserver_port", server.getPort()));
        }
        return row;
    }

    /** True while an admin privilege key exists and nobody holds the admin group yet. */
    private boolean askForPrivilegeKey() {
        return tokens.values().stream().anyMatch(t -> t.type == 0 && t.group == ADMIN_GROUP)
            && db.values().stream().noneMatch(d -> d.serverGroups.contains(ADMIN_GROUP));
    }

    private Map<String, String> channelRow(Channel ch, boolean description) {
        List<Integer> siblings = kids(ch.parent);
        int index = siblings.indexOf(ch.id);
        Map<String, String> row = kv("cid", ch.id, "cpid", ch.parent, "channel_order", index <= 0 ? 0 : siblings.get(index - 1));
        ch.props.forEach((k, v) -> { if (description || !k.equals("channel_description")) row.put(k, v); });
        row.putAll(kv("channel_flag_password", ch.password.isEmpty() ? 0 : 1,
            "channel_flag_maxclients_unlimited", num(ch.props, "channel_maxclients", -1) < 0 ? 1 : 0,
            "channel_flag_maxfamilyclients_unlimited", num(ch.props, "channel_maxfamilyclients", -1) < 0 ? 1 : 0));
        return row;
    }

    private Map<Integer, Map<String, String>> channelRows() {
        Map<Integer, Map<String, String>> rows = new LinkedHashMap<>();
        for (Channel ch : preorder()) rows.put(ch.id, channelRow(ch, true));
        return rows;
    }

    private Map<String, String> clientProps(Client o) {
        Map<String, String> row = new LinkedHashMap<>(o.props);
        row.putAll(kv("client_unique_identifier", o.db.uid, "client_database_id", o.db.dbid, "client_type", 0,
            "client_servergroups", o.db.serverGroups.stream().map(String::valueOf).collect(Collectors.joining(",")),
            "client_channel_group_id", channelGroupOf(o.db, o.channel),
            "client_talk_power", perm(o, "i_client_talk_power", o.channel)));
        return row;
    }

    private List<Map<String, String>> groupRows(Map<Integer, Group> groups, String idKey) {
        List<Map<String, String>> rows = new ArrayList<>();
        for (Group g : groups.values()) {
            int modify = g.perms.getOrDefault("i_group_needed_modify_power", new int[] {0})[0];
            int icon = g.perms.getOrDefault("i_icon_id", new int[] {0})[0];
            rows.add(kv(idKey, g.id, "name", g.name, "type", 1, "iconid", Integer.toUnsignedLong(icon), "savedb", 1, "sortid", g.id, "namemode", 0,
                "n_modifyp", modify, "n_member_addp", modify, "n_member_removep", modify));
        }
        return rows;
    }

    private static Map<String, String> invoker(Client by) {
        return kv("invokerid", by.clid, "invokername", by.props.get("client_nickname"), "invokeruid", by.db.uid);
    }

    // ---- helpers ----

    private void tell(Client to, String name, Map<String, String> row) {
        if (to.conn == null) hear(to, name, row);
        else server.sendCommand(to.conn, Wire.build(name, row));
    }

    private void tellRows(Client to, String name, List<Map<String, String>> rows) {
        if (to.conn != null) server.sendCommand(to.conn, Wire.build(name, rows));
    }

    private void tellEveryone(String name, Map<String, String> row) {
        for (Client o : clients.values()) tell(o, name, row);
    }

    /**
     * Takes the plain maximum over the server groups and the channel group and ignores the stored
     * negated and skip entries. A real TS3 server lets the channel group's value override the
     * server groups' unless their entry has skip set, and among server groups a negated entry
     * makes the lowest value win.
     */
    private int perm(Client c, String name, int channelId) {
        int best = 0;
        for (int sgid : c.db.serverGroups) {
            Group g = serverGroups.get(sgid);
            if (g != null && g.perms.containsKey(name)) best = Math.max(best, g.perms.get(name)[0]);
        }
        Group cg = channelId == 0 ? null : channelGroups.get(channelGroupOf(c.db, channelId));
        if (cg != null && cg.perms.containsKey(name)) best = Math.max(best, cg.perms.get(name)[0]);
        return best;
    }

    private void require(Client c, String name, int channelId) throws Ts3Error {
        if (perm(c, name, channelId) <= 0) {
            throw err(2568, "insufficient client permissions", kv("failed_permid", permId(name)));
        }
    }

    private int channelGroupOf(DbClient record, int channelId) {
        return record.channelGroups.getOrDefault(channelId, num(props, "virtualserver_default_channel_group", CHANNEL_GUEST_GROUP));
    }

    /**
     * Ids here are positions in KNOWN_PERMISSIONS plus one, so they differ from the permission ids
     * a real TS3 server assigns.
     */
    private static int permId(String name) { return KNOWN_PERMISSIONS.indexOf(name) + 1; }

    private static String permName(Map<String, String> row) throws Ts3Error {
        String name = row.containsKey("permsid") ? row.get("permsid") : row.containsKey("permid")
            ? (num(row, "permid", 0) >= 1 && num(row, "permid", 0) <= KNOWN_PERMISSIONS.size() ? KNOWN_PERMISSIONS.get(num(row, "permid", 0) - 1) : "")
            : "";
        if (!KNOWN_PERMISSIONS.contains(name)) throw err(2562, "invalid permission ID");
        return name;
    }

    private Collection<Client> groupWhisperTargets(Client c, int type, int target, long id) {
        Channel own = channels.get(c.channel);
        Set<Integer> ids = new HashSet<>();
        Channel top = own;
        while (top.parent != 0) top = channels.get(top.parent);
        switch (target) {
            case 0: ids.addAll(channels.keySet()); break;
            case 1: ids.add(own.id); break;
            case 2: if (own.parent != 0) ids.add(own.parent); break;
            case 3: for (int p = own.parent; p != 0; p = channels.get(p).parent) ids.add(p); break;
            case 4: subtree(own).forEach(ch -> ids.add(ch.id)); break;
            case 5: subtree(top).forEach(ch -> ids.add(ch.id)); break;
            case 6: ids.addAll(kids(own.id)); break;
            default: break;
        }
        List<Client> result = new ArrayList<>();
        for (Client o : clientsIn(ids)) {
            boolean match = type == 3 || (type == 0 && o.db.serverGroups.contains((int) id))
                || (type == 1 && channelGroupOf(o.db, o.channel) == id) || (type == 2 && flag(o.props, "client_is_channel_commander"));
            if (match) result.add(o);
        }
        return result;
    }

    private Collection<Client> clientsIn(Set<Integer> channelIds) {
        List<Client> list = new ArrayList<>();
        for (Client o : clients.values()) if (channelIds.contains(o.channel)) list.add(o);
        return list;
    }

    private List<Client> onlineClients(DbClient record) {
        return clients.values().stream().filter(o -> o.db == record).collect(Collectors.toList());
    }

    private List<Integer> kids(int parent) {
        return children.computeIfAbsent(parent, k -> new ArrayList<>());
    }

    private List<Channel> preorder() {
        List<Channel> out = new ArrayList<>();
        for (int id : kids(0)) out.addAll(subtree(channels.get(id)));
        return out;
    }

    private List<Channel> subtree(Channel root) {
        List<Channel> out = new ArrayList<>(List.of(root));
        for (int id : kids(root.id)) out.addAll(subtree(channels.get(id)));
        return out;
    }

    private Channel defaultChannel() {
        return channels.values().stream().filter(ch -> flag(ch.props, "channel_flag_default")).findFirst()
            .orElseGet(() -> channels.get(kids(0).get(0)));
    }

    private Channel channel(int id) throws Ts3Error {
        Channel ch = channels.get(id);
        if (ch == null) throw err(768, "invalid channelID");
        return ch;
    }

    private Client client(Map<String, String> r) throws Ts3Error {
        Client o = clients.get(num(r, "clid", 0));
        if (o == null) throw err(512, "invalid clientID");
        return o;
    }

    private static Group group(Map<Integer, Group> groups, int id) throws Ts3Error {
        Group g = groups.get(id);
        if (g == null) throw err(2560, "invalid group ID");
        return g;
    }

    private List<Integer> channelIds(List<Map<String, String>> rows) throws Ts3Error {
        List<Integer> ids = new ArrayList<>();
        for (Map<String, String> row : rows) ids.add(num(row, "cid"));
        return ids;
    }

    private String uniqueNickname(String wanted) {
        String nick = wanted;
        for (int n = 1; ; n++) {
            String candidate = nick;
            if (clients.values().stream().noneMatch(o -> o.props.get("client_nickname").equalsIgnoreCase(candidate))) return nick;
            nick = wanted + n;
        }
    }

    private boolean listed(String option, String value) {
        for (String item : props.getOrDefault(option, "").split(",")) if (!item.isBlank() && item.trim().equals(value)) return true;
        return false;
    }

    /** Channel/server passwords may be stored plain (data file) or as sent by a client (TS3 hash). */
    private static boolean passwordMatches(String stored, String given) {
        if (given == null) return false;
        return stored.equals(given) || hash(stored).equals(given);
    }

    private static String hash(String text) {
        return Base64.getEncoder().encodeToString(sha1(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static int securityLevel(String text) {
        int bits = 0;
        for (byte b : sha1(text.getBytes(StandardCharsets.US_ASCII))) {
            if (b == 0) { bits += 8; continue; }
            return bits + Integer.numberOfLeadingZeros(b & 0xFF) - 24;
        }
        return bits;
    }

    private static byte[] sha1(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-1").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> diff(Map<String, String> before, Map<String, String> after) {
        Map<String, String> changed = new LinkedHashMap<>();
        after.forEach((k, v) -> { if (!v.equals(before.get(k))) changed.put(k, v); });
        return changed;
    }

    private static Map<String, String> merge(Map<String, String> a, Map<String, String> b) {
        Map<String, String> m = new LinkedHashMap<>(a);
        m.putAll(b);
        return m;
    }

    private static String firstOf(Map<String, String> r, String fallback, String... keys) {
        for (String k : keys) if (r.containsKey(k) && !r.get(k).isEmpty()) return r.get(k);
        return fallback;
    }

    private static boolean flag(Map<String, String> r, String key) { return "1".equals(r.get(key)); }

    private static int num(Map<String, String> r, String key) throws Ts3Error {
        try {
            return Integer.parseInt(r.get(key).trim());
        } catch (RuntimeException e) {
            throw err(1538, "invalid parameter", kv("extra_msg", key));
        }
    }

    private static int num(Map<String, String> r, String key, int fallback) {
        try {
            return Integer.parseInt(r.get(key).trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private static long now() { return System.currentTimeMillis() / 1000; }

    private static Ts3Error err(int id, String message) { return new Ts3Error(id, message, Map.of()); }

    private static Ts3Error err(int id, String message, Map<String, String> extra) { return new Ts3Error(id, message, extra); }
}
