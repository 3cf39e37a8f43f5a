// Stand-in for the ts3j library's LocalTeamspeakClientSocket: written from the app's callers (GtsTeamspeakClientSocket,
// GreenTeaSpeakConnecting, TeamspeakEventListener) and what the missing Ts3jSessionClient needs (core.md 4.1). Speaks
// the TS3 command text format (`name k=v k=v|k=v`, TS3 escaping, replies ended by `error id=N msg=...`) over UDP to
// the stand-in server in stubs/server; no TS3 crypto handshake. Replies are matched by return_code; notifications
// become TS3Listener events, delivered on one event thread in wire order.
package com.github.manevolent.ts3j.protocol.socket.client;

import com.github.manevolent.ts3j.audio.Microphone;
import com.github.manevolent.ts3j.command.Command;
import com.github.manevolent.ts3j.command.CommandException;
import com.github.manevolent.ts3j.command.CommandProcessException;
import com.github.manevolent.ts3j.command.SingleCommand;
import com.github.manevolent.ts3j.command.parameter.CommandParameter;
import com.github.manevolent.ts3j.command.parameter.CommandSingleParameter;
import com.github.manevolent.ts3j.command.response.CommandResponse;
import com.github.manevolent.ts3j.event.ChannelCreateEvent;
import com.github.manevolent.ts3j.event.ChannelDeletedEvent;
import com.github.manevolent.ts3j.event.ChannelEditedEvent;
import com.github.manevolent.ts3j.event.ChannelGroupListEvent;
import com.github.manevolent.ts3j.event.ChannelListEvent;
import com.github.manevolent.ts3j.event.ChannelMovedEvent;
import com.github.manevolent.ts3j.event.ClientJoinEvent;
import com.github.manevolent.ts3j.event.ClientLeaveEvent;
import com.github.manevolent.ts3j.event.ClientMovedEvent;
import com.github.manevolent.ts3j.event.ClientPokeEvent;
import com.github.manevolent.ts3j.event.ClientUpdatedEvent;
import com.github.manevolent.ts3j.event.DisconnectedEvent;
import com.github.manevolent.ts3j.event.ServerEditedEvent;
import com.github.manevolent.ts3j.event.ServerGroupClientAddedEvent;
import com.github.manevolent.ts3j.event.ServerGroupClientDeletedEvent;
import com.github.manevolent.ts3j.event.ServerGroupListEvent;
import com.github.manevolent.ts3j.event.TS3Listener;
import com.github.manevolent.ts3j.event.TextMessageEvent;
import com.github.manevolent.ts3j.event.UnknownTeamspeakEvent;
import com.github.manevolent.ts3j.identity.LocalIdentity;
import com.github.manevolent.ts3j.protocol.ProtocolRole;
import com.github.manevolent.ts3j.protocol.SocketRole;
import com.github.manevolent.ts3j.protocol.client.ClientConnectionState;
import com.github.manevolent.ts3j.protocol.packet.PacketBody0Voice;
import com.github.manevolent.ts3j.protocol.packet.PacketBody1VoiceWhisper;
import com.github.manevolent.ts3j.protocol.packet.PacketBody2Command;
import com.github.manevolent.ts3j.util.Ts3Crypt;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

public class LocalTeamspeakClientSocket extends AbstractTeamspeakClientSocket {
    private static final long COMMAND_TIMEOUT_MS = 10_000;
    private static final Map<String, String> OPTION_KEYS = Map.of(
        "client.version_string", "client_version",
        "client.version_platform", "client_platform",
        "client.version_sign", "client_version_sign",
        "client.hwid", "hwid");

