import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** A classic game, a turn and the CPU contestants, played with the phone's keys. */
public class GameTest {
    /**
     * Fields may be byte, short or int; reading through Number gives any of them as an int.
     */
    static int gi(Phone p, String f) { return ((Number) p.get(f)).intValue(); }

    static int[][] seats(Phone p) { return (int[][]) p.get("slotStates"); }

    /** Play, Done, Classic Game, then Game Setup item (1 Easy .. 3 Hard); returns at "Toss-Up #1". */
    static Phone startClassic(int item) {
        Phone p = new Phone().startToMainMenu();
        p.keyDelayMs = 25;
        p.press(Phone.FIRE);
        p.waitFor("New Contestant");
        p.press(Phone.SOFT_LEFT);
        p.waitFor("Classic Game");
        p.press(Phone.FIRE);
        p.waitFor("vs. Hard");
        for (int i = 0; i < item; i++) p.press(Phone.DOWN);
        p.press(Phone.FIRE);
        p.waitFor("Toss-Up #1", 20000);
        return p;
    }

    static void waitMode(Phone p, int mode, long ms) {
        // Polls every 20 ms; a timeout fails with the mode reached and the recent texts.
        for (long end = System.currentTimeMillis() + ms; gi(p, "playState") != mode; sleep(20))
            if (System.currentTimeMillis() > end) fail("mode " + p.get("playState") + " not " + mode + p.recentTexts());
    }

    /** Waits for the player's action bar to take keys. */
    static void myTurn(Phone p) {
        waitMode(p, 1, 8000);
        // Waits at most 100 × 20 ms for panelSlide to reach 23, then goes on without failing.
        for (int n = 0; n < 100 && gi(p, "panelSlide") < 23; n++) sleep(20);
    }

