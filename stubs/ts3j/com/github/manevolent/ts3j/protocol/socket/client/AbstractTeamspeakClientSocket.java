// Stand-in for the ts3j library's AbstractTeamspeakClientSocket: written from the app's callers
// (GtsTeamspeakClientSocket, Ts3NetworkPacketParser, TeamspeakEventListener, GreenTeaSpeakConnecting). No TS3 crypto:
// the transport to the stand-in server in stubs/server is plain UDP with the 6-byte PacketHeader. Command packets
// are acknowledged (type 6), resent every 250 ms until acked, de-duplicated and delivered in packet-id order; voice
// is unacked. Pings (type 4) every second give getPing(); 15 s without any packet ends the session (reason 3).
// Every datagram goes through writeNetworkPacket/readNetworkPacket, which the app overrides for its SOCKS5 relay.
package com.github.manevolent.ts3j.protocol.socket.client;

import com.github.manevolent.ts3j.protocol.NetworkPacket;
import com.github.manevolent.ts3j.protocol.SocketRole;
import com.github.manevolent.ts3j.protocol.client.ClientConnectionState;
import com.github.manevolent.ts3j.protocol.header.PacketHeader;
import com.github.manevolent.ts3j.protocol.packet.PacketBody;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public abstract class AbstractTeamspeakClientSocket {
    static final int VOICE = 0, WHISPER = 1, COMMAND = 2, PING = 4, PONG = 5, ACK = 6;
    static final int FLAG_NO_ACK = 1;
    private static final long RESEND_MS = 250, TIMEOUT_MS = 15_000;

    private final SocketRole role;
    private final Map<String, Object> options = new ConcurrentHashMap<>();
    private volatile ClientConnectionState state = ClientConnectionState.DISCONNECTED;
    private volatile int clientId;
    private volatile DatagramSocket udp;
    private volatile InetSocketAddress remote;
    private volatile boolean running;
    private volatile Consumer<Throwable> exceptionHandler = Throwable::printStackTrace;
    private volatile long ping = -1, lastReceived;
    private long lastPingAt;
    private ScheduledExecutorService timer;

    private final Object sendLock = new Object();
    private int nextPacketId, nextPingId;
    private final Map<Integer, byte[]> unacked = new ConcurrentHashMap<>();
    private final Map<Integer, Long> unackedSentAt = new ConcurrentHashMap<>();
    private final Map<Integer, Long> pingsSent = new ConcurrentHashMap<>();
    private int expectedId;                                   // reader thread only
    private final Map<Integer, byte[]> early = new HashMap<>(); // reader thread only

    protected AbstractTeamspeakClientSocket(SocketRole role) {
        this.role = role;
    }

    public SocketRole getRole() { return role; }

    public ClientConnectionState getState() { return state; }

    public synchronized void setState(ClientConnectionState newState) {
        ClientConnectionState old = state;
        state = newState;
        if (old != newState) onStateChanged(old, newState);
    }

    public int getClientId() { return clientId; }

    void setClientId(int clientId) { this.clientId = clientId; }

    public <T> T getOption(String key, Class<T> type) {
        Object value = options.get(key);
        if (value == null || type.isInstance(value)) return type.cast(value);
        if (type == String.class) return type.cast(value.toString());
        if (type == Integer.class) {
            try {
                return type.cast(Integer.valueOf(value.toString().trim()));
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    public void setOption(String key, Object value) {
        if (value == null) options.remove(key); else options.put(key, value);
    }

    Map<String, Object> options() { return options; }

    public void setExceptionHandler(Consumer<Throwable> handler) { this.exceptionHandler = handler; }

    /** Last measured round trip in ms, -1 before the first pong. */
    public long getPing() { return ping; }

    public InetSocketAddress getRemoteSocketAddress() { return remote; }

    /** Throws IllegalStateException once the socket is closed (the app's isClosed test relies on that). */
    public InetSocketAddress getLocalSocketAddress() {
        DatagramSocket socket = udp;
        if (socket == null || socket.isClosed()) throw new IllegalStateException("socket closed");
        return (InetSocketAddress) socket.getLocalSocketAddress();
    }

    /** Commands are sent reliably (acked, resent, ordered); voice and whisper bodies are not. */
    public void writePacket(PacketBody body) throws IOException {
        if (body.getType() != COMMAND) {
            sendRaw(body.getType(), 0, 0, body.toBytes());
            return;
        }
        byte[] bytes = body.toBytes();
        synchronized (sendLock) {
            int id = nextPacketId;
            nextPacketId = (id + 1) & 0xFFFF;
            unacked.put(id, bytes);
            unackedSentAt.put(id, System.currentTimeMillis());
            sendRaw(COMMAND, 0, id, bytes);
        }
    }

    /** Fire-and-forget: the receiver neither acks nor orders it. */
    public void writePacketWithoutAck(PacketBody body) throws IOException {
        sendRaw(body.getType(), body.getType() == COMMAND ? FLAG_NO_ACK : 0, 0, body.toBytes());
    }

    protected NetworkPacket readNetworkPacket(int timeout) throws IOException {
        DatagramSocket socket = udp;
        if (socket == null || socket.isClosed()) throw new IOException("socket closed");
        socket.setSoTimeout(timeout);
        byte[] buffer = new byte[65536];
        DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);
        socket.receive(datagram);
        ByteBuffer bytes = ByteBuffer.wrap(datagram.getData(), datagram.getOffset(), datagram.getLength());
        PacketHeader header = new PacketHeader();
        header.read(bytes);
        return new NetworkPacket(datagram, header, bytes);
    }

    protected void writeNetworkPacket(NetworkPacket packet) throws IOException {
        DatagramSocket socket = udp;
        if (socket == null || socket.isClosed()) throw new IOException("socket closed");
        socket.send(packet.getDatagram());
    }

    // ---- hooks for LocalTeamspeakClientSocket ----

    abstract void onStateChanged(ClientConnectionState old, ClientConnectionState now);

    abstract void onCommandText(String text);

    abstract void onVoice(int type, ByteBuffer body);

    abstract void onTimeout();

    void report(Throwable error) {
        Consumer<Throwable> handler = exceptionHandler;
        if (handler != null) handler.accept(error);
    }

    ScheduledExecutorService timer() { return timer; }

    /**
     * Opening sends no packet of its own: TS3 starts with an Init1 exchange and a crypto
     * handshake, which this stub does not do.
     */
    void openTransport(InetSocketAddress remote) throws IOException {
        closeTransport();
        DatagramSocket socket = new DatagramSocket();
        socket.connect(remote);
        synchronized (sendLock) {
            nextPacketId = 0;
            nextPingId = 0;
            unacked.clear();
            unackedSentAt.clear();
        }
        expectedId = 0;
        early.clear();
        ping = -1;
        lastReceived = System.currentTimeMillis();
        this.remote = remote;
        this.udp = socket;
        running = true;
        timer = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "ts3j-timer"));
        timer.scheduleWithFixedDelay(this::resendAndPing, 100, 100, TimeUnit.MILLISECONDS);
        daemon(this::readLoop, "ts3j-reader").start();
    }

    void closeTransport() {
        running = false;
        if (timer != null) timer.shutdownNow();
        DatagramSocket socket = udp;
        if (socket != null) socket.close();
    }

    static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    private void sendRaw(int type, int flags, int packetId, byte[] body) throws IOException {
        InetSocketAddress target = remote;
        if (target == null) throw new IOException("not connected");
        // Each command body goes out whole in one datagram. TS3 splits command packets over 500
        // bytes into fragments and may compress them, so here only bodies past the UDP limit fail,
        // with IOException.
        if (PacketHeader.SIZE + body.length > 65507) throw new IOException("packet too large: " + body.length);
        PacketHeader header = new PacketHeader();
        header.setType(type);
        header.setFlags(flags);
        header.setPacketId(packetId);
        header.setClientId(clientId);
        ByteBuffer bytes = ByteBuffer.allocate(PacketHeader.SIZE + body.length);
        header.write(bytes);
        bytes.put(body);
        DatagramPacket datagram = new DatagramPacket(bytes.array(), bytes.capacity(), target);
        writeNetworkPacket(new NetworkPacket(datagram, header, ByteBuffer.wrap(bytes.array(), PacketHeader.SIZE, body.length)));
    }

    private void resendAndPing() {
        long now = System.currentTimeMillis();
        try {
            if (state == ClientConnectionState.DISCONNECTED) return;
            synchronized (sendLock) {
                for (Map.Entry<Integer, Long> e : unackedSentAt.entrySet()) {
                    byte[] bytes = unacked.get(e.getKey());
                    if (bytes != null && now - e.getValue() >= RESEND_MS) {
                        e.setValue(now);
                        sendRaw(COMMAND, 0, e.getKey(), bytes);
                    }
                }
                if (now - lastPingAt >= 1000) {
                    lastPingAt = now;
                    int id = nextPingId;
                    nextPingId = (id + 1) & 0xFFFF;
                    pingsSent.values().removeIf(sent -> now - sent > TIMEOUT_MS);
                    pingsSent.put(id, now);
                    sendRaw(PING, 0, id, new byte[0]);
                }
            }
            if (state != ClientConnectionState.CONNECTING && now - lastReceived > TIMEOUT_MS) onTimeout();
        } catch (Exception e) {
            if (running) report(e);
        }
    }

    private void readLoop() {
        while (running) {
            NetworkPacket packet;
            try {
                packet = readNetworkPacket(500);
            } catch (SocketTimeoutException e) {
                continue;
            } catch (Exception e) {
                if (!running || state == ClientConnectionState.DISCONNECTED) return;
                report(e);
                sleepQuietly();
                continue;
            }
            lastReceived = System.currentTimeMillis();
            try {
                handle(packet.getHeader(), packet.getBuffer());
            } catch (Exception e) {
                report(e);
            }
        }
    }

    private void handle(PacketHeader header, ByteBuffer body) throws IOException {
        switch (header.getType()) {
            case ACK:
                int acked = body.getShort() & 0xFFFF;
                synchronized (sendLock) {
                    unacked.remove(acked);
                    unackedSentAt.remove(acked);
                }
                break;
            case PING:
                sendRaw(PONG, 0, 0, ByteBuffer.allocate(2).putShort((short) header.getPacketId()).array());
                break;
            case PONG:
                Long sentAt = pingsSent.remove(body.getShort() & 0xFFFF);
                if (sentAt != null) ping = System.currentTimeMillis() - sentAt;
                break;
            case COMMAND:
                byte[] text = new byte[body.remaining()];
                body.get(text);
                if ((header.getFlags() & FLAG_NO_ACK) != 0) {
                    onCommandText(new String(text, StandardCharsets.UTF_8));
                    break;
                }
                int id = header.getPacketId();
                sendRaw(ACK, 0, 0, ByteBuffer.allocate(2).putShort((short) id).array());
                int ahead = (id - expectedId) & 0xFFFF;
                if (ahead >= 0x8000) break;              // duplicate of an already delivered packet
                early.put(id, text);
                while (early.containsKey(expectedId)) {
                    onCommandText(new String(early.remove(expectedId), StandardCharsets.UTF_8));
                    expectedId = (expectedId + 1) & 0xFFFF;
                }
                break;
            case VOICE:
            case WHISPER:
                onVoice(header.getType(), body);
                break;
            // Other types are dropped without a reply. These include TS3's CommandLow (3), AckLow
            // (7) and Init1 (8), because this stub has no low-priority command channel and no init
            // handshake.
            default:
                break;
        }
    }

    private static void sleepQuietly() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