    private final List<TS3Listener> listeners = new CopyOnWriteArrayList<>();
    private final Map<Integer, CompletableFuture<Iterable<SingleCommand>>> pending = new ConcurrentHashMap<>();
    private final AtomicInteger returnCodes = new AtomicInteger();
    private List<SingleCommand> replyRows = new ArrayList<>(); // reader thread only
    private volatile ExecutorService events;
    private volatile Thread eventThread;
    private volatile LocalIdentity identity;
    private volatile boolean askingForPrivilegeKey;
    private volatile int disconnectReason = 8;
    private volatile Microphone microphone;
    private volatile PacketBody1VoiceWhisper.WhisperTarget whisperTarget;
    private volatile Consumer<PacketBody0Voice> voiceHandler;
    private volatile Consumer<PacketBody1VoiceWhisper> whisperHandler;
    private boolean talking; // voice timer only

    public LocalTeamspeakClientSocket() {
        super(SocketRole.CLIENT);
    }

    public void addListener(TS3Listener listener) { listeners.add(listener); }

    public void setIdentity(LocalIdentity identity) { this.identity = identity; }

    public void setNickname(String nickname) { setOption("client.nickname", nickname); }

    public void setClientVersion(String platform, String version, String sign) {
        setOption("client.version_platform", platform);
        setOption("client.version_string", version);
        setOption("client.version_sign", sign);
    }

    public void setMicrophone(Microphone microphone) { this.microphone = microphone; }

    public void setVoiceHandler(Consumer<PacketBody0Voice> handler) { this.voiceHandler = handler; }

    public void setWhisperHandler(Consumer<PacketBody1VoiceWhisper> handler) { this.whisperHandler = handler; }

    /** Null sends normal channel voice; otherwise the microphone's frames go to this whisper target. */
    public void setWhisperTarget(PacketBody1VoiceWhisper.WhisperTarget target) { this.whisperTarget = target; }

    /** From initserver / notifyserveredited `virtualserver_ask_for_privilegekey`. */
    public boolean isAskingForPrivilegeKey() { return askingForPrivilegeKey; }

    /**
     * Sends clientinit (nickname, every `client.*` option, hashed server password, identity) and returns once the
     * server has sent initserver, the channel list and its closing `error id=0`. A refusal throws
     * CommandProcessException with the server's message; no answer within timeout ms throws TimeoutException.
     */
    public void connect(InetSocketAddress remote, String password, long timeout)
            throws IOException, TimeoutException, InterruptedException, CommandProcessException {
        if (remote.isUnresolved()) throw new UnknownHostException(remote.getHostString());
        LocalIdentity id = identity;
        if (id == null) {
            try {
                identity = id = LocalIdentity.generateNew(8);
            } catch (GeneralSecurityException e) {
                throw new IOException("cannot create identity", e);
            }
        }
        shutdown(); // not close(): a subclass's close() would also drop what it set up for this connect
        setClientId(0);
        askingForPrivilegeKey = false;
        disconnectReason = 8;
        replyRows = new ArrayList<>();
        events = Executors.newSingleThreadExecutor(r -> eventThread = daemon(r, "ts3j-events"));
        setState(ClientConnectionState.CONNECTING);
        openTransport(remote);
        timer().scheduleAtFixedRate(this::voiceTick, 20, 20, TimeUnit.MILLISECONDS);

        SingleCommand init = new SingleCommand("clientinit", ProtocolRole.CLIENT);
        String nickname = getOption("client.nickname", String.class);
        init.add(param("client_nickname", nickname == null || nickname.isBlank() ? "TeamSpeakUser" : nickname));
        for (Map.Entry<String, Object> option : options().entrySet()) {
            String key = option.getKey();
            if (!key.startsWith("client.") || key.equals("client.nickname") || key.equals("client.server_password")) continue;
            init.add(param(OPTION_KEYS.getOrDefault(key, "client_" + key.substring(7)), String.valueOf(option.getValue())));
        }
        String serverPassword = password != null ? password : getOption("client.server_password", String.class);
        if (serverPassword != null && !serverPassword.isEmpty()) {
            init.add(param("client_server_password", Ts3Crypt.hashPassword(serverPassword)));
        }
        init.add(param("client_key_offset", Long.toString(id.getKeyOffset())));
        init.add(param("omega", id.getPublicKeyString()));
        try {
            send(init, timeout).get();
        } catch (CommandException refused) {
            shutdown();
            throw new CommandProcessException(refused.getMessage(), refused);
        } catch (TimeoutException | IOException | InterruptedException e) {
            shutdown();
            throw e;
        }
        if (getState() == ClientConnectionState.RETRIEVING_DATA) setState(ClientConnectionState.CONNECTED);
    }

