/*
 * Stand-in for the publication portal, which can't be had here: a small HTTP server on this
 * machine. Its login page checks a user's password and sets a session cookie; its download page
 * serves the files of a folder, answering 401 without a session, 404 for an unknown file id, 200
 * with the whole file and 206 with the rest of it for "Range: bytes=N-"; any other Range is
 * ignored, as HTTP allows. Archives (.zip) go out as application/zip. A new server knows no
 * session, so a restart meets the queue with a 401.
 */
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.LockSupport;

public class PortalServer {

    private static final String DOWNLOAD_PATH = "/br/com/lumis/publicationframework/provisioning/provisioningfiledownload.jsp";

    /**
     * One line a request, as "login alice 200" or "download fileId Range status".
     */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    /**
     * A pause after each 64 KB sent, so that a download can be caught under way.
     */
    public volatile long pauseMillis;

    private final Set<String> sessions = ConcurrentHashMap.newKeySet();

    private final HttpServer server;

    private final File folder;

    private final Map<String, String> passwords;

    public PortalServer(int port, File folder, Map<String, String> passwords) throws IOException {
        this.folder = folder;
        this.passwords = passwords;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/login", this::login);
        server.createContext(DOWNLOAD_PATH, this::download);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void login(HttpExchange exchange) throws IOException {
        Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String login = form.get("login");
        int status = 401;
        if (login != null && Objects.equals(passwords.get(login), form.get("password"))) {
            String session = UUID.randomUUID().toString();
            sessions.add(session);
            exchange.getResponseHeaders().add("Set-Cookie", "SESSION=" + session + "; Path=/");
            status = 200;
        }
        requests.add("login " + login + " " + status);
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    private void download(HttpExchange exchange) throws IOException {
        String fileId = parse(exchange.getRequestURI().getRawQuery()).get("fileId");
        String range = exchange.getRequestHeaders().getFirst("Range");
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        File file = new File(folder, fileId);
        int status = cookie == null || !sessions.contains(cookie.replaceAll(".*SESSION=([^;]*).*", "$1")) ? 401
                : !file.isFile() ? 404 : range == null || !range.matches("bytes=\\d+-") ? 200 : 206;
        requests.add("download " + fileId + " " + range + " " + status);
        if (status >= 400) {
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
            return;
        }
        long offset = status == 200 ? 0 : Long.parseLong(range.replaceAll("bytes=(\\d+)-", "$1"));
        exchange.getResponseHeaders().add("Content-Type", fileId.endsWith(".zip") ? "application/zip" : "application/octet-stream");
        exchange.sendResponseHeaders(status, file.length() - offset);
        try (InputStream inputStream = new FileInputStream(file); OutputStream outputStream = exchange.getResponseBody()) {
            inputStream.skipNBytes(offset);
            byte[] buffer = new byte[65536];
            int count;
            while ((count = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, count);
                outputStream.flush();
                LockSupport.parkNanos(pauseMillis * 1000000);
            }
        }
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> values = new HashMap<>();
        for (String pair : form.split("&")) {
            String[] nameAndValue = pair.split("=", 2);
            values.put(nameAndValue[0], nameAndValue.length > 1 ? URLDecoder.decode(nameAndValue[1], StandardCharsets.UTF_8) : "");
        }
        return values;
    }
}
