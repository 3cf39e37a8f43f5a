// Stand-in for a TS3 voice server (there is none on this machine): a plain server on 127.0.0.1 that talks to the
// stand-in ts3j library in stubs/ts3j. UDP datagrams carry a 6-byte header (type, flags, packet id, client id) and
// a body: TS3 command text for commands (acked, resent, delivered in order), Opus frames for voice/whisper.
// Start: java -cp <classes> stubs.ts3server.StandInServer <udpPort|0> <data file> [fileTransferPort|0]
// The state (VirtualServer) lives in memory, seeded from the data file; files go over the TCP port of FileTransfer.
package stubs.ts3server;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The constructor links a VirtualServer and a FileTransfer. start() binds both ports and starts a
 * receive thread and a 100 ms timer thread; both take the VirtualServer's monitor before touching
 * connections or state. A connection is keyed by its UDP source address. Each reliable command it
 * sends is acked at once, held in early until every lower id has arrived, then handed to
 * VirtualServer.command in order. Each outgoing command stays in unacked until the peer's ACK
 * removes it.
 */
public final class StandInServer {
    static final int VOICE = 0, WHISPER = 1, COMMAND = 2, PING = 4, PONG = 5, ACK = 6;
    static final int FLAG_NO_ACK = 1, HEADER = 6;
    private static final long RESEND_MS = 250, TIMEOUT_MS = 15_000;

    private final int requestedPort;
    private final VirtualServer state;
    private final FileTransfer fileTransfer;
    private final Map<InetSocketAddress, Connection> connections = new HashMap<>();
    private DatagramSocket socket;
    private ScheduledExecutorService timer;
    private volatile boolean running;

    /** One UDP peer (a client socket, or the SOCKS relay in front of it). Guarded by the VirtualServer lock. */
    static final class Connection {
        final InetSocketAddress address;
        final long connectedAt = System.currentTimeMillis();
        VirtualServer.Client client;
        long lastSeen = connectedAt, ping = -1, lastPingAt;
        long packetsSent, packetsReceived, bytesSent, bytesReceived, resends;
        int nextOutId, expectedIn, nextPingId;
        final Map<Integer, byte[]> unacked = new HashMap<>();
        final Map<Integer, Long> sentAt = new HashMap<>();
        final Map<Integer, byte[]> early = new HashMap<>();
        final Map<Integer, Long> pings = new HashMap<>();

        Connection(InetSocketAddress address) {
            this.address = address;
        }
    }

    public StandInServer(int udpPort, Path dataFile) throws IOException {
        this(udpPort, 0, dataFile);
    }

    public StandInServer(int udpPort, int fileTransferPort, Path dataFile) throws IOException {
        this.requestedPort = udpPort;
        this.state = new VirtualServer(this, dataFile);
        this.fileTransfer = new FileTransfer(state, fileTransferPort);
        state.attach(fileTransfer);
    }

