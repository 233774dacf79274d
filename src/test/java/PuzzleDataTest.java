/*
 * Drives the game's download code through one Phone at the main menu, shared by all tests in the
 * class. Replies come from an in-process PuzzleServer, which reads the same data file the
 * assertions read. Profile state, such as the kept serial and the count of puzzles left, carries
 * over from one call to the next. Bytes are read as ISO-8859-1, so reply text and decoded data
 * compare character for character.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.List;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Rules the downloads rest on: the reply parser (decodeData), failed replies, and the switch back to built-in puzzles. */
public class PuzzleDataTest {
    static PuzzleServer server;
    static Phone phone;
    static List<String> lines;

    @BeforeAll
    public static void setUp() throws Exception {
        // Port 0 picks a free port, and starting the server loads and checks the data file.
        server = PuzzleServer.start(0, "stubs/puzzles.txt"); // only its replies are used, no HTTP
        // Read in the same charset as the replies, so accented bytes compare equal.
        lines = Files.readAllLines(Paths.get("stubs/puzzles.txt"), StandardCharsets.ISO_8859_1);
        phone = new Phone().startToMainMenu();
    }

    @AfterAll
    public static void tearDown() {
        phone.stop();
        server.stop();
    }

    static byte[] reply(String query) { return server.reply(query).getBytes(StandardCharsets.ISO_8859_1); }

    static String text(byte[] data, int length) { return new String(data, 0, length, StandardCharsets.ISO_8859_1); }

    /**
     * Joins the half-open range [from, to) of data-file lines, ending with a newline as decoded
     * data does.
     */
    static String lines(int from, int to) { return String.join("\n", lines.subList(from, to)) + "\n"; }

    /**
     * The serial is profile bytes 83 up to 115, which is 32 characters, as long as the SN value.
     */
    static String serial() { return text((byte[]) phone.get("profileData"), 115).substring(83); }

    @Test
    public void decodeDataReadsPacksAndPuzzlesOfTheDayKeepsSerial() {
        assertNull(phone.call("decodeData", reply("SN=X&BKT=9")), "a pack needs ten entries");
        String pack = server.reply("SN=NULL&BKT=10"); // SN=<32 characters>, EXP=, 10 x (TYPE=8 and 6 lines)
        byte[] data = (byte[]) phone.call("decodeData", pack.getBytes(StandardCharsets.ISO_8859_1));
        // Decoded data is the reply with every KEY=value line (SN, EXP, TYPE) removed, leaving the
        // puzzle lines in order.
        assertEquals(pack.replaceAll("(?m)^[A-Z]+=.*\n", ""), text(data, (Integer) phone.get("dataLength")));
        // Ten entries of six lines each make 60 lines.
        assertEquals(60, text(data, (Integer) phone.get("dataLength")).split("\n").length);
        // substring(3, 35) is the 32 characters after "SN=".
        assertEquals(pack.substring(3, 35), serial());
        phone.call("decodeData", reply("SN=NULL&BKT=10")); // a new serial
        assertEquals(pack.substring(3, 35), serial(), "the first serial is kept");

        server.setDate(LocalDate.of(2025, 11, 20)); // day 20412: game 0
        server.setAlert("Hi there");
        // The puzzle-of-the-day reply is decoded under mode 2, and mode is put back to 0 right
        // after the call.
        phone.set("mode", 2);
        data = (byte[]) phone.call("decodeData", reply("SN=X&BKT=0&GOTD=1"));
        phone.set("mode", 0);
        assertEquals(lines(2, 6), text(data, (Integer) phone.get("dataLength")));
        // savedScore takes the EXP value, built as year * 10000 + month * 100 + day.
        assertEquals(20251120, phone.get("savedScore"));
        assertEquals("Hi there", phone.get("alertText"));
    }

    @Test
    public void failedDownloadsShowConnectionFailed() {
        phone.call("onDownloadComplete", 65527, null); // no connection
        assertEquals(23, phone.get("screenId"));
        phone.call("setScreen", 0);
        phone.call("onDownloadComplete", 200, reply("SN=X&BKT=3")); // too few entries
        assertEquals(23, phone.get("screenId"));
        phone.call("setScreen", 0);
        // A header-only reply with no puzzle lines also fails.
        phone.call("onDownloadComplete", 200, "EXP=1\r\nTYPE=8\r\n".getBytes(StandardCharsets.ISO_8859_1));
        assertEquals(23, phone.get("screenId"));
        phone.call("setScreen", 0);
        // Once the failure screen is left, the main menu is drawn again.
        phone.waitFor("Statistics");
    }

    @Test
    public void builtInPuzzlesCommandAfterPack() {
        phone.call("onDownloadComplete", 200, reply("SN=X&BKT=10")); // as the download thread does: starts a game
        phone.waitFor("Round 1", 10000);
        assertEquals(false, phone.get("useBuiltInPuzzles"));
        // readInt at profile offset 10 gives the count of puzzles left.
        assertEquals(9, phone.call("readInt", phone.get("profileData"), 10)); // 10 in the pack, one game started
        phone.press(Phone.SOFT_RIGHT); // quit to the main menu
        phone.waitFor("Resume");
        phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        phone.waitFor("main menu?");
        phone.press(Phone.SOFT_LEFT);
        phone.waitFor("Statistics");
        phone.press(Phone.DOWN, Phone.FIRE); // Options
        phone.waitFor("Reset Data");
        phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE); // Puzzles
        phone.waitFor("built-in");
        phone.press(Phone.SOFT_LEFT); // Yes: command 113
        phone.waitFor("Round 1", 10000);
        assertEquals(true, phone.get("useBuiltInPuzzles"));
        assertEquals(19, phone.call("readInt", phone.get("profileData"), 10)); // 20 puzzles left, one game started
        phone.press(Phone.FIRE);
        phone.waitFor("Thing"); // round 1 of built-in game 1
    }
}
