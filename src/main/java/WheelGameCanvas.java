/*
 * Forms the shared core of a MIDP game canvas that a subclass completes through the abstract hooks
 * near the end. updateGame moves a state machine forward each frame (loading, splash, language
 * choice, menus, play preparation, play, return to menus), and renderFrame draws the matching view
 * plus a soft-key footer. Menus come from two byte tables: screenData has nine bytes per screen
 * and objectData four bytes per item; loadScreenTable reads and extends them and setScreen applies
 * them. Player settings and progress live in profileData, written to record 1, while the saved
 * game, downloaded puzzles and the daily puzzle go to records 0, 2 and 3. Seat avatars are built
 * from palettes recoloured by fixed-point HSL helpers, and updateSlots animates them through a
 * random state chain.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Static fields hold state shared by the whole run, and instance arrays hold record data and
 * puzzle buffers; subclasses supply loading, drawing and play through the abstract methods.
 */
public abstract class WheelGameCanvas extends GameScreen {

    public static int language;    //selected language, below zero while none is chosen
    /**
     * 17, 20 and 24 are the Graphics flag sums TOP|HCENTER, TOP|LEFT and TOP|RIGHT.
     */
    public static int textAnchor = 17;  //anchor for ordinary texts
    public static int highlightAnchor = 20; //anchor for left aligned texts
    public static int rightAnchor = 24; //anchor for right aligned
    /**
     * Profile bytes as the code uses them: 0 body kind, 1 outfit (-1 for none yet), 2 outfit
     * colour, 3 face, 4 skin tone, 5 hair style, 6 accessory, 7 storage flag, 8 saved-game flag, 9
     * puzzle source (1 built-in, 0 downloaded), ints at 10, 14, 18 and 22, 82 language + 1, and 32
     * bytes of text from 83, so 115 bytes in all.
     */
    public static int profileSize = 115;
    public static int defaultKind = 0;  //default body kind of an avatar
    /**
     * Rows indexed by skin tone; loadFace reads the hue, saturation and lightness shifts from the
     * first three entries of a row.
     */
    public static short[][] skinTones;
    /**
     * Rows indexed by bodyKind * 12 + colour, each holding hue, saturation and lightness shifts
     * and then the low and high bounds passed to stretchContrast.
     */
    public static short[][] outfitColours;
    public byte[] savedGame = null;  //record 0 data
    public byte[] profileData = null;   //record 1 data
    /**
     * Once true it stays true, and saveGame and writeProfile then skip every later write.
     */
    public static boolean storageFailed;                    //set once writing to the record store failed
    public static boolean dirtyFlag;     //profileData changed, needs write to record store
    /**
     * When true, the continue item first shows screen 25; command 107 clears it when moving on.
     */
    public static boolean continueAvailable;
    public static Scene sound;      //sound player
    public static Image loadImageLeft;  //loading screen image  part1
    public static Image loadImageRight; //loading screen image part2
    public static Image splashImage;    //splash screen image
    public static Image footerImage;    //footer image 
    public static Glyph[] menuFont;  //font used for menu screens
    public static Glyph[] footerFont;    //font used for footer
    public static Glyph[] unusedSprites;
    /**
     * Each entry is a 36-glyph avatar from buildAvatar, and entry 0 is the player's.
     */
    public static Glyph[][] seatAvatars = new Glyph[3][];    //avatars of the seats
    public static Glyph[] extraSpritesA;    //extra sprites
    public static Glyph[] extraSpritesB;    //extra sprites
    /**
     * Indexed [seat][column]: column 1 holds the animation state, and columns 2 to 8 hold body
     * kind, outfit, face, hair, outfit colour, skin tone and accessory as buildRandomAvatar writes
     * them.
     */
    public static int[][] slotStates;   //slots states data
    public static int pendingCount;
    /**
     * Set to 3 for the three-seat mode and to 1 by the single-seat choices and cell type 7.
     */
    public static int slotCount;    //total slots count
    public static int returnScreen; //return screen id
    public static boolean needsFooter;  //footer will be redrawn on next render call
    public static int layerFlags = 0;
    public static int repaintFlags;
    public static int pendingRepaintFlags; //copied into repaintFlags while the menu state runs
    public static boolean redrawFlag;   //forces footer redraw in renderFrame method
    public static int frameDelta;   //frame delta time
    public static int spareA;
    public static int splashTimer;  //splash screen timer
    public static int spareB;
    public static int spareC = 0;
    /**
     * Ids of the footer labels; -1 shows an empty label.
     */
    public static int rightLabelId = -1;
    public static int leftLabelId = -1;
    /**
     * Copies taken by saveHints so that closing the pause dialog can bring back the labels it
     * replaced.
     */
    public static int savedLeftLabelId = 0;
    public static int savedRightLabelId = 0;
    public static String rightLabel;    //text for right label
    public static String leftLabel; //text for left label
    public static Random random;    //random number generator
    public byte[] builtInPuzzles;     //built-in puzzles of the selected language
    public byte[] downloadedPuzzles;   //downloaded data stored in record 2
    public byte[] dailyPuzzle;   //downloaded data stored in record 3
    /**
     * True while puzzles come from builtInPuzzles instead of the downloaded record.
     */
    public boolean useBuiltInPuzzles;
    public int puzzleOffset;
    public static int spareD;
    public int spareE;
    public int nextPuzzleOffset;
    /**
     * Set to 20 for the built-in set and to 10 after a batch download.
     */
    public int puzzlesLeft;
    public static String aboutText; //about text
    public static String infoLine1;
    public static String infoLine2;
    public static String infoLine3;
    public static String[] textLines2;
    public static int lineCount;    //items text lines count
    public static int scrollIndex;  //first visible text line
    public static boolean canScrollDown;    //mark if we can scroll list (next time method drawTextLines called)
    public static String titleText;
    public static String[] secondaryLines;   //right aligned text lines drawn beside the main ones
    public static byte[] screenData;    //level screens types, content and actions table
    public static byte[] objectData;    //level objects (slots, submenu items, confirmation dialogs)
    public static int columnX;  //text area left X coordinate
    public static int topY; //text area top Y coordinate
    public static int columnWidth;  //text area width
    public static int panelHeight;  //text area height
    public static int centerX;
    public static int centerY;
    public static int currentCell;   //screen predefined cell type
    public static int screenId;//screen content id
    public static int cursorIndex;  //cursor position index (in slot cells)
    public static int cellType = -1;
    public static int firstSlot;    //first slot cells number
    public static int lastSlot; //last slot cells number
    public static int leftSoftKeyAction;
    public static int rightSoftKeyAction;
    public static int backKeyAction;
    public static int fireKeyAction;
    public static boolean timedScreen = false;
    public static String alertText;   //server alert text, shown before the Puzzle of the Day
    public static int savedScore;
    /**
     * Number of decoded bytes that onDownloadComplete copies into a record buffer; it must not
     * exceed the decoded array length.
     */
    public static int dataLength;   //data length
    /**
     * Together with a requestKind of zero or above, this lets updateMenu send the puzzle request
     * while a type-9 screen is shown.
     */
    public static boolean urlPending;
    /**
     * 0 and 1 select the two request forms in requestPuzzles, and -1 means nothing is pending;
     * lastRequestKind keeps the last kind so command 111 can repeat it.
     */
    public static int requestKind = -1;
    public static int lastRequestKind = -1;
    /**
     * 0 or below before start, 1 loading, 2 splash, 7 language choice, 3 menus, 4 waiting on
     * isLoadingGame, 5 play, 6 waiting on isLoadingMenus.
     */
    public static int gameState = 0;
    public static int stage;
    /**
     * 2 marks the daily puzzle, whose score goes to profile int 22 and whose data goes to record
     * 3; menu choices also set 0 and 3.
     */
    public static int mode;
    /**
     * Kinds 7 to 10 of menu items give difficulties 0 to 3.
     */
    public static int difficulty = 0;
    public static int tickCounter;
    public static int stateTimer;    //time passed in current state
    public static int idleTimer; //time passed after last key was pressed
    public static int loadStep = 0;  //loading step
    public static int pendingAction = 0;
    public static int pendingState2 = 0;
    public static int loadStepCount = 6; //loading steps count
    public static boolean pauseMenuOpen;  //in-game pause menu open
    /**
     * Counts finished animation cycles since each seat's state last changed; updateSlots uses it
     * to allow the draws that leave a state.
     */
    public int[] slotTimers = new int[3]; //slots

    /**
     * Returns 0 to n-1: the remainder of nextInt lies in -(n-1)..n-1 and abs folds it. random is
     * only created by handleState(0), so this must not run before that.
     */
    public static final int randomInt(int n) {
        return Math.abs(random.nextInt() % n);
    }

    /**
     * Runs the entry action of the new state before recording it. 3 shows the main menu, 4 stores
     * the daily score in mode 2 and clears the labels, 5 starts play, 6 clears the labels, and 7
     * opens the language list. Key state is then reset, gameState is set and a repaint is
     * requested.
     */
    public final void setState(int state) {
        switch (state) {
            case 3:
                updateContinueCell();
                setScreen(0);
                refreshView();
                break;
            case 4:
                if (mode == 2) {
                    // Profile int 22 keeps the daily score that onDownloadComplete later compares
                    // new scores against.
                    writeInt(profileData, 22, savedScore);
                }
                setHints(-1, -1);
                break;
            case 5:
                startPlay();
                break;
            case 6:
                setHints(-1, -1);
                break;
            case 7:
                setScreen(30);
                refreshView();
                break;
            default:
                break;
        }
        resetKeyState();
        gameState = state;
        requestRepaint();
    }

    public WheelGameCanvas(MIDlet midlet) {
        super(midlet);
    }

    /**
     * Wraps by one step only. With count 5, 5 becomes 0 and -1 becomes 4, but 7 also becomes 0 and
     * -2 becomes 4, so callers move the index by ±1.
     */
    public final int wrapIndex(int index, int count) {
        if (index >= count) {
            index = 0;
        }
        if (index < 0) {
            index = count - 1;
        }
        return index;
    }

