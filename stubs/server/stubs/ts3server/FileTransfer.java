// Stand-in for a TS3 voice server (stubs/server), its file-transfer port (TS3 default 30033). After ftinitupload/ftinitdownload
// the client opens a TCP connection here and sends the 16-character ftkey from notifystartupload/notifystartdownload;
// then it writes (size - seekpos) bytes (upload) or reads them (download). Keys are single-use and expire after 60 s.
package stubs.ts3server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * VirtualServer.fileInit calls register() and sends the key to the client. serve() removes that
 * key on first use. For an upload it reads the rest of the data into memory for finishUpload; for
 * a download it writes the stored file from seekPos and calls finishDownload. Expired keys are
 * dropped when the next key is registered, or refused when presented.
 */
final class FileTransfer {
    static final int KEY_LENGTH = 16;
    private static final String KEY_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    /** One announced transfer, waiting for its TCP connection. */
    static final class Transfer {
        final boolean upload;
        final VirtualServer.Client client;
        final int channelId, clientFtId, serverFtId;
        final String path;
        final long size, seekPos;
        final long expiresAt = System.currentTimeMillis() + 60_000;

        Transfer(boolean upload, VirtualServer.Client client, int channelId, String path, long size, long seekPos,
                 int clientFtId, int serverFtId) {
            this.upload = upload;
            this.client = client;
            this.channelId = channelId;
            this.path = path;
            this.size = size;
            this.seekPos = seekPos;
            this.clientFtId = clientFtId;
            this.serverFtId = serverFtId;
        }
    }

    private final VirtualServer state;
    private final int requestedPort;
    private final Map<String, Transfer> byKey = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private volatile ServerSocket server;

    FileTransfer(VirtualServer state, int port) {
        this.state = state;
        this.requestedPort = port;
    }

    void start() throws IOException {
        ServerSocket s = new ServerSocket();
        s.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort));
        server = s;
        Thread accept = new Thread(this::acceptLoop, "ts3server-ft");
        accept.setDaemon(true);
        accept.start();
    }

    void stop() {
        try {
            if (server != null) server.close();
        } catch (IOException ignored) {
            // closing
        }
    }

    int port() { return server == null ? requestedPort : server.getLocalPort(); }

    String register(Transfer transfer) {
        byKey.values().removeIf(t -> t.expiresAt < System.currentTimeMillis());
        StringBuilder key = new StringBuilder();
        for (int i = 0; i < KEY_LENGTH; i++) key.append(KEY_CHARS.charAt(random.nextInt(KEY_CHARS.length())));
        byKey.put(key.toString(), transfer);
        return key.toString();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                Thread t = new Thread(() -> serve(s), "ts3server-ft-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    private void serve(Socket s) {
        try (s; InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
            s.setSoTimeout(10_000);
            String key = new String(in.readNBytes(KEY_LENGTH), StandardCharsets.US_ASCII);
            Transfer t = byKey.remove(key);
            if (t == null || t.expiresAt < System.currentTimeMillis()) return;
            if (t.upload) {
                byte[] received = in.readNBytes((int) (t.size - t.seekPos));
                state.finishUpload(t, received);
            } else {
                byte[] data = state.fileData(t.channelId, t.path);
                if (data == null) return;
                int from = (int) Math.min(t.seekPos, data.length);
                out.write(data, from, data.length - from);
                out.flush();
                state.finishDownload(t, data.length - from);
            }
        } catch (IOException e) {
            System.err.println("ts3server: file transfer failed: " + e);
        }
    }
}
