/*
 * Checks the game's resource readers through one running game, started once for the class. An id
 * packs a bank above its low ten bits and an entry in them, so 1024 + 24 is bank 1, entry 24. A
 * failure inside the game comes back from Phone.call as an AssertionError whose cause is the
 * game's own exception. The tests cover bytes, frame sets, palettes, the string table, the patched
 * screen and object tables, and language reloads.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.util.Vector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The rules the menu jobs rest on, through the running game's own readers (one start, at the main menu). */
public class ResourceRulesTest {
    static Phone p;

    @BeforeAll
    static void start() { p = new Phone().startToMainMenu(); }

    @AfterAll
    static void stop() { p.stop(); }

    /**
     * The first element is the method name and the rest are its arguments; e.g.
     * failure("readBytes", 13 << 10) returns the NullPointerException.
     */
    static Throwable failure(Object... call) {
        Object[] args = java.util.Arrays.copyOfRange(call, 1, call.length);
        return assertThrows(AssertionError.class, () -> p.call((String) call[0], args)).getCause();
    }

    @Test
    void bankReaderReadsEntriesAndFailsPastTheCountOrOnAMissingBank() {
        // 1030 = 1024 + 6, which is bank 1, entry 6.
        byte[] table = (byte[]) p.call("readBytes", 1030);
        assertEquals(403, table.length);
        assertEquals(30, table[0]);
        assertEquals(3, ((Object[]) p.call("readFrameSet", 1037, null)).length, "gauge frame set");
        // 4142 = (4 << 10) + 46, which is bank 4, entry 46; 32 colours of 3 bytes are followed by
        // a 4-byte CRC.
        assertEquals(32 * 3 + 4, ((byte[]) p.call("readPalette", 4142)).length, "palette: PLTE body + CRC");
        // bank 1 holds entries 0..23
        assertNull(p.call("readFrameSet", 1024 + 24, null));
        // Past the entry count, readFrameSet returns null while readBytes throws.
        assertTrue(failure("readBytes", 1024 + 24) instanceof ArrayIndexOutOfBoundsException);
        // there is no bank 13
        assertNull(p.call("readFrameSet", 13 << 10, null));
        assertTrue(failure("readBytes", 13 << 10) instanceof NullPointerException);
        // A failed read does not stop bank 1 from being read again.
        assertArrayEquals(table, (byte[]) p.call("readBytes", 1030), "bank 1 is read again after the failure");
    }

    @Test
    void stringTableMapsNegativeIdsTo128Up() {
        assertEquals(182, ((short[]) p.get("stringOffsets")).length - 1, "strings 0..181 of strings.en");
        assertEquals("", p.call("getString", 0));
        assertEquals("Language", p.call("getString", 172));
        // Negative ids map back by adding 256: 172 - 256 = -84 reads string 172, both through
        // getString and getStringAt.
        assertEquals("Language", p.call("getString", 172 - 256));
        assertEquals("Language", p.call("getStringAt", 172 - 256));
        assertEquals("Español", p.call("getString", 165));
        assertEquals("Wheel of Fortune\nVersion " + System.getProperty("MIDlet-Version")
                + "\n(c) 2008 Placeholder. All rights reserved.", p.get("aboutText"), "About from the help table");
    }

    @Test
    void screenTableIsPatchedForTheLanguageItemAndScreen() {
        byte[] s = (byte[]) p.get("screenData"), o = (byte[]) p.get("objectData");
        assertArrayEquals(new byte[] {16, 0, 0, 6}, java.util.Arrays.copyOfRange(s, 0, 4), "main menu 0..6");
        assertArrayEquals(new byte[] {7, 8}, java.util.Arrays.copyOfRange(s, 11, 13), "play menu 7..8");
        // Screen rows are 9 bytes, and screen n keeps its item range at n*9+2 and n*9+3; ranges
        // after the inserted Language item are moved up, while the help and about ranges keep
        // their values.
        assertArrayEquals(new byte[] {14, 18}, java.util.Arrays.copyOfRange(s, 3 * 9 + 2, 3 * 9 + 4), "options shifted");
        assertArrayEquals(new byte[] {26, 33}, java.util.Arrays.copyOfRange(s, 6 * 9 + 2, 6 * 9 + 4), "editor shifted");
        assertArrayEquals(new byte[] {45, 52}, java.util.Arrays.copyOfRange(s, 4 * 9 + 2, 4 * 9 + 4), "help strings kept");
        assertArrayEquals(new byte[] {-5, -2}, java.util.Arrays.copyOfRange(s, 11 * 9 + 2, 11 * 9 + 4), "about ids kept");
        assertArrayEquals(new byte[] {-75, 0, 34, 35, 0x23, 101, 0, 0, 100}, java.util.Arrays.copyOfRange(s, 270, 279));
        assertEquals(33 * 4 + 4 + 2 * 4, o.length);
        // Objects are 4 bytes each, so bytes 8..19 are objects 2..4; -84 in the middle is string
        // 172, Language, by the negative mapping.
        assertArrayEquals(new byte[] {66, 0, 12, 3, -84, 0, 30, 3, 67, 0, 4, 3}, java.util.Arrays.copyOfRange(o, 8, 20),
                "Statistics, inserted Language, Help");
        assertArrayEquals(new byte[] {(byte) 164, 0, 31, 3, (byte) 165, 0, 31, 3}, java.util.Arrays.copyOfRange(o, 136, 144));
    }

    @Test
    void languageSwitchReloadsStringsCategoriesAndPuzzles() {
        String[][] expect = {{"Idioma", "Frase", "PAELLA", "Versión"}, {"Language", "Phrase", "TOOTHBRUSH", "Version"}};
        // Spanish (level 2) goes first and English (level 1) last, so the shared game is left in
        // English.
        for (int level = 2; level >= 1; level--) {
            String[] e = expect[2 - level];
            p.set("language", level);
            p.call("loadLanguage");
            assertEquals(e[0], p.call("getString", 172));
            // The first textLines entry, a category name, is reloaded with the language.
            assertEquals(e[1], ((Vector<?>) p.get("textLines")).get(0));
            assertTrue(new String((byte[]) p.get("builtInPuzzles"), StandardCharsets.UTF_8).contains(e[2]), e[2]);
            assertTrue(((String) p.get("aboutText")).contains(e[3] + " "), e[3]);
        }
        // Once back in English, no Spanish puzzle remains, so the built-in puzzle bytes are
        // replaced rather than added to.
        assertFalse(new String((byte[]) p.get("builtInPuzzles"), StandardCharsets.UTF_8).contains("PAELLA"));
    }
}
