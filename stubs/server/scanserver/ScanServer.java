// Stand-in for the scan server and the update host, which cannot be had here: a small working
// replacement on the JDK alone, bound to 127.0.0.1.
//     java stubs/server/scanserver/ScanServer.java PORT DATA_FOLDER
// Scans are posted to http://127.0.0.1:PORT/scan/. The data folder holds:
//     keys      the activation keys it knows, one a line (written by hand)
//     issued    "device key" for each key that it issued at an activation, one a line
//     scans     "time device value" for each scan that it accepted, one a line
//     android/  the update host's files, SCANNER_VERSION and scanner.apk, served as GET /android/NAME
package scanserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ScanServer {

    private final HttpServer server;
    private final Path data;

    public ScanServer(int port, Path data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        ScanServer server = new ScanServer(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("listening on http://127.0.0.1:" + server.getPort() + "/scan/");
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Path android = data.resolve("android");
        Path file = android.resolve(path.substring(path.lastIndexOf('/') + 1));
        if (method.equals("POST") && path.equals("/scan/")) {
            byte[] body = exchange.getRequestBody().readAllBytes();
            reply(exchange, 200, "application/json", answer(exchange.getRequestHeaders(), body));
        } else if (method.equals("GET") && path.equals("/android/" + file.getFileName()) && Files.isRegularFile(file)) {
            reply(exchange, 200, "application/octet-stream", Files.readAllBytes(file));
        } else {
            reply(exchange, 404, "text/plain", ("Not found: " + method + " " + path).getBytes(StandardCharsets.UTF_8));
        }
    }

    private synchronized byte[] answer(Headers headers, byte[] body) throws IOException {
        String value = new String(body, StandardCharsets.UTF_8);
        String key = headers.getFirst("X-Authorization");
        String device = headers.getFirst("X-Device");
        String answer;
        if (!checksum(body).equals(headers.getFirst("X-Checksum"))) {
            answer = error("ERROR_CHECKSUM", "Controlegetal klopt niet");
        } else if ("activation_key".equals(field(value, "qr_type"))) {
            // an activation QR with a known key gets a key of this device's own
            if (lines("keys").contains(field(value, "key"))) {
                String issued = UUID.randomUUID().toString();
                append("issued", device + " " + issued);
                answer = "{\"status\":\"OK\",\"activation_key\":" + quote(issued) + "}";
            } else {
                answer = error("ERROR_ACTIVATION_KEY", "Onbekende activatiesleutel");
            }
        } else if (!knownKeys().contains(key)) {
            answer = error("ERROR_KEY", "Onbekende sleutel");
        } else {
            boolean seen = false;
            for (String line : lines("scans")) {
                seen |= line.endsWith(" " + device + " " + oneLine(value));
            }
            append("scans", System.currentTimeMillis() + " " + device + " " + oneLine(value));
            answer = seen
                    ? "{\"status\":\"OK\",\"action\":\"show_message\",\"message\":" + quote("Al eerder gescand: " + value) + "}"
                    : "{\"status\":\"OK\"}";
        }
        return answer.getBytes(StandardCharsets.UTF_8);
    }

    private List<String> knownKeys() throws IOException {
        List<String> keys = lines("keys");
        for (String line : lines("issued")) {
            keys.add(line.substring(line.indexOf(' ') + 1));
        }
        return keys;
    }

    // md5 hex of yyyyMMdd + body + yyyyMMdd, as the app makes it
    private static String checksum(byte[] body) {
        try {
            byte[] date = new SimpleDateFormat("yyyyMMdd").format(new Date()).getBytes(StandardCharsets.UTF_8);
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(date);
            md.update(body);
            md.update(date);
            StringBuilder hex = new StringBuilder();
            for (byte b : md.digest()) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // the string value of a top-level field of a JSON object, or null
    private static String field(String json, String name) {
        Matcher matcher = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return json.trim().startsWith("{") && matcher.find() ? matcher.group(1) : null;
    }

    private static String error(String code, String message) {
        return "{\"status\":\"ERROR\",\"code\":" + quote(code) + ",\"message\":" + quote(message) + "}";
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }

    private static String oneLine(String value) {
        return value.replace("\\", "\\\\").replace("\n", "\\n");
    }

    private List<String> lines(String name) throws IOException {
        Path file = data.resolve(name);
        return Files.exists(file) ? Files.readAllLines(file) : new ArrayList<>();
    }

    private void append(String name, String line) throws IOException {
        Files.write(data.resolve(name), (line + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
