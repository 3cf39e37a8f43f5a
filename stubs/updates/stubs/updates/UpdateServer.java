// Stand-in for the maker's update servers (repo.updates.example and updates.example, see app/update/AppUpdateApi),
// behind stubs.web.HttpsProxyStandIn for those two hosts. It answers the requests AppUpdateApi sends from the
// releases it holds:
//   GET repo.updates.example/client/android/latest                  newest version on line 1, then its notes
//   GET repo.updates.example/client/android/                        HTML listing of the version folders
//   GET repo.updates.example/client/android/<v>/changelog.txt       the notes of <v>
//   GET repo.updates.example/client/android/<v>/GreenTeaSpeak.apk   the APK of <v>
//   GET updates.example/download-go?...                             302 to the newest APK
// Anything else is 404. The newest release is the one published last.
package stubs.updates;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.net.ssl.SSLSocket;
import stubs.web.HttpsProxyStandIn;

public final class UpdateServer extends HttpsProxyStandIn {
    private static final String REPO = "repo.updates.example", GO = "updates.example", BASE = "/client/android/";

    private final Map<String, String> notes = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, byte[]> apks = Collections.synchronizedMap(new LinkedHashMap<>());
    /** "host path" of every request answered, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    public UpdateServer() throws Exception {
        super("update", List.of(REPO, GO));
        start();
    }

    /** Publishes a release: it becomes the newest. */
    public void publish(String version, String changelog, byte[] apk) {
        notes.remove(version);
        notes.put(version, changelog);
        apks.put(version, apk);
    }

    @Override protected void handle(SSLSocket socket, String host) throws Exception {
        String path = readHead(socket.getInputStream()).get("").split(" ")[1];
        requests.add(host + " " + path);
        answer(socket.getOutputStream(), host, path);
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
}
