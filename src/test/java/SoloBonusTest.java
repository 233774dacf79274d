/*
 * Plays whole games with the phone's keys; each test starts its own Phone and stops it at the end.
 * After each game the test checks the results screen, the statistics screen and the big-endian
 * profile ints the game saved. The helpers walk the menus to a Game Setup item, type a board's
 * hidden letters with the letter picker, and retry keys the game ignores while panels slide in.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** The solo game, the Toss-Up Challenge and the bonus round, played with the phone's keys. */
public class SoloBonusTest {
    /** Main menu -> Play -> contestant editor Done -> Classic Game -> Game Setup item (0 Solo .. 4 Toss-Up Challenge). */
    static Phone startGame(int setupItem) {
        Phone p = new Phone().startToMainMenu();
        p.press(Phone.FIRE);
        p.waitFor("New Contestant");
        // SOFT_LEFT leaves the contestant editor, then FIRE opens the game setup list.
        p.press(Phone.SOFT_LEFT, Phone.FIRE);
        p.waitFor("Toss-Up Challenge");
        for (int i = 0; i < setupItem; i++) p.press(Phone.DOWN);
        p.press(Phone.FIRE);
        return p;
    }

    /** Types the hidden letters of the board with the letter cursor (RIGHT) and FIRE. */
    static void typeAnswer(Phone p) {
        char[] chars = (char[]) p.get("puzzleChars");
        // The states are copied before typing, so each cell is judged as it was, not as letters
        // fill in.
        byte[] states = ((byte[]) p.get("cellStates")).clone();
        for (int i = 0; i < 52; i++) {
            // Only cells whose state is 5, ignoring the 0x10 bit, are typed.
            if ((states[i] & ~0x10) != 5) continue;
            // The cursor moves right at most 26 times, one full turn of the alphabet, until it
            // rests on the letter's index; for 'C' that index is 2.
            for (int n = 0; n < 26 && (int) p.get("pickerCursor") != chars[i] - 'A'; n++) p.press(Phone.RIGHT);
            // If 26 presses never reach the letter, the test fails here, naming that letter.
            assertEquals(chars[i] - 'A', (int) p.get("pickerCursor"), "letter " + chars[i] + " reachable");
            p.press(Phone.FIRE);
        }
    }

    /** Presses key until text is drawn (keys are ignored while the message panel slides in). */
    static void pressUntil(Phone p, int key, String text) {
        // This allows up to 11 tries of half a second each; the eleventh failure is rethrown.
        for (int i = 0;; i++)
            try {
                p.press(key);
                p.waitFor(text, 500);
                return;
            } catch (AssertionError e) {
                if (i == 10) throw e;
            }
    }

    static int profileInt(Phone p, int offset) {
        byte[] b = (byte[]) p.get("profileData");
        // Reads four bytes, most significant first, into one int.
        return (b[offset] & 255) << 24 | (b[offset + 1] & 255) << 16 | (b[offset + 2] & 255) << 8 | b[offset + 3] & 255;
    }

    /** From the results screen: OK -> main menu -> Statistics. */
    static void openStatistics(Phone p) {
        p.press(Phone.SOFT_LEFT);
        p.waitFor("Exit");
        p.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        p.waitFor("Total Winnings");
    }

