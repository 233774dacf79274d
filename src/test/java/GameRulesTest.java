import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** The rules under a turn: board, letters, solve checking, wedges, the CPU's choices. */
public class GameRulesTest {
    static int gi(Phone p, String f) { return GameTest.gi(p, f); }

    static int[] me(Phone p) { return GameTest.seats(p)[0]; }

    /** From "Toss-Up #1": starts Round 1 with the player to turn and this board line. */
    static void roundOne(Phone p, String line) {
        // The given line becomes the only built-in puzzle text, read from offset 0.
        p.set("builtInPuzzles", line.getBytes());
        p.set("useBuiltInPuzzles", true);
        p.set("puzzleOffset", 0);
        p.set("roundNumber", 2);
        // Seat 0, the player, takes the first turn.
        p.set("nextStarter", 0);
        p.call("setupRound");
        p.waitFor("Round 1");
        p.press(Phone.FIRE);
        GameTest.myTurn(p);
    }

    static void spin(Phone p, int wedge) {
        GameTest.myTurn(p);
        p.press(Phone.FIRE);
        p.waitFor("Power");
        GameTest.spinTo(p, wedge);
        GameTest.waitMode(p, 9, 2000);
        p.press(Phone.SOFT_LEFT); // Skip: the wheel stops at once
    }

    /** Spins to wedge, calls a consonant; returns the money before the call. */
    static int call(Phone p, int wedge, char letter) {
        spin(p, wedge);
        GameTest.waitMode(p, 4, 8000);
        // Seat field 11 is the round money, 12 the banked money, 13 the tokens: bit 1 Free Spin,
        // bit 2 Wild Card, bit 4 the $10,000 prize.
        int before = me(p)[11];
        GameTest.pick(p, letter - 'A');
        GameTest.waitMode(p, 5, 2000);
        return before;
    }

    /** The board decoder, letter counts, a wrong and a right solve, give up, then the CPU's choices. */
    @Test
    public void boardLettersAndSolveChecking() {
        Phone p = GameTest.startClassic(2);
        roundOne(p, "0;4HAVE1A4 3NICE1DAY3 e e\n");
        char[] board = (char[]) p.get("puzzleChars");
        assertEquals("\0\0\0HAVE\0A\0\0\0" + "\0\0\0NICE\0DAY\0\0\0" + new String(new char[26]), new String(board), "52 cells");
        assertEquals("Phrase", p.get("category"));
        // The line is 26 chars with its newline, so the next puzzle starts at offset 26.
        assertEquals(26, gi(p, "puzzleOffset"), "next line");
        byte[] counts = (byte[]) p.get("letterCounts");
        // A occurs three times: HAVE, A, DAY.
        assertEquals(3, counts[0]);
        assertEquals(2, counts['E' - 'A']);
        assertEquals(12, gi(p, "totalLetters"));
        assertEquals(3, gi(p, "vowelsLeft"));
        assertEquals(6, gi(p, "consonantsLeft"));
        // One group per word.
        assertEquals(4, gi(p, "groupCount"));

        GameTest.myTurn(p); // a wrong solve is refused and passes the turn
        p.press(Phone.RIGHT, Phone.FIRE);
        GameTest.waitMode(p, 17, 2000);
        // A stray N ahead of the solution makes the answer wrong.
        GameTest.pick(p, 'N' - 'A');
        GameTest.typeSolution(p);
        p.waitFor("Sorry", 8000);
        // A refused solve banks nothing.
        assertEquals(0, me(p)[12]);
        GameTest.waitMode(p, 1, 5000);
        assertEquals(1, gi(p, "turnSeat"));

        p.set("turnSeat", 0); // the player again: give up passes the turn
        // Opens the solve board directly, without the turn menu.
        p.call("setPlayState", 17);
        p.waitFor("Give Up");
        p.press(Phone.SOFT_LEFT);
        GameTest.waitMode(p, 1, 5000);
        assertEquals(1, gi(p, "turnSeat"));

        p.set("turnSeat", 0); // a right solve pays the round money, at least $1,000
        p.call("setPlayState", 17);
        p.waitFor("Give Up");
        GameTest.typeSolution(p);
        p.waitFor("You solved the puzzle!");
        // The round money was 0, so the $1,000 comes from the minimum.
        assertEquals(1000, me(p)[12]);

        p.set("puzzleOffset", 0); // the CPU's choices on a fresh board
        p.call("setupPuzzle");
        p.set("turnSeat", 1);
        // Without money seat 1 cannot buy a vowel.
        GameTest.seats(p)[1][11] = 0;
        byte[] weights = (byte[]) p.get("letterValues");
        int budgetB = 0;
        // -1 marks a letter as called. The consonants left are F, J, K, Q, V, W, X, Z, and budgetB
        // is the sum of their letterValues.
        for (char c : "HRSTLNEDCMPGBY".toCharArray()) counts[c - 'A'] = -1; // both CPU letter sets called
        for (int i = 0; i < 26; i++) budgetB += counts[i] >= 0 && "AEIOU".indexOf('A' + i) < 0 ? weights[i] : 0;
        p.set("budgetB", budgetB);
        p.set("budgetC", 0);
        p.set("budgetD", 0);
        for (int i = 0; i < 20; i++) { // no vowel without $250: a new consonant
            assertEquals(0, p.call("decideCpuAction"));
            int letter = gi(p, "guessLetter");
            // Every pick must be an uncalled consonant.
            assertTrue(counts[letter] >= 0 && "AEIOU".indexOf('A' + letter) < 0, "called " + (char) ('A' + letter));
        }
        p.set("consonantsLeft", 0);
        assertEquals(1, p.call("decideCpuAction"), "no consonant left: solve");
        p.set("hiddenLetters", 1);
        // With only one letter hidden, the CPU takes the solve.
        assertTrue((Boolean) p.call("cpuWantsToSolve", 1, 0), "one letter missing: solve");
        p.stop();
    }

