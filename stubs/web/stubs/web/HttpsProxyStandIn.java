// The HTTPS proxy under the stand-ins for the maker's web servers (ForumWebServer, stubs.updates.UpdateServer): it
// listens on 127.0.0.1, a run names it with the JVM's own settings https.proxyHost / https.proxyPort, so the code's
// URLs, its https-only rule and its allowed hosts stay as they are. It takes CONNECT to the given hosts only and ends
// TLS with a self-signed certificate for them (made by the JDK's keytool; only a client that uses trustingContext()
// accepts it); the subclass answers what comes through the tunnel.
package stubs.web;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

public abstract class HttpsProxyStandIn implements AutoCloseable {
    private static final char[] PASS = "stand-in".toCharArray();

    private final String name;
    private final List<String> hosts;
    private final KeyStore keys;
    private final ServerSocket server;

    protected HttpsProxyStandIn(String name, List<String> hosts) throws Exception {
        this.name = name;
        this.hosts = hosts;
        Path dir = Files.createTempDirectory(name + "-stand-in"), store = dir.resolve("keys.p12");
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "stand-in", "-keyalg", "EC", "-groupname", "secp256r1", "-validity", "2",
                "-dname", "CN=" + name + " stand-in", "-ext", "SAN=dns:" + String.join(",dns:", hosts),
                "-keystore", store.toString(), "-storetype", "PKCS12", "-storepass", new String(PASS))
                .redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(store)) { keys.load(in, PASS); }
        Files.delete(store);
        Files.delete(dir);
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    }

    /** Starts taking connections; a subclass calls it once its own state is ready. */
    protected final void start() {
        Thread accept = new Thread(this::acceptLoop, name + "-stand-in");
        accept.setDaemon(true);
        accept.start();
    }

    public int port() { return server.getLocalPort(); }

    /** A client TLS context that trusts this stand-in's certificate and nothing else. */
    public SSLContext trustingContext() throws Exception {
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("stand-in", keys.getCertificate("stand-in"));
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
        tmf.init(trust);
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(null, tmf.getTrustManagers(), null);
        return context;
    }

    @Override public void close() throws IOException { server.close(); }

    /** Answers the requests of one TLS connection to [host]. */
    protected abstract void handle(SSLSocket socket, String host) throws Exception;

    private void acceptLoop() {
        try {
            SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
            kmf.init(keys, PASS);
            tls.init(kmf.getKeyManagers(), null, null);
            while (!server.isClosed()) {
                Socket raw = server.accept();
                new Thread(() -> serve(tls, raw), name + "-stand-in-conn").start();
            }
        } catch (Exception closed) {
            // the server socket was closed
        }
    }

    private void serve(SSLContext tls, Socket raw) {
        try (raw) {
            String[] connect = readHead(raw.getInputStream()).get("").split(" ");
            String host = connect[1].substring(0, connect[1].lastIndexOf(':'));
            OutputStream out = raw.getOutputStream();
            if (!connect[0].equals("CONNECT") || !hosts.contains(host)) {
                out.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            try (SSLSocket socket = (SSLSocket) tls.getSocketFactory().createSocket(raw, host, 443, false)) {
                socket.setUseClientMode(false);
                handle(socket, host);
            }
        } catch (Exception e) {
            // the client went away
        }
    }

    /** Reads a request or CONNECT head up to its blank line: "" is the first line, then the headers in lower case. */
    protected static Map<String, String> readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) >= 0) {
            head.write(b);
            String text = head.toString(StandardCharsets.ISO_8859_1);
            if (text.endsWith("\r\n\r\n")) {
                Map<String, String> fields = new HashMap<>();
                String[] lines = text.trim().split("\r\n");
                fields.put("", lines[0]);
                for (int i = 1; i < lines.length; i++) {
                    int colon = lines[i].indexOf(':');
                    if (colon > 0) fields.put(lines[i].substring(0, colon).trim().toLowerCase(), lines[i].substring(colon + 1).trim());
                }
                return fields;
            }
        }
        throw new IOException("connection closed");
    }
}
