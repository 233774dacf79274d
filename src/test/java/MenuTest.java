/*
 * Each test starts the real MIDlet through a Phone, presses keys, waits for drawn texts and reads
 * or sets game-canvas fields by reflection; the @AfterEach method stops whichever Phone the test
 * left in p. Byte 82 of the profile holds the language (2 English, 3 Spanish, 0 still to be
 * chosen). restart() keeps the in-memory record stores, so the tests that restart check what the
 * game saved rather than what it holds in memory.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.util.*;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The menus, one test each, driven by keys through the real MIDlet. */
public class MenuTest {
    /**
     * Short names for Phone's key codes: the left and right soft keys answer dialogs, and the
     * clear key goes back.
     */
    static final int UP = Phone.UP, DOWN = Phone.DOWN, RIGHT = Phone.RIGHT, FIRE = Phone.FIRE,
            YES = Phone.SOFT_LEFT, NO = Phone.SOFT_RIGHT, BACK = Phone.CLEAR;
    Phone p;

    @AfterEach
    void stop() { if (p != null) p.stop(); }

    /**
     * The canvas's own profile array, so a read after a key press sees the game's current bytes;
     * clone it to keep a before-state.
     */
    byte[] profile() { return (byte[]) p.get("profileData"); }

    int screen() { return (Integer) p.get("screenId"); }

    /** From the main menu (cursor on Play): down n items, then select. */
    void open(int n) {
        for (int i = 0; i < n; i++) p.press(DOWN);
        p.press(FIRE);
    }

    /** Presses key until a text containing s is drawn (scrolling), at most 60 times. */
    void pressUntil(int key, String s) {
        // The failure of the last 100 ms wait is rethrown once i reaches 60; earlier misses only
        // lead to another press.
        for (int i = 0;; i++) {
            p.press(key);
            // press() marks first, so only a text drawn after this press can match, not one
            // already on screen.
            try { p.waitFor(s, 100); return; } catch (AssertionError e) { if (i == 60) throw e; }
        }
    }

    String puzzles() { return new String((byte[]) p.get("builtInPuzzles"), StandardCharsets.UTF_8); }

    @Test
    void startShowsGaugeSplashLanguageMenuOnceThenSoundQuestion() throws Exception {
        p = new Phone().start();
        Set<String> seen = new HashSet<>(); // gameState:loadStep
        // Polls every 3 ms and records each gameState:loadStep pair seen, so brief gauge steps and
        // the splash are caught before state 7, the language menu.
        for (long end = System.currentTimeMillis() + 30000; !p.get("gameState").equals(7); Thread.sleep(3)) {
            assertTrue(System.currentTimeMillis() < end, "no language menu; seen " + seen);
            seen.add(p.get("gameState") + ":" + p.get("loadStep"));
        }
        for (int step = 1; step <= 5; step++) assertTrue(seen.contains("1:" + step), "gauge step " + step + " in " + seen);
        assertTrue(seen.contains("2:6"), "splash after the gauge: " + seen);
        p.waitFor("Español", 5000);
        assertEquals(30, screen());
        p.press(FIRE);
        p.waitFor("Enable sound?");
        p.press(NO);
        p.waitFor("Statistics");
        assertEquals(0, screen());
        assertEquals(2, profile()[82], "English kept in the profile");

        // Since restart() clears the text log, recentTexts() with a 60 s window covers the whole
        // second start, so a missing "Español" means the language menu was not drawn.
        p.restart();
        p.recentMs = 60000;
        p.waitFor("sound?", 30000);
        assertFalse(p.recentTexts().contains("Español"), "language menu only on the first start");
        p.press(YES);
        p.waitFor("Statistics");
        assertTrue((Boolean) Phone.field(p.get("sound"), "enabled"));
    }

    @Test
    void spanishFromTheMainMenuIsKeptAfterRestartThenEnglishAgain() {
        p = new Phone().startToMainMenu();
        // The fourth main-menu item opens the language list; DOWN then FIRE takes its second
        // entry, Spanish.
        open(3);
        p.waitFor("Español");
        p.press(DOWN, FIRE);
        p.waitFor("Opciones");
        assertEquals(0, screen());
        assertEquals(3, profile()[82]);
        open(4);
        p.waitFor("Descubre el panel");
        assertTrue(puzzles().contains("PAELLA"), "Spanish built-in puzzles");
        assertTrue(((Vector<?>) p.get("textLines")).contains("Frase"), "Spanish categories");

        p.restart();
        p.waitFor("sonido?", 30000);
        p.press(NO);
        p.waitFor("Estadísticas");
        assertTrue(puzzles().contains("PAELLA"));
        open(3);
        p.waitFor("English");
        p.press(FIRE);
        p.waitFor("Statistics");
        assertEquals(2, profile()[82]);
        assertTrue(puzzles().contains("TOOTHBRUSH"), "English puzzles again");
    }

    /** The top row of the selected item's highlight, white at x = 12 of the menu panel; 149 without one. */
    private int highlightTop() {
        int[] s = GameTest.screen(p);
        // Scans column x = 12 downward from row 43; returning 149 means no white pixel was found.
        int y = 43;
        while (y < 149 && s[y * 128 + 12] != 0xFFFFFF) y++;
        return y;
    }

