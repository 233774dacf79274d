import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Rules under save and continue: the record 0 game state (saveState/loadState) and the statistics (updateStats). */
public class SaveRulesTest {
    static Phone p;

    @BeforeAll
    static void start() { p = new Phone().startToMainMenu(); }

    @AfterAll
    static void stop() { p.stop(); }

    /**
     * Big-endian; the first byte is not masked, so its sign carries and -20 reads back as -20.
     */
    static int readInt(byte[] b, int at) { return (b[at] << 24) | (b[at + 1] & 255) << 16 | (b[at + 2] & 255) << 8 | (b[at + 3] & 255); }

    /** Record 0: 214 bytes, round, starter, mode, seats, flags, puzzle offset, 6 round scores, 3 seats x 15 ints; read back whole. */
    @Test
    public void gameStateRecord() {
        int[][] seats = (int[][]) p.get("slotStates");
        for (int s = 0; s < 3; s++)
            for (int f = 0; f < 15; f++) seats[s][f] = s == 2 && f == 9 ? -20 : s * 1000 + f;
        int[] rounds = {1000, 2000, 3500, 0, 0, 0};
        System.arraycopy(rounds, 0, (int[]) p.get("roundScores"), 0, 6);
        p.set("roundNumber", 3);
        p.set("roundStarter", 2);
        p.set("mode", 0);
        p.set("slotCount", 3);
        p.set("freeSpinOnWheel", false);
        p.set("wildCardOnWheel", true);
        p.set("currentPuzzleOffset", 70000);
        p.call("saveState");
        p.call("saveGame", false, true); // what Quit Game and Exit do
        byte[] rec = (byte[]) p.call("loadRecord", 0);
        assertEquals(214, rec.length);
        assertArrayEquals(new byte[] {3, 2, 0, 3, 1, 0}, java.util.Arrays.copyOf(rec, 6));
        assertEquals(70000, readInt(rec, 6));
        // Round scores start at byte 10, so score 2 is at 10 + 2 * 4 = 18.
        assertEquals(3500, readInt(rec, 18));
        // Seats start at 6 + 4 + 6 * 4 = 34; seat 2 field 12 is at 34 + 42 * 4 = 202 and holds 2 *
        // 1000 + 12; the last field ends at 34 + 45 * 4 = 214.
        assertEquals(2012, readInt(rec, 34 + (2 * 15 + 12) * 4));
        assertEquals(-20, readInt(rec, 34 + (2 * 15 + 9) * 4));
        assertEquals(1, ((byte[]) p.call("loadRecord", 1))[8]); // the profile says: a game is saved

        for (int[] s : seats) java.util.Arrays.fill(s, 0);
        java.util.Arrays.fill((int[]) p.get("roundScores"), 0);
        p.set("savedGame", rec);
        p.call("loadState");
        assertEquals(3, p.get("roundNumber"));
        assertEquals(2, p.get("nextStarter")); // setupRound starts the round with the saved starter
        assertEquals(3, p.get("slotCount"));
        assertEquals(false, p.get("freeSpinOnWheel"));
        assertEquals(true, p.get("wildCardOnWheel"));
        assertEquals(70000, p.get("puzzleOffset")); // the same puzzle again
        assertArrayEquals(rounds, (int[]) p.get("roundScores"));
        assertEquals(2012, seats[2][12]);
        assertEquals(-20, seats[2][9]);
        assertEquals(1014, seats[1][14]);

        // Byte 2 is the mode.
        rec[2] = 2; // puzzle of the day: the offset is into its own puzzle
        p.call("loadState");
        assertEquals(70000, p.get("bonusPuzzleOffset"));
    }

    /** updateStats for classic games (3-player and solo): games, wins, best, total and average, as the statistics screen shows them. */
    @Test
    public void statistics() {
        int[][] seats = (int[][]) p.get("slotStates");
        p.set("mode", 0);
        int[][] games = {{3, 5000, 1}, {3, 1000, 0}, {1, 2500, 1}, {1, 500, 0}}; // seats, winnings, won
        for (int[] g : games) {
            p.set("slotCount", g[0]);
            seats[0][12] = g[1];
            p.call("updateStats", g[2] == 1);
        }
        byte[] prof = (byte[]) p.get("profileData");
        // Solo ints at 26, 38, 46, 58, 70: 2 games, 1 win, best 2500, average (2500 + 500) / 2 =
        // 1500, total 3000; 3-player at 30, 42, 50, 62, 74: 2, 1, 5000, 3000, 6000.
        int[][] ints = {{26, 2}, {38, 1}, {46, 2500}, {58, 1500}, {70, 3000}, {30, 2}, {42, 1}, {50, 5000}, {62, 3000}, {74, 6000}};
        for (int[] i : ints) assertEquals(i[1], readInt(prof, i[0]), "profile int " + i[0]);

        p.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        p.waitFor("Solo Average");
        p.waitFor("$1,500");
        p.waitFor("$9,000");
        p.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN);
        p.waitFor("3-Player Average");
        p.waitFor("$3,000");
        p.waitFor("1/2");
        p.press(Phone.CLEAR);
        p.waitFor("Play");
    }
}
