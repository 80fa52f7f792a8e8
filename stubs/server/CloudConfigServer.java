/*
 * Stand-in for the cloud config server, on loopback. It answers from a folder of config files:
 * <root>/<productId>/<code>@<type>@<version>[@wifi], a file for type 1 (key=value lines, kept in
 * a database) and 2, a directory for type 3; version -1 is a config deleted, -2 an illegal one,
 * 0 a disabled one, and "@wifi" marks a Wi-Fi-only config.
 *   POST /checkUpdate (form productId, items=code:version,...): each requested code's newest
 *     entry; codes not in the folder are left out, and every code is -2 for an unknown product.
 *   GET /download/<productId>/<name>: the entry zipped, signed as SHA-256 of the product id and
 *     the zip.
 * Run: java -cp <classes> server.CloudConfigServer [root] [port], then point the system property
 * cloudconfig.host at the address it prints.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class CloudConfigServer {
    private final File root;
    private final HttpServer server;

    public CloudConfigServer(File root, int port) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/checkUpdate", this::checkUpdate);
        server.createContext("/download/", this::download);
        server.start();
    }

    public String address() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void checkUpdate(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        String productId = form.getOrDefault("productId", "");
        File productDir = new File(root, productId);
        File[] entries = productDir.isDirectory() ? productDir.listFiles() : new File[0];
        int maxVersion = 0;
        for (File entry : entries) {
            maxVersion = Math.max(maxVersion, Integer.parseInt(entry.getName().split("@")[2]));
        }
        StringBuilder items = new StringBuilder();
        for (String requested : form.getOrDefault("items", "").split(",")) {
            String code = requested.split(":")[0];
            File newest = null;
            for (File entry : entries) {
                String[] name = entry.getName().split("@");
                if (name[0].equals(code) && (newest == null || Integer.parseInt(name[2]) > Integer.parseInt(newest.getName().split("@")[2]))) {
                    newest = entry;
                }
            }
            if (code.isEmpty() || (newest == null && productDir.isDirectory())) continue;
            String[] name = newest == null ? new String[]{code, "0", "-2"} : newest.getName().split("@");
            String sign = "";
            try {
                sign = newest == null ? "" : hex(productId, zip(newest));
            } catch (IOException e) {
                // listed but unreadable: the download will fail
            }
            items.append(items.length() > 0 ? "," : "")
                .append("{\"configCode\":\"").append(code).append("\",\"configType\":").append(name[1])
                .append(",\"version\":").append(name[2]).append(",\"netType\":").append(name.length > 3 ? 1 : 0)
                .append(",\"url\":\"http://").append(exchange.getRequestHeaders().getFirst("Host"))
                .append("/download/").append(productId).append('/').append(newest == null ? "" : newest.getName())
                .append("\",\"sign\":\"").append(sign).append("\"}");
        }
        send(exchange, 200, ("{\"code\":200,\"maxVersion\":" + maxVersion + ",\"items\":[" + items + "]}").getBytes(StandardCharsets.UTF_8));
    }

    private void download(HttpExchange exchange) throws IOException {
        File entry = new File(root, exchange.getRequestURI().getPath().substring("/download/".length()));
        try {
            send(exchange, 200, zip(entry));
        } catch (IOException e) {
            send(exchange, 404, new byte[0]);
        }
    }

    private static byte[] zip(File entry) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            File[] files = entry.isDirectory() ? entry.listFiles() : new File[]{entry};
            java.util.Arrays.sort(files);
            for (File file : files) {
                ZipEntry zipEntry = new ZipEntry(file.getName());
                zipEntry.setTime(0);
                zip.putNextEntry(zipEntry);
                zip.write(Files.readAllBytes(file.toPath()));
            }
        }
        return bytes.toByteArray();
    }

    private static String hex(String key, byte[] content) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(key.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest(content)) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        CloudConfigServer server = new CloudConfigServer(new File(args.length > 0 ? args[0] : "stubs/server/cloudconfig"),
                args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("cloud config server at " + server.address());
    }
}