    @Test
    void optionsSoundHelpAboutAndStatistics() {
        p = new Phone().startToMainMenu();
        p.press(DOWN, FIRE);
        p.waitFor("Sound: Off");
        int top = highlightTop();
        p.press(DOWN);
        // Menu rows are 10 pixels apart, so one DOWN moves the highlight's top by 10.
        assertEquals(top + 10, highlightTop(), "the highlight follows the cursor one row down");
        p.press(UP, FIRE);
        p.waitFor("Sound: On");
        assertTrue((Boolean) Phone.field(p.get("sound"), "enabled"));
        p.press(FIRE);
        p.waitFor("Sound: Off");
        assertFalse((Boolean) Phone.field(p.get("sound"), "enabled"));
        p.press(BACK);

        open(4); // Help
        p.waitFor("Uncover the hidden");
        pressUntil(DOWN, "seconds.");
        pressUntil(UP, "Uncover the hidden");
        p.press(BACK);

        open(5); // About
        p.waitFor("Version " + System.getProperty("MIDlet-Version"));
        p.press(BACK);

        open(2); // Statistics
        p.recentMs = 60000;
        pressUntil(DOWN, "Challenge Best");
        List<String> shown = p.recentTexts();
        for (String label : new String[] {"Total Winnings", "Solo Wins/Games", "Solo Average", "Solo Best",
                "3-Player Wins/Games", "3-Player Average", "3-Player Best", "Challenges Played", "Challenge Best"})
            assertTrue(shown.contains(label), label + " in " + shown);
        String[] values = (String[]) p.get("secondaryLines");
        // Odd indices 1..17 of secondaryLines hold the nine values; on a fresh profile each is
        // "$0", "0/0" or "0".
        for (int i = 1; i < 18; i += 2) {
            assertTrue(values[i].matches("\\$0|0/0|0"), "value " + values[i]);
            assertTrue(shown.contains(values[i]), values[i] + " shown");
        }
    }

    @Test
    void editContestantRebuildsOnEachChangeAndTheProfileKeepsIt() {
        p = new Phone().startToMainMenu();
        p.press(DOWN, FIRE, DOWN, FIRE);
        p.waitFor("Outfit Colour");
        assertEquals(6, screen());
        // items in order: Body, Face, Skin Tone, Hair, Accessory, Outfit, Outfit Colour, Random
        int[] at = {0, 3, 4, 5, 6, 1, 2}, wrap = {2, 7, 5, 3, 2, 5, 12};
        for (int i = 0; i < 8; i++) {
            if (i > 0) p.press(DOWN);
            byte[] before = profile().clone();
            // A copy of seat 0's layer array, so Arrays.equals after the press can tell that new
            // layers were built.
            Object[] layers = ((Object[]) ((Object[]) p.get("seatAvatars"))[0]).clone();
            p.press(i == 1 ? RIGHT : FIRE); // RIGHT steps back
            assertFalse(Arrays.equals(layers, (Object[]) ((Object[]) p.get("seatAvatars"))[0]), "rebuilt, item " + i);
            if (i < 7) assertEquals((before[at[i]] + (i == 1 ? wrap[i] - 1 : 1)) % wrap[i], profile()[at[i]], "item " + i);
        }
        // The first seven bytes are the ones the editor changes; YES saves them, and they must
        // come back the same after the restart.
        byte[] made = Arrays.copyOf(profile(), 7);
        p.press(YES);
        p.waitFor("Reset Data");

        p.restart();
        p.waitFor("sound?", 30000);
        assertArrayEquals(made, Arrays.copyOf(profile(), 7));
        assertNotNull(((Object[]) p.get("seatAvatars"))[0]);
    }

    @Test
    void resetDataAndExitAskFirst() {
        p = new Phone().startToMainMenu();
        // Writes 5 at offset 26 of the profile, so the reset has a played-game count to clear.
        p.call("writeInt", profile(), 26, 5); // a game played
        p.press(DOWN, FIRE, DOWN, DOWN, DOWN, FIRE);
        p.waitFor("Erase your");
        p.press(BACK); // No
        p.waitFor("Reset Data");
        assertEquals(5, p.call("readInt", profile(), 26));
        p.press(DOWN, DOWN, DOWN, FIRE);
        p.waitFor("Erase your");
        p.press(YES);
        p.waitFor("Reset Data");
        assertEquals(3, screen());
        // Reads record 1 back from the record store, proving the reset reached storage and not
        // only the array in memory.
        byte[] stored = (byte[]) p.call("loadRecord", 1);
        assertEquals(0, p.call("readInt", stored, 26));
        assertEquals(0, stored[82], "language to be chosen again");
        assertTrue((Boolean) p.get("continueAvailable"), "Play creates a new contestant");

        p.press(BACK, BACK);
        p.waitFor("Are you sure");
        p.press(NO);
        p.waitFor("Statistics");
        assertFalse(p.isDestroyed());
        p.press(BACK);
        p.waitFor("Are you sure");
        p.press(YES);
        // Busy-waits up to 3 s because notifyDestroyed may come after the YES key returns.
        for (long end = System.currentTimeMillis() + 3000; !p.isDestroyed(); ) assertTrue(System.currentTimeMillis() < end, "MIDlet did not end");
    }
}
