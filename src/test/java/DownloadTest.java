import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Downloads from the stand-in puzzle server, reached only through the JVM's HTTP proxy setting. */
public class DownloadTest {
    private PuzzleServer server;
    private Phone phone;

    private Phone startWithServer(int port) throws Exception {
        // Port 0 lets the server take any free port, read back with port().
        server = PuzzleServer.start(port, "stubs/puzzles.txt");
        // Every HTTP request of the phone goes through this proxy, so it always reaches the local
        // server. These properties are JVM-wide and stay set for later tests.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(server.port()));
        return phone = new Phone().startToMainMenu();
    }

    @AfterEach
    public void tearDown() {
        if (phone != null) phone.stop();
        if (server != null) server.stop();
    }

    /** Types a solution on the letter board with the arrow keys and select. */
    static void type(Phone p, String letters) {
        for (char c : letters.toCharArray()) {
            // At most 30 moves per letter, so a wrong board layout fails instead of looping.
            for (int n = 0, cur; (cur = (Integer) p.get("pickerCursor")) != c - 'A'; n++) {
                assertTrue(n < 30, "cannot reach " + c);
                int d = c - 'A' - cur;
                // A distance of 13 or more moves a row at a time; the rest moves one letter at a
                // time.
                p.press(d >= 13 ? Phone.DOWN : d <= -13 ? Phone.UP : d > 0 ? Phone.RIGHT : Phone.LEFT);
            }
            p.press(Phone.FIRE);
        }
    }

