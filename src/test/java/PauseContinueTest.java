import static org.junit.jupiter.api.Assertions.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import org.junit.jupiter.api.Test;

/** The pause menu and Continue of a saved game, through the real MIDlet. */
public class PauseContinueTest {
    static final int F = Phone.FIRE, D = Phone.DOWN, YES = Phone.SOFT_LEFT, NO = Phone.SOFT_RIGHT;

    /** (Main menu: Play, new contestant: Done) -> Classic Game -> vs. Easy; returns at toss-up 1. */
    static void newClassicGame(Phone p, boolean play) {
        // false when the Play menu is already shown.
        if (play) {
            p.press(F);
            p.waitFor("New Contestant");
            p.press(YES);
        }
        p.waitFor("Classic Game");
        p.press(F);
        p.waitFor("vs. Easy");
        p.press(D, F);
        p.waitFor("Toss-Up #1", 20000);
    }

    static void sleep(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException e) { throw new AssertionError(e); }
    }

    /** The phone hides the game, then Sound, Help and back, Quit Game? No, Resume, Quit Game. */
    @Test
    public void pauseMenu() {
        Phone p = new Phone().startToMainMenu();
        newClassicGame(p, true);
        p.press(F);
        p.waitFor("Solve");
        p.press(YES); // solve the toss-up: the 60 s clock runs
        p.waitFor("0:59");
        sleep(2500);
        // The idleTimer value after 2.5 s of the clock running.
        int clock = (Integer) p.get("idleTimer");

        Displayable game = p.canvas(); // a call comes in: the phone shows another screen, then the game again
        Display.getDisplay(p.midlet()).setCurrent(new Form("Incoming call"));
        sleep(500);
        // Showing the game again must bring up the pause menu.
        Display.getDisplay(p.midlet()).setCurrent(game);
        p.waitFor("Quit Game");
        assertEquals(true, p.get("pauseMenuOpen"));

        p.press(D, F);
        p.waitFor("Sound On");
        p.press(D, F);
        p.waitFor("Uncover the"); // help text in the dialog, over the game
        p.press(Phone.CLEAR);
        p.waitFor("Quit Game");
        // Quit Game is the fourth item.
        p.press(D, D, D, F);
        p.waitFor("Quit to the");
        p.press(NO);
        p.waitFor("Resume");
        assertEquals(5, p.get("screenId"));
        p.press(F); // Resume
        sleep(300);
        assertEquals(false, p.get("pauseMenuOpen"));
        int after = (Integer) p.get("idleTimer"); // neither the pause nor moving in its menu changed the clock
        // The 1.5 s bound leaves room for the time the clock ran outside the pause; the seconds
        // spent in the pause menu must not count.
        assertTrue(after >= clock && after < clock + 1500, "clock " + clock + " -> " + after);

        p.press(NO, D, D, D, F); // Menu, Quit Game, Yes
        p.waitFor("Quit to the");
        p.press(YES);
        p.waitFor("Statistics", 10000);
        // Profile byte 8 is 1 while a game is saved.
        assertEquals(1, ((byte[]) p.get("profileData"))[8]); // the game stays saved
        p.press(F);
        p.waitFor("Saved Game");
        p.stop();
    }

    /** Exit in round 2, start the phone again, Continue: same round, scores and puzzle; New Game asks first. */
    @Test
    public void continueSavedGame() {
        Phone p = new Phone().startToMainMenu();
        newClassicGame(p, true);
        p.press(F);
        p.waitFor("solved", 60000); // a CPU contestant wins toss-up 1 ($1,000)
        p.press(F);
        p.waitFor("Toss-Up #2", 10000);
        int[][] seats = (int[][]) p.get("slotStates");
        int[] totals = {seats[0][12], seats[1][12], seats[2][12]};
        // Exactly one toss-up, worth $1,000, has been won.
        assertEquals(1000, totals[0] + totals[1] + totals[2]);
        String puzzle = new String((char[]) p.get("puzzleChars"));

        p.press(NO, D, D, D, D, F); // Menu, Exit, Yes
        p.waitFor("Exit the game?");
        p.press(YES);
        // Gives notifyDestroyed time to be called.
        sleep(500);
        assertTrue(p.isDestroyed());

        p.restart();
        p.waitFor("sound?", 30000);
        p.press(NO);
        p.waitFor("Statistics");
        p.press(F);
        p.waitFor("Saved Game");
        p.press(D, F); // New Game asks before it drops the saved game: No
        p.waitFor("erase");
        p.press(NO);
        p.waitFor("Continue");
        p.press(F);
        p.waitFor("Toss-Up #2", 20000);
        // roundNumber is 0 at toss-up 1 and 1 at toss-up 2.
        assertEquals(1, p.get("roundNumber"));
        seats = (int[][]) p.get("slotStates");
        assertArrayEquals(totals, new int[] {seats[0][12], seats[1][12], seats[2][12]});
        assertEquals(puzzle, new String((char[]) p.get("puzzleChars")));

        p.press(NO, D, D, D, F, YES); // Menu, Quit Game, Yes
        p.waitFor("Statistics", 10000);
        p.press(F, D, F); // Play, New Game: Yes drops the saved game
        p.waitFor("erase");
        p.press(YES);
        newClassicGame(p, false);
        seats = (int[][]) p.get("slotStates");
        assertEquals(0, seats[0][12] + seats[1][12] + seats[2][12]);
        // Back at toss-up 1.
        assertEquals(0, p.get("roundNumber"));
        p.stop();
    }
}