    static void sleep(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException e) { throw new AssertionError(e); }
    }

    /** Moves the letter cursor to letter (0 = A) with the arrow keys and presses fire. */
    static void pick(Phone p, int letter) {
        // The letters sit in rows of 13 (A–M, N–Z), so a change of row is made with UP/DOWN first,
        // then LEFT/RIGHT. There are at most 40 presses, and the assertion catches a cursor that
        // never gets there.
        for (int n = 0; n < 40 && gi(p, "pickerCursor") != letter; n++) {
            int at = gi(p, "pickerCursor");
            p.press(at / 13 != letter / 13 ? (at < letter ? Phone.DOWN : Phone.UP) : at < letter ? Phone.RIGHT : Phone.LEFT);
        }
        assertEquals(letter, gi(p, "pickerCursor"), "letter cursor");
        p.press(Phone.FIRE);
    }

    /** In the solve screen: types the missing letters of the board. */
    static void typeSolution(Phone p) {
        char[] board = (char[]) p.get("puzzleChars");
        // Stops once playState changes or emptySlot reaches 52, the board's cell count, which
        // means no empty slot is left.
        for (int mode = gi(p, "playState"), slot; gi(p, "playState") == mode && (slot = gi(p, "emptySlot")) < 52;) {
            pick(p, board[slot] - 'A');
            // Waits up to 1 s for the slot to move on, so the next pick is not typed into the same
            // slot.
            for (int n = 0; n < 50 && gi(p, "playState") == mode && gi(p, "emptySlot") == slot; n++) sleep(20);
        }
    }

    /** The screen as the game drew it (its GameCanvas buffer), 0xRRGGBB per pixel. */
    static int[] screen(Phone p) {
        int[] px = new int[128 * 160];
        ((javax.microedition.lcdui.Image) p.get("offscreenBuffer")).getRGB(px, 0, 128, 0, 0, 128, 160);
        // getRGB returns ARGB; dropping the alpha byte lets pixels compare with 0xRRGGBB
        // constants.
        for (int i = 0; i < px.length; i++) px[i] &= 0xFFFFFF;
        return px;
    }

    /** The board frame and the band under it are drawn; each puzzle cell is a tile, every other cell plain green. */
    static void assertBoardShowsOnlyThePuzzle(Phone p) {
        int[] s = screen(p);
        char[] board = (char[]) p.get("puzzleChars");
        assertEquals(0x1E3C78, s[2 * 128 + 2], "board frame");
        assertEquals(0xBED3DF, s[60 * 128 + 2], "band under the board");
        // Rows 0 and 3 hold 12 cells from x = 17, and rows 1 and 2 hold 14 from x = 9 (52 in all).
        // Cells are 8 px apart and rows 10 px apart from y = 8. An empty cell must be green in all
        // its 7 × 9 pixels; a puzzle cell must not be green at its top-left. For example, cell 12
        // is row 1, column 0, at (9, 18).
        for (int cell = 0, row = 0; row < 4; row++)
            for (int col = 0, x = row % 3 == 0 ? 17 : 9, y = 8 + 10 * row; col < (row % 3 == 0 ? 12 : 14); col++, cell++, x += 8)
                for (int i = 0; i < (board[cell] == 0 ? 63 : 1); i++)
                    assertEquals(board[cell] == 0, s[(y + i / 7) * 128 + x + i % 7] == 0x2E8B57, "cell " + cell);
    }

    /** Stops the power meter; before the wheel turns, sets its angle and speed so that it stops on wedge w. */
    static void spinTo(Phone p, int w) {
        p.press(Phone.FIRE);
        waitMode(p, 8, 2000);
        // Speed is fixed point with 8 fraction bits (30 << 8 = 7680). Each tick moves by the whole
        // part plus the carried fraction and slows by 10 × step until the speed is 64 or less. The
        // first tick turns 30 and leaves 7380.
        int speed = 30 << 8, turn = 0;
        for (int s = speed, rem = 0, step; s > 64; rem = (s + rem) % 256, s -= 10 * step) turn += step = s + rem >> 8;
        // Wedges are 15° apart, 24 in all. 30° per seat after seat 1 is added and the simulated
        // turn subtracted, so the wheel comes to rest on wedge w.
        int angle = 15 * ((w + 6) % 24) + 7 + 2 + 30 * (gi(p, "turnSeat") - 1) - turn;
        // The sum can be negative; this maps it into 0..359.
        p.set("wheelAngle", (angle % 360 + 360) % 360);
        p.set("spinSpeed", speed);
    }

    /** A classic game against easy CPUs, the player buzzing in and solving, to the bonus round. */
    @Test
    public void classicGameAgainstEasyCpus() {
        Phone p = startClassic(1);
        // Column 9 is the CPU skill, which is -20..-18 for Easy.
        for (int seat = 1; seat < 3; seat++) assertTrue(seats(p)[seat][9] >= -20 && seats(p)[seat][9] <= -18, "easy CPU skill");
        // A fixed seed from here on makes the CPU play repeatable.
        p.set("random", new java.util.Random(7));
        for (long end = System.currentTimeMillis() + 170000; gi(p, "gameState") == 5; sleep(60)) {
            assertTrue(System.currentTimeMillis() < end, "mode " + p.get("playState") + p.recentTexts());
            int mode = gi(p, "playState");
            boolean mine = gi(p, "turnSeat") == 0;
            if (mode == 34 || mode == 19 || mode == 37) p.press(Phone.FIRE);
            else if (mode == 20 && seats(p)[0][14] != 0) {
                for (int n = 0; n < 100 && gi(p, "hiddenLetters") == gi(p, "totalLetters"); n++) sleep(50); // letters appear
                assertTrue(gi(p, "hiddenLetters") < gi(p, "totalLetters"), "a letter is shown before the buzz");
                p.press(Phone.FIRE);
            } else if (mine && mode == 1) {
                myTurn(p);
                for (int n = 0; n < 20 && gi(p, "pickerCursor") != 1; n++) p.press(Phone.RIGHT); // Solve
                p.press(Phone.FIRE);
            } else if (mine && (mode == 18 || mode == 17 || mode == 29)) typeSolution(p);
            else if (mode == 22 || mode == 28) p.press(Phone.FIRE);
            else if (mode == 30 || mode == 31) p.press(Phone.SOFT_LEFT);
        }
        int total = seats(p)[0][12];
        assertTrue(total >= 25000 + 5000, "toss-ups, rounds, bonus: " + total);
        p.waitFor("Results");
        // %,d groups digits with the default locale's separator, so 31000 is looked for as
        // "$31,000".
        p.waitFor("$" + String.format("%,d", total));
        p.press(Phone.FIRE);
        p.waitFor("Statistics");
        p.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        p.waitFor("Total Winnings");
        p.waitFor("$" + String.format("%,d", total));
        p.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN);
        p.waitFor("3-Player Wins/Games");
        // recentTexts covers only the last 2 s by default, so "1/1" must have been drawn on this
        // screen.
        assertTrue(p.recentTexts().contains("1/1"), "one game, one win");
        p.stop();
    }

    /** Toss-ups solved (a letter deleted), a Round 1 turn: spin, call, buy a vowel, a missing letter; the screen. */
    @Test
    public void aTurn() {
        Phone p = startClassic(2);
        // FIRE starts toss-up 1. Mode 20 is the reveal, where FIRE buzzes in, and mode 18 is the
        // solve screen.
        p.press(Phone.FIRE);
        waitMode(p, 20, 5000);
        p.press(Phone.FIRE);
        waitMode(p, 18, 2000);
        int cursor = 0; // the letter board slides up, then shows the cursor on the first letter
        // Samples the pixel one row below and 4 px left of the cursor position every 30 ms, for up
        // to 3 s, until it shows the cursor's yellow.
        for (int n = 0; n < 100 && cursor != 0xFFD23C; n++, sleep(30)) cursor = screen(p)[(gi(p, "letterCursorY") + 1) * 128 + gi(p, "letterCursorX") - 4];
        assertEquals(0xFFD23C, cursor, "letter cursor");
        char[] board = (char[]) p.get("puzzleChars");
        // The letter after the right one, wrapping Z to A, so it is always wrong: for an M it is
        // 13, the N.
        int slot = gi(p, "emptySlot"), wrong = (board[slot] - 'A' + 1) % 26;
        pick(p, wrong);
        p.waitFor("Delete");
        p.press(Phone.SOFT_LEFT);
        p.waitFor("Give Up");
        assertEquals(slot, gi(p, "emptySlot"), "the typed letter is deleted");
        typeSolution(p);
        p.waitFor("You solved the puzzle!");
        // Toss-up 1 pays $1,000. The total after toss-up 2 is 3000, so toss-up 2 pays $2,000.
        assertEquals(1000, seats(p)[0][12]);
        p.press(Phone.FIRE);
        p.waitFor("Toss-Up #2");
        p.press(Phone.FIRE);
        waitMode(p, 20, 5000);
        p.press(Phone.FIRE);
        waitMode(p, 18, 2000);
        typeSolution(p);
        p.waitFor("You solved the puzzle!");
        assertEquals(3000, seats(p)[0][12]);
        p.press(Phone.FIRE);
        p.waitFor("Round 1");
        p.press(Phone.FIRE);
        myTurn(p);
        assertBoardShowsOnlyThePuzzle(p); // none of the toss-ups' letters
        assertEquals(0, gi(p, "turnSeat"), "the toss-up winner starts Round 1");
        p.press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT); // no vowel without $250, no Wild Card
        assertEquals(1, gi(p, "pickerCursor"));
        p.press(Phone.LEFT, Phone.FIRE);
        p.waitFor("Power");
        spinTo(p, 7); // $900
        waitMode(p, 4, 8000);
        // Indexed from 0 = A; each entry is how often that letter occurs on the board.
        byte[] counts = (byte[]) p.get("letterCounts");
        // Index 0 is A, a vowel, so both searches start at B.
        int consonant = 1, missing = 1;
        while (counts[consonant] <= 0 || "AEIOU".indexOf('A' + consonant) >= 0) consonant++;
        while (counts[missing] != 0 || "AEIOU".indexOf('A' + missing) >= 0) missing++;
        int n = counts[consonant];
        pick(p, consonant);
        p.waitFor(n == 1 ? "There is one " + (char) ('A' + consonant) : "There are " + n);
        // Column 11 is the round money: $900 per occurrence, so two Ts give 1800.
        assertEquals(900 * n, seats(p)[0][11]);
        myTurn(p);
        assertEquals(0, gi(p, "turnSeat"), "a good letter keeps the turn");
        p.press(Phone.RIGHT, Phone.RIGHT);
        p.waitFor("Buy Vowel");
        p.press(Phone.FIRE);
        waitMode(p, 3, 2000);
        // The $250 is taken when Buy Vowel is chosen, before a vowel is picked.
        assertEquals(900 * n - 250, seats(p)[0][11]);
        int vowel = gi(p, "pickerCursor");
        assertTrue("AEIOU".indexOf('A' + vowel) >= 0, "vowels only");
        p.press(Phone.FIRE);
        p.waitFor((char) ('A' + vowel) + (counts[vowel] == 0 ? "." : "")); // "Sorry, there is no A." passes the turn
        assertEquals(900 * n - 250, seats(p)[0][11]);
        // Only a vowel on the board keeps the turn. In that case a second spin and a missing
        // consonant pass it.
        if (counts[vowel] > 0) {
            myTurn(p);
            p.press(Phone.LEFT, Phone.LEFT, Phone.FIRE);
            p.waitFor("Power");
            spinTo(p, 7);
            waitMode(p, 9, 2000);
            p.press(Phone.SOFT_LEFT); // Skip
            waitMode(p, 4, 8000);
            pick(p, missing);
            p.waitFor("Sorry, there is no " + (char) ('A' + missing) + ".");
            assertEquals(900 * n - 250, seats(p)[0][11]);
        }
        waitMode(p, 1, 5000);
        assertEquals(1, gi(p, "turnSeat"), "the turn passes to Player 2");
        p.stop();
    }

    /** Hard CPUs solve a toss-up, then spin, call, buy vowels or solve in their turns. */
    @Test
    public void cpuPlayersTakeTheirTurns() {
        Phone p = startClassic(3);
        // Hard CPUs have a skill of 0..8.
        for (int seat = 1; seat < 3; seat++) assertTrue(seats(p)[seat][9] >= 0 && seats(p)[seat][9] <= 8, "hard CPU skill");
        p.press(Phone.FIRE);
        // The text begins "Player N", so charAt(7) is the digit: "Player 2 will…" gives seat 1.
        String solver = p.waitFor(" will", 40000);
        waitMode(p, 19, 10000);
        p.waitFor(" solved");
        assertEquals(1000, seats(p)[solver.charAt(7) - '1'][12], solver);
        p.set("roundNumber", 2); // Round 1, Player 2 starts
        p.set("nextStarter", 1);
        p.call("setupRound");
        p.waitFor("Round 1");
        p.press(Phone.FIRE);
        // letter = -1 means no call is pending; the other values hold a pending call's state until
        // its result shows.
        int calls = 0, seat = 0, money = 0, letter = -1, n = 0;
        boolean token = false; // the wedge's Free Spin or Wild Card, or the Mystery choice, is still to come: no cash at the call
        byte[] counts = (byte[]) p.get("letterCounts");
        for (long end = System.currentTimeMillis() + 40000; System.currentTimeMillis() < end; sleep(20)) {
            int mode = gi(p, "playState");
            if (mode == 19 || calls == 3) break;
            if (mode == 1 && gi(p, "turnSeat") == 0) { // the player gives the turn back: Solve, Give Up
                myTurn(p);
                p.press(Phone.RIGHT, Phone.FIRE);
                waitMode(p, 17, 2000);
                p.press(Phone.SOFT_LEFT);
                waitMode(p, 13, 2000);
            }
            // Records seat, letter and money at the call, before any payment.
            if (mode == 5 && letter < 0) { // a new letter; a vowel only with $250
                seat = gi(p, "turnSeat");
                letter = gi(p, "guessLetter");
                n = counts[letter];
                money = seats(p)[seat][11];
                int w = gi(p, "selectedWedge");
                token = w >= 0 && (w == gi(p, "freeSpinWedge") && (Boolean) p.get("freeSpinOnWheel") || w == gi(p, "wildCardWedge") && (Boolean) p.get("wildCardOnWheel")
                        || ((short[]) p.get("wedgeValues"))[w] == -4 && (Boolean) p.get("mysteryOnWheel"));
                assertTrue(seat > 0 && money >= 0 && n >= 0, seat + " calls " + letter + " with $" + money);
            } else if (mode != 5 && letter >= 0) { // revealed (6) or missing (13)
                // Gives the payment time to land before the money is read.
                sleep(100);
                boolean vowel = "AEIOU".indexOf('A' + letter) >= 0;
                assertEquals(n > 0 ? 6 : 13, mode);
                // Vowels were paid for before the call, and token wedges pay no cash. Otherwise n
                // × value is added: $500 with two letters at $600 gives $1,700.
                assertEquals(money + (vowel || token ? 0 : n * gi(p, "currentValue")), seats(p)[seat][11], seat + " paid for " + letter);
                calls++;
                letter = -1;
            }
        }
        assertTrue(calls > 0, p.recentTexts().toString());
        p.stop();
    }
}
