// PuzzleServer: a stand-in for the game maker's puzzle server (Wheel2008.php), for local
// play and tests. It is NOT the real service: it builds replies from a local data file.
// The game reaches it through the emulator JVM's HTTP proxy setting
// (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>); it answers absolute-form (proxy)
// and origin-form requests for /PuzzleServer/Wheel2008.php, on 127.0.0.1 only.
// Reply format: as WheelGame.decodeData reads it.
// Run: java stubs/PuzzleServer.java [port [dataFile [alertText]]]  (or -Dpuzzle.alert=...)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

public class PuzzleServer {
    private static final String PATH = "/PuzzleServer/Wheel2008.php";
    private static final String SN_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    private final HttpServer server;
    private final List<String> lines = new ArrayList<String>(); // puzzle lines, 6 per game
    private final SecureRandom random = new SecureRandom();
    private int nextGame;
    private volatile String alert;
    private volatile LocalDate date; // null = today

    private PuzzleServer(int port, String dataFile) throws IOException {
        // ISO-8859-1 keeps the file's bytes (e.g. UTF-8 accents) unchanged in the reply
        for (String s : Files.readAllLines(Paths.get(dataFile), StandardCharsets.ISO_8859_1)) {
            s = s.replace("\r", "");
            if (!s.isEmpty()) {
                if (s.indexOf(';') < 0) throw new IllegalArgumentException("not a puzzle line: " + s);
                lines.add(s);
            }
        }
        if (lines.isEmpty() || lines.size() % 6 != 0) {
            throw new IllegalArgumentException(dataFile + ": need games of 6 puzzle lines, got " + lines.size() + " lines");
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
    }

    /** Starts a server on 127.0.0.1; port 0 picks a free port. */
    public static PuzzleServer start(int port, String dataFile) throws IOException {
        PuzzleServer s = new PuzzleServer(port, dataFile);
        s.server.start();
        return s;
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    /** ALERT text sent before a Puzzle of the Day; null or empty = none. */
    public void setAlert(String text) { alert = text; }

    /** The day used for EXP and the Puzzle of the Day; null = today. */
    public void setDate(LocalDate day) { date = day; }

    private void handle(HttpExchange ex) throws IOException {
        byte[] body;
        int status = 200;
        if (PATH.equals(ex.getRequestURI().getPath())) {
            body = reply(ex.getRequestURI().getRawQuery()).getBytes(StandardCharsets.ISO_8859_1);
        } else {
            status = 404;
            body = "not found\n".getBytes(StandardCharsets.ISO_8859_1);
        }
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status + ", " + body.length + " bytes");
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=ISO-8859-1");
        ex.sendResponseHeaders(status, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    /** Builds the reply for a query such as "SN=NULL&BKT=0&GOTD=1". */
    public String reply(String query) {
        String sn = null, bkt = null, gotd = null;
        for (String p : (query == null ? "" : query).split("&")) {
            int eq = p.indexOf('=');
            String k = eq < 0 ? p : p.substring(0, eq), v = eq < 0 ? "" : p.substring(eq + 1);
            if (k.equals("SN")) sn = v;
            else if (k.equals("BKT")) bkt = v;
            else if (k.equals("GOTD")) gotd = v;
        }
        LocalDate day = date != null ? date : LocalDate.now();
        int games = lines.size() / 6;
        StringBuilder r = new StringBuilder();
        if (sn == null || sn.isEmpty() || sn.equals("NULL")) r.append("SN=").append(newSerial()).append('\n');
        r.append("EXP=").append(day.getYear() * 10000 + day.getMonthValue() * 100 + day.getDayOfMonth()).append('\n');
        if ("1".equals(gotd)) {
            String a = alert;
            if (a != null && !a.isEmpty()) r.append("ALERT=").append(a.replaceAll("[^\\x20-\\x7E]", " ")).append('\n');
            // rounds 2..5 (lines 3..6) of the game chosen by the day number
            int g = (int) Math.floorMod(day.toEpochDay(), (long) games);
            r.append("TYPE=7\n");
            for (int i = 2; i < 6; i++) r.append(lines.get(g * 6 + i)).append('\n');
        } else {
            int count = 10; // the game needs exactly 10 TYPE entries in a pack
            try { count = Math.max(1, Math.min(10, Integer.parseInt(bkt))); } catch (RuntimeException e) { }
            int first;
            synchronized (this) { first = nextGame; nextGame = (nextGame + count) % games; }
            for (int n = 0; n < count; n++) {
                int g = (first + n) % games;
                r.append("TYPE=8\n");
                for (int i = 0; i < 6; i++) r.append(lines.get(g * 6 + i)).append('\n');
            }
        }
        return r.toString();
    }

    private String newSerial() {
        char[] c = new char[32];
        for (int i = 0; i < c.length; i++) c[i] = SN_CHARS.charAt(random.nextInt(SN_CHARS.length()));
        return new String(c);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        String data = args.length > 1 ? args[1] : "stubs/puzzles.txt";
        PuzzleServer s = start(port, data);
        s.setAlert(args.length > 2 ? args[2] : System.getProperty("puzzle.alert"));
        System.out.println("PuzzleServer (local stand-in) listening on 127.0.0.1:" + s.port());
    }
}