    public CommandResponse<Iterable<SingleCommand>> executeCommand(Command command) throws IOException {
        return send(command, COMMAND_TIMEOUT_MS);
    }

    public void subscribeAll() throws IOException, CommandException, InterruptedException, TimeoutException {
        executeCommand(new SingleCommand("channelsubscribeall", ProtocolRole.CLIENT)).complete();
    }

    /** Blocks until the server answers; wrong password gives CommandException 781. */
    public void clientMove(int clientId, int channelId, String password)
            throws IOException, CommandException, InterruptedException, TimeoutException {
        SingleCommand move = new SingleCommand("clientmove", ProtocolRole.CLIENT, param("cid", Integer.toString(channelId)));
        if (password != null && !password.isEmpty()) move.add(param("cpw", Ts3Crypt.hashPassword(password)));
        move.add(param("clid", Integer.toString(clientId > 0 ? clientId : getClientId())));
        executeCommand(move).complete();
    }

    public void joinChannel(int channelId, String password)
            throws IOException, CommandException, InterruptedException, TimeoutException {
        clientMove(getClientId(), channelId, password);
    }

    /** Sends clientdisconnect (reasonid 8, no ack) and ends the session; close() releases the socket. */
    public void disconnect(String reason) throws IOException {
        try {
            sendDisconnect(reason);
        } finally {
            disconnectReason = 8;
            setState(ClientConnectionState.DISCONNECTED);
        }
    }

    /** Leaves (if still connected) and releases the socket and its threads. */
    public void close() {
        try {
            sendDisconnect(null);
        } catch (IOException ignored) {
            // closing anyway
        }
        shutdown();
    }

    // ---- internals ----

    private void shutdown() {
        setState(ClientConnectionState.DISCONNECTED);
        closeTransport();
        ExecutorService ev = events;
        if (ev != null) ev.shutdown();
    }

    private void sendDisconnect(String reason) throws IOException {
        ClientConnectionState s = getState();
        if (s != ClientConnectionState.CONNECTED && s != ClientConnectionState.RETRIEVING_DATA) return;
        SingleCommand bye = new SingleCommand("clientdisconnect", ProtocolRole.CLIENT, param("reasonid", "8"));
        if (reason != null && !reason.isBlank()) bye.add(param("reasonmsg", reason.trim()));
        writePacketWithoutAck(new PacketBody2Command(ProtocolRole.CLIENT, bye));
    }

    private CommandResponse<Iterable<SingleCommand>> send(Command command, long timeoutMillis) throws IOException {
        if (getState() == ClientConnectionState.DISCONNECTED) throw new IOException("not connected");
        int code = returnCodes.incrementAndGet();
        SingleCommand wire = new SingleCommand(command.getName(), command.getRole(),
            command.getParameters().toArray(new CommandParameter[0]));
        wire.add(param("return_code", Integer.toString(code)));
        CompletableFuture<Iterable<SingleCommand>> future = new CompletableFuture<>();
        pending.put(code, future);
        try {
            writePacket(new PacketBody2Command(command.getRole(), wire));
        } catch (IOException e) {
            pending.remove(code);
            throw e;
        }
        return new CommandResponse<>(future, timeoutMillis, this::awaitQueuedEvents);
    }