    @Test
    public void soloGameEndsWhenTheFiveTurnsAreUsed() {
        Phone p = startGame(0);
        p.waitFor("Turns left: 5", 15000);
        p.waitFor("Round 1");
        p.press(Phone.FIRE);
        // The solo game's five turns are counted down; each ends with Give Up, except the third,
        // which ends with a wrong answer.
        for (int turns = 5; turns > 0; turns--) {
            p.waitFor("Spin", 8000); // action menu
            // RIGHT is pressed until Solve is drawn, with retries while the action menu ignores
            // keys.
            pressUntil(p, Phone.RIGHT, "Solve");
            p.press(Phone.FIRE);
            p.waitFor("Give Up");
            if (turns == 3) { // a wrong answer costs a turn too
                BonusRulesTest.typeWrongAnswer(p);
                p.waitFor("not correct.");
            } else p.press(Phone.SOFT_LEFT);
            // After the last turn no count is shown, because the game ends instead.
            if (turns > 1) p.waitFor("Turns left: " + (turns - 1));
        }
        p.waitFor("OK"); // game over (the give-up hides the "Game over!" message)
        assertEquals(21, p.get("playState"));
        p.press(Phone.FIRE);
        p.waitFor("Results", 8000);
        p.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN);
        p.waitFor("Bonus Round");
        assertFalse(p.recentTexts().contains("Player 2"), "no opponents in the solo results");
        openStatistics(p);
        p.waitFor("0/1");
        // One solo game with no win, and no 3-player game or challenge played.
        assertArrayEquals(new int[] {1, 0, 0, 0}, new int[] {profileInt(p, 26), profileInt(p, 38), profileInt(p, 30), profileInt(p, 34)},
                "solo games/wins, 3-player games, challenges");
        p.stop();
    }

    @Test
    public void tossUpChallengeGoesOnUntilAToss_UpIsLost() {
        Phone p = startGame(4);
        p.waitFor("Toss-Up #1", 15000);
        p.press(Phone.FIRE);
        // The prize counts down from $5,000; seeing "$4," shows that it is running.
        p.waitFor("$5,000", 8000);
        p.waitFor("$4,");
        p.press(Phone.FIRE); // buzz in
        p.waitFor("Give Up");
        // The prize is read when buzzing in, since that amount is what seat 0's slot 12 gets on
        // solving.
        int prize = (int) p.get("prizeAmount");
        typeAnswer(p);
        p.waitFor("solved the puzzle!");
        assertEquals(prize, ((int[][]) p.get("slotStates"))[0][12]);
        p.press(Phone.FIRE);
        p.waitFor("Toss-Up #2", 8000);
        p.press(Phone.FIRE);
        // With no buzz, the second toss-up is lost, so two puzzles were reached.
        p.waitFor("Game over!", 40000); // nobody buzzes: the prize runs down to $0
        p.press(Phone.FIRE);
        p.waitFor("Puzzles Reached", 8000);
        // Formats like the screen does, e.g. 4200 becomes "$4,200".
        String best = "$" + String.format("%,d", prize);
        assertEquals("2", ((String[]) p.get("secondaryLines"))[3], "Puzzles Reached");
        assertEquals(best, ((String[]) p.get("secondaryLines"))[5], "Best Puzzle");
        openStatistics(p);
        pressUntil(p, Phone.DOWN, best);
        assertEquals(best, ((String[]) p.get("secondaryLines"))[17], "Challenge Best");
        assertArrayEquals(new int[] {1, prize, prize, 0}, new int[] {profileInt(p, 34), profileInt(p, 54), profileInt(p, 78), profileInt(p, 26)},
                "challenges played, best, total, solo games");
        p.stop();
    }

    @Test
    public void bonusRoundOpensTheEnvelopeOnThePrize() throws InterruptedException {
        Phone p = startGame(0);
        p.waitFor("Round 1", 15000);
        // With playState 19 and round 4 set, the next FIRE leads straight to the bonus round.
        p.set("roundNumber", 4); // the Mystery Round was just solved
        p.set("playState", 19);
        p.press(Phone.FIRE);
        p.waitFor("the Bonus Round!");
        p.press(Phone.FIRE);
        p.waitFor("Spin the Bonus Wheel!", 8000);
        p.press(Phone.FIRE); // power
        p.waitFor("Skip");
        p.waitFor("N and E.", 20000);
        p.waitFor("Select", 20000); // the consonant picker
        // Without moving the cursor, three FIREs pick the first three free consonants after R S T
        // L N E.
        p.press(Phone.FIRE, Phone.FIRE, Phone.FIRE); // B C D
        p.waitFor("R S T L N E    B C D");
        p.press(Phone.FIRE); // A
        p.waitFor("R S T L N E    B C D A");
        p.waitFor("Here are your letters.");
        p.waitFor("1:00", 15000);
        typeAnswer(p);
        // Read once the board is solved, as the amount shown in the envelope.
        int prize = (int) p.get("bonusAmount");
        String amount = "$" + String.format("%,d", prize);
        p.waitFor("total is " + amount, 5000);
        // Waits up to five seconds (50 x 100 ms) for the envelope to draw the amount.
        for (int i = 0; i < 50 && !p.recentTexts().contains(amount); i++) Thread.sleep(100);
        assertTrue(p.recentTexts().contains(amount), "the open envelope shows the prize");
        p.press(Phone.SOFT_LEFT);
        p.waitFor("Results", 8000);
        p.waitFor(amount);
        p.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN);
        p.waitFor("Bonus Round");
        // roundScores slot 5 holds the bonus round's winnings.
        assertEquals(prize, ((int[]) p.get("roundScores"))[5]);
        openStatistics(p);
        p.waitFor("1/1");
        assertEquals(amount, ((String[]) p.get("secondaryLines"))[5], "Solo Average");
        // One solo game and one win, with the bonus prize as both the best and the total.
        assertArrayEquals(new int[] {1, 1, prize, prize}, new int[] {profileInt(p, 26), profileInt(p, 38), profileInt(p, 46), profileInt(p, 70)},
                "solo games, wins, best, total");
        p.stop();
    }
}