    public synchronized void start() throws IOException {
        if (running) return;
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort));
        fileTransfer.start();
        running = true;
        timer = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "ts3server-timer"));
        timer.scheduleWithFixedDelay(this::tick, 100, 100, TimeUnit.MILLISECONDS);
        daemon(this::receiveLoop, "ts3server-udp").start();
    }

    /** Tells every client the server stops (reasonid 7), then closes the ports. */
    public synchronized void stop() {
        if (!running) return;
        synchronized (state) {
            state.shutdown();
            connections.clear();
        }
        running = false;
        timer.shutdownNow();
        socket.close();
        fileTransfer.stop();
    }

    public int getPort() { return socket == null ? requestedPort : socket.getLocalPort(); }

    public int getFileTransferPort() { return fileTransfer.port(); }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: StandInServer <udpPort|0> <data file> [fileTransferPort|0]");
            System.exit(2);
        }
        int ftPort = args.length > 2 ? Integer.parseInt(args[2]) : 0;
        StandInServer server = new StandInServer(Integer.parseInt(args[0]), ftPort, Path.of(args[1]));
        server.start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("ts3 stand-in server on 127.0.0.1 udp=" + server.getPort() + " filetransfer=" + server.getFileTransferPort());
        Thread.currentThread().join();
    }

    // ---- sending (callers hold the VirtualServer lock) ----

    void sendCommand(Connection to, String text) {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        int id = to.nextOutId;
        to.nextOutId = (id + 1) & 0xFFFF;
        to.unacked.put(id, body);
        to.sentAt.put(id, System.currentTimeMillis());
        sendRaw(to, COMMAND, id, body);
    }

    void sendVoice(Connection to, int type, byte[] body) {
        sendRaw(to, type, 0, body);
    }

    void drop(Connection connection) {
        connections.remove(connection.address);
    }

    private void sendRaw(Connection to, int type, int packetId, byte[] body) {
        ByteBuffer bytes = ByteBuffer.allocate(HEADER + body.length);
        // Packets here carry no MAC or encryption, and a whole command goes out in one datagram. A
        // real TS3 server starts every packet with an 8-byte MAC, encrypts commands after its
        // handshake and splits long ones into fragments.
        bytes.put((byte) type).put((byte) 0).putShort((short) packetId).putShort((short) 0).put(body);
        try {
            socket.send(new DatagramPacket(bytes.array(), bytes.capacity(), to.address));
            to.packetsSent++;
            to.bytesSent += bytes.capacity();
        } catch (IOException e) {
            if (running) System.err.println("ts3server: send to " + to.address + " failed: " + e);
        }
    }

    // ---- receiving ----

    private void receiveLoop() {
        byte[] buffer = new byte[65536];
        while (running) {
            DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(datagram);
            } catch (SocketException closed) {
                return;
            } catch (IOException e) {
                continue;
            }
            if (datagram.getLength() < HEADER) continue;
            ByteBuffer packet = ByteBuffer.wrap(datagram.getData(), 0, datagram.getLength());
            int type = packet.get() & 0xFF, flags = packet.get() & 0xFF, id = packet.getShort() & 0xFFFF;
            packet.getShort(); // client id: the connection is known by its address
            synchronized (state) {
                try {
                    handle((InetSocketAddress) datagram.getSocketAddress(), type, flags, id, packet, datagram.getLength());
                } catch (RuntimeException e) {
                    System.err.println("ts3server: bad packet from " + datagram.getSocketAddress() + ": " + e);
                }
            }
        }
    }

    private void handle(InetSocketAddress from, int type, int flags, int id, ByteBuffer body, int size) {
        Connection conn = connections.get(from);
        if (conn == null) {
            // A session starts only with the first reliable command (clientinit, packet id 0).
            if (type != COMMAND || id != 0 || (flags & FLAG_NO_ACK) != 0) return;
            conn = new Connection(from);
            connections.put(from, conn);
        }
        conn.lastSeen = System.currentTimeMillis();
        conn.packetsReceived++;
        conn.bytesReceived += size;
        switch (type) {
            case ACK:
                int acked = body.getShort() & 0xFFFF;
                conn.unacked.remove(acked);
                conn.sentAt.remove(acked);
                break;
            case PING:
                sendRaw(conn, PONG, 0, ByteBuffer.allocate(2).putShort((short) id).array());
                break;
            case PONG:
                Long sent = conn.pings.remove(body.getShort() & 0xFFFF);
                if (sent != null) conn.ping = System.currentTimeMillis() - sent;
                break;
            case COMMAND:
                byte[] text = new byte[body.remaining()];
                body.get(text);
                if ((flags & FLAG_NO_ACK) != 0) {
                    state.command(conn, new String(text, StandardCharsets.UTF_8));
                    break;
                }
                sendRaw(conn, ACK, 0, ByteBuffer.allocate(2).putShort((short) id).array());
                if (((id - conn.expectedIn) & 0xFFFF) >= 0x8000) break; // duplicate
                conn.early.put(id, text);
                while (conn.early.containsKey(conn.expectedIn) && connections.get(from) == conn) {
                    byte[] next = conn.early.remove(conn.expectedIn);
                    conn.expectedIn = (conn.expectedIn + 1) & 0xFFFF;
                    state.command(conn, new String(next, StandardCharsets.UTF_8));
                }
                break;
            case VOICE:
            case WHISPER:
                if (conn.client != null) state.voice(conn.client, type, body);
                break;
            default:
                break;
        }
    }

    /** Every 100 ms: resend unacked commands, ping each client once a second, drop silent ones. */
    private void tick() {
        long now = System.currentTimeMillis();
        synchronized (state) {
            for (Connection conn : new ArrayList<>(connections.values())) {
                if (now - conn.lastSeen > TIMEOUT_MS) {
                    drop(conn);
                    if (conn.client != null) state.timedOut(conn.client);
                    continue;
                }
                for (Map.Entry<Integer, Long> e : conn.sentAt.entrySet()) {
                    if (now - e.getValue() < RESEND_MS) continue;
                    e.setValue(now);
                    conn.resends++;
                    sendRaw(conn, COMMAND, e.getKey(), conn.unacked.get(e.getKey()));
                }
                if (now - conn.lastPingAt >= 1000) {
                    conn.lastPingAt = now;
                    conn.pings.values().removeIf(t -> now - t > TIMEOUT_MS);
                    int pid = conn.nextPingId;
                    conn.nextPingId = (pid + 1) & 0xFFFF;
                    conn.pings.put(pid, now);
                    sendRaw(conn, PING, pid, new byte[0]);
                }
            }
        }
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }
}
