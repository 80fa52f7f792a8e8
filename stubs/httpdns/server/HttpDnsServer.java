/*
 * Stand-in for the HttpDns server, on loopback. From a data file of its own (dns-data.txt beside
 * this file) it serves the white list, a host's DN unit with its IPs, and the all-network DNS
 * answer, resolving the names for real. Start it from the command line with
 *   java -cp target/classes httpdns.server.HttpDnsServer stubs/httpdns/server/dns-data.txt [port]
 * and point the app at it with -Dhttpdns.server=<the address it prints>.
 */
package httpdns.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HttpDnsServer {
    private final HttpServer server;
    private final List<String[]> rows = new ArrayList<>();

    public HttpDnsServer(Path data, int port) throws IOException {
        for (String line : Files.readAllLines(data)) {
            if (!line.isBlank() && !line.startsWith("#")) {
                rows.add(line.trim().split("\\s+"));
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/v1/whitelist", ex -> answer(ex, whiteList()));
        server.createContext("/v1/dnunit", ex -> answer(ex, dnUnit(query(ex))));
        server.createContext("/v1/allnet", ex -> answer(ex, allnet(query(ex))));
        server.start();
    }

    public String address() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private String whiteList() {
        Set<String> hosts = new LinkedHashSet<>();
        for (String[] row : rows) {
            if (row[0].equals("white")) {
                hosts.add("\"" + row[1] + "\"");
            }
        }
        return "{\"hosts\":[" + String.join(",", hosts) + "]}";
    }

    /** The asked-for set of the host, else its first; no IPs for a host off the list. */
    private String dnUnit(Map<String, String> q) {
        String[] unit = null;
        for (String[] row : rows) {
            if (row[0].equals("white") && row[1].equals(q.get("host"))
                    && (unit == null || row[2].equals(q.get("set")))) {
                unit = row;
            }
        }
        if (unit == null) {
            return "{\"set\":\"\",\"ttl\":0,\"port\":0,\"ips\":[]}";
        }
        List<String> ips = new ArrayList<>();
        for (String ip : resolve(unit[3])) {
            ips.add("\"" + ip + "\"");
        }
        return "{\"set\":\"" + unit[2] + "\",\"ttl\":600,\"port\":" + unit[4] + ",\"ips\":[" + String.join(",", ips) + "]}";
    }

    /** Checks the app's sign, then answers with the IPs of the host's target (by default the host). */
    private String allnet(Map<String, String> q) {
        String dn = q.getOrDefault("dn", "");
        String secret = null;
        for (String[] row : rows) {
            if (row[0].equals("app") && row[1].equals(q.get("appId"))) {
                secret = row[2];
            }
        }
        String content = "appId=" + q.get("appId") + "&appSecret=" + secret + "&dn=" + dn + "&ts=" + q.get("ts");
        if (secret == null || !sha256(content).equals(q.get("sign"))) {
            return "{\"ret\":403,\"version\":1,\"errmsg\":\"bad sign\"}";
        }
        String[] entry = {"allnet", dn, dn, "600", ""};
        for (String[] row : rows) {
            if (row[0].equals("allnet") && row[1].equals(dn)) {
                entry = row.length > 4 ? row : new String[] {row[0], row[1], row[2], row[3], ""};
            }
        }
        List<String> ips = resolve(entry[2]);
        String ret = entry[4].equals("noret") ? "" : "\"ret\":" + (ips.isEmpty() ? 404 : 200) + ",";
        return "{" + ret + "\"version\":1,\"result\":{\"ttl\":" + entry[3] + ",\"ip\":\"" + String.join(",", ips) + "\"}}";
    }

    private static List<String> resolve(String name) {
        List<String> ips = new ArrayList<>();
        try {
            for (InetAddress address : InetAddress.getAllByName(name)) {
                ips.add(address.getHostAddress());
            }
        } catch (IOException e) {
            // an unknown name has no IPs
        }
        return ips;
    }

    private static String sha256(String content) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(content.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return q;
    }

    private static void answer(HttpExchange ex, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        HttpDnsServer server = new HttpDnsServer(Paths.get(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println(server.address());
    }
}
