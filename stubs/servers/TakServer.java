/*
 * Stand-in for a TAK server's plain-TCP CoT input (what the app's TakUplink streams feed/CotEvent XML to).
 * Listens on 127.0.0.1, accepts any number of clients, and prints each <event ...>...</event> document
 * it receives (with or without an <?xml?> prolog or newlines between them), preceded by a one-line
 * summary of its uid, type, point and callsign. It sends nothing back.
 *
 * Start:  java stubs/servers/TakServer.java 8087
 * App prefs: tak_enabled=true, tak_host=127.0.0.1, tak_port=8087
 */
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TakServer {
    static int count;

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        try (ServerSocket ss = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            System.out.println("TAK stand-in on 127.0.0.1:" + port);
            while (true) {
                Socket s = ss.accept();
                new Thread(() -> serve(s), "tak-" + s.getPort()).start();
            }
        }
    }

    static void serve(Socket s) {
        String who = String.valueOf(s.getRemoteSocketAddress());
        System.out.println("connected " + who);
        StringBuilder buf = new StringBuilder();
        char[] c = new char[8192];
        try (s; Reader r = new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)) {
            for (int n; (n = r.read(c)) > 0; ) {
                buf.append(c, 0, n);
                for (int end; (end = buf.indexOf("</event>")) >= 0; ) {
                    int start = buf.indexOf("<event");
                    String doc = buf.substring(start >= 0 && start < end ? start : 0, end + 8);
                    buf.delete(0, end + 8);
                    print(who, doc);
                }
            }
        } catch (IOException e) {
            System.out.println(who + ": " + e.getMessage());
        }
        if (buf.toString().trim().length() > 0) System.out.println(who + " left an unfinished document: " + buf.toString().trim());
        System.out.println("disconnected " + who);
    }

    static synchronized void print(String who, String doc) {
        System.out.printf("#%d from %s: uid=%s type=%s lat=%s lon=%s callsign=%s%n%s%n", ++count, who,
                attr(doc, "event", "uid"), attr(doc, "event", "type"), attr(doc, "point", "lat"),
                attr(doc, "point", "lon"), attr(doc, "contact", "callsign"), doc);
    }

    static String attr(String doc, String tag, String name) {
        Matcher t = Pattern.compile("<" + tag + "\\b[^>]*>").matcher(doc);
        if (!t.find()) return "-";
        Matcher a = Pattern.compile("\\s" + name + "=\"([^\"]*)\"").matcher(t.group());
        return a.find() ? a.group(1) : "-";
    }
}