    private static void waitUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int n = 0; !done.getAsBoolean(); n++) {
            // 100 checks 100 ms apart: about ten seconds.
            assertTrue(n < 100, "timed out");
            Thread.sleep(100);
        }
    }

    /** Waits for the player's turn, then picks Solve. */
    private void solve() throws InterruptedException {
        // Keys are pressed only on the player's turn (playState 1) once panelSlide has reached 23.
        waitUntil(() -> phone.get("playState").equals(1) && (Integer) phone.get("panelSlide") >= 23);
        // RIGHT moves from Spin to Solve.
        phone.press(Phone.RIGHT, Phone.FIRE);
        phone.waitFor("Give Up");
    }

    private void playPuzzleOfTheDay(String expect) {
        phone.press(Phone.FIRE); // Play
        phone.waitFor("Puzzle of the Day");
        phone.press(Phone.DOWN, Phone.FIRE);
        phone.waitFor(expect, 10000);
    }

    @Test
    public void puzzleOfTheDayWithAlertPlayedToResultsThenAlreadyPlayed() throws Exception {
        startWithServer(0);
        // The server chooses the day's game by this date.
        server.setDate(LocalDate.of(2025, 11, 8)); // game 0 of stubs/puzzles.txt: rounds SANDY BEACH, EIFFEL TOWER, ...
        server.setAlert("Good luck today");
        phone.press(Phone.FIRE); // Play: first the new contestant
        phone.waitFor("New Contestant");
        phone.press(Phone.SOFT_LEFT);
        phone.waitFor("Puzzle of the Day");
        phone.press(Phone.DOWN, Phone.FIRE);
        // The loading text shows a percentage, for example "Loading 40%".
        assertTrue(phone.waitFor("Loading ", 10000).matches("Loading \\d+%"));
        phone.waitFor("Good luck today", 10000);
        assertEquals(1, phone.get("slotCount"));
        phone.press(Phone.FIRE);
        phone.waitFor("Round 1");
        phone.press(Phone.FIRE);
        phone.waitFor("Place");
        solve();
        type(phone, "SANDYBEACH");
        phone.waitFor("You solved the puzzle!");
        phone.press(Phone.FIRE);
        phone.waitFor("Jackpot Round");
        phone.press(Phone.FIRE);
        phone.waitFor("Landmark");
        // Five give-ups use up every turn, and the game ends in playState 21.
        for (int turn = 5; turn > 0; turn--) { // give up every turn of the second puzzle
            solve();
            phone.press(Phone.SOFT_LEFT);
        }
        waitUntil(() -> phone.get("playState").equals(21)); // game over: no turns left
        phone.press(Phone.FIRE);
        phone.waitFor("Results", 10000);
        phone.waitFor("$1,000"); // round 1 won
        // Profile offset 22 keeps the day played as yyyymmdd, so a second try on that day says
        // "already played".
        assertEquals(20251108, phone.call("readInt", phone.get("profileData"), 22));

        phone.press(Phone.FIRE);
        phone.waitFor("Statistics");
        playPuzzleOfTheDay("already played");
        // A new date makes the Puzzle of the Day playable again.
        server.setDate(LocalDate.of(2025, 11, 9));
        server.setAlert(null);
        phone.press(Phone.FIRE);
        phone.waitFor("Statistics");
        playPuzzleOfTheDay("Round 1");
    }

    @Test
    public void downloadPackAfterPuzzleOfTheDayStoredAndUsedAlsoAfterRestart() throws Exception {
        startWithServer(0);
        phone.press(Phone.FIRE); // Play: the new contestant, then a Puzzle of the Day game, quit at once
        phone.waitFor("New Contestant");
        phone.press(Phone.SOFT_LEFT);
        phone.waitFor("Puzzle of the Day");
        phone.press(Phone.DOWN, Phone.FIRE);
        phone.waitFor("Round 1", 10000);
        quitToMainMenu();
        downloadPack(); // handled as a pack, not as a second Puzzle of the Day
        assertEquals(0, phone.get("mode"));
        phone.waitFor("Place"); // round 1 of the pack's game 1 (solo), not the built-in "Thing"
        List<String> lines = Files.readAllLines(Paths.get("stubs/puzzles.txt"), StandardCharsets.ISO_8859_1);
        // The pack is the first 60 lines of the stub file. It is stored byte for byte in record 2;
        // ISO-8859-1 maps each byte to one char.
        String pack = String.join("\n", lines.subList(0, 60)) + "\n";
        assertEquals(pack, new String((byte[]) phone.call("loadRecord", 2), StandardCharsets.ISO_8859_1));

        // The stored pack survives the restart, so the next solo game uses its game 2.
        phone.restart();
        phone.waitFor("sound?", 30000);
        phone.press(Phone.SOFT_RIGHT);
        phone.waitFor("Statistics");
        newSoloGame("erase your");
        phone.waitFor("Occupation"); // round 1 of the pack's game 2
    }

    @Test
    public void languageChangeGoesBackToBuiltInPuzzles() throws Exception {
        startWithServer(0);
        downloadPack();
        phone.waitFor("Place");
        quitToMainMenu();
        phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE); // Language: English
        phone.waitFor("English");
        phone.press(Phone.FIRE);
        phone.waitFor("Statistics");
        newSoloGame("New Contestant"); // the contestant was never made
        phone.waitFor("Thing"); // round 1 of built-in game 1: A CUP OF HOT COCOA
        assertEquals(19, phone.call("readInt", phone.get("profileData"), 10)); // 20 puzzles left, one game started
    }

    @Test
    public void connectionFailedThenRetryOnceServerRuns() throws Exception {
        int port;
        // The port is freed at once, so nothing listens on it and the first download fails; the
        // server is started on it later.
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(port));
        phone = new Phone().startToMainMenu();
        // Options, Download Puzzles, as in downloadPack.
        phone.press(Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        phone.waitFor("new puzzles?");
        phone.press(Phone.SOFT_LEFT);
        phone.waitFor("failed. Please", 10000);
        phone.waitFor("Retry");
        server = PuzzleServer.start(port, "stubs/puzzles.txt");
        phone.press(Phone.SOFT_LEFT);
        phone.waitFor("Round 1", 10000);
    }

    private void quitToMainMenu() {
        phone.press(Phone.SOFT_RIGHT); // in-game menu: Quit Game, Yes
        phone.waitFor("Resume");
        // Three DOWN presses reach Quit Game.
        phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        phone.waitFor("main menu?");
        phone.press(Phone.SOFT_LEFT);
        phone.waitFor("Statistics");
    }

    private void downloadPack() {
        phone.press(Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE); // Options, Download Puzzles
        phone.waitFor("new puzzles?");
        phone.press(Phone.SOFT_LEFT);
        phone.waitFor("Round 1", 10000);
        phone.press(Phone.FIRE);
    }

    private void newSoloGame(String question) {
        phone.press(Phone.FIRE); // Play: a game is saved, so New Game, then Yes or Done
        phone.waitFor("Continue");
        phone.press(Phone.DOWN, Phone.FIRE);
        phone.waitFor(question);
        phone.press(Phone.SOFT_LEFT);
        phone.waitFor("Classic Game");
        phone.press(Phone.FIRE, Phone.FIRE); // Classic Game, Solo Game
        phone.waitFor("Round 1", 10000);
        phone.press(Phone.FIRE);
    }
}
