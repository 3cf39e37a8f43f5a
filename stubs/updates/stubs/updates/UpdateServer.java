// Stand-in for the maker's update servers (repo.updates.example and updates.example, see app/update/AppUpdateApi):
// an HTTPS proxy on 127.0.0.1 that a run names with the JVM's own settings https.proxyHost / https.proxyPort, so
// the code's URLs, its https-only rule and its allowed hosts stay as they are. It takes CONNECT to those two hosts
// only, ends TLS with a self-signed certificate for them (made by the JDK's keytool; only a client that uses
// trustingContext() accepts it), and answers the requests AppUpdateApi sends from the releases it holds:
//   GET repo.updates.example/client/android/latest                  newest version on line 1, then its notes
//   GET repo.updates.example/client/android/                        HTML listing of the version folders
//   GET repo.updates.example/client/android/<v>/changelog.txt       the notes of <v>
//   GET repo.updates.example/client/android/<v>/GreenTeaSpeak.apk   the APK of <v>
//   GET updates.example/download-go?...                             302 to the newest APK
// Anything else is 404. The newest release is the one published last.
package stubs.updates;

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
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

public final class UpdateServer implements AutoCloseable {
    private static final String REPO = "repo.updates.example", GO = "updates.example", BASE = "/client/android/";
    private static final char[] PASS = "stand-in".toCharArray();

    private final Map<String, String> notes = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, byte[]> apks = Collections.synchronizedMap(new LinkedHashMap<>());
    /** "host path" of every request answered, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final KeyStore keys;
    private final ServerSocket server;

    public UpdateServer() throws Exception {
        Path dir = Files.createTempDirectory("update-stand-in"), store = dir.resolve("keys.p12");
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "stand-in", "-keyalg", "EC", "-groupname", "secp256r1", "-validity", "2",
                "-dname", "CN=update stand-in", "-ext", "SAN=dns:" + REPO + ",dns:" + GO,
                "-keystore", store.toString(), "-storetype", "PKCS12", "-storepass", new String(PASS))
                .redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(store)) { keys.load(in, PASS); }
        Files.delete(store);
        Files.delete(dir);
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::acceptLoop, "update-stand-in");
        accept.setDaemon(true);
        accept.start();
    }

    public int port() { return server.getLocalPort(); }

    /** Publishes a release: it becomes the newest. */
    public void publish(String version, String changelog, byte[] apk) {
        notes.remove(version);
        notes.put(version, changelog);
        apks.put(version, apk);
    }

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

    private void acceptLoop() {
        try {
            SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
            kmf.init(keys, PASS);
            tls.init(kmf.getKeyManagers(), null, null);
            while (!server.isClosed()) {
                Socket raw = server.accept();
                new Thread(() -> serve(tls, raw), "update-stand-in-conn").start();
            }
        } catch (Exception closed) {
            // the server socket was closed
        }
    }

    private void serve(SSLContext tls, Socket raw) {
        try (raw) {
            String[] connect = readHead(raw.getInputStream()).split(" ");
            String host = connect[1].substring(0, connect[1].lastIndexOf(':'));
            OutputStream out = raw.getOutputStream();
            if (!connect[0].equals("CONNECT") || !(host.equals(REPO) || host.equals(GO))) {
                out.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            try (SSLSocket socket = (SSLSocket) tls.getSocketFactory().createSocket(raw, host, 443, false)) {
                socket.setUseClientMode(false);
                String path = readHead(socket.getInputStream()).split(" ")[1];
                requests.add(host + " " + path);
                answer(socket.getOutputStream(), host, path);
            }
        } catch (Exception e) {
            // the client went away
        }
    }

    private void answer(OutputStream out, String host, String path) throws IOException {
        String latest;
        synchronized (notes) { latest = notes.keySet().stream().reduce((a, b) -> b).orElse(null); }
        if (host.equals(GO) && path.startsWith("/download-go") && latest != null) {
            send(out, "302 Found", "Location: https://" + REPO + BASE + latest + "/GreenTeaSpeak.apk\r\n", new byte[0]);
        } else if (host.equals(REPO) && path.equals(BASE + "latest") && latest != null) {
            send(out, "200 OK", "", (latest + "\n" + notes.get(latest)).getBytes(StandardCharsets.UTF_8));
        } else if (host.equals(REPO) && path.equals(BASE)) {
            StringBuilder html = new StringBuilder("<html><body><h1>Index of " + BASE + "</h1>\n");
            synchronized (notes) { notes.keySet().forEach(v -> html.append("<a href=\"").append(v).append("/\">").append(v).append("/</a>\n")); }
            send(out, "200 OK", "", html.append("</body></html>\n").toString().getBytes(StandardCharsets.UTF_8));
        } else if (host.equals(REPO) && path.startsWith(BASE) && path.endsWith("/changelog.txt")
                && notes.containsKey(version(path))) {
            send(out, "200 OK", "", notes.get(version(path)).getBytes(StandardCharsets.UTF_8));
        } else if (host.equals(REPO) && path.startsWith(BASE) && path.endsWith("/GreenTeaSpeak.apk")
                && apks.containsKey(version(path))) {
            send(out, "200 OK", "Content-Type: application/vnd.android.package-archive\r\n", apks.get(version(path)));
        } else {
            send(out, "404 Not Found", "", "not found\n".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String version(String path) {
        String rest = path.substring(BASE.length());
        return rest.substring(0, Math.max(0, rest.indexOf('/')));
    }

    private static void send(OutputStream out, String status, String headers, byte[] body) throws IOException {
        out.write(("HTTP/1.1 " + status + "\r\n" + headers + "Content-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }

    /** Reads a request or CONNECT head up to its blank line, byte by byte; returns its first line. */
    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) >= 0) {
            head.write(b);
            String text = head.toString(StandardCharsets.ISO_8859_1);
            if (text.endsWith("\r\n\r\n")) return text.substring(0, text.indexOf("\r\n"));
        }
        throw new IOException("connection closed");
    }
}