    /** Lets the event thread deliver everything queued so far (no-op on the event thread itself). */
    private void awaitQueuedEvents() {
        ExecutorService ev = events;
        if (ev == null || Thread.currentThread() == eventThread) return;
        try {
            ev.submit(() -> { }).get(COMMAND_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Exception ignored) {
            // executor closed or stuck listener: return anyway
        }
    }

    private static CommandSingleParameter param(String name, String value) {
        return new CommandSingleParameter(name, value);
    }

    private void fire(Consumer<TS3Listener> call) {
        ExecutorService ev = events;
        if (ev == null) return;
        try {
            ev.execute(() -> {
                for (TS3Listener listener : listeners) {
                    try {
                        call.accept(listener);
                    } catch (Throwable t) {
                        report(t);
                    }
                }
            });
        } catch (java.util.concurrent.RejectedExecutionException ignored) {
            // closed
        }
    }

    @Override
    void onStateChanged(ClientConnectionState old, ClientConnectionState now) {
        if (now != ClientConnectionState.DISCONNECTED) return;
        IOException gone = new IOException("disconnected");
        pending.values().forEach(f -> f.completeExceptionally(gone));
        pending.clear();
        if (old == ClientConnectionState.CONNECTED || old == ClientConnectionState.RETRIEVING_DATA) {
            DisconnectedEvent event = new DisconnectedEvent(Map.of("reasonid", Integer.toString(disconnectReason)));
            fire(l -> l.onDisconnected(event));
        }
    }

    @Override
    void onTimeout() {
        disconnectReason = 3;
        setState(ClientConnectionState.DISCONNECTED);
    }

    @Override
    void onCommandText(String text) {
        String name = null;
        List<Map<String, String>> rows = new ArrayList<>();
        for (String segment : text.trim().split("\\|", -1)) {
            Map<String, String> row = rows.isEmpty() ? new LinkedHashMap<>() : new LinkedHashMap<>(rows.get(0));
            for (String token : segment.trim().split(" ")) {
                if (token.isEmpty()) continue;
                int eq = token.indexOf('=');
                if (rows.isEmpty() && name == null && eq < 0 && row.isEmpty()) name = token;
                else if (eq < 0) row.put(Command.unescape(token), "");
                else row.put(Command.unescape(token.substring(0, eq)), Command.unescape(token.substring(eq + 1)));
            }
            rows.add(row);
        }
        if (name == null) {
            for (Map<String, String> row : rows) {
                SingleCommand reply = new SingleCommand("", ProtocolRole.SERVER);
                row.forEach((k, v) -> reply.add(param(k, v)));
                replyRows.add(reply);
            }
        } else if (name.equals("error")) {
            Map<String, String> error = rows.get(0);
            List<SingleCommand> result = replyRows;
            replyRows = new ArrayList<>();
            CompletableFuture<Iterable<SingleCommand>> future = pending.remove(parseInt(error.get("return_code")));
            int id = parseInt(error.get("id"));
            if (future == null) return;
            if (id == 0) future.complete(result);
            else future.completeExceptionally(new CommandException(error.getOrDefault("msg", "error " + id), id));
        } else {
            for (Map<String, String> row : rows) onNotification(name, row);
        }
    }

    private void onNotification(String name, Map<String, String> row) {
        switch (name) {
            case "initserver":
                setClientId(parseInt(row.get("aclid")));
                askingForPrivilegeKey = "1".equals(row.get("virtualserver_ask_for_privilegekey"));
                if (getState() == ClientConnectionState.CONNECTING) setState(ClientConnectionState.RETRIEVING_DATA);
                fire(l -> l.onUnknownEvent(new UnknownTeamspeakEvent(name, row)));
                break;
            case "channellistfinished":
                if (getState() == ClientConnectionState.RETRIEVING_DATA) setState(ClientConnectionState.CONNECTED);
                fire(l -> l.onUnknownEvent(new UnknownTeamspeakEvent(name, row)));
                break;
            case "notifyclientleftview":
                if (parseInt(row.get("clid")) == getClientId()) {
                    disconnectReason = parseInt(row.get("reasonid"));
                    setState(ClientConnectionState.DISCONNECTED);
                } else {
                    fire(l -> l.onClientLeave(new ClientLeaveEvent(row)));
                }
                break;
            case "notifyserveredited":
                if (row.containsKey("virtualserver_ask_for_privilegekey")) {
                    askingForPrivilegeKey = "1".equals(row.get("virtualserver_ask_for_privilegekey"));
                }
                fire(l -> l.onServerEdit(new ServerEditedEvent(row)));
                break;
            case "channellist": fire(l -> l.onChannelList(new ChannelListEvent(row))); break;
            case "notifycliententerview": fire(l -> l.onClientJoin(new ClientJoinEvent(row))); break;
            case "notifyclientmoved": fire(l -> l.onClientMoved(new ClientMovedEvent(row))); break;
            case "notifyclientupdated": fire(l -> l.onClientChanged(new ClientUpdatedEvent(row))); break;
            case "notifyservergrouplist": fire(l -> l.onServerGroupList(new ServerGroupListEvent(row))); break;
            case "notifychannelgrouplist": fire(l -> l.onChannelGroupList(new ChannelGroupListEvent(row))); break;
            case "notifyservergroupclientadded": fire(l -> l.onServerGroupClientAdded(new ServerGroupClientAddedEvent(row))); break;
            case "notifyservergroupclientdeleted": fire(l -> l.onServerGroupClientDeleted(new ServerGroupClientDeletedEvent(row))); break;
            case "notifychannelcreated": fire(l -> l.onChannelCreate(new ChannelCreateEvent(row))); break;
            case "notifychanneldeleted": fire(l -> l.onChannelDeleted(new ChannelDeletedEvent(row))); break;
            case "notifychanneledited": fire(l -> l.onChannelEdit(new ChannelEditedEvent(row))); break;
            case "notifychannelmoved": fire(l -> l.onChannelMoved(new ChannelMovedEvent(row))); break;
            case "notifytextmessage": fire(l -> l.onTextMessage(new TextMessageEvent(row))); break;
            case "notifyclientpoke": fire(l -> l.onClientPoke(new ClientPokeEvent(row))); break;
            default: fire(l -> l.onUnknownEvent(new UnknownTeamspeakEvent(name, row)));
        }
    }

    @Override
    void onVoice(int type, ByteBuffer body) {
        // Takes the sender clid from the first two body bytes. In TS3 voice as the ts3j library
        // parses it, a two-byte voice packet id comes before the clid.
        int clientId = body.getShort() & 0xFFFF;
        int codec = body.get() & 0xFF;
        byte[] data = new byte[body.remaining()];
        body.get(data);
        if (type == VOICE) {
            Consumer<PacketBody0Voice> handler = voiceHandler;
            if (handler != null) handler.accept(new PacketBody0Voice(clientId, codec, data));
        } else {
            Consumer<PacketBody1VoiceWhisper> handler = whisperHandler;
            if (handler != null) handler.accept(new PacketBody1VoiceWhisper(clientId, codec, data));
        }
    }

    /** Every 20 ms: one frame from the microphone; an empty frame closes a talk spurt. */
    private void voiceTick() {
        Microphone mic = microphone;
        if (mic == null || getState() != ClientConnectionState.CONNECTED) return;
        try {
            boolean ready = mic.isReady();
            byte[] frame = ready ? mic.provide() : null;
            if (frame != null && frame.length > 0) {
                sendVoice(mic.getCodec(), frame);
                talking = true;
            } else if (talking && !ready) {
                sendVoice(mic.getCodec(), new byte[0]);
                talking = false;
            }
        } catch (Exception e) {
            report(e);
        }
    }

    private void sendVoice(int codec, byte[] frame) throws IOException {
        PacketBody1VoiceWhisper.WhisperTarget target = whisperTarget;
        // The channel-voice body sent here is only [codec][data], built by
        // PacketBody0Voice.toBytes. TS3 and ts3j put a two-byte voice packet id before the codec
        // byte.
        writePacket(target == null ? new PacketBody0Voice(0, codec, frame) : new PacketBody1VoiceWhisper(target, codec, frame));
    }

    private static int parseInt(String value) {
        try {
            return value == null ? 0 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

}