    /** Presses key until the game leaves mode: modes 11, 12 and 14 clear the keys each frame, so a press can fall in between. */
    static void answer(Phone p, int mode, int key) {
        for (int n = 0; n < 5 && gi(p, "playState") == mode; n++) {
            p.press(key);
            for (int t = 0; t < 25 && gi(p, "playState") == mode; t++) GameTest.sleep(20);
        }
    }

    /** Bankrupt with a Free Spin, the Free Spin and Wild Card, the Mystery wedge kept and flipped, the Jackpot. */
    @Test
    public void wedges() {
        Phone p = GameTest.startClassic(2);
        roundOne(p, "0;e 2WILD1CARD3 2FREE1SPIN3 e\n");
        me(p)[11] = 700;
        me(p)[13] = 3; // Free Spin and Wild Card
        spin(p, 3); // Bankrupt: the money and the Wild Card go, the Free Spin is offered
        GameTest.waitMode(p, 11, 15000); // "Lost your turn. Use your Free Spin?"
        // Bankrupt takes the round money before the Free Spin is offered.
        assertEquals(0, me(p)[11]);
        answer(p, 11, Phone.FIRE);
        GameTest.myTurn(p);
        // The Wild Card is lost to Bankrupt and the Free Spin is spent; the turn stays with seat
        // 0.
        assertEquals(0, me(p)[13]);
        assertEquals(0, gi(p, "turnSeat"));

        call(p, 6, 'W'); // the Free Spin token instead of money
        p.waitFor("You picked");
        assertEquals(0, me(p)[11]);
        p.press(Phone.FIRE);
        GameTest.myTurn(p);
        assertEquals(1, me(p)[13]);
        call(p, 20, 'L'); // the Wild Card wedge, $550
        p.waitFor("up the Wild Card!");
        p.press(Phone.FIRE);
        GameTest.myTurn(p);
        assertEquals(0, me(p)[11]);
        assertEquals(3, me(p)[13]);
        p.press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
        assertEquals(3, gi(p, "pickerCursor"), "Wild Card offered");
        p.press(Phone.FIRE); // the Wild Card: one more consonant at the last value
        GameTest.waitMode(p, 4, 2000);
        GameTest.pick(p, 'D' - 'A');
        p.waitFor("There are 2 D");
        // The Wild Card consonant pays the last wedge value: 2 D × $550 = $1,100.
        assertEquals(2 * 550, me(p)[11]);
        assertEquals(1, me(p)[13]);

        short[] values = (short[]) p.get("wedgeValues");
        // -4 marks a Mystery wedge.
        values[5] = -4; // the Mystery wedge: $1,000 a letter, paid once when kept
        int before = call(p, 5, 'R');
        p.waitFor("Flip the Mystery wedge");
        assertEquals(before, me(p)[11], "not paid before the choice");
        // SOFT_RIGHT keeps the wedge.
        answer(p, 14, Phone.SOFT_RIGHT);
        GameTest.myTurn(p);
        assertEquals(before + 2 * 1000, me(p)[11]); // two R
        values[15] = -4; // flipped: $10,000 ...
        call(p, 15, 'F');
        p.waitFor("Flip the Mystery wedge");
        p.set("random", new java.util.Random() { int k; @Override public int nextInt() { return k += 2; } }); // randomInt(2) == 0
        answer(p, 14, Phone.FIRE);
        p.waitFor(" $10,000 prize!"); // "You found the" ...
        GameTest.myTurn(p);
        // 5 = 1 (Free Spin) + 4 (the $10,000 prize).
        assertEquals(5, me(p)[13]);
        // Once flipped, the Mystery wedge becomes a $500 wedge.
        assertEquals(500, values[15]);
        // A seeded Random keeps later draws repeatable.
        p.set("random", new java.util.Random(1));

        values[10] = -3; // the Jackpot: plays as $500, solving at once adds the jackpot and the $10,000
        p.set("prizeAmount", 5000);
        before = call(p, 10, 'P');
        GameTest.waitMode(p, 12, 5000); // "Solve now for the Jackpot?"
        // One P at $500: the round money grows by 500, and the jackpot grows by the same 500, from
        // 5,000 to 5,500.
        assertEquals(before + 500, me(p)[11]);
        assertEquals(5500, gi(p, "prizeAmount"));
        answer(p, 12, Phone.FIRE);
        GameTest.waitMode(p, 17, 2000);
        GameTest.typeSolution(p);
        p.waitFor("You solved the puzzle!");
        // Banked: the round money, plus the 5,500 jackpot, plus the $10,000.
        assertEquals(before + 500 + 5500 + 10000, me(p)[12]);
        p.stop();
    }
}