    /**
     * Fills the whole 128x160 screen black; the screen size is fixed here and in the rest of the
     * drawing code.
     */
    public final void clearScreen(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 128, 160);
    }

    /**
     * Adds 270 degrees and reduces to at most 360, so it returns sinDegrees of degrees + 270 on
     * the same scale: 0 gives -257, 90 gives 0 and 180 gives 257.
     */
    public static final int cosDegrees(int degrees) {
        degrees += 270;
        for (; degrees > 360; degrees -= 360);
        return sinDegrees(degrees);
    }

    /**
     * Expects 0 to 360 degrees. It folds the angle into 0..90, negates the result above 180, and
     * evaluates x - x^3/6 + x^5/120 in fixed point, with the result scaled by about 256. For 90
     * degrees, rad is 402, the cube term is 991 and the fifth-power term is 20, so 402 - 165 + 20
     * gives 257.
     */
    public static final int sinDegrees(int degrees) {
        boolean nonNegative = degrees <= 180;
        if (degrees > 90) {
            if (degrees < 270) {
                if (degrees < 180) {
                    degrees = 180 - degrees;
                } else {
                    degrees -= 180;
                }
            } else {
                degrees = 360 - degrees;
            }
        }
        // Taylor series in fixed point
        int rad = (degrees * 804) / 180;
        // Each extra factor of rad is shifted back by 8 bits, keeping every term at the same scale
        // as rad.
        int k = rad * rad * rad >> 16;
        int fifthTerm = (k * (rad * rad >> 8) / 120) >> 8;
        int correction = -k / 6 + fifthTerm;
        k = rad + correction;
        return nonNegative ? k : -k;
    }

    /**
     * Multiplies two 16.16 fixed-point values, where 65536 stands for 1: mulFixed(32768, 131072)
     * gives 65536, that is 0.5 times 2.
     */
    public static final long mulFixed(long a, long b) {
        return (a * b) >> 16;
    }

    /**
     * Shifting the dividend first keeps 16 fraction bits, so divFixed(1, 2) gives 32768. A zero
     * divisor throws ArithmeticException.
     */
    public static final long divFixed(long dividend, long divisor) {
        return (dividend << 16) / divisor;
    }

    /**
     * Arrays hold x at index 0 and y at index 1.
     */
    public final int[] interpolatePoint(int[] from, int[] to, int percent) {
        return interpolate(from[0], from[1], to[0], to[1], percent);
    }

    /**
     * percent 0 gives the start point and 100 the end; integer division truncates toward zero, so
     * going from (0,0) to (10,-10) at 25 gives (2,-2).
     */
    public final int[] interpolate(int x1, int y1, int x2, int y2, int percent) {
        int point[];
        (point = new int[2])[0] = x1 + percent * (x2 - x1) / 100;
        point[1] = y1 + percent * (y2 - y1) / 100;
        return point;
    }

    /**
     * Mixes two 0xRRGGBB colours, with weight out of 256 going to colorA: 256 returns colorA and 0
     * returns colorB. Each red and green sum can reach 255 * 256, so red is shifted up 8 and
     * masked to drop its low byte, and green is masked in place. For example, weight 128 of
     * 0xff0000 with black gives a red sum of 32640, which ends up as 0x7f0000.
     */
    public final int blendColor(int colorA, int colorB, int weight) {
        int inverse = 256 - weight;
        int red = colorA & 0xff0000;
        int redB = colorB & 0xff0000;
        int green = colorA & 0xff00;
        int greenB = colorB & 0xff00;
        int blue = colorA & 0xff;
        int blueB = colorB & 0xff;
        red = weight * (red >> 16) + inverse * (redB >> 16);
        green = weight * (green >> 8) + inverse * (greenB >> 8);
        blue = (weight * blue + inverse * blueB) >> 8;
        return ((red << 8) & 0xff0000) + (green & 0xff00) + blue;
    }

    /**
     * Halves every channel before adding. The 0x7f7f7f mask clears the bit that the shift moves
     * into the channel below, and two halves of at most 127 cannot carry, so 0xffffff with
     * 0x000000 gives 0x7f7f7f.
     */
    public final int averageColor(int colorA, int colorB) {
        int halfA = (colorA >> 1) & 0x7f7f7f;
        return halfA + ((colorB >> 1) & 0x7f7f7f);
    }

    /**
     * 1234567 becomes 1,234,567: commas go in at length - 3 and then at length - 7 of the growing
     * buffer. Values below 1000 come back unchanged.
     */
    public static final String formatThousands(int value) {
        StringBuffer digits = new StringBuffer(Integer.toString(value));
        // step over three digits plus the comma just inserted
        for (int j = 3; j < digits.length(); j += 4) {
            digits.insert(digits.length() - j, ',');
        }

        return digits.toString();
    }

    /**
     * Draws glyphs first to last inclusive at one position, so later glyphs paint over earlier
     * ones.
     */
    public final void drawGlyphRange(Graphics g, Glyph sprites[], int first, int last, int x, int y, int flip) {
        for (int i = first; i <= last; i++) {
            sprites[i].draw(g, x, y, flip);
        }
    }

    /**
     * Stores the value big-endian in four bytes from offset, most significant byte first; readInt
     * reads it back.
     */
    public static final void writeInt(byte[] data, int offset, int value) {
        for (int k = 3; k >= 0; k--) {
            data[offset + k] = (byte) (value & 0xff);
            value >>= 8;
        }
    }

    /**
     * Builds a big-endian value from length bytes. With length 4 the top bit lands in the int's
     * sign, so readInt returns negative values too; four 0xff bytes give -1.
     */
    public final int readUnsigned(byte[] data, int offset, int length) {
        int value = 0;
        for (int l = 0; l < length; l++) {
            value = (value << 8) | (data[offset + l] & 0xff);
        }
        return value;
    }

    public final int readInt(byte[] data, int offset) {
        return readUnsigned(data, offset, 4);
    }

    /**
     * The cast makes two bytes 0xff 0xfe read as -2.
     */
    public final short readShort(byte[] data, int offset) {
        return (short) readUnsigned(data, offset, 2);
    }

    /**
     * Goes through the sound scene that handleState(0) creates.
     */
    public static final void playSound(int soundIndex) {
        sound.play(0, soundIndex);
    }

    /**
     * Fills rows * cols entries of dst and returns the offset just past them, so reads can be
     * chained: 3 rows of 3 starting at offset 10 return 28.
     */
    public final int readShortGrid(short[][] dst, int rows, int cols, byte[] src, int offset) {
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                dst[i][j] = readShort(src, offset);
                offset += 2;
            }
        }

        return offset;
    }

    /**
     * Copies dst.length bytes from offset onward and returns the next offset; src must hold that
     * many bytes.
     */
    public final int readBytes(byte[] src, byte[] dst, int offset) {
        for (int i = 0; i < dst.length; i++) {
            dst[i] = src[offset++];
        }
        return offset;
    }

    /**
     * Reads two bytes per entry and returns the offset after the last one.
     */
    public final int readShorts(byte[] src, short[] dst, int offset) {
        for (int i = 0; i < dst.length; i++) {
            dst[i] = readShort(src, offset);
            offset += 2;
        }

        return offset;
    }

    /**
     * Reads four bytes per entry and returns the offset after the last one.
     */
    public final int readInts(byte[] src, int[] dst, int offset) {
        for (int i = 0; i < dst.length; i++) {
            dst[i] = readInt(src, offset);
            offset += 4;
        }

        return offset;
    }

    /**
     * A failed write here sets storageFailed, which then blocks every later saveGame and
     * writeProfile write.
     */
    public final void writeProfile() {
        if (!storageFailed) {
            storageFailed |= !writeRecordStore(1, profileData);
        }
    }

    /**
     * Writes savedGame to record 0, then sets profile byte 8 to 0 after game over or 1 otherwise.
     * The profile itself is written only when that byte changed and writeIfChanged is set, so
     * repeated saves of a running game write record 0 alone.
     */
    public final void saveGame(boolean gameOver, boolean writeIfChanged) {
        if (!storageFailed) {
            storageFailed |= !writeRecordStore(0, savedGame);
        }
        if (profileData != null) {
            byte oldValue = profileData[8];
            byte newValue = (byte) (gameOver ? 0 : 1);
            profileData[8] = newValue;
            if (oldValue != newValue && writeIfChanged) {
                writeProfile();
            }
        }
    }

    /**
     * resetGame and saveGame(true, false) run first, so record 0 holds the reset game and byte 8
     * of the old profile is cleared in memory only, just before profileData is replaced. In the
     * new profile, byte 1 of -1 makes rebuildPlayerAvatar choose a random avatar, byte 9 with a
     * count of 20 selects the built-in puzzle set, byte 82 means no language, and byte 7 records
     * whether storage still works.
     */
    public final void startNewGame(boolean newData) {
        resetGame();
        saveGame(true, false);
        profileData = new byte[profileSize];
        for (int id = 0; id < profileSize; id++) {
            profileData[id] = 0;
        }
        profileData[1] = -1;
        profileData[9] = 1;
        profileData[82] = 0;
        continueAvailable = true;
        writeInt(profileData, 10, 20);
        profileData[7] = (byte) (storageFailed ? 0 : 1);
        if (!storageFailed) {
            writeProfile();
        }
        // Without newData the avatar and the continue item keep their current state.
        if (newData) {
            rebuildPlayerAvatar();
            updateContinueCell();
        }
    }

    public final void markDirty() {
        dirtyFlag = true;
    }

    /**
     * A stored outfit (byte 1 at zero or above) rebuilds the saved look and shows frame 0 of set
     * 1025 for the default body kind or 1024 otherwise. A negative byte 1 builds a random avatar
     * instead, and buildRandomAvatar also writes those choices into the profile.
     */
    public final void rebuildPlayerAvatar() {
        if (profileData[1] >= 0) {
            seatAvatars[0] = buildAvatar(profileData[0], profileData[3], profileData[1], profileData[5], profileData[4], profileData[2], profileData[6] == 1);
            selectFrame(0, profileData[0] == defaultKind ? 1025 : 1024, 0);
            return;
        }
        seatAvatars[0] = buildRandomAvatar(0);
    }

    /**
     * Converts one RGB triple to 16.16 hue, saturation and lightness, where 65536 is a full turn
     * or 1. Channels are first scaled by 256, so 255 becomes 65280; 10922, 21845 and 43690 are a
     * sixth, a third and two thirds of 65536. Greys return null because they have no hue, and
     * adjustColors leaves them as they are. Pure red gives hue 0, saturation 65536 and lightness
     * 32640.
     */
    public final long[] rgbToHsl(byte[] rgb) {
        long r = ((long) (rgb[0] & 255)) << 8;
        long g = ((long) (rgb[1] & 255)) << 8;
        long b = ((long) (rgb[2] & 255)) << 8;
        long max = Math.max(r, Math.max(g, b));
        long min = Math.min(r, Math.min(g, b));
        if (max == min) {
            return null;
        }
        long h;
        if (max == r) {
            if (g >= b) {
                h = (10922 * (g - b)) / (max - min);
            } else {
                // When red is largest and blue is above green, the negative hue is moved up by one
                // full turn.
                h = 65536 + ((10922 * (g - b)) / (max - min));
            }
        } else if (max == g) {
            h = 21845 + (10922 * (b - r)) / (max - min);
        } else {
            h = 43690 + (10922 * (r - g)) / (max - min);
        }

        long l = (max + min) >> 1;
        long s;
        // 131072 stands for 2, so saturation is range / 2l at or below half lightness and range /
        // (2 - 2l) above it.
        if (l <= 32768) {
            s = divFixed(max - min, l << 1);
        } else {
            s = divFixed(max - min, 131072 - (l << 1));
        }

        return new long[]{h, s, l};
    }

    /**
     * Reverses rgbToHsl on the same scales. q and p are the high and low channel levels. Each
     * channel samples the hue at +1/3, 0 and -1/3 of a turn, wrapped into 0..65536, then rises
     * toward q, holds at q, falls, and holds at p across the sixths of the turn; 393216 is 6 in
     * 16.16. For pure red (0, 65536, 32640), q is 65280 and p is 0; red samples 21845 and gets q,
     * while green samples 0 and blue 43691 and both get p, giving 255, 0, 0.
     */
    public final byte[] hslToRgb(long h, long s, long l) {
        long q;
        if (l < 32768) {
            q = mulFixed(l, 65536 + s);
        } else {
            q = l + (s - mulFixed(l, s));
        }

        long p = mulFixed(131072, l) - q;
        long[] t = new long[3];
        t[0] = h + 21845;
        t[1] = h;
        t[2] = h - 21845;
        for (int i = 0; i < 3; i++) {
            if (t[i] < 0) {
                t[i] = t[i] + 65536;
            } else if (t[i] > 65536) {
                t[i] = t[i] - 65536;
            }
        }

        byte[] rgb = new byte[3];
        for (int i = 0; i < 3; i++) {
            if (t[i] < 10922) {
                t[i] = p + mulFixed(q - p, mulFixed(393216, t[i]));
            } else if (t[i] < 32768) {
                t[i] = q;
            } else if (t[i] < 43690) {
                t[i] = p + mulFixed(q - p, mulFixed(43690 - t[i], 393216));
            } else {
                t[i] = p;
            }
            rgb[i] = (byte) (t[i] >> 8);
        }
        return rgb;
    }

    /**
     * Recolours RGB triples starting at byte 3 and stepping by three while the index is at most
     * length - trailing. hue is in degrees, converted to turns of 65536, so 90 adds 16384. sat and
     * light are percentages: negative values scale toward 0, and positive values move toward 65536
     * by that share, so sat 50 on 32768 gives 49152.
     */
    public final void adjustColors(byte[] palette, int trailing, int hue, int sat, int light) {
        for (int i = 3; i <= palette.length - trailing; i += 3) {
            long[] hsl = rgbToHsl(new byte[]{palette[i], palette[i + 1], palette[i + 2]});
            if (hsl != null) {
                hsl[0] = hsl[0] + (hue * 65536) / 360;
                // A single turn of correction is enough for shifts within ±360 degrees.
                if (hsl[0] < 0) {
                    hsl[0] = hsl[0] + 65536;
                } else if (hsl[0] > 65536) {
                    hsl[0] = hsl[0] - 65536;
                }
                if (sat < 0) {
                    hsl[1] = (hsl[1] * (100 + sat)) / 100;
                } else {
                    hsl[1] = hsl[1] + ((65536 - hsl[1]) * sat) / 100;
                }
                if (light < 0) {
                    hsl[2] = (hsl[2] * (100 + light)) / 100;
                } else {
                    hsl[2] = hsl[2] + ((65536 - hsl[2]) * light) / 100;
                }
                byte[] rgb = hslToRgb(hsl[0], hsl[1], hsl[2]);
                palette[i] = rgb[0];
                palette[i + 1] = rgb[1];
                palette[i + 2] = rgb[2];
            }
        }
    }

    /**
     * Maps bytes between low and high onto 0..255 and clamps the rest: with low 64 and high 192,
     * 128 becomes 127, 50 becomes 0 and 200 becomes 255, stored as -1. Equal bounds, such as the 0
     * and 0 that loadFace passes, leave the data unchanged.
     */
    public final void stretchContrast(byte[] data, int start, int end, int low, int high, int unused) {
        int range = high - low;
        if (range == 0) {
            return;
        }
        for (int i = start; i < end; i++) {
            int value = data[i] & 255;
            if (value <= low) {
                data[i] = 0;
            } else if (value >= high) {
                data[i] = -1;
            } else {
                data[i] = (byte) (((value - low) * 255) / range);
            }
        }
    }

    /**
     * Reads the face palette chosen by body kind and index, recolours it, and stretches it up to
     * four bytes before the end. It then calls writePaletteCrc before readFrameSet builds the
     * glyphs from the edited palette; both the palette id and the frame-set id depend on the body
     * kind.
     */
    public final Glyph[] buildFace(int bodyKind, int index, int hue, int sat, int light, int low, int high, int extra) {
        int frameSetId;
        if (bodyKind == defaultKind) {
            frameSetId = 4119;
        } else {
            frameSetId = 4112;
        }
        byte[] palette;
        if (bodyKind == defaultKind) {
            palette = readPalette(4149 + index);
        } else {
            palette = readPalette(4142 + index);
        }
        adjustColors(palette, 4, hue, sat, light);
        stretchContrast(palette, 3, palette.length - 4, low, high, extra);
        writePaletteCrc(palette);
        return readFrameSet(frameSetId + index, palette);
    }

    /**
     * Works like buildFace for outfits, except that colour edits and stretching stop 55 bytes
     * before the end of the palette.
     */
    public final Glyph[] buildOutfit(int bodyKind, int index, int hue, int sat, int light, int low, int high, int extra) {
        int paletteId;
        if (bodyKind == defaultKind) {
            paletteId = 4131;
        } else {
            paletteId = 4126;
        }

        int frameSetId;
        if (bodyKind == defaultKind) {
            frameSetId = 4101;
        } else {
            frameSetId = 4096;
        }
        byte[] data = readPalette(paletteId + index);
        adjustColors(data, 55, hue, sat, light);
        stretchContrast(data, 3, data.length - 55, low, high, extra);
        writePaletteCrc(data);
        return readFrameSet(frameSetId + index, data);
    }

    /**
     * Draws values below range until none of seats 0..usedSlots-1 holds the value in the given
     * slotStates column; any clash redraws and rescans every earlier seat. Seat 0 keeps its first
     * draw. The loop needs a free value, which usedSlots below range guarantees, and three seats
     * against ranges of 5, 7 and 12 meet that.
     */
    public final int pickUniqueRandom(int usedSlots, int column, int range) {
        int value = randomInt(range);
        boolean retry;
        do {
            retry = false;
            for (int j = 0; j < usedSlots; j++) {
                if (slotStates[j][column] == value) {
                    retry = true;
                    value = randomInt(range);
                }
            }

        } while (retry);
        return value;
    }

    /**
     * Sets a seat's animation state, restarts its cycle count, and for the fixed-pose states 0, 8,
     * 10, 11, 12, 14 and 15 selects that pose's frame in set 1025 (default body kind) or 1024.
     * Every other state changes only the state and counter; the current frame stays until
     * updateSlots acts after it finishes.
     */
    public final void setSlotType(int slot, short state) {
        slotTimers[slot] = 0;
        slotStates[slot][1] = state;
        int slotIndex = 0 + slot;
        int setId;
        // Seat 0 takes its body kind from the profile, and other seats from slotStates column 2.
        if (slot > 0) {
            setId = slotStates[slot][2] == defaultKind ? 1025 : 1024;
        } else {
            setId = profileData[0] == defaultKind ? 1025 : 1024;
        }
        switch (state) {
            case 0:
                selectFrame(slotIndex, setId, 1 + randomInt(2));
                return;
            case 0x08:
                selectFrame(slotIndex, setId, 31);
                return;
            case 10:
                selectFrame(slotIndex, setId, 0);
                return;
            case 0x0b:
                selectFrame(slotIndex, setId, 32);
                return;
            case 0x0c:
                selectFrame(slotIndex, setId, 36);
                return;
            case 14:
                selectFrame(slotIndex, setId, 35);
                return;
            case 15:
                selectFrame(slotIndex, setId, 33 + randomInt(2));
                return;
            default:
                return;
        }
    }

    /**
     * State 0 shows frame 1 or 2 at random.
     */
    public final void resetSlot(int id) {
        setSlotType(id, (short) 0);
    }

    public final void resetAllSlots() {
        for (int i = 0; i < slotCount; i++) {
            resetSlot(i);
        }
    }

    /**
     * State 10 shows frame 0 for every seat; updateSlots may later move one seat per call on to 11
     * or 12.
     */
    public final void setAllSlots() {
        for (int i = 0; i < slotCount; i++) {
            setSlotType(i, (short) 10);
        }
    }

    /**
     * Advances every seat's animation and acts only when the current one has finished. A seat
     * becomes fast after more than five counted cycles in its state, and that widens each random
     * draw so the values that leave the state become possible. For example, state 1 draws 0..3
     * while slow and 0..6 once fast, and only 4, 5 and 6 move it to states 5, 2 and 3. Per call,
     * at most one state-0 seat starts into states 1 to 3, and at most one state-10 seat, with a
     * 1-in-3 chance, moves to 11 or 12.
     */
    public final void updateSlots() {
        boolean startedOne = false;
        boolean switchedOne = false;
        for (int i = 0; i < slotCount; i++) {
            int id = 0 + i;
            int setId;
            boolean finished = !advanceAnimation(id, frameDelta);
            int bodyKind = i == 0 ? profileData[0] : slotStates[i][2];
            if (bodyKind == defaultKind) {
                setId = 1025;
            } else {
                setId = 1024;
            }
            boolean fast = (slotTimers[i] <= 5 ? false : true);
            if (finished) {
                switch (slotStates[i][1]) {
                    case 0:
                        if ((startedOne) == false) {
                            startedOne = true;
                            setSlotType(i, (short) (1 + randomInt(3)));
                        }
                        break;
                    case 1:
                        int rand2 = fast ? randomInt(7) : randomInt(4);
                        selectFrame(id, setId, 1 + rand2);
                        if (rand2 == 4) {
                            setSlotType(i, (short) 5);
                        }
                        if (rand2 == 5) {
                            setSlotType(i, (short) 2);
                        }
                        if (rand2 == 6) {
                            setSlotType(i, (short) 3);
                        }
                        break;
                    case 2:
                        int rand3 = fast ? randomInt(4) : randomInt(2);
                        selectFrame(id, setId, 8 + rand3);
                        if (rand3 == 2) {
                            setSlotType(i, (short) 4);
                        }
                        if (rand3 == 3) {
                            setSlotType(i, (short) 1);
                        }
                        // falls through to the animation of case 5
                    case 5:
                        int rand = fast ? randomInt(5) : randomInt(4);
                        selectFrame(id, setId, 22 + rand);
                        if (rand == 4) {
                            setSlotType(i, (short) 1);
                        }
                        break;
                    case 3:
                        int rand4 = fast ? randomInt(6) : randomInt(4);
                        selectFrame(id, setId, 12 + rand4);
                        if (rand4 == 4) {
                            setSlotType(i, (short) 1);
                        }
                        if (rand4 == 5) {
                            setSlotType(i, (short) 7);
                        }
                        break;
                    case 4:
                        int rand5 = fast ? randomInt(4) : randomInt(3);
                        selectFrame(id, setId, 18 + rand5);
                        if (rand5 == 3) {
                            setSlotType(i, (short) 2);
                        }
                        break;
                    case 7:
                        int rand1 = fast ? randomInt(4) : randomInt(3);
                        selectFrame(id, setId, 27 + rand1);
                        if (rand1 == 3) {
                            setSlotType(i, (short) 3);
                        }
                        break;
                    // States 8 and 13 go back to 10; every other state not listed, including the
                    // fixed poses 11, 12, 14 and 15, goes back to 0 through resetSlot.
                    case 8:
                    case 13:
                        setSlotType(i, (short) 10);
                        break;
                    case 10:
                        if ((switchedOne) == false && randomInt(3) == 0) {
                            switchedOne = true;
                            setSlotType(i, (short) (11 + randomInt(2)));
                        }
                        break;
                    default:
                        resetSlot(i);
                        break;
                }
                // Incremented after the switch, so a seat that has just changed state starts
                // counting from 1 instead of 0.
                slotTimers[i]++;
            }
        }
    }

    /**
     * Lists the screen's items from firstSlot to lastSlot, drawing only those with flag bit 1 set.
     * The block is centred vertically when the whole range fits, sized by every item in the range
     * even when some are hidden. nextCellWith returns the same id when nothing follows, which ends
     * the loop; the first item is still drawn if its own flag is set.
     */
    public final void drawCells(Graphics g) {
        int y = topY;
        this.setGlyphs(menuFont);
        int lineHeight = getTextHeight();
        int size = ((lastSlot - firstSlot) + 1) * lineHeight;
        if (size < panelHeight) {
            y += panelHeight - size >> 1;
        }
        for (int id = firstSlot; ; ) {
            // objectData has four bytes per item: string id, kind, command or target screen, and
            // flags.
            int action = objectData[id * 4 + 1];
            int flags = objectData[id * 4 + 3];
            int stringId = objectData[id * 4 + 0];

            if ((flags & 0x1) != 0) {
                drawCell(g, y, stringId, action, id);
                y += lineHeight;
            }

            int next = nextCellWith(id, 1);
            if (id == next) {
                break;
            }

            id = next;
        }
    }

    /**
     * Leaves the rows from y 149 down for the footer.
     */
    public final void clipGameArea(Graphics g) {
        g.setClip(0, 0, 128, 149);
    }

    /**
     * Paints the footer stripe from y 149 across the full width, tiles footerImage over it, and
     * writes the left and right labels in the footer font. needsFooter is cleared here, so the
     * footer is drawn again only after setHints or a forced redraw.
     */
    public final void drawFooter(Graphics g) {
        g.setClip(0, 0, 128, 160);
        int stripeY = 149;
        int stripeHeight = 13;
        int partWidth = footerImage.getWidth();
        // The fill colour is restored afterwards so the caller keeps its drawing colour.
        int currentColor = g.getColor();
        g.setColor(3951202);
        g.fillRect(0, stripeY, 128, stripeHeight);
        g.setColor(currentColor);
        for (int x = 0; x < 128; x += partWidth) {
            g.drawImage(footerImage, x, stripeY, WheelGameCanvas.highlightAnchor);
        }

        setGlyphs(footerFont);
        String left = leftLabel;
        String right = rightLabel;
        drawString(g, left, 1, stripeY + 2, highlightAnchor);
        drawString(g, right, 127, stripeY + 2, rightAnchor);
        needsFooter = false;
    }

    /**
     * Negative ids give empty labels, and other ids are looked up with getString; the footer is
     * marked for redraw in every case.
     */
    public final void setHints(int left, int right) {
        needsFooter = true;
        rightLabelId = right;
        leftLabelId = left;
        if (leftLabelId >= 0) {
            leftLabel = getString(leftLabelId);
        } else {
            leftLabel = "";
        }
        if (rightLabelId >= 0) {
            rightLabel = getString(rightLabelId);
        } else {
            rightLabel = "";
        }
    }

    public final void saveHints() {
        savedLeftLabelId = leftLabelId;
        savedRightLabelId = rightLabelId;
    }

    public final void restoreHints() {
        setHints(savedLeftLabelId, savedRightLabelId);
    }

    /**
     * Either of two key codes counts as the right soft key.
     */
    public final boolean wasRightSoftKeyPressed() {
        return wasKeyPressed((byte) 29) || wasKeyPressed((byte) 15);
    }

    /**
     * Runs one frame of game logic. The checks are ordered so that some states move on within the
     * same frame: leaving the splash (2) falls into the language check (7), and a chosen language
     * moves to the menus (3), whose update then runs at once. Loading (1), state 4 and state 6
     * only poll their abstract loaders until those report completion.
     */
    public final void updateGame() {
        frameDelta = frameDelay;
        updateKeys();
        if (gameState <= 0) {
            setState(1);
            return;
        }
        if (gameState == 1) {
            if (isLoadingDone()) {
                setState(2);
                // The loading images are released here, since only the state-1 view draws them.
                loadImageLeft = null;
                loadImageRight = null;
            }
            return;
        }
        if (gameState == 4) {
            if (!isLoadingGame(true)) {
                setState(5);
            }
            return;
        }
        if (gameState == 6) {
            if (!isLoadingMenus(true)) {
                setState(3);
                setScreen(returnScreen);
            }
            return;
        }
        if (gameState == 2) {
            splashTimer += frameDelta;
            // The splash stays until splashTimer, summed from frameDelta, reaches 2000.
            if (splashTimer >= 2000) {
                setState(7);
                splashImage = null;
            }
        }
        if (gameState == 7) {
            // Without a language the language list stays active; once one is picked, the menu
            // opens on screen 16.
            if (language == -1) {
                updateMenu();
                return;
            }
            setState(3);
            setScreen(16);
        }
        if (gameState == 3) {
            updateMenu();
            return;
        }
        if (gameState == 5) {
            // During play, the pending repaint bits replace repaintFlags each frame, and
            // renderFrame ORs them in again.
            repaintFlags = pendingRepaintFlags;
            if (pauseMenuOpen) {
                updateMenu();
                return;
            }
            // The pause dialog opens only while the right label is string 8 and either the right
            // soft key or key 4, which updateMenu treats as back, is pressed.
            if (rightLabelId == 8 && (wasRightSoftKeyPressed() || wasKeyPressed((byte) 4))) {
                openDialog();
                return;
            }
            updatePlay();
        }
    }

    /**
     * Draws the view for the current state. Loading shows two image halves centred with a progress
     * bar, and the splash pauses half a second before drawing. The other states clip to the area
     * above the footer, draw their own view, and then draw the footer when needsFooter or
     * redrawFlag is set.
     */
    public final void renderFrame(Graphics g) {
        // drawBorders provides the starting value of the footer redraw flag each frame.
        redrawFlag = drawBorders;
        if (gameState <= 0) {
            return;
        }
        if (gameState == 1) {
            if (loadStep <= 0) {
                return;
            }
            clearScreen(g);
            int x = (128 - loadImageLeft.getWidth()) >> 1;
            int y = (160 - loadImageLeft.getHeight()) >> 1;
            g.drawImage(loadImageLeft, x, y, WheelGameCanvas.highlightAnchor);
            g.drawImage(loadImageRight, x + loadImageLeft.getWidth(), y, WheelGameCanvas.highlightAnchor);
            // Counts completed steps: loadStep 1 of 6 shows 0 of 5 and loadStep 6 shows 5 of 5,
            // and on that last step the half-second sleep keeps the full bar visible.
            drawProgress(g, 3, (128 >> 1), y + loadImageLeft.getHeight() + 5, loadStep - 1, loadStepCount - 1);
            repaint();
            if (loadStep == loadStepCount) {
                try {
                    Thread.sleep(500L);
                } catch (Exception _ex) {
                }
            }
            return;
        }
        if (gameState == 2) {
            try {
                Thread.sleep(500L);
            } catch (Exception _ex) {
            }
            clearScreen(g);
            // Anchor 3 is Graphics.HCENTER|VCENTER, which centres the splash on 64, 80.
            g.drawImage(splashImage, 64, (160 >> 1), 3);
            return;
        }
        clipGameArea(g);
        if (gameState == 4) {
            drawIntro(g);
        } else if (gameState == 6) {
            drawOutro(g);
        } else if (gameState == 3 || gameState == 7) {
            drawMenuScreen(g, true);
        } else if (gameState == 5) {
            repaintFlags |= pendingRepaintFlags;
            // Repaint bit 1, while no pause menu is open, also redraws the footer over the fresh
            // play area.
            if (needsRepaint(1) && !pauseMenuOpen) {
                redrawFlag = true;
            }
            drawPlay(g);
            if (pauseMenuOpen) {
                // The pause menu is drawn on top of the play view without the footer being forced.
                drawMenuScreen(g, false);
            }
        }
        if (!needsFooter && !redrawFlag) {
            return;
        } else {
            drawFooter(g);
            return;
        }
    }

    /**
     * Handles the puzzle server reply. A negative response code, missing data or a null from
     * decodeData shows screen 23. In daily mode (2), a positive saved score that is not above the
     * stored one shows screen 27 and stores nothing. Otherwise the first dataLength decoded bytes
     * go to record 3 for the daily puzzle or record 2 for a batch, and a failed write shows screen
     * 24. A batch resets progress to ten downloaded puzzles and enters state 4; the daily puzzle
     * enters state 4 too, unless alertText must first be shown on screen 29.
     */
    public final void onDownloadComplete(int responseCode, byte[] data) {
        byte[] result = null;
        if (responseCode >= 0 && data != null) {
            result = decodeData(data);
        }
        if (result == null) {
            setScreen(23);
            return;
        }
        if (mode == 2) {
            if (savedScore > 0) {
                if (savedScore <= readInt(profileData, 22)) {
                    setScreen(27);
                    return;
                }
            }
            dailyPuzzle = new byte[dataLength];
            for (int i = 0; i < dataLength; i++) {
                dailyPuzzle[i] = result[i];
            }

            // Written directly rather than through writeProfile, so this write happens even after
            // storageFailed was set.
            if (!writeRecordStore(3, dailyPuzzle)) {
                // The pending daily score is dropped when the puzzle could not be stored.
                savedScore = 0;
                setScreen(24);
                return;
            }
            if (alertText != null && alertText.length() > 0) {
                setScreen(29);
                return;
            }
            setState(4);
            return;
        } else {
            downloadedPuzzles = new byte[dataLength];
            for (int i = 0; i < dataLength; i++) {
                downloadedPuzzles[i] = result[i];
            }

            if (!writeRecordStore(2, downloadedPuzzles)) {
                setScreen(24);
                return;
            }
            // Sets the count at byte 10 to 10, sets byte 9 to 0 for downloaded puzzles, clears the
            // ints at 14 and 18, and clears the saved-game flag.
            writeInt(profileData, 10, 10);
            profileData[9] = 0;
            writeInt(profileData, 14, 0);
            writeInt(profileData, 18, 0);
            profileData[8] = 0;
            writeProfile();
            puzzlesLeft = 10;
            nextPuzzleOffset = 0;
            puzzleOffset = 0;
            useBuiltInPuzzles = false;
            setState(4);
            return;
        }
    }

    /**
     * Handles each event id before passing it to the superclass. Event 0 creates the sound scene,
     * slotStates, the frame timing limits and the random generator that later code needs. Event 1
     * opens the pause dialog under the same condition as the right soft key. Event 5 restarts the
     * current sound when stage and screen are both 0 and sound is on.
     */
    public final void handleState(int id) {
        if (id == 0) {
            sound = new Scene(this, 10);
            currentScene = sound;
            slotStates = new int[3][getSlotCount()];
            targetFrameMs = 15;
            maxFrameMs = 200;
            random = new Random();
        } else if (id == 1) {
            if (gameState == 5 && rightLabelId == 8) {
                openDialog();
            }
        } else if (id == 5) {
            System.out.println("s= " + stage + " cm=" + screenId + " is=" + sound.enabled);
            if (stage == 0 && screenId == 0) {
                if (sound.enabled) {
                    sound.play(0, sound.currentSound);
                }
            }
        }
        super.handleState(id);
    }

    public final void loadLanguagePuzzles(int language) {
        loadTextLines(100 + language);
        if (builtInPuzzles != null) {
            builtInPuzzles = null;
            try {
                System.gc();
            } catch (Exception _ex) {
            }
        }
        switch (language) {
            case 1:
                builtInPuzzles = readBytes(5122);
                return;

            case 2:
                builtInPuzzles = readBytes(6146);
                return;

            case 3:
                builtInPuzzles = readBytes(7170);
                return;

            case 4:
                builtInPuzzles = readBytes(8194);
                return;

            case 5:
                builtInPuzzles = readBytes(9218);
                return;

            case 6:
                builtInPuzzles = readBytes(10242);
                return;

            case 7:
                builtInPuzzles = readBytes(11266);
                return;

            case 8:
                builtInPuzzles = readBytes(12290);
                break;

            default:
                break;
        }
    }

    /**
     * Rebuilds all language text: help strings, the about text with the app's MIDlet-Version
     * property, three info lines, the main string table from 1024 * (language + 4), and then the
     * puzzles. Any exception is swallowed, so whatever loaded before the failure stays in place.
     */
    public final void loadLanguage() {
        System.out.println("Load language MAIN:" + language);
        try {
            loadHelp();
            aboutText = getString(9) + "\n" + getString(8) + " " + midlet.getAppProperty("MIDlet-Version") + "\n" + getStringAt(4);
            infoLine1 = getStringAt(5);
            infoLine2 = getStringAt(6);
            infoLine3 = getStringAt(7);
            switch (language) {
                case 1:
                    fetchStrings(5120);
                    break;

                case 2:
                    fetchStrings(6144);
                    break;

                case 3:
                    fetchStrings(7168);
                    break;

                case 4:
                    fetchStrings(8192);
                    break;

                case 5:
                    fetchStrings(9216);
                    break;

                case 6:
                    fetchStrings(10240);
                    break;

                case 7:
                    fetchStrings(11264);
                    break;

                case 8:
                    fetchStrings(12288);
                    break;

                default:
                    break;
            }

            if (language > 0) {
                loadLanguagePuzzles(language);
            }
        } catch (Exception _ex) {
        }
    }

    /**
     * Help strings come from 1024 * (language + 4) + 1, for example 5121 for language 1; languages
     * outside 1 to 8 load nothing.
     */
    public final void loadHelp() {
        System.out.println("load help " + language);
        switch (language) {
            case 1:
                fetchStrings(5121);
                return;

            case 2:
                fetchStrings(6145);
                return;

            case 3:
                fetchStrings(7169);
                return;

            case 4:
                fetchStrings(8193);
                return;

            case 5:
                fetchStrings(9217);
                return;

            case 6:
                fetchStrings(10241);
                return;

            case 7:
                fetchStrings(11265);
                return;

            case 8:
                fetchStrings(12289);
                break;

            default:
                break;
        }
    }

    /**
     * Searches forward from id, up to lastSlot, for an item whose flag byte shares a bit with v.
     * It returns id itself when none is found, and callers treat that as the end.
     */
    public static final int nextCellWith(int id, int v) {
        int start = id;
        int lim = lastSlot;
        do {
            id++;
            if (id > lim) {
                return start;
            }
            if ((objectData[id * 4 + 3] & v) != 0) {
                return id;
            }
        } while (true);
    }

    /**
     * Does the same search backward, down to firstSlot.
     */
    public static final int prevCellWith(int id, int v) {
        int start = id;
        int lim = firstSlot;
        do {
            id--;
            if (id < lim) {
                return start;
            }
            if ((objectData[id * 4 + 3] & v) != 0) {
                return id;
            }
        } while (true);
    }

    /**
     * Carries out a soft-key, back or fire command. Values below 100 are screen ids and switch
     * screens at once. While keysLocked is set, any command only unlocks the keys and restores
     * labels 2 and 6. Values from 101 up run actions: select, save, new game, the sound choice,
     * downloads and starting play.
     */
    public final void handleCommand(int command, boolean backKey, boolean right) {
        if (command < 100 && !keysLocked) {
            setScreen(command);
        }
        if (keysLocked) {
            setHints(2, 6);
            keysLocked = false;
            requestRepaint();
            return;
        }
        switch (command) {
            case 101:
                handleSelect();
                break;
            case 102:
                if (gameState == 5) {
                    saveGame(false, true);
                }
                // With offsetY at 2 and full screen on, this locks the keys behind label 3 instead
                // of passing event 3 to handleState; other positive offsets with full screen on do
                // nothing further.
                if (offsetY > 0 && fullScreenOn) {
                    if (offsetY == 2) {
                        setHints(-1, 3);
                        keysLocked = true;
                        fullScreenOn = false;
                        return;
                    }
                } else {
                    handleState(3);
                }
                break;

            case 103:
                startNewGame(true);
                setScreen(3);
                break;

            case 104:
                returnToTitle();
                break;

            case 106:
                // 105 turns sound on and 106 turns it off, and nothing happens when right is set.
                // Sound 8 then plays, and screen 20 follows if storage has already failed,
                // otherwise screen 0.
                if (!right) {
                    sound.setEnabled(command == 105);
                    playSound(8);
                    if (storageFailed) {
                        setScreen(20);
                    } else {
                        setScreen(0);
                    }
                }
                break;

            case 105:
                if (!right) {
                    sound.setEnabled(command == 105);
                    playSound(8);
                    if (storageFailed) {
                        setScreen(20);
                    } else {
                        setScreen(0);
                    }
                }
                break;

            case 107:
                // Pending profile edits are written here in one go. Back or right returns to
                // screen 3 or screen 0; otherwise continueAvailable is cleared and returnScreen
                // opens.
                if (dirtyFlag) {
                    writeProfile();
                }
                dirtyFlag = false;
                if (backKey || right) {
                    if (returnScreen == 3) {
                        setScreen(3);
                    } else {
                        setScreen(0);
                    }
                } else {
                    continueAvailable = false;
                    setScreen(returnScreen);
                }
                break;

            case 108:
                showSetup();
                break;

            case 109:
                setScreen(22);
                mode = 0;
                // updateMenu sends this request later, once the screen shown has cell type 9 and
                // urlPending is set.
                requestKind = 0;
                lastRequestKind = 0;
                break;

            case 111:
                setScreen(22);
                // Repeats the last request kind.
                requestKind = lastRequestKind;
                break;

            case 112:
                leaveGame(true, false);
                break;

            case 113:
                // Switches back to the built-in set: byte 9 becomes 1, the count becomes 20,
                // progress and the saved-game flag are cleared, and play starts through state 4.
                profileData[9] = 1;
                writeInt(profileData, 10, 20);
                useBuiltInPuzzles = true;
                writeInt(profileData, 14, 0);
                writeInt(profileData, 18, 0);
                puzzleOffset = 0;
                nextPuzzleOffset = 0;
                profileData[18] = 0;
                puzzlesLeft = 20;
                profileData[8] = 0;
                writeProfile();
                setState(4);
                break;

            case 114:
                setState(4);
                break;

            default:
                break;
        }
    }

    /**
     * Changes one avatar setting in the profile and reloads only the affected glyphs of seat 0.
     * Toggles flip between 0 and 1, and cycles wrap with counts of 3 for hair, 7 for face, 5 for
     * outfit, 12 for colour and 5 for skin. Every handled setting marks the profile dirty, and
     * command 107 writes it.
     */
    public final void adjustSetting(int setting, int delta) {
        boolean ok = true;
        switch (setting) {
            case 15:
                // Changing body kind needs every part reloaded, so the whole avatar is rebuilt.
                profileData[0] = (byte) (1 - profileData[0]);
                rebuildPlayerAvatar();
                break;
            case 16:
                profileData[5] = (byte) wrapIndex(profileData[5] + delta, 3);
                loadHairAndAccessory(seatAvatars[0], profileData[0], profileData[5], profileData[6] != 0);
                break;
            case 17:
                int bodyKind = profileData[0];
                profileData[3] = (byte) wrapIndex(profileData[3] + delta, 7);
                loadFace(seatAvatars[0], bodyKind, profileData[3], profileData[4]);
                break;
            case 18:
                profileData[1] = (byte) wrapIndex(profileData[1] + delta, 5);
                loadOutfit(seatAvatars[0], profileData[0], profileData[1], profileData[2]);
                break;
            case 19:
                profileData[2] = (byte) wrapIndex(profileData[2] + delta, 12);
                loadOutfit(seatAvatars[0], profileData[0], profileData[1], profileData[2]);
                break;
            case 20:
                profileData[4] = (byte) wrapIndex(profileData[4] + delta, 5);
                loadFace(seatAvatars[0], profileData[0], profileData[3], profileData[4]);
                break;
            case 21:
                profileData[6] = (byte) (1 - profileData[6]);
                loadHairAndAccessory(seatAvatars[0], profileData[0], profileData[5], profileData[6] != 0);
                break;
            case 22:
                // buildRandomAvatar(0) also writes the new choices into the profile.
                seatAvatars[0] = buildRandomAvatar(0);
                break;
            default:
                ok = false;
                break;
        }
        if (ok) {
            markDirty();
        }
    }

    /**
     * Acts on the item under the cursor unless canAdvance refuses. Two cases are checked before
     * the item's kind: item 3 of screen 0 opens the language list, and on that list (screen 30)
     * the choice sets the language, reloads text and level data, and resets progress to the
     * built-in set. All other items act by their kind byte.
     */
    public final void handleSelect() {
        if (!canAdvance()) {
            return;
        }
        int item = cursorIndex;
        int kind = objectData[item * 4 + 1];
        int command = objectData[item * 4 + 2];
        if (screenId == 0 && cursorIndex == 3) {
            setScreen(30);
            return;
        }
        if (screenId == 30) {
            // On the first choice the screen stays as it is, and updateGame then finds a language
            // and opens the menu.
            boolean firstChoice = language < 0;
            // The language items follow the others in objectData, and screen 30 lists them from
            // index 34; profile byte 82 stores language + 1, so 0 means none.
            language = WheelOfFortuneMIDlet.settings.languageIds[cursorIndex - 34];
            profileData[82] = (byte) (language + 1);
            loadLanguage();
            initLevel();
            profileData[9] = 1;
            writeInt(profileData, 10, 20);
            useBuiltInPuzzles = true;
            writeInt(profileData, 14, 0);
            writeInt(profileData, 18, 0);
            puzzleOffset = 0;
            nextPuzzleOffset = 0;
            profileData[18] = 0;
            puzzlesLeft = 20;
            writeProfile();
            if (!firstChoice) {
                setScreen(0);
            }
            return;
        }
        switch (kind) {
            default:
                return;

            case 0:
                if (!keysLocked) {
                    // With offsetY and full screen on, kind 0 either locks the keys (offsetY 2) or
                    // opens the MoreGamesURL app property through platformRequest, ignoring any
                    // failure; otherwise it opens the item's target screen.
                    if (offsetY > 0 && fullScreenOn) {
                        if (offsetY == 2) {
                            setHints(-1, 3);
                            keysLocked = true;
                            fullScreenOn = false;
                            return;
                        }
                        try {
                            midlet.platformRequest(midlet.getAppProperty("MoreGamesURL"));
                            return;
                        } catch (Exception _ex) {
                            return;
                        }
                    }
                    setScreen(command);
                    return;
                }
                setHints(2, 6);
                keysLocked = false;
                requestRepaint();
                break;

            case 1:
                toggleSound();
                break;

            case 2:
                // With continueAvailable set this shows screen 25 and sets returnScreen to 1 for
                // command 107; with a saved game (byte 8) it shows screen 26; otherwise it shows
                // screen 1.
                if (continueAvailable) {
                    setScreen(25);
                    returnScreen = 1;
                    dirtyFlag = true;
                } else if (profileData[8] > 0) {
                    setScreen(26);
                } else {
                    setScreen(1);
                }
                break;

            case 3:
                mode = 0;
                slotCount = 3;
                setScreen(2);
                break;

            case 4:
                profileData[8] = 0;
                mode = 2;
                slotCount = 1;
                setScreen(22);
                requestKind = 1;
                lastRequestKind = 1;
                break;

            case 5:
                profileData[8] = 0;
                mode = 3;
                slotCount = 1;
                showSetup();
                break;

            // Kind 10 also limits play to one seat and falls into the difficulty cases, so kinds 7
            // to 10 give difficulties 0 to 3.
            case 10:
                slotCount = 1;
            case 0x07:
            case 0x08:
            case 0x09:
                profileData[8] = 0;
                difficulty = kind - 7;
                showSetup();
                break;

            case 11:
                setScreen(6);
                if (continueAvailable) {
                    markDirty();
                }
                returnScreen = 3;
                break;

            case 0x0c:
                returnToTitle();
                break;

            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
                adjustSetting(kind, 1);
                break;
        }
    }

    public final void showSetup() {
        setScreen(19);
    }

    /**
     * Sends one of two request forms chosen by requestKind. Both carry the 32 profile bytes from
     * 83 as the SN value, or NULL when byte 83 is zero; kind 0 sends BKT 10, and kind 1 sends BKT
     * 0 with GOTD 1. alertText is cleared before sending.
     */
    public final void requestPuzzles(int id) {
        alertText = null;
        String sn = profileData[83] == 0 ? "NULL" : new String(profileData, 83, 32);
        if (requestKind == 0) {
            startDownload("http://puzzles.example/PuzzleServer/Wheel2008.php?SN=" + sn + "&BKT=" + 10, null);
            return;
        }
        if (requestKind == 1) {
            startDownload("http://puzzles.example/PuzzleServer/Wheel2008.php?SN=" + sn + "&BKT=" + 0 + "&GOTD=" + 1, null);
        }
    }

    /**
     * Handles one menu frame. A held direction repeats once idleTimer passes 400, or 150 on
     * scrolling text screens, and each repeat restarts the count, so the delay is also the repeat
     * interval. A pending download is sent first; then handleInput may consume the frame, and
     * after that the back, soft and fire keys map to the screen's actions.
     */
    public final void updateMenu() {
        int repeatDelay = timedScreen ? 150 : 400;
        stateTimer += frameDelta;
        boolean up = wasKeyPressed((byte) 1) || (isKeyDown((byte) 1) && idleTimer > repeatDelay);
        boolean down = wasKeyPressed((byte) 6) || (isKeyDown((byte) 6) && idleTimer > repeatDelay);
        boolean left = wasKeyPressed((byte) 2) || (isKeyDown((byte) 2) && idleTimer > repeatDelay);
        boolean right = wasKeyPressed((byte) 5) || (isKeyDown((byte) 5) && idleTimer > repeatDelay);
        idleTimer += frameDelta;
        if (up || down || right || left) {
            idleTimer = 0;
        }
        boolean pressed;
        if (cellType == 9 && urlPending && requestKind >= 0) {
            requestPuzzles(requestKind);
            requestKind = -1;
        }
        if (handleInput(up, down, left, right)) {
            return;
        }
        if (!canAct()) {
            return;
        }
        // Whether key 15 is held is passed on as the right flag, which commands 105, 106 and 107
        // test.
        pressed = isKeyDown((byte) 15);
        if (wasKeyPressed((byte) 4)) {
            // Back is ignored on screen 16 and on the language list before any language is chosen,
            // and on screen 10 it runs the right soft-key action.
            if (screenId == 16) {
                return;
            }
            if (screenId == 30 && language < 0) {
                return;
            }
            if (screenId == 10) {
                handleCommand(rightSoftKeyAction, false, pressed);
            } else {
                handleCommand(backKeyAction, true, false);
            }
        }
        if (wasLeftSoftKeyPressed(false)) {
            handleCommand(leftSoftKeyAction, false, false);
        } else if (wasRightSoftKeyPressed()) {
            handleCommand(rightSoftKeyAction, false, pressed);
        } else if (!wasKeyPressed((byte) 8) || fireKeyAction == 100) {
            if (wasKeyPressed((byte) 8) && !timedScreen) {
                handleSelect();
            }
        } else {
            handleCommand(fireKeyAction, false, false);
        }
        // On scrolling screens, up and down move the text after the keys above have been handled.
        if (timedScreen) {
            if (up) {
                scrollText(true);
                return;
            }
            if (down) {
                scrollText(false);
                return;
            }
        }
    }

    /**
     * Rewrites item 0 of objectData. With a saved game it becomes a kind 0 link to screen 7;
     * otherwise it becomes kind 2, whose handleSelect case checks continueAvailable and the
     * saved-game flag.
     */
    public final void updateContinueCell() {
        if (profileData[8] > 0) {
            objectData[1] = 0;
            objectData[2] = 7;
            return;
        } else {
            objectData[1] = 2;
            return;
        }
    }

    /**
     * Word-wraps the texts for label indices firstLabelIndex to lastLabelIndex into lines measured
     * with charWidth. Indices -1 to -5 and 62 use cached texts instead of string ids. A line grows
     * until its width passes columnWidth - 8, or 3 less for the info lines, then breaks at the
     * later of the last space or dot, and \n forces a break; with columnWidth 109 the limit is
     * 101. The lines must fit in maxLines, or storing the extra one throws. Scrolling is reset.
     */
    public final String[] wrapText(int firstLabelIndex, int lastLabelIndex, int maxLines) {
        secondaryLines = null;
        String[] result = new String[maxLines];
        int lineIndex = 0;
        String text = null;
        for (int labelIndex = firstLabelIndex; labelIndex <= lastLabelIndex; labelIndex++) {
            if (labelIndex == -1) {
                text = titleText;
            } else if (labelIndex == -2) {
                text = aboutText;
            } else if (labelIndex == -3) {
                text = infoLine1;
            } else if (labelIndex == -4) {
                text = infoLine2;
            } else if (labelIndex == -5) {
                text = infoLine3;
            } else if (labelIndex == 62) {
                text = alertText;
            } else {
                text = getString(labelIndex);
            }
            int count = text.length();
            int startOfLine = 0;
            int pos = 0;
            int gap = (labelIndex == -3 || labelIndex == -4 || labelIndex == -5) ? 3 : 0;
            int lineWidth = columnWidth - 1 - 4 - gap - 3;
            while (startOfLine < count) {
                boolean newline = false;
                int width = 0;
                // The character that crosses the limit is still counted, so a line can run one
                // character past the limit before the break search.
                while (width <= lineWidth && pos < count) {
                    char ch = text.charAt(pos);
                    if (ch == '\n') {
                        newline = true;
                        break;
                    } else {
                        width += charWidth(ch);
                        pos++;
                    }
                }
                if (pos < count && text.charAt(pos) == ' ' && pos > 0) {
                    pos--;
                }
                int lineEnd;
                if (newline) {
                    lineEnd = pos;
                } else if (pos == count) {
                    // At the end of the text, the rest becomes the last line.
                    lineEnd = count - 1;
                } else {
                    int dotIndex = text.lastIndexOf('.', pos - 1);
                    int spaceIndex = text.lastIndexOf(' ', pos);
                    lineEnd = Math.max(spaceIndex, dotIndex);
                    // a dot followed by '0' or ')' is not a break point, use the space instead
                    if (lineEnd == dotIndex && dotIndex > 0 && spaceIndex > 0 && dotIndex < text.length()
                            && text.charAt(dotIndex + 1) == '0') {
                        lineEnd = spaceIndex;
                    }
                    if (lineEnd == dotIndex && dotIndex > 0 && spaceIndex > 0 && dotIndex < text.length()
                            && text.charAt(dotIndex + 1) == ')') {
                        lineEnd = spaceIndex;
                    }
                    // With no break point at all, the line is cut at pos; a break point before
                    // this line's start cuts just before pos.
                    if (lineEnd == -1) {
                        lineEnd = Math.min(pos, count - 1);
                    } else if (lineEnd < startOfLine) {
                        lineEnd = pos - 1;
                    }
                }

                // trim drops the space the line broke at.
                String line = text.substring(startOfLine, lineEnd + 1).trim();
                result[lineIndex++] = line;
                pos = startOfLine = lineEnd + 1;
            }

        }
        lineCount = lineIndex;
        scrollIndex = 0;
        canScrollDown = false;
        return result;
    }

    /**
     * Moves the first shown line by one; down works only when the last drawTextLines call found
     * lines below the panel.
     */
    public final void scrollText(boolean up) {
        if (up) {
            if (scrollIndex > 0) {
                scrollIndex--;
            }
        } else if (scrollIndex < lineCount - 1 && canScrollDown) {
            scrollIndex++;
        }
    }

    public final void drawText(Graphics g) {
        drawTextLines(g, textLines2);
    }

    /**
     * Draws lines from scrollIndex with one pixel added to the font height. If all lines fit, they
     * are centred vertically; otherwise the text shifts left by 2 and a scroll bar is drawn at the
     * right of the column. Lines are centred in the column, or, when secondaryLines is set,
     * left-aligned with the matching secondary text right-aligned at the column's right edge.
     */
    public final void drawTextLines(Graphics g, String lines[]) {
        g.setClip(0, topY, 128, panelHeight);
        int padding = 0;
        this.setGlyphs(menuFont);
        int leading = getTextHeight();
        leading++;
        int size = leading * lineCount;
        int freeSpace = panelHeight - size;
        int y = topY;

        if (freeSpace < 0) {
            padding = -2;
        } else {
            y = topY + (freeSpace >> 1);
        }

        int i = 0;
        for (i = scrollIndex; i < lineCount; i++, y += leading) {
            // A line that would start within one leading of the bottom is not drawn.
            if (y >= (topY + panelHeight) - leading) {
                break;
            }

            if (lines[i] != null) {
                int anchor = textAnchor;
                if (secondaryLines != null) {
                    anchor = highlightAnchor;
                }
                int x = columnX + padding;
                // Centre of the column without the scroll-bar strip: columnWidth 109 at columnX 9
                // gives x 62.
                int indent = (columnWidth - 4) / 2 + 1;
                if (secondaryLines != null) {
                    indent = 1;
                }
                drawString(g, lines[i], x + indent, y, anchor);
                if (secondaryLines != null && secondaryLines[i] != null) {
                    drawString(g, secondaryLines[i], columnX + padding + padding + columnWidth - 2, y, rightAnchor);
                }
            }
        }

        // Measured from scrollIndex to the end, so scrolling down stops once the remaining lines
        // fit.
        canScrollDown = (lineCount - scrollIndex) * leading > panelHeight;
        if (canScrollDown) {
            // When more lines follow, i moves back from the first line not drawn to the last line
            // drawn, which sets the end of the bar.
            i--;
        }
        clipScreen(g);
        if (freeSpace < 0) {
            // scroll bar
            int scrollTotalHeight = panelHeight - 1;
            // The thumb spans scrollIndex to i scaled to the bar: with 20 lines and a panel of
            // 101, scrollIndex 5 puts its top 25 pixels below topY.
            int scrollPosY = topY + (scrollIndex * scrollTotalHeight) / lineCount;
            int scrollEndY = topY + (i * scrollTotalHeight) / lineCount;
            g.setColor(4474111);
            g.fillRect(columnX + columnWidth - 4, scrollPosY, 3, scrollEndY - scrollPosY);
            g.setColor(11184810);
            g.drawRect(columnX + columnWidth - 4 - 1, topY, 4, scrollTotalHeight);
        }
    }

    /**
     * Bit tests on the shared flag words.
     */
    public static final boolean needsRepaint(int mask) {
        return (repaintFlags & mask) != 0;
    }

    public static final boolean hasLayer(int mask) {
        return (layerFlags & mask) != 0;
    }

    /**
     * Acts only while the pause menu is closed, so repeated calls cannot overwrite the saved
     * labels with the pause menu's own. Sound stops, the footer is forced to redraw, and screen 5
     * is shown before the subclass starts the dialog.
     */
    public final void openDialog() {
        if (!pauseMenuOpen) {
            sound.stop(0);
            pauseMenuOpen = true;
            redrawFlag = true;
            saveHints();
            setScreen(5);
            startDialog();
        }
    }

    /**
     * Restores the labels saved on opening and sets repaint bit 1, which is the bit renderFrame
     * tests to force a footer redraw during play.
     */
    public final void closeDialog() {
        if (pauseMenuOpen) {
            pauseMenuOpen = false;
            restoreHints();
            repaintFlags |= 1;
        }
    }

    /**
     * Seat 0 uses string 131; other seats use string 132 followed by the one-based seat number, so
     * seat 2 ends in 3.
     */
    public final String seatName(int seat) {
        if (seat == 0) {
            return getString(131);
        } else {
            return getString(132) + (seat + 1);
        }
    }

    /**
     * Applies screen id from screenData, nine bytes per screen: header, cell type, first and last
     * item, the label pair, then the left soft, right soft, back and fire actions. With offsetY
     * above zero and a cell type other than 1, 2 or 4, both ends of the item range move down by
     * one, except the first item of screen 0. The label byte holds the left id in its high four
     * bits and the right id in the low four, so 0x26 gives labels 2 and 6.
     */
    public final void setScreen(int id) {
        requestRepaint();
        stateTimer = 0;
        screenId = id;
        int screenOffset = id * 9;
        currentCell = screenData[screenOffset + 0];
        if (offsetY == 0 || screenData[screenOffset + 1] == 1 || screenData[screenOffset + 1] == 2 || screenData[screenOffset + 1] == 4) {
            firstSlot = screenData[screenOffset + 2];
            cursorIndex = firstSlot;
        } else {
            if (id == 0) {
                firstSlot = screenData[screenOffset + 2];
            } else {
                firstSlot = screenData[screenOffset + 2] + 1;
            }
            cursorIndex = firstSlot;
        }
        if (offsetY <= 0 || screenData[screenOffset + 1] == 1 || screenData[screenOffset + 1] == 2 || screenData[screenOffset + 1] == 4) {
            lastSlot = screenData[screenOffset + 3];
        } else {
            lastSlot = screenData[screenOffset + 3] + 1;
        }
        cellType = screenData[screenOffset + 1];
        leftSoftKeyAction = screenData[screenOffset + 5];
        rightSoftKeyAction = screenData[screenOffset + 6];
        backKeyAction = screenData[screenOffset + 7];
        fireKeyAction = screenData[screenOffset + 8];
        setLayoutForKind(cellType);
        byte hints = screenData[screenOffset + 4];
        int left = (hints & 240) >> 4;
        int right = hints & 15;
        // Before any language is chosen, the language list has no right label, and its right soft
        // key maps to 100, which matches no command.
        if (language <= 0 && screenId == 30) {
            right = 0;
            rightSoftKeyAction = 100;
        }
        setHints(left, right);
        refreshCell();
        if (cellType == 7) {
            slotCount = 1;
        }
        // Opening screen 1 clears the saved-game flag in memory and refreshes the continue item.
        if (id == 1) {
            profileData[8] = 0;
            updateContinueCell();
        }
        // These cell types scroll text with up and down and use the shorter key-repeat delay.
        timedScreen = cellType == 1 || cellType == 4 || cellType == 5 || cellType == 6 || cellType == 2;
    }

    /**
     * Sets the text area for the cell type: a full panel at x 9 (x 6 and width 68 for type 7), or
     * a small centred box for types 3 and 4. In the full-panel group, a positive header byte
     * starts the text 11 pixels lower. Any other type keeps the previous area.
     */
    public final void setLayoutForKind(int objectKind) {
        switch (objectKind) {
            case 0:
            case 1:
            case 2:
            case 5:
            case 6:
            case 7:
            case 10:

                columnX = 9;
                if (objectKind == 7) {
                    columnX -= 3;
                }
                topY = 40;
                columnWidth = 109;
                panelHeight = 101;
                centerX = 64;
                centerY = topY;

                if (screenData[screenId * 9 + 0] > 0) {
                    topY += 11;
                    panelHeight -= 11;
                }
                if (objectKind == 7) {
                    columnWidth = 68;
                    return;
                }
                break;
            case 3:
            case 4:
                columnX = 23;
                topY = 60;
                columnWidth = 82;
                panelHeight = 42;
                centerX = 64;
                centerY = topY + 3;
                break;
            default:
                break;
        }
    }

    /**
     * Reads the screen and item tables from one resource: byte 0 is the screen count, followed by
     * nine bytes per screen and then four bytes per item. It then inserts a new item 3 that links
     * to screen 30, moves every later item up one place, appends one item per available language,
     * and writes screen 30 itself. Exceptions are printed, and the tables stay as far as they were
     * built.
     */
    public final void loadScreenTable(int resourceId) {
        try {
            byte data[] = readBytes(resourceId);
            // tableSize counts bytes. The copy needs room for screen 30 at bytes 270 to 278, which
            // requires at least four screens in the resource.
            int tableSize = data[0] * 9;
            screenData = new byte[(tableSize + 1) * 9];
            for (int j = 1; j < tableSize + 1; j++) {
                screenData[j - 1] = data[j];
            }

            // First and last item indices of screens 1 to 29 that lie between 1 and 33 are raised
            // by one to follow the items moved up by the insertion.
            for (int j = 11; j < 270; j += 9) {
                if (screenData[j] > 0 && screenData[j] < 34) {
                    screenData[j]++;
                }
            }

            for (int j = 12; j < 270; j += 9) {
                if (screenData[j] > 0 && screenData[j] < 34) {
                    screenData[j]++;
                }
            }

            // extra screen 30: language selection
            screenData[270] = -75;
            // Cell type 0, items from 34 on (one per language), labels 2 and 3, select on the left
            // soft key, and fire action 100.
            screenData[271] = 0;
            screenData[272] = 34;
            screenData[273] = (byte) (34 + WheelOfFortuneMIDlet.languageCount - 1);
            screenData[274] = 35;
            screenData[275] = 101;
            screenData[276] = 0;
            screenData[277] = 0;
            screenData[278] = 100;
            // Screen 1's first item is set to 8 after the shifting loops.
            screenData[12] = 0x08;
            int objectStart = tableSize + 1;
            objectData = new byte[data.length - objectStart];
            for (int j = objectStart; j < data.length; j++) {
                objectData[j - objectStart] = data[j];
            }

            byte newData[] = new byte[objectData.length + 4 + 4 * WheelOfFortuneMIDlet.languageCount];
            for (int j = 0; j < 12; j++) {
                newData[j] = objectData[j];
            }

            // The new item 3 is a kind 0 link to screen 30 with flag bits 1 and 2 set.
            newData[12] = -84;
            newData[13] = 0;
            newData[14] = 30;
            newData[15] = 3;
            for (int j = 16; j < objectData.length + 4; j++) {
                newData[j] = objectData[j - 4];
            }

            // one menu item per available language
            for (int j = 0; j < WheelOfFortuneMIDlet.languageCount; j++) {
                // Each language item has string 163 plus the language id, kind 0, target 31 and
                // flags 3; on screen 30, handleSelect reads the language from the cursor position
                // instead of the target.
                newData[objectData.length + 4 + j * 4] = (byte) (163 + WheelOfFortuneMIDlet.settings.languageIds[j]);
                newData[objectData.length + 4 + j * 4 + 1] = 0;
                newData[objectData.length + 4 + j * 4 + 2] = 31;
                newData[objectData.length + 4 + j * 4 + 3] = 3;
            }

            objectData = null;
            objectData = newData;
            // Screen 0's last item becomes 6 after the insertion.
            screenData[3] = 6;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Picks random avatar parts for a seat, keeping face, outfit and outfit colour different from
     * every lower seat; body kind, hair, skin and accessory may repeat. The choices go into
     * slotStates, and for seat 0 into the profile as well, and the seat shows frame 0 of its body
     * kind's set.
     */
    public final Glyph[] buildRandomAvatar(int slotIndex) {
        int bodyKind = randomInt(2);
        int face = pickUniqueRandom(slotIndex, 4, 7);
        int outfit = pickUniqueRandom(slotIndex, 3, 5);

        int hairStyle = randomInt(3);
        int skinTone = randomInt(5);
        int outfitColour = pickUniqueRandom(slotIndex, 6, 12);
        int accessory = randomInt(2);

        if (slotIndex == 0) {
            profileData[3] = (byte) face;
            profileData[1] = (byte) outfit;
            profileData[5] = (byte) hairStyle;
            profileData[6] = (byte) accessory;
            profileData[4] = (byte) skinTone;
            profileData[2] = (byte) outfitColour;
            profileData[0] = (byte) bodyKind;
        }
        slotStates[slotIndex][2] = bodyKind;
        slotStates[slotIndex][3] = outfit;
        slotStates[slotIndex][4] = face;
        slotStates[slotIndex][5] = hairStyle;
        slotStates[slotIndex][7] = skinTone;
        slotStates[slotIndex][6] = outfitColour;
        slotStates[slotIndex][8] = accessory;

        selectFrame(0 + slotIndex, bodyKind == defaultKind ? 1025 : 1024, 0);
        return buildAvatar(bodyKind, face, outfit, hairStyle, skinTone, outfitColour, accessory != 0);
    }

    /**
     * Fills a 36-glyph avatar: 0-1 face, 2-3 accessory or repeated hair glyph, 4-15 hair, 16-35
     * outfit.
     */
    public final Glyph[] buildAvatar(int bodyKind, int face, int outfit, int hairStyle, int skinTone, int outfitColour, boolean accessory) {
        Glyph[] result = new Glyph[36];
        loadHairAndAccessory(result, bodyKind, hairStyle, accessory);
        loadFace(result, bodyKind, face, skinTone);
        loadOutfit(result, bodyKind, outfit, outfitColour);

        return result;
    }

    /**
     * The hair set id depends on body kind, and set glyphs 3-14 go to 4-15. With the accessory,
     * set glyphs 0-1 fill 2-3; without it, both get set glyph 2.
     */
    public final void loadHairAndAccessory(Glyph[] target, int bodyKind, int hairStyle, boolean accessory) {
        int id;
        if (bodyKind == defaultKind) {
            id = 4109;
        } else {
            id = 4106;
        }

        Glyph[] tmp = readFrames(id + hairStyle);
        copyArray(tmp, 3, target, 4, 15);
        if (accessory) {
            copyArray(tmp, 0, target, 2, 3);
            return;
        }
        for (int i = 2; i <= 3; i++) {
            target[i] = tmp[2];
        }
    }

    /**
     * The skin tone row gives the hue, saturation and lightness shifts, and bounds of 0 and 0
     * leave contrast unstretched; face glyphs 0-1 are kept.
     */
    public final void loadFace(Glyph[] target, int bodyKind, int face, int skinTone) {
        short[] hsl = skinTones[skinTone];
        Glyph[] tmp = buildFace(bodyKind, face, hsl[0], hsl[1], hsl[2], 0, 0, 0);
        copyArray(tmp, 0, target, 0, 1);
    }

    /**
     * The colour row is bodyKind * 12 + colour, so kind 1 with colour 3 uses row 15, whose last
     * two values are the contrast bounds; outfit glyphs 0-19 fill 16-35.
     */
    public final void loadOutfit(Glyph[] target, int bodyKind, int outfit, int outfitColour) {
        short[] hsl = outfitColours[bodyKind * 12 + outfitColour];
        Glyph[] tmp = buildOutfit(bodyKind, outfit, hsl[0], hsl[1], hsl[2], hsl[3], hsl[4], 0);
        copyArray(tmp, 0, target, 16, 35);
    }

    /**
     * dstEnd is inclusive, so copying into 4..15 moves 12 elements.
     */
    public final void copyArray(Object src[], int srcStart, Object dst[], int dstStart, int dstEnd) {
        System.arraycopy(src, srcStart, dst, dstStart, dstEnd - dstStart + 1);
    }

    /**
     * Polled in state 6; returning false returns to the menus and opens returnScreen.
     */
    public abstract boolean isLoadingMenus(boolean reload);

    /**
     * Polled in state 4; returning false starts play.
     */
    public abstract boolean isLoadingGame(boolean reload);

    /**
     * Polled in state 1; returning true moves on to the splash.
     */
    public abstract boolean isLoadingDone();

    public abstract void resetGame();

    /**
     * Sets the column count of slotStates in handleState(0), so it must be at least 9, since
     * columns up to 8 are written.
     */
    public abstract int getSlotCount();

    public abstract void refreshCell();

    /**
     * Gets the four direction flags first in each menu frame; returning true ends that frame's
     * menu handling.
     */
    public abstract boolean handleInput(boolean previous, boolean next, boolean increase, boolean decrease);

    /**
     * Returning false makes updateMenu skip the back, soft and fire keys.
     */
    public abstract boolean canAct();

    /**
     * Returning false makes handleSelect ignore the press.
     */
    public abstract boolean canAdvance();

    public abstract void refreshView();

    public abstract void toggleSound();

    public abstract void initLevel();

    public abstract void drawMenuScreen(Graphics g, boolean full);

    /**
     * Called by drawCells with the item's y, string id, kind and index.
     */
    public abstract void drawCell(Graphics g, int y, int stringId, int kind, int index);

    public abstract void drawProgress(Graphics g, int frame, int x, int y, int value, int max);

    public abstract void drawIntro(Graphics g);

    public abstract void drawOutro(Graphics g);

    public abstract void updatePlay();

    public abstract void startPlay();

    public abstract void startDialog();

    public abstract void returnToTitle();

    public abstract void leaveGame(boolean keepSaved, boolean finished);

    /**
     * Returning null marks an unusable reply, which onDownloadComplete shows as screen 23.
     */
    public abstract byte[] decodeData(byte data[]);

    public abstract void drawPlay(Graphics g);

    /**
     * True for a press this frame, or, with checkHeld, for a key still held.
     */
    public final boolean isKeyPressed(byte keyCode, boolean checkHeld) {
        return wasKeyPressed(keyCode) || (checkHeld && isKeyDown(keyCode));
    }

    /**
     * True for the left soft key, or also for fire when orFire is set.
     */
    public final boolean wasLeftSoftKeyPressed(boolean orFire) {
        return wasKeyPressed((byte) 27) || (orFire && wasKeyPressed((byte) 8));
    }
}
