import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** Rules the solo game, the Toss-Up Challenge and the bonus round rest on: picks, solve checking, ends and statistics. */
public class BonusRulesTest {
    /** From a round intro: the round before the bonus round was just won; FIRE sets up the bonus round. */
    static void toBonusRound(Phone p) {
        p.set("roundNumber", 4);
        p.set("playState", 19);
        p.press(Phone.FIRE);
    }

    /** Fills every hidden cell with the letter under the cursor, which is not the answer. */
    static void typeWrongAnswer(Phone p) {
        char[] chars = (char[]) p.get("puzzleChars");
        byte[] states = (byte[]) p.get("cellStates");
        // The letter that each FIRE types is the one under the picker cursor.
        int letter = 'A' + (int) p.get("pickerCursor"), cells = 0;
        boolean wrong = false;
        for (int i = 0; i < 52; i++)
            if ((states[i] & ~0x10) == 5) {
                cells++;
                wrong |= chars[i] != letter;
            }
        // At least one cell must differ from the letter, or filling them all would solve the
        // puzzle.
        assertTrue(wrong);
        // One FIRE fills one hidden cell.
        for (int i = 0; i < cells; i++) p.press(Phone.FIRE);
    }

    @Test
    public void bonusPicksWithTheWildCardAndItsSolveChecking() {
        Phone p = SoloBonusTest.startGame(0);
        p.waitFor("Round 1", 15000);
        ((int[][]) p.get("slotStates"))[0][13] = 2; // holds the Wild Card
        toBonusRound(p);
        p.waitFor("the Bonus Round!");
        p.press(Phone.FIRE);
        p.waitFor("Spin the Bonus Wheel!", 8000);
        p.press(Phone.FIRE);
        p.waitFor("Select", 30000);
        assertEquals(1, (int) p.get("pickerCursor"), "the consonant cursor starts on B");
        p.press(Phone.LEFT); // skips the vowel A: Z
        p.press(Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE); // Z B C D: four consonants with the Wild Card
        p.waitFor("R S T L N E    Z B C D");
        assertEquals(0, (int) p.get("pickerCursor"), "then the cursor is on the vowels");
        p.press(Phone.RIGHT); // E is given: to I
        assertEquals(8, (int) p.get("pickerCursor"));
        p.press(Phone.FIRE);
        p.waitFor("R S T L N E    Z B C D I");
        // Letter indices from A = 0: Z 25, B 1, C 2, D 3, I 8.
        assertArrayEquals(new int[] {25, 1, 2, 3, 8}, (int[]) p.get("bonusPicks"));
        p.waitFor("1:00", 20000);
        typeWrongAnswer(p);
        // The clock has dropped below a minute while the round goes on.
        p.waitFor("0:5");
        assertEquals(29, p.get("playState"), "a wrong answer may be tried again within the minute");
        // State 10, ignoring bit 0x10, is a typed letter; none may be left.
        for (byte s : (byte[]) p.get("cellStates")) assertNotEquals(10, s & ~0x10, "the wrong letters are cleared");
        // Moves the timer near its end, so the minute runs out within the wait.
        p.set("idleTimer", 59000);
        p.waitFor("You leave with $0.", 8000);
        p.press(Phone.FIRE);
        p.waitFor("Results", 8000);
        // Entry 5 holds the bonus round's prize.
        assertEquals(0, ((int[]) p.get("roundScores"))[5], "no bonus prize");
        p.press(Phone.SOFT_LEFT); // vs. Easy: the bonus round is only for the leader
        p.waitFor("Exit");
        p.press(Phone.FIRE, Phone.FIRE);
        p.waitFor("vs. Easy");
        p.press(Phone.DOWN, Phone.FIRE);
        p.waitFor("Toss-Up #1", 15000);
        ((int[][]) p.get("slotStates"))[2][12] = 1000;
        toBonusRound(p);
        p.waitFor("more money");
        p.press(Phone.FIRE);
        p.waitFor("Player 3", 8000);
        int[] stats = new int[6];
        // Profile offsets of the six counters, in the order of the message below.
        for (int i = 0; i < 6; i++) stats[i] = SoloBonusTest.profileInt(p, new int[] {26, 38, 46, 30, 42, 34}[i]);
        // The solo game counts as a win though the bonus paid nothing; the 3-player game was lost
        // to seat 2.
        assertArrayEquals(new int[] {1, 1, 0, 1, 0, 0}, stats, "solo games/wins/best, 3-player games/wins, challenges");
        p.stop();
    }

    @Test
    public void toss_UpChallengeEndsAfterSixPuzzlesOrAWrongAnswer() {
        Phone p = SoloBonusTest.startGame(4);
        p.waitFor("Toss-Up #1", 15000);
        p.set("roundNumber", 5); // the sixth puzzle
        p.press(Phone.FIRE);
        p.waitFor("$5,000", 8000);
        p.press(Phone.FIRE);
        p.waitFor("Give Up");
        // Kept to check the stored best and total at the end.
        int prize = (int) p.get("prizeAmount");
        SoloBonusTest.typeAnswer(p);
        p.waitFor("solved the puzzle!");
        p.press(Phone.FIRE);
        p.waitFor("You completed the game.", 8000);
        p.press(Phone.FIRE);
        p.waitFor("Puzzles Reached", 8000);
        assertEquals("6", ((String[]) p.get("secondaryLines"))[3]);
        p.press(Phone.SOFT_LEFT); // a second challenge: a wrong answer ends it
        p.waitFor("Exit");
        p.press(Phone.FIRE, Phone.FIRE);
        p.waitFor("Toss-Up Challenge");
        // The fifth entry of the mode list, the same mode as startGame(4).
        p.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        p.waitFor("Toss-Up #1", 15000);
        p.press(Phone.FIRE);
        p.waitFor("$5,000", 8000);
        p.press(Phone.FIRE);
        p.waitFor("Give Up");
        typeWrongAnswer(p);
        p.waitFor("Game over!");
        p.press(Phone.FIRE);
        p.waitFor("Puzzles Reached", 8000);
        assertEquals("1", ((String[]) p.get("secondaryLines"))[3]);
        int[] stats = {SoloBonusTest.profileInt(p, 34), SoloBonusTest.profileInt(p, 54), SoloBonusTest.profileInt(p, 78)};
        // The wrong answer adds nothing, so best and total both equal the one prize.
        assertArrayEquals(new int[] {2, prize, prize}, stats, "challenges played, best, total");
        p.stop();
    }
}
