/*
 * Stand-in for the artifact (CVE) assessment server that assess/ArtifactAssessClient uploads to.
 * Plain HTTP on 127.0.0.1, one route:
 *   POST /assess?client=PDL&authorized_by=..&reference=..&asset=<name>   body = the file's bytes
 *   Authorization: Bearer <token> (401 otherwise), X-Assess-Source logged.
 * Answers {"ok":true,"artifact","sha256","bytes","counts":{"components","findings","critical","kev"},
 * "blind","push":{"pushed":false}}, with the counts read from the uploaded bytes themselves:
 *   components = distinct name+version tokens in the bytes (e.g. "openssl-1.1.1k", "busybox/1.36.1")
 *   findings   = distinct CVE ids (CVE-YYYY-NNNN) in the bytes
 *   critical   = those CVE ids on a line that also says "critical"
 *   kev        = those CVE ids on a line that also says "KEV" or "known exploited"
 *   blind      = nothing of either kind was found
 * It pushes nowhere (no C2 behind it), so push.pushed is false.
 *
 * Start:  java stubs/servers/AssessServer.java 8095 assess-token
 * App prefs: assess_base=http://127.0.0.1:8095, assess_token=assess-token
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AssessServer {
    static final Pattern COMPONENT = Pattern.compile("\\b([A-Za-z][A-Za-z0-9_+]{1,40})[-/ _]v?(\\d+\\.\\d+(?:\\.\\d+)*[a-z]?)\\b");
    static final Pattern CVE = Pattern.compile("CVE-\\d{4}-\\d{4,7}");
    static String token;

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        token = args[1];
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.createContext("/", AssessServer::handle);
        s.start();
        System.out.println("assess stand-in on http://127.0.0.1:" + port + "/assess (bearer " + token + ")");
    }

    static void handle(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + body.length + " bytes, X-Assess-Source="
                + ex.getRequestHeaders().getFirst("X-Assess-Source"));
        if (!ex.getRequestURI().getPath().equals("/assess")) { send(ex, 404, "{\"ok\":false,\"error\":\"no such route\"}"); return; }
        if (!("Bearer " + token).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            send(ex, 401, "{\"ok\":false,\"error\":\"unauthorized\"}"); return;
        }
        if (!ex.getRequestMethod().equals("POST")) { send(ex, 405, "{\"ok\":false,\"error\":\"POST the artifact bytes\"}"); return; }
        if (body.length == 0) { send(ex, 400, "{\"ok\":false,\"error\":\"empty upload\"}"); return; }

        String text = new String(body, StandardCharsets.ISO_8859_1);
        Set<String> components = new TreeSet<>(), cves = new TreeSet<>(), critical = new TreeSet<>(), kev = new TreeSet<>();
        for (Matcher m = COMPONENT.matcher(text); m.find(); ) components.add(m.group(1).toLowerCase(Locale.ROOT) + "@" + m.group(2));
        for (String line : text.split("[\\n\\r\\x00]+")) {
            String lower = line.toLowerCase(Locale.ROOT);
            for (Matcher m = CVE.matcher(line); m.find(); ) {
                cves.add(m.group());
                if (lower.contains("critical")) critical.add(m.group());
                if (lower.contains("kev") || lower.contains("known exploited")) kev.add(m.group());
            }
        }
        String asset = query(ex).getOrDefault("asset", "artifact");
        String sha;
        try { sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(body)); }
        catch (Exception e) { throw new IOException(e); }
        boolean blind = components.isEmpty() && cves.isEmpty();
        System.out.println("  components " + components + "\n  CVEs " + cves + " critical " + critical + " kev " + kev);
        send(ex, 200, String.format(Locale.US, "{\"ok\":true,\"artifact\":\"%s\",\"sha256\":\"%s\",\"bytes\":%d,"
                + "\"counts\":{\"components\":%d,\"findings\":%d,\"critical\":%d,\"kev\":%d},\"blind\":%b,\"push\":{\"pushed\":false}}",
                asset.replace("\\", "\\\\").replace("\"", "\\\""), sha, body.length,
                components.size(), cves.size(), critical.size(), kev.size(), blind));
    }

    static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    static void send(HttpExchange ex, int code, String json) throws IOException {
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }
}
