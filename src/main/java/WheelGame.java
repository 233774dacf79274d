/*
 * Runs a three-seat letter-puzzle game with a spinning prize wheel on a 128-pixel-wide MIDP
 * canvas. Staged loaders read binary tables, glyph sets and sounds one step per call so that a
 * progress bar can be drawn between steps. updatePlay advances a numbered play state every frame,
 * and drawPlay paints the layers picked by layerFlags and the repaint bits. setPlayState is the
 * single way into a state: it first clears the timers, the cursor and emptySlot, so callers set
 * returnScreen or stateTimer after calling it. The board is 52 cells in rows of 12, 14, 14 and 12.
 * Each seat's money, tokens and CPU skill live in slotStates rows, which saveState and loadState
 * copy to and from a 214-byte record.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Holds the game's shared state mostly in static fields, so the loaders, the per-frame update and
 * the painters all read and write the same tables without passing them around; the base canvas
 * supplies the drawing, input, storage and string helpers called here.
 */
public final class WheelGame extends WheelGameCanvas {

    /**
     * Wedge indices 0..23, compared against selectedWedge and the drawing loop; while
     * freeSpinOnWheel or wildCardOnWheel is set, that wedge draws a special glyph in its third
     * digit place and pays a token bit through findPrize instead of money.
     */
    public static int freeSpinWedge = 6;
    public static int wildCardWedge = 20;
    /**
     * Colours indexed by wedge kind; the near wheel uses the kind directly, while drawFarWheel
     * adds 14 to kinds below 28 so the far side picks a second colour set from the same table.
     */
    public static final int[] wedgeColors = new int[35];
    /**
     * Four wheel layouts of 24 wedges, each with a kind byte (colour) and a value short;
     * loadWheelValues copies one layout into wedgeValues and wedgeKinds, and values of zero or
     * less act as markers (-1 to -5) rather than money.
     */
    public static final byte[] slotKindsA = new byte[24];
    public static final byte[] slotKindsB = new byte[24];
    public static final byte[] slotKindsC = new byte[24];
    public static final byte[] slotKindsD = new byte[24];
    public static final short[] slotValuesA = new short[24];
    public static final short[] slotValuesB = new short[24];
    public static final short[] slotValuesC = new short[24];
    public static final short[] slotValuesD = new short[24];
    /**
     * Bound the word-group arrays (boardCols entries) and the hint table rows (boardRows);
     * markSlotUsed and countKnownGroups clamp group and count indices to these minus one so they
     * stay inside the arrays.
     */
    public static int boardRows = 10;
    public static int boardCols = 12;
    /**
     * Half-heights, in pixels, of the menu panel as it opens; paintWheel indexes it by stateTimer
     * / 30 and the last entry (21) is the fully open panel, giving a 43-pixel-high rectangle
     * centred on y 80.
     */
    public static final int[] wheelOffsets = new int[]{0, 1, 3, 6, 9, 12, 15, 18, 21};
    /**
     * Per-seat x positions for seats 0, 1 and 2: avatars, score text and speech callouts
     * respectively.
     */
    public static final int[] panelX = new int[]{26, 64, 102};
    public static final int[] scoreX = new int[]{27, 64, 101};
    public static final int[] calloutX = new int[]{45, 45, 83};
    /**
     * Widths of the four action buttons in action order (spin, solve, vowel, reuse value);
     * drawActionMenu subtracts the widths of the available ones from 128 to space them evenly.
     */
    public static final int[] buttonWidths = new int[]{34, 57, 30, 32};
    /**
     * Radial advance in pixels after each letter when drawing the lettered -1 and -2 wedges on the
     * near wheel; entry i is added after glyph i is drawn.
     */
    public static final int[] wedgeSizes = new int[]{0, 8, 7, 6, 7, 6, 5, 6};
    public static final int[] wheelRadii = new int[]{0, 9, 10, 10, 8, 8};
    /**
     * Screen corners of the bonus envelope when it is large; cornerBounds are the same four
     * corners when it is shrunk to a small card, and drawEnvelope interpolates between the two
     * sets.
     */
    public static final int[][] cornerTargets = new int[][]{
            {26, 80},
            {102, 80},
            {102, 112},
            {26, 112}
    };
    public static final int[][] cornerBounds = new int[][]{
            {58, 104},
            {69, 104},
            {69, 108},
            {58, 108}
    };
    /**
     * Pairs of points the envelope flap passes through while it opens in state 31: entries 0 and 1
     * for the first half of the motion, 2 and 3 for the second.
     */
    public static final int[][] hudPositions = new int[][]{
            {21, 80},
            {107, 80},
            {23, 65},
            {105, 65}
    };
    /**
     * Weight of each letter (index 0 = 'A') in the CPU's weighted random picks; the budget fields
     * hold running sums of these weights and revealLetter subtracts a letter's weight once it is
     * called.
     */
    public static byte[] letterValues = new byte[26];
    /**
     * Two seven-letter preference sets for the CPU, drawn from with weights by pickFromSetA and
     * pickFromSetB; entries from index 1 of slotSetA are also revealed for the player when the
     * bonus spin (state 22) starts in round 5.
     */
    public static byte[] slotSetA = new byte[7];
    public static byte[] slotSetB = new byte[7];
    /**
     * CPU solve thresholds indexed by 10 * knownGroups / groupCount, so the index runs 0..10 as
     * the share of recognised words grows.
     */
    public static byte[] payoutTable = new byte[11];
    /**
     * Triangular table filled by isLoadingDone: row i holds i + 1 bytes, indexed as [word
     * size][cells already shown] in countKnownGroups.
     */
    public static byte[][] hintTables = new byte[boardRows][];
    /**
     * Lets loaders and loadWheelValues pick a layout by number: row n pairs slotValuesN with
     * slotKindsN.
     */
    public static short[][] slotValueTable = new short[][]{
            slotValuesA, slotValuesB, slotValuesC, slotValuesD
    };
    public static byte[][] slotKindTable = new byte[][]{
            slotKindsA, slotKindsB, slotKindsC, slotKindsD
    };
    public static Glyph[] wheelGlyphs;
    public static Glyph[] wedgeGlyphs;
    public static Glyph[] hudGlyphs;
    public static Glyph[] categoryGlyphs;
    public static Glyph[] highlightGlyphs;
    public static Glyph[] highlightGlyphsB;
    public static Glyph[] scoreGlyphs;
    public static Glyph[] prizeGlyphs;
    public static Glyph[] titleGlyphs;
    public static Glyph[] letterGlyphs;
    public static Glyph[] menuGlyphs;
    public static Glyph[][] seatFaces;
    public static Glyph[] indicatorGlyphs;
    public static Glyph[][] seatPortraits;
    public static Glyph[] statsGlyphs;
    public static Glyph[] dimGlyphs;
    public static Glyph[] hintGlyphs;
    public static Glyph[] valueGlyphs;
    public static Glyph[] backdropGlyphs;
    public static Glyph[] bannerGlyphs;
    public static Glyph[] pointerGlyphs;
    public static Glyph[] panelGlyphs;
    /**
     * Puzzle text for the 52 board cells, upper-case letters and punctuation, with '\0' marking an
     * empty cell.
     */
    public static char[] puzzleChars = new char[52];
    /**
     * Letters the player has typed while solving, stored by cell; endRound compares them with
     * puzzleChars.
     */
    public static char[] guessChars;
    public static String category;
    /**
     * How many hidden cells each letter (0 = 'A') still occupies; -1 means the letter has been
     * called or found absent, and any value of 0 or more keeps it selectable in the pickers.
     */
    public static byte[] letterCounts = new byte[26];
    /**
     * Amount the human seat earned in each of the six rounds, shown by buildMenuRound and the best
     * of them in mode 3.
     */
    public static int[] roundScores = new int[6];
    public int selectedWedge;
    public int currentValue;
    /**
     * Running prize shown in the corner; setupRound sets it to -1 (hidden) except in round 3,
     * addPrizeAmount only grows it while positive, and endRound adds it to the payout when the
     * bankrupt flag is set.
     */
    public int prizeAmount = 5000;
    public int bonusAmount;
    /**
     * Cell state codes: 0 empty, 1 covered, 2..4 the opening sweep, 5 hidden letter, 6 matched and
     * waiting, 7 lit, 8 turning, 9 shown, 10 typed guess. Bit 0x10 asks drawBoard to repaint the
     * cell and is cleared there, so 21, 25 and 26 are 5, 9 and 10 with that bit set.
     */
    public static byte[] cellStates = new byte[52];
    /**
     * Seat whose score is replaced by an icon after a bad spin or mystery result; -1 means no
     * seat, and setPlayState(1) clears it at each new turn.
     */
    public int activeSeat = -1;
    public static String message;
    public static String roundTitle;
    public static int livesLeft;
    /**
     * Letter index 0..25 of the current call; drawCallout shows it as 'A' + guessLetter.
     */
    public static int guessLetter;
    public static int lastPick;
    public static int roundStarter;
    public static int nextStarter;
    public static int roundNumber = 0;
    public static boolean extraTurn;
    public static boolean pendingSwap;
    public static boolean hideMenuFrame = false;
    public static boolean bankrupt = false;
    public static boolean goingUp = true;
    /**
     * Value of the last consonant spin that found letters, reused by action 3; passTurn and
     * setupRound reset it to -1, which disables that action.
     */
    public static int lastSpinValue = -1;
    /**
     * Set to 1 when the last vowel is found and 2 when the last consonant is, so the next turn
     * shows notice state 37 first; cleared there.
     */
    public static int lettersExhausted = 0;
    public static boolean isCpuTurn = false;
    public static int bestSeat = 0;
    public static int consonantsLeft = 0;
    public static int vowelsLeft = 0;
    public static int consonantsCalled = 0;
    public static int vowelsCalled = 0;
    /**
     * Letter cells still hidden, counted down as letters are revealed; totalLetters is the
     * puzzle's letter count and both feed the CPU odds.
     */
    public static int hiddenLetters;
    public static int totalLetters;
    /**
     * Index of the cell the solving cursor sits on; findNextEmpty sets it to 100 when no open cell
     * remains, and state 0 reuses it as the sweep column counter.
     */
    public static int emptySlot;
    public int letterCursorX = 0;
    public int letterCursorY = 0;
    public static int spinTimer = 0;
    public static int hostPose;
    /**
     * The message panel's slide: flashOn says it should be open, flashFading is false while it
     * moves and true once it has settled, flashTimer times the motion and then the typed-out text,
     * and panelSlide is the height shown (0..23).
     */
    public static boolean flashOn;
    public static boolean flashFading;
    public static boolean flashActive;
    public static int flashTimer = 0;
    public static int clipBottom;
    public static int panelSlide;
    public static int letterMatches;
    public static boolean roundOpen;
    public static int blinkPhase;
    /**
     * Power meter level 0..100 during a human spin, bouncing between the ends with goingUp giving
     * the direction; it sets the launch speed on release.
     */
    public static int spinLevel = 0;
    public static int spinTick = 0;
    public static int wheelAngle = 0;
    public static int wheelCenterY;
    /**
     * Wheel speed in 1/256 degree per 50 ms tick; spinRemainder keeps the fraction carried between
     * ticks so slow speeds still move the wheel.
     */
    public static int spinSpeed = 0;
    public static int spinRemainder = 0;
    /**
     * Per-CPU random numbers 0..99 redrawn each round: index 0 scales the urge to solve, index 1
     * the letter-buy choice, and 2 onward one per word, set to -1 once that word counts as
     * recognised.
     */
    public static byte[][] cpuLetterChance = new byte[3][14];
    /**
     * Working copy of the wheel for the current round; flipMysteryWedge overwrites one entry,
     * which is why the layout tables are copied rather than shared.
     */
    public static short[] wedgeValues = new short[24];
    public static byte[] wedgeKinds = new byte[24];
    public static boolean freeSpinOnWheel;
    public static boolean wildCardOnWheel;
    public static boolean freeSpinOffered;
    public static boolean mysteryOnWheel;
    /**
     * Bonus letters picked by the player, -1 when empty; the last slot is for the vowel and the
     * rest for consonants, with bonusPickCount counting the consonants placed.
     */
    public int[] bonusPicks;
    public int bonusPickCount;
    public int[] seatTimers = new int[24];
    /**
     * Word groups built by buildGroups: letterGroup maps each cell to its word (-1 for empty),
     * groupSize counts the cells in each word, and groupWrong counts cells that are punctuation or
     * already shown.
     */
    public static byte[] groupSize;
    public static byte[] groupWrong;
    public static byte[] letterGroup;
    public static int groupCount;
    /**
     * Remaining weight totals for the CPU pick ranges: A over all letters, B over consonants, C
     * over slotSetA and D over slotSetB; each starts at a fixed sum in setupRound and drops as
     * letters are called.
     */
    public static int budgetA;
    public static int budgetB;
    public static int budgetC;
    public static int budgetD;
    public static Image percentImage;
    public static Glyph[] introSprites;
    public static Glyph[] outroSprites;
    /**
     * Speech callout phase: 0 opening, 1 shown with the letter, 2 closing, 3 hidden.
     */
    public static int calloutPhase = 3;
    public static int calloutSeat;
    public static int turnSeat;
    public static int pickerCursor;
    /**
     * Current menu screen id; -1 means none and drawMenuScreen then paints nothing.
     */
    public static int screenId2 = -1;
    /**
     * Current play state, only changed by setPlayState; the load step fields count progress
     * through the staged loaders.
     */
    public static int playState;
    public static int gameLoadStep;
    public static int menuLoadStep;
    public int bonusPuzzleOffset;
    public int currentPuzzleOffset;
    public int keyRepeatTimer;
    public int pausedClock;
    public static int bonusBlink;
    public static Glyph[] gaugeGlyphs;
    public static Glyph[] boardGlyphs;
    public static Glyph[] tileFont;
    public static Image menuBackground, menuFrame;
    public static Glyph[] menuIcons, menuArrows;

    static {
        int[] pointerTip = {81, 174};
        int[] pointerBase = {71, 98};
        int[] pointerTipRight = {95, 174};
        int[] pointerBaseRight = {105, 98};
        int[] hubTop = {88, 114};
        int[] hubBottom = {88, 118};
        int[][] seatAnchors = {{panelX[0], 100}, {panelX[1], 100}, {panelX[2], 100}};
        int[] seatColumns = {0, 66, 136};
        int[] seatWidths = {60, 65, 65};
    }

    public WheelGame(MIDlet game) {
        super(game);
    }

    @Override
    public final void initLevel() {
        loadState();
        writeInt(savedGame, 6, 0);
        if (!storageFailed) {
            storageFailed |= !writeRecordStore(0, savedGame);
        }
    }

    public final void setupScreens() {
        // Assigns animation frames to the menu layers; layer 0 shows the player avatar and picks
        // the 1025 set when the profile's kind matches defaultKind and 1024 otherwise.
        selectFrame(7, 1027, 0);
        setAnimationFrame(7, 5);
        selectFrame(36, 1026, 0);
        selectFrame(29, 1026, 3);
        selectFrame(0, profileData[0] == defaultKind ? 1025 : 1024, 0);
        selectFrame(3, 1028, 1);
        selectFrame(31, 2049, 0);
    }

    @Override
    public final boolean isLoadingDone() {
        // Does one step per call and returns false until loadStep passes 5, so the caller can
        // repaint a progress bar between steps; step 4 stays put until isLoadingMenus reports it
        // is done.
        switch (loadStep) {
            case 0:
                loadImageLeft = fetchImage(1045);
                loadImageRight = fetchImage(1044);
                preloadSprite(1028);
                setSpriteFlag(1028, true);
                selectFrame(3, 1028, 1);
                gaugeGlyphs = loadFrames(1037);
                break;
            case 1: {
                fetchStrings(5120);
                loadScreenTable(1030);
                // Reads the packed table resource in a fixed order: each helper returns the offset
                // just after what it read, so the order here must match the data exactly or every
                // later table is shifted.
                byte[] tables = fetchBytes(1029);
                skinTones = new short[5][3];
                outfitColours = new short[24][5];
                int afterGridA = readShortGrid(skinTones, 5, 3, tables, 0);
                int afterGridB = readShortGrid(outfitColours, 24, 5, tables, afterGridA);
                int pos = readInts(tables, wedgeColors, afterGridB);
                // Each of the four wheel layouts is stored as 24 values followed by 24 kinds.
                for (int slot = 0; slot < slotValueTable.length; ++slot) {
                    int next = readShorts(tables, slotValueTable[slot], pos);
                    pos = readBytes(tables, slotKindTable[slot], next);
                }
                int afterLetterValues = readBytes(tables, letterValues, pos);
                int afterSetA = readBytes(tables, slotSetA, afterLetterValues);
                int afterSetB = readBytes(tables, slotSetB, afterSetA);
                int hintPos = readBytes(tables, payoutTable, afterSetB);
                // Row i gets i + 1 bytes, so the ten rows take 1 + 2 + ... + 10 = 55 bytes of the
                // resource.
                for (int i = 0; i < boardRows; ++i) {
                    hintTables[i] = new byte[i + 1];
                    hintPos = readBytes(tables, hintTables[i], hintPos);
                }
                break;
            }
            case 2:
                savedGame = loadRecord(0);
                profileData = loadRecord(1);
                // With no saved profile a new game is created; the reads below assume profileData
                // is non-null afterwards.
                if (profileData == null) {
                    startNewGame(false);
                }
                // A -1 in profile byte 1 enables the continue entry in the menu.
                if (profileData[1] == -1) {
                    continueAvailable = true;
                }
                // Profile byte 9 selects built-in puzzles; the offsets at 10, 14 and 18 track how
                // many puzzles remain and where reading resumes, and byte 82 holds the language
                // plus one.
                useBuiltInPuzzles = profileData[9] == 1;
                puzzleOffset = readInt(profileData, 14);
                puzzlesLeft = readInt(profileData, 10);
                nextPuzzleOffset = readInt(profileData, 18);
                language = profileData[82] - 1;
                if (useBuiltInPuzzles) {
                    loadLanguage();
                    break;
                }
                downloadedPuzzles = loadRecord(2);
                // With downloaded puzzles selected but no stored record, no puzzles count as
                // available.
                if (downloadedPuzzles == null) {
                    puzzlesLeft = 0;
                }
                break;
            case 3:
                preloadSprite(1025);
                preloadSprite(1024);
                setSpriteFlag(1025, true);
                setSpriteFlag(1024, true);
                footerImage = fetchImage(1042);
                menuFont = loadFrames(1032);
                footerFont = loadFrames(1034);
                splashImage = fetchImage(1046);
                panelGlyphs = loadFrames(1031);
                boardGlyphs = loadFrames(1035);
                tileFont = loadFrames(1033);
                preloadSprite(1026);
                preloadSprite(1027);
                setSpriteFlag(1026, true);
                setSpriteFlag(1027, true);
                introSprites = loadFrames(2051);
                preloadSprite(2049);
                setSpriteFlag(2049, true);
                setupScreens();
                break;
            case 4:
                // isLoadingMenus returns true while it still has steps, so this case returns
                // without advancing loadStep until the menu assets are complete.
                if (isLoadingMenus(false)) {
                    return false;
                }
                break;
            case 5:
                rebuildPlayerAvatar();
                break;
            default:
                return true;
        }
        ++loadStep;
        return false;
    }

    public final boolean isLoadingGame(boolean reload) {
        // Returns true while there are steps left and false once all 13 (0..12) have run, the
        // opposite of isLoadingDone; drawIntro divides by 13 for its bar.
        switch (gameLoadStep) {
            case 0:
                // On reload the menu-only images are dropped first so both asset sets are not held
                // at once.
                if (reload) {
                    releaseImages();
                    releaseUnusedSprites();
                    setupScreens();
                }
                // Profile byte 8 at 0 marks no game in progress; the profile is written before
                // loading in that case.
                if (profileData[8] == 0) {
                    writeProfile();
                    break;
                }
                break;
            case 1:
                wheelGlyphs = loadFrames(3101);
                break;
            case 2:
                wedgeGlyphs = loadFrames(3102);
                break;
            case 3:
                hudGlyphs = loadFrames(3100);
                break;
            case 4:
                statsGlyphs = loadFrames(3091);
                valueGlyphs = loadFrames(3090);
                hintGlyphs = loadFrames(3094);
                dimGlyphs = loadFrames(3093);
                break;
            case 5:
                categoryGlyphs = loadFrames(3085);
                break;
            case 6:
                highlightGlyphs = loadFrames(3095);
                highlightGlyphsB = loadFrames(3104);
                scoreGlyphs = loadFrames(3096);
                prizeGlyphs = loadFrames(3092);
                titleGlyphs = loadFrames(3089);
                break;
            case 7:
                letterGlyphs = loadFrames(3088);
                menuGlyphs = loadFrames(3086);
                backdropGlyphs = loadFrames(3103);
                break;
            case 8: {
                // Seat 0 uses the plain portrait frames and seats 1 and 2 rebuild the same frames
                // with their own palettes, so three looks come from one source.
                seatPortraits = new Glyph[3][];
                seatPortraits[0] = loadFrames(3097);
                byte[] palette1 = fetchBytes(3129);
                seatPortraits[1] = fetchFrameSet(3097, palette1);
                byte[] palette2 = fetchBytes(3127);
                seatPortraits[2] = fetchFrameSet(3097, palette2);
                break;
            }
            case 9: {
                seatFaces = new Glyph[3][];
                seatFaces[0] = loadFrames(3098);
                byte[] palette1 = fetchBytes(3132);
                seatFaces[1] = fetchFrameSet(3098, palette1);
                byte[] palette2 = fetchBytes(3130);
                seatFaces[2] = fetchFrameSet(3098, palette2);
                indicatorGlyphs = loadFrames(3099);
                bannerGlyphs = loadFrames(3087);
                break;
            }
            case 10:
                pointerGlyphs = loadFrames(3105);
                break;
            case 11:
                preloadSprite(3075);
                preloadSprite(3076);
                preloadSprite(3072);
                preloadSprite(3078);
                preloadSprite(3079);
                preloadSprite(3082);
                preloadSprite(3074);
                preloadSprite(3084);
                preloadSprite(3073);
                preloadSprite(3077);
                // Sets the starting frames of the board, host and overlay layers that updatePlay
                // later animates; blinkPhase restarts the solving-cursor blink with frame 14.
                selectFrame(8, 1027, 0);
                selectFrame(9, 1027, 2);
                selectFrame(13, 1027, 2);
                selectFrame(14, 1027, 4);
                selectFrame(17, 1027, 14);
                blinkPhase = 0;
                selectFrame(38, 1028, 0);
                selectFrame(40, 3082, 0);
                selectFrame(46, 3082, 1);
                selectFrame(47, 3074, 0);
                selectFrame(52, 1026, 5);
                selectFrame(54, 3077, 0);
                break;
            case 12:
                sound.load(1, 3133, 1, 0);
                sound.load(2, 3134, 1, 0);
                sound.load(3, 3135, 1, 0);
                sound.load(4, 3136, 1, 0);
                sound.load(5, 3137, 1, 0);
                sound.load(6, 3138, 1, 0);
                sound.load(7, 3139, 1, 0);
                sound.load(8, 3140, 1, 0);
                break;
            default:
                return false;
        }
        ++gameLoadStep;
        return true;
    }

    public final void releaseSprites() {
        // Frees the in-game assets and CPU avatars (index 1 onward, seat 0 is kept) and resets
        // gameLoadStep so the next isLoadingGame starts from step 0.
        for (int i = 0; i <= 8; ++i) {
            sound.unload(i);
        }
        wheelGlyphs = null;
        wedgeGlyphs = null;
        hudGlyphs = null;
        statsGlyphs = null;
        valueGlyphs = null;
        hintGlyphs = null;
        seatPortraits = null;
        seatFaces = null;
        indicatorGlyphs = null;
        categoryGlyphs = null;
        highlightGlyphs = null;
        highlightGlyphsB = null;
        scoreGlyphs = null;
        prizeGlyphs = null;
        titleGlyphs = null;
        letterGlyphs = null;
        menuGlyphs = null;
        backdropGlyphs = null;
        bannerGlyphs = null;
        pointerGlyphs = null;
        dimGlyphs = null;
        for (int i = 1; i < slotCount; ++i) {
            seatAvatars[i] = null;
        }
        for (int i = 0; i <= 8; ++i) {
            sound.unload(i);
        }
        gameLoadStep = 0;
        gameLoadStep = 0;
    }

    public final boolean isLoadingMenus(boolean reload) {
        // Ten steps (0..9) with the same true-while-loading convention as isLoadingGame;
        // drawOutro's bar divides by 10.
        switch (menuLoadStep) {
            case 0:
                if (reload) {
                    releaseSprites();
                    releaseUnusedSprites();
                    setupScreens();
                }
                break;
            case 1:
                writeProfile();
                break;
            case 2:
                percentImage = fetchImage(2054);
                break;
            case 3:
                break;
            case 4:
                outroSprites = loadFrames(2050);
                break;
            case 5:
                break;
            case 6:
                break;
            case 7:
                preloadSprite(2048);
                selectFrame(37, 2048, 0);
                break;
            case 8:
                sound.load(8, 2055, 1, 0);
                break;
            case 9:
                loadLanguage();
                break;
            default:
                return false;
        }
        ++menuLoadStep;
        return true;
    }

    /**
     * Drops the menu images and resets menuLoadStep so the menu assets reload from the start next
     * time.
     */
    public final void releaseImages() {
        percentImage = null;
        outroSprites = null;
        menuBackground = null;
        menuFrame = null;
        menuIcons = null;
        menuArrows = null;
        menuLoadStep = 0;
        sound.unload(8);
    }

    public final int getSlotCount() {
        return 15;
    }

    @Override
    public final void resetGame() {
        // 214 bytes: 34 header bytes plus 3 seats × 15 ints × 4 bytes, the layout used by
        // saveState and loadState.
        savedGame = new byte[214];
    }

    @Override
    public final boolean canAct() {
        // Acting is allowed on screens up to 12 and on 22, 23, 25, 28 and 29.
        if (screenId2 > 12 && screenId2 != 22 && screenId2 != 23 && screenId2 != 28 && screenId2 != 29 && screenId2 != 25) {
            return false;
        }
        return true;
    }

    @Override
    public final boolean handleInput(boolean previous, boolean next, boolean increase, boolean decrease) {
        // Outside timed screens the up and down keys move the cursor to the previous or next cell
        // that has flag 2.
        if (!timedScreen) {
            if (previous) {
                cursorIndex = prevCellWith(cursorIndex, 2);
            } else if (next) {
                cursorIndex = nextCellWith(cursorIndex, 2);
            }
        }
        // On the settings screen (25), the cursor cell's kind byte (second of its four objectData
        // bytes) names the setting; left and right adjust it by one and restart the matching arrow
        // animation.
        if (screenId2 == 25) {
            byte kind = objectData[cursorIndex * 4 + 1];
            updateSlots();
            if (decrease) {
                selectFrame(6, 1026, 7);
                adjustSetting(kind, -1);
            } else if (increase) {
                selectFrame(5, 1026, 6);
                adjustSetting(kind, 1);
            }
            advanceAnimation(5, frameDelta);
            advanceAnimation(6, frameDelta);
        }
        return false;
    }

    @Override
    public final void refreshCell() {
        // Maps the activated menu cell to a screen: text cells are word-wrapped to 356 first, the
        // stats and round cells build their lines, and unknown types fall back to screen 12.
        switch (cellType) {
            case 1:
            case 2:
                textLines2 = wrapText(firstSlot, lastSlot, 356);
                setScreenId(22);
                return;
            case 3:
                setScreenId(28);
                return;
            case 4:
                textLines2 = wrapText(firstSlot, lastSlot, 356);
                setScreenId(29);
                return;
            case 5:
                setScreenId(22);
                buildMenuStats();
                return;
            case 6:
                setScreenId(22);
                buildMenuRound();
                return;
            case 7:
                resetAllSlots();
                setScreenId(25);
                // Refreshes the continue entry when a saved game exists.
                if (continueAvailable) {
                    updateContinueCell();
                    return;
                }
                return;
            case 8:
                setState(4);
                return;
            case 9:
                urlPending = false;
                setScreenId(24);
                return;
            default:
                break;
        }
        setScreenId(12);
    }

    public final void setScreenId(int screen) {
        // Each screen gets its own frames on the arrow layers 5 and 6 and highlight layer 52; the
        // settings screen also runs the arrows 500 ms ahead so they start in their settled pose.
        switch (screen) {
            case 25:
                selectFrame(52, 1026, 4);
                selectFrame(5, 1026, 6);
                advanceAnimation(5, 500);
                selectFrame(6, 1026, 7);
                advanceAnimation(6, 500);
                break;
            case 28:
                selectFrame(5, 1026, 8);
                selectFrame(6, 1026, 9);
                selectFrame(52, 1026, 5);
                break;
            default:
                selectFrame(52, 1026, 10);
                selectFrame(5, 1026, 8);
                selectFrame(6, 1026, 9);
        }
        screenId2 = screen;
    }

    @Override
    public final boolean canAdvance() {
        // Only screens 12, 25 and 28 let the menu advance.
        if (screenId2 != 12 && screenId2 != 25 && screenId2 != 28) {
            return false;
        }
        return true;
    }

    @Override
    public final void startDialog() {
        // Saves idleTimer while the dialog is open; returnToTitle restores it so time spent in the
        // dialog does not count against the solve timer.
        pausedClock = idleTimer;
        setScreenId(28);
    }

    @Override
    public final void returnToTitle() {
        idleTimer = pausedClock;
        closeDialog();
    }

    @Override
    public final void refreshView() {
        setScreenId(12);
    }

    @Override
    public final void drawIntro(Graphics g) {
        paintBoard(g);
        // The load bar uses gameLoadStep out of 13.
        drawProgress(g, 3, 64, 90, gameLoadStep, 13);
        setGlyphs(menuFont);
        drawString(g, getStringAt(currentCell), centerX, centerY, textAnchor);
    }

    @Override
    public final void drawOutro(Graphics g) {
        g.setColor(0xBED3DF);
        // Uses the fully open panel height (last wheelOffsets entry) behind the menu loading bar.
        int halfHeight = wheelOffsets[wheelOffsets.length - 1];
        g.fillRect(22, 80 - halfHeight, 85, (halfHeight << 1) + 1);
        drawSprite(g, panelGlyphs, 36, 64, 80, 0);
        setGlyphs(menuFont);
        drawString(g, getStringAt(1), 64, 80 - getTextHeight(), textAnchor);
        drawProgress(g, 3, 64, 80 + getTextHeight(), menuLoadStep, 10);
    }

    public final void drawProgress(Graphics g, int frame, int x, int y, int value, int max) {
        drawSprite(g, gaugeGlyphs, frame, x, y, 0);
        Glyph gauge = gaugeGlyphs[1];
        // Number of whole bar segments for value out of max across 60 pixels; for value 6, max 13
        // and a 4-pixel segment: 60 * 6 = 360, 360 / 13 = 27, 27 / 4 = 6 segments.
        int count = 60 * value / max / gauge.width;
        // Segments start 29 pixels left of the frame's x, and the end cap is drawn after the last
        // one.
        x -= 29;
        for (int i = 0; i < count; ++i) {
            gauge.draw(g, x, y, 0);
            x += gauge.width;
        }
        gaugeGlyphs[2].draw(g, x, y, 0);
    }

    @Override
    public final void drawMenuScreen(Graphics g, boolean full) {
        // Screens 0..25 are full mode screens; 26..30 share the wheel panel, with 28 adding menu
        // cells and 29 text.
        if (screenId2 < 0) {
            return;
        }
        if (screenId2 >= 0 && screenId2 <= 25) {
            paintMode(g);
            return;
        }
        if (screenId2 >= 26 && screenId2 <= 30) {
            paintWheel(g);
            if (screenId2 == 28) {
                drawCells(g);
                return;
            }
            if (screenId2 == 29) {
                drawText(g);
            }
        }
    }

    public final void drawCell(Graphics g, int y, int stringId, int kind, int index) {
        String label = getStringAt(stringId);
        // kind 1 items show the sound on/off state
        if (kind == 1) {
            if (screenId2 == 28) {
                label = label + (sound.isEnabled() ? getStringAt(41) : getStringAt(42));
            } else {
                label = label + (sound.isEnabled() ? getStringAt(43) : getStringAt(44));
            }
        }
        // Labels are centred in the current column; when the cell is selected, a highlight and two
        // arrows are placed at the label's ends.
        int centerXPos = columnX + (columnWidth >> 1);
        if (index == cursorIndex) {
            // Settings cells (type 7) get a shadow on the highlight, swapped arrow frames and
            // spaced letters; both switches are reset after drawing so other text is unaffected.
            if (cellType == 7) {
                shadowEnabled = true;
            }
            drawSprite(g, panelGlyphs, 52, centerXPos, y, 0);
            shadowEnabled = false;
            int half = stringWidth(label) >> 1;
            int left = centerXPos - half;
            int right = centerXPos + half;
            if (cellType == 7) {
                drawSprite(g, panelGlyphs, 5, left, y, 0);
                drawSprite(g, panelGlyphs, 6, right, y, 0);
            } else {
                drawSprite(g, panelGlyphs, 6, left, y, 0);
                drawSprite(g, panelGlyphs, 5, right, y, 0);
            }
        }
        if (cellType == 7) {
            letterSpacing = 2;
        }
        drawString(g, label, centerXPos, y, textAnchor);
        letterSpacing = 0;
    }

    public final void paintBoard(Graphics g) {
        g.setColor(0xBED3DF);
        g.fillRect(8, 43, 112, 99);
        drawSprite(g, introSprites, 31, 0, 0, 0);
    }

    public final void paintMode(Graphics g) {
        // The gradient and image are painted only on a full redraw; the rest is redrawn each
        // frame.
        if (redrawFlag) {
            drawGradientRect(g, 0, 0, 128, 160, 7827, 0);
            g.drawImage(percentImage, 64, 4, textAnchor);
        }
        paintBoard(g);
        setGlyphs(menuFont);
        drawString(g, getStringAt(currentCell), centerX, centerY, textAnchor);
        switch (screenId2) {
            case 12:
                drawCells(g);
                return;
            case 22:
                drawText(g);
                return;
            case 24:
                String status;
                // Shows a waiting string until a download percentage is known, then the percentage
                // and a bar out of 100.
                if (GameScreen.downloadProgress <= 0) {
                    status = getStringAt(77);
                    drawString(g, status, 64, 75, textAnchor);
                } else {
                    status = "Loading " + GameScreen.downloadProgress + "%";
                    drawString(g, status, 64, 75, textAnchor);

                    try {
                        g.drawImage(Image.createImage("/Percent.png"), 101, 77, textAnchor);
                    } catch (IOException ioe) {
                        System.out.println("Cannot Load Percent Image");
                    }
                }
                drawProgress(g, 3, 64, 90, GameScreen.downloadProgress, 100);
                // Marks that the download screen has been painted.
                urlPending = true;
                break;
            case 25:
                drawString(g, getStringAt(currentCell), centerX, centerY, textAnchor);
                // The settings screen draws a blue box with the player avatar at its bottom.
                g.setColor(0x20AEFF);
                g.fillRect(72, 55, 47, 52);
                drawSeatSprite(g, 0, 94, 107);
                drawSprite(g, outroSprites, 37, 4, 0, 0);
                drawCells(g);
                return;
            default:
                break;
        }
    }

    public final void paintWheel(Graphics g) {
        g.setColor(0xBED3DF);
        // The panel grows one wheelOffsets step every 30 ms, capped at the last step; screen 27
        // plays the steps in reverse to close it and 28 or above shows it fully open. For example
        // stateTimer 90 gives step 3, a half height of 6 and a 13-pixel rectangle.
        int tick = stateTimer / 30;
        int last = wheelOffsets.length - 1;
        int step = Math.min(tick, last);
        if (screenId2 >= 28) {
            step = last;
        } else if (screenId2 == 27) {
            step = last - step;
        }
        if (step >= 0) {
            int half = wheelOffsets[step];
            g.fillRect(22, 80 - half, 85, (half << 1) + 1);
        }
        drawSprite(g, panelGlyphs, 36, 64, 80, 0);
    }

    @Override
    public final void toggleSound() {
        sound.setEnabled(!sound.isEnabled());
    }

    @Override
    public final void updatePlay() {
        // Order matters: host, flash and callout timers run before the state logic so prompts set
        // this frame start from a fresh timer.
        updateTimers();
        updateSlots();
        // Layer 25 only asks for a repaint (bit 0x20) when its visible frame changes, not on every
        // tick.
        if (hasLayer(4)) {
            int before = getCurrentFrame(25);
            advanceAnimation(25, frameDelta);
            if (before != getCurrentFrame(25)) {
                repaintFlags |= 0x20;
            }
        }
        updateFlash();
        updateCallout();
        advanceAnimation(14, frameDelta);
        // When the first board blink finishes, the second one starts; outside state 19 extraTurn
        // is cleared here, and pendingSwap then runs until its own animation ends.
        if (extraTurn) {
            boolean blinkDone = !advanceAnimation(15, frameDelta);
            if (blinkDone) {
                selectFrame(15, 1027, 8);
                selectFrame(16, 1027, 9);
                pendingSwap = true;
                if (playState != 19) {
                    extraTurn = false;
                }
            }
            repaintFlags |= 0x80;
        }
        if (pendingSwap) {
            boolean swapDone = !advanceAnimation(16, frameDelta);
            if (swapDone && !extraTurn) {
                pendingSwap = false;
                selectFrame(14, 1027, 4);
            }
            repaintFlags |= 0x80;
        }
        if (activeSeat >= 0) {
            advanceAnimation(48, frameDelta);
        }
        switch (playState) {
            case 0: {
                // Opening sweep: each time the column animation ends, the board advances one
                // column. Column emptySlot goes from covered to frame 2, the three columns behind
                // it step to frames 3, 4 and hidden-letter-with-repaint, so a column finishes
                // three steps after it starts.
                boolean stepDone = !advanceAnimation(10, frameDelta);
                advanceAnimation(11, frameDelta);
                advanceAnimation(12, frameDelta);
                if (stepDone) {
                    selectFrame(10, 1027, 5);
                    selectFrame(11, 1027, 6);
                    selectFrame(12, 1027, 7);
                    // The bounds keep each lagging column inside 0..13; the sweep runs 17 steps so
                    // the last column reaches state 21 before moving on to returnScreen.
                    if (emptySlot < 14) {
                        replaceCellState(emptySlot, (byte) 1, (byte) 2);
                    }
                    if (emptySlot > 0 && emptySlot < 15) {
                        replaceCellState(emptySlot - 1, (byte) 2, (byte) 3);
                    }
                    if (emptySlot > 1 && emptySlot < 16) {
                        replaceCellState(emptySlot - 2, (byte) 3, (byte) 4);
                    }
                    if (emptySlot > 2) {
                        replaceCellState(emptySlot - 3, (byte) 4, (byte) 21);
                    }
                    stateTimer = 0;
                    ++emptySlot;
                    if (emptySlot > 16) {
                        setPlayState(returnScreen);
                        return;
                    }
                }
                break;
            }
            case 1: {
                updateActionMenu();
                break;
            }
            case 2:
            case 22: {
                stateTimer -= frameDelta;
                // On release (or when a CPU's delay runs out) the meter sets the launch speed: (20
                // + spinLevel / 5) << 8, so level 50 gives 30 << 8 = 7680, about 30 degrees per
                // tick.
                if (wasLeftSoftKeyPressed(true) || isCpuTurn && stateTimer < 0) {
                    spinSpeed = 20 + spinLevel / 5 << 8;
                    if (playState == 2) {
                        setPlayState(8);
                    } else {
                        setPlayState(23);
                    }
                    resetInput();
                    break;
                }
                spinTick += frameDelta;
                // Meter step grows with the level and the whole 15 ms slices elapsed; spinTick
                // keeps the leftover slice. For spinTick 32 at level 40: (100 + 120) * 2 / 100 =
                // 4.
                int step = (100 + 3 * spinLevel) * (spinTick / 15) / 100;
                if (goingUp) {
                    spinLevel += step;
                    if (spinLevel >= 100) {
                        goingUp = false;
                        spinLevel = 100;
                    }
                } else {
                    spinLevel -= step;
                    if (spinLevel <= 0) {
                        goingUp = true;
                        spinLevel = 0;
                    }
                }
                spinTick %= 15;
                break;
            }
            case 3: {
                confirmLetter(true);
                break;
            }
            case 4: {
                confirmLetter(false);
                break;
            }
            case 5: {
                stateTimer += frameDelta;
                if (stateTimer > 1500 || wasLeftSoftKeyPressed(true)) {
                    revealLetter();
                }
                break;
            }
            case 6: {
                if (wasLeftSoftKeyPressed(true)) {
                    resetRound();
                    advanceTurn();
                    break;
                }
                stateTimer += frameDelta;
                if (stateTimer > 800) {
                    stateTimer = 0;
                    // Every 800 ms one matched cell is lit (6 to 7) with a sound; when none remain
                    // the flipping state takes over.
                    if (pickFromLetters((byte) 6, (byte) 7, true) < 0) {
                        setPlayState(7);
                        break;
                    }
                    playSound(2);
                }
                break;
            }
            case 7: {
                if (wasLeftSoftKeyPressed(true)) {
                    resetRound();
                    advanceTurn();
                    break;
                }
                // Each lit cell is turned to shown when its flip animation ends, then the next lit
                // cell starts; lastPick starts at -1 so the first cell starts at once. With
                // nothing left the turn continues through advanceTurn.
                boolean pickDone = !advanceAnimation(13, frameDelta);
                if (pickDone || lastPick < 0) {
                    selectFrame(13, 1027, 2);
                    if (lastPick >= 0) {
                        // 25 is shown (9) with the repaint bit, and the cell's word gains one
                        // shown cell.
                        cellStates[lastPick] = 25;
                        markSlotUsed(letterGroup[lastPick]);
                    }
                    lastPick = pickFromLetters((byte) 7, (byte) 8, true);
                    if (lastPick < 0) {
                        advanceTurn();
                    }
                }
                break;
            }
            case 8: {
                stateTimer -= frameDelta;
                if (stateTimer < 0) {
                    setPlayState(9);
                }
                break;
            }
            case 9:
            case 10:
            case 23: {
                spinTimer += frameDelta;
                // Skipping sets spinTimer to 20000 so the loop below runs the whole remaining spin
                // in this one frame; in multi-seat rounds it also switches to the contestant view
                // (10).
                if (wasLeftSoftKeyPressed(false)) {
                    spinTimer = 20000;
                    sound.stop(0);
                    if (!isSolo() && playState != 10) {
                        setPlayState(10);
                    }
                }
                if (playState == 9) {
                    stateTimer += frameDelta;
                    if (stateTimer < 850) {
                        repaintFlags |= 0x40;
                    }
                }
                // Each 50 ms tick moves the wheel by the whole degrees in speed plus carried
                // fraction, keeps the fraction and slows by 10 per degree moved. From 7680 with no
                // fraction: 30 degrees, fraction 0, speed 7380; the loop stops once speed is 64 or
                // less.
                while (spinTimer >= 50 && spinSpeed > 64) {
                    spinTimer -= 50;
                    int stepDeg = spinSpeed + spinRemainder >> 8;
                    wheelAngle += stepDeg;
                    if (wheelAngle >= 360) {
                        wheelAngle -= 360;
                    }
                    spinRemainder = (spinSpeed + spinRemainder) % 256;
                    spinSpeed -= 10 * stepDeg;
                }
                // After the wheel stops it waits 1000 ms before reading the wedge under the
                // pointer.
                if (spinSpeed <= 64) {
                    stateTimer += frameDelta;
                    spinSpeed = 0;
                    if (stateTimer > 1000) {
                        setHostPose(6);
                        resetInput();
                        // The bonus spin (23) does not pay a wedge; it goes straight to the
                        // envelope animation.
                        if (playState == 23) {
                            setHostPose(6);
                            resetInput();
                            setPlayState(24);
                            break;
                        }
                        flagRepaint();
                        selectedWedge = wedgeIndex(turnSeat);
                        currentValue = wedgeValue(turnSeat);
                        addPrizeAmount(currentValue);
                        // A -1 wedge wipes the seat's round money, keeps only the token bit 1 and
                        // passes the turn; -2 passes the turn without the wipe; any other value
                        // goes on to the consonant pick.
                        if (currentValue == -1) {
                            playSound(1);
                            slotStates[turnSeat][11] = 0;
                            slotStates[turnSeat][13] &= 1;
                            passTurn(true);
                            pendingRepaintFlags |= 0x100;
                            activeSeat = turnSeat;
                            selectFrame(48, 3079, 6 + turnSeat);
                            setPrompt(new StringBuffer().append(seatName(turnSeat)).append(getStringAt(143)).toString());
                        } else if (currentValue == -2) {
                            passTurn(true);
                            pendingRepaintFlags |= 0x100;
                            activeSeat = turnSeat;
                            selectFrame(48, 3079, 9 + turnSeat);
                            setPrompt(new StringBuffer().append(seatName(turnSeat)).append(getStringAt(142)).toString());
                        } else {
                            resetAllSlots();
                            setPlayState(4);
                        }
                    }
                }
                // While still slowing in state 9, the view switches to the contestant view once
                // speed falls below 6 << 8.
                if (spinSpeed >> 8 >= 6 || playState != 9) break;
                setPlayState(10);
                break;
            }
            case 11: {
                if (isCpuTurn) {
                    stateTimer += frameDelta;
                    if (stateTimer > 1500) {
                        setPlayState(1);
                    }
                    break;
                }
                // Accepting a free spin token drops the token field by one, clearing bit 1 since
                // this state is only offered when that bit is set; declining passes the turn with
                // no loss. The CPU's token is taken when the state is entered.
                if (wasLeftSoftKeyPressed(true)) {
                    slotStates[turnSeat][13]--;
                    setPlayState(1);
                } else if (wasRightSoftKeyPressed()) {
                    hideMessagePanel();
                    passTurn(false);
                }
                resetInput();
                break;
            }
            case 12: {
                if (isCpuTurn) {
                    stateTimer += frameDelta;
                    if (stateTimer > 1500) {
                        setPlayState(1);
                    }
                    break;
                }
                // Accepting sets the bankrupt flag and starts solving; endRound adds prizeAmount
                // to the payout when that flag is set.
                if (wasLeftSoftKeyPressed(true)) {
                    bankrupt = true;
                    setPlayState(17);
                } else if (wasRightSoftKeyPressed()) {
                    setPlayState(1);
                }
                resetInput();
                break;
            }
            case 13: {
                stateTimer += frameDelta;
                if (stateTimer > 1500 || wasLeftSoftKeyPressed(true)) {
                    // A lost turn with a free spin token offers it first; otherwise play moves to
                    // the next seat.
                    if (freeSpinOffered) {
                        setPlayState(11);
                    } else {
                        turnSeat = wrapIndex(turnSeat + 1, slotCount);
                        setPlayState(1);
                    }
                }
                break;
            }
            case 14: {
                if (isCpuTurn) {
                    stateTimer += frameDelta;
                    if (stateTimer >= 1500) {
                        // Taking the money pays 1000 per matched letter; flipping the mystery
                        // wedge gambles for the result in state 15 or 16.
                        if (cpuWantsLetterBuy(turnSeat)) {
                            addScore(turnSeat, 1000 * letterMatches);
                            setPlayState(1);
                        } else {
                            flipMysteryWedge();
                        }
                    }
                    break;
                }
                if (wasLeftSoftKeyPressed(true)) {
                    flipMysteryWedge();
                } else if (wasRightSoftKeyPressed()) {
                    addScore(turnSeat, 1000 * letterMatches);
                    setPlayState(1);
                }
                resetInput();
                break;
            }
            case 15: {
                stateTimer += frameDelta;
                if (wasLeftSoftKeyPressed(true) || stateTimer > 2000) {
                    // Adds 4, setting token bit 4; endRound consumes it for an extra 10000.
                    slotStates[turnSeat][13] += 4;
                    setPlayState(1);
                }
                break;
            }
            case 16: {
                stateTimer += frameDelta;
                if (stateTimer > 2000) {
                    turnSeat = wrapIndex(turnSeat + 1, slotCount);
                    // In a single-seat game with no lives left the game ends instead of
                    // continuing.
                    if (livesLeft <= 0 && slotCount == 1) {
                        endGame();
                        break;
                    }
                    setPlayState(1);
                }
                break;
            }
            case 17:
            case 18:
            case 29: {
                // A CPU waits 1500 ms, then reveals the puzzle cell by cell in state 38; a key
                // press skips straight to the result.
                if (isCpuTurn) {
                    stateTimer += frameDelta;
                    if (wasLeftSoftKeyPressed(true)) {
                        endRound();
                    } else if (stateTimer >= 1500) {
                        setPlayState(38);
                    }
                    break;
                }
                idleTimer += frameDelta;
                // The human has 60 seconds to solve, counted in idleTimer; at the limit the
                // attempt fails as timed out.
                if (idleTimer > 60000) {
                    endPuzzle(true);
                }
                // The solving cursor alternates frames 14 and 13 each time its animation ends.
                if (!advanceAnimation(17, frameDelta)) {
                    if (blinkPhase == 0) {
                        selectFrame(17, 1027, 14);
                    } else {
                        selectFrame(17, 1027, 13);
                    }
                    blinkPhase = 1 - blinkPhase;
                }
                updateAnswer();
                break;
            }
            case 19: {
                if (wasLeftSoftKeyPressed(true)) {
                    // In mode 3 a round closed by failure leaves the game; otherwise the next
                    // round is set up.
                    if (mode == 3 && !roundOpen) {
                        leaveGame(false, false);
                        break;
                    }
                    ++roundNumber;
                    setupRound();
                }
                break;
            }
            case 20: {
                // Toss-up timing: stateTimer counts down from 1000; crossing 500 starts the lit
                // cell turning, below 500 the flip animates, and below 0 a new random hidden
                // letter is lit.
                boolean justStarted = stateTimer > 500 && stateTimer - frameDelta <= 500;
                stateTimer -= frameDelta;
                boolean nearEnd = stateTimer <= 500;
                boolean timeUp = stateTimer < 0 && hiddenLetters > 0;
                int hiddenToSkip = -1;
                int pickedCell = -1;
                boolean pickDone = false;
                if (justStarted) {
                    selectFrame(13, 1027, 2);
                } else if (nearEnd) {
                    pickDone = !advanceAnimation(13, frameDelta);
                }
                if (timeUp) {
                    if (mode == 3) {
                        // In mode 3 the prize shrinks with the share of letters revealed. With 10
                        // of 20 hidden in round 0: 50 percent, floor 20, 50 * 30 / 80 = 18, times
                        // 100 gives 1800; at or below the floor the round is lost.
                        int pct = 100 * hiddenLetters / totalLetters;
                        int floorPct = 20 + roundNumber * 5;
                        prizeAmount = 50 * (pct - floorPct) / (100 - floorPct) * 100;
                        if (prizeAmount <= 0) {
                            roundOpen = false;
                            playSound(7);
                            setPlayState(19);
                            showMessageById(110);
                            revealPuzzle();
                            break;
                        }
                    }
                    // hiddenToSkip picks which hidden-letter cell to light: it drops at each
                    // state-5 cell and the first cell where it goes negative is chosen, so a roll
                    // of 0 picks the first hidden letter.
                    hiddenToSkip = randomInt(hiddenLetters);
                }
                boolean pending = false;
                for (int slot = 0; slot < 52; ++slot) {
                    if (cellStates[slot] == 7) {
                        if (justStarted) {
                            cellStates[slot] = 8;
                        }
                        pending = true;
                    }
                    if (cellStates[slot] == 8) {
                        if (nearEnd && pickDone) {
                            --hiddenLetters;
                            cellStates[slot] = 25;
                            markSlotUsed(letterGroup[slot]);
                        } else {
                            pending = true;
                        }
                    }
                    if (cellStates[slot] == 5) {
                        --hiddenToSkip;
                    }
                    if (hiddenToSkip < 0 && pickedCell < 0) {
                        pickedCell = slot;
                    }
                }
                if (timeUp) {
                    if (pickedCell >= 0) {
                        pending = true;
                        playSound(2);
                        cellStates[pickedCell] = 7;
                    }
                    stateTimer = 1000;
                }
                // The human can buzz in once per round (seat field 14); a letter still turning is
                // counted as revealed so the hidden count matches the board after resetRound.
                if (wasLeftSoftKeyPressed(true) && slotStates[bestSeat][14] != 0) {
                    slotStates[bestSeat][14] = 0;
                    turnSeat = bestSeat;
                    isCpuTurn = false;
                    resetRound();
                    hiddenLetters -= pending ? 1 : 0;
                    setPlayState(18);
                    break;
                }
                // Outside mode 3 the CPUs may buzz in on each frame.
                if (mode == 3) break;
                cpuBuzzIn();
                break;
            }
            case 21:
            case 32:
            case 33: {
                if (wasLeftSoftKeyPressed(true)) {
                    // State 21 leaves as not finished; 32 and 33 leave as finished.
                    leaveGame(false, playState == 21 ? false : true);
                }
                break;
            }
            case 24: {
                stateTimer += frameDelta;
                if (wasLeftSoftKeyPressed(true)) {
                    startBonusRound();
                } else if (stateTimer >= 1000) {
                    setPlayState(25);
                }
                break;
            }
            case 25: {
                stateTimer += frameDelta;
                if (stateTimer >= 1000 || wasLeftSoftKeyPressed(true)) {
                    startBonusRound();
                }
                break;
            }
            case 26: {
                if (wasLeftSoftKeyPressed(true)) {
                    resetRound();
                    setPlayState(returnScreen);
                    break;
                }
                stateTimer += frameDelta;
                idleTimer += frameDelta;
                if (stateTimer > 800) {
                    stateTimer = 0;
                    if (pickFromLetters((byte) 6, (byte) 7, true) < 0) {
                        setPlayState(27);
                        break;
                    }
                    playSound(2);
                }
                break;
            }
            case 27: {
                if (wasLeftSoftKeyPressed(true)) {
                    resetRound();
                    setPlayState(returnScreen);
                    break;
                }
                boolean pickDone = !advanceAnimation(13, frameDelta);
                if (pickDone || lastPick < 0) {
                    selectFrame(13, 1027, 2);
                    if (lastPick >= 0) {
                        cellStates[lastPick] = 25;
                        markSlotUsed(letterGroup[lastPick]);
                    }
                    lastPick = pickFromLetters((byte) 7, (byte) 8, true);
                    if (lastPick < 0) {
                        // With letters still hidden after the given letters are shown, play goes
                        // to returnScreen; with none hidden the bonus is won outright.
                        if (hiddenLetters > 0) {
                            setPlayState(returnScreen);
                        } else {
                            showPrize();
                        }
                    }
                }
                break;
            }
            case 28: {
                bonusBlink += frameDelta;
                if (bonusBlink > 600) {
                    bonusBlink = 0;
                }
                idleTimer += frameDelta;
                // The last bonusPicks slot is for the vowel; consonants are allowed until
                // bonusPickCount reaches it and vowels only after. With four slots: three
                // consonants then one vowel, and the wild card token adds a fifth slot and a
                // fourth consonant.
                int last = bonusPicks.length - 1;
                boolean consonantsOpen = bonusPickCount < last;
                updateLetterCursor(!consonantsOpen, consonantsOpen);
                if (wasLeftSoftKeyPressed(true)) {
                    selectGuess(pickerCursor);
                    boolean vowel;
                    // A vowel pick fills the last slot and starts revealing the chosen letters,
                    // returning to the solve state 29 afterwards.
                    if (vowel = isVowel(pickerCursor)) {
                        bonusPicks[last] = pickerCursor;
                        setPlayState(26);
                        showMessageById(153);
                        returnScreen = 29;
                    } else {
                        bonusPicks[bonusPickCount] = pickerCursor;
                        ++bonusPickCount;
                        if (bonusPickCount >= last) {
                            // With all consonant slots filled, the picker switches to vowels and
                            // the layer flags show the vowel row.
                            consonantsOpen = !consonantsOpen;
                            layerFlags = 550952;
                        }
                    }
                    selectFirstLetter(!consonantsOpen, consonantsOpen);
                    break;
                }
                break;
            }
            case 30: {
                stateTimer += frameDelta;
                if (stateTimer >= 1000) {
                    setPlayState(31);
                }
                if (wasLeftSoftKeyPressed(false)) {
                    leaveGame(false, true);
                }
                break;
            }
            case 31: {
                stateTimer += frameDelta;
                if (wasLeftSoftKeyPressed(false)) {
                    leaveGame(false, true);
                }
                break;
            }
            case 34: {
                stateTimer += frameDelta;
                if (wasLeftSoftKeyPressed(true) || stateTimer > 3000) {
                    setPlayState(0);
                }
                break;
            }
            case 35: {
                stateTimer += frameDelta;
                if (stateTimer > 2500) {
                    setPlayState(36);
                }
                if (wasLeftSoftKeyPressed(true)) {
                    findPrize();
                }
                break;
            }
            case 36: {
                stateTimer += frameDelta;
                if (wasLeftSoftKeyPressed(true) || stateTimer > 1500) {
                    findPrize();
                }
                break;
            }
            case 37: {
                if (wasLeftSoftKeyPressed(true)) {
                    setPlayState(returnScreen);
                }
                break;
            }
            case 38: {
                if (wasLeftSoftKeyPressed(true)) {
                    endRound();
                    break;
                }
                stateTimer += frameDelta;
                if (stateTimer > 350) {
                    stateTimer = 0;
                    boolean none = true;
                    // Every 350 ms the first hidden letter is shown; when none is left the round
                    // ends.
                    for (int slot = 0; slot < 52; ++slot) {
                        if (cellStates[slot] != 5) continue;
                        cellStates[slot] = 25;
                        none = false;
                        break;
                    }
                    if (none) {
                        endRound();
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    public final void updateTimers() {
        // When the host animation ends, pose 2 settles into pose 6 and pose 1 into pose 0.
        if (!advanceAnimation(19, frameDelta)) {
            if (hostPose == 2) {
                setHostPose(6);
            }
            if (hostPose == 1) {
                setHostPose(0);
            }
        }
    }

    public final void setHostPose(int pose) {
        // Pose changes request a host repaint (bit 0x200); poses 4 and 7 share a frame, and pose 7
        // also makes drawHost show the power meter.
        repaintFlags |= 0x200;
        switch (pose) {
            case 0:
                selectFrame(19, 3076, 2);
                break;
            case 1:
                selectFrame(19, 3076, 6);
                break;
            case 2:
                selectFrame(19, 3076, 4);
                break;
            case 3:
                selectFrame(19, 3076, 0);
                break;
            case 4:
            case 7:
                selectFrame(19, 3076, 3);
                break;
            case 5:
                selectFrame(19, 3076, 1);
                break;
            case 6:
                selectFrame(19, 3076, 5);
                break;
            default:
                break;
        }
        hostPose = pose;
    }

    public final void updateFlash() {
        // Closing: the panel slides from 23 down to 0 over 300 ms, then stops moving.
        if (!flashOn) {
            if (flashFading) {
                flashTimer += frameDelta;
                if (flashTimer >= 300) {
                    panelSlide = 0;
                    flashFading = false;
                    return;
                }
                // For flashTimer 150: 23 - 23 * 150 / 300 = 12 pixels still shown.
                panelSlide = 23 - 23 * flashTimer / 300;
                return;
            }
        } else {
            // Opening: the panel slides up to 23 pixels over 300 ms, then flashTimer restarts for
            // the typed-out text.
            if (!flashFading) {
                flashTimer += frameDelta;
                if (flashTimer >= 300) {
                    flashOn = true;
                    flashFading = true;
                    flashTimer = 0;
                    panelSlide = 23;
                    return;
                }
                panelSlide = 23 * flashTimer / 300;
                return;
            }
            // Once open, flashTimer keeps counting up to 500, the duration drawMessageBar uses to
            // type out the message.
            flashTimer = Math.min(500, flashTimer + frameDelta);
        }
    }

    public final void hideMessagePanel() {
        // Clearing flashOn while flashFading stays true makes updateFlash run the closing slide.
        if (!flashOn) {
            return;
        }
        flashTimer = 0;
        flashOn = false;
        flashActive = false;
    }

    public final void showMessageById(int id) {
        setPrompt(getStringAt(id));
    }

    public final void setPrompt(String text) {
        // The text restarts from its first character only when the panel was closed; a panel still
        // sliding in restarts its opening.
        if (!flashOn) {
            flashTimer = 0;
        }
        flashOn = true;
        if (panelSlide < 23) {
            flashFading = false;
        }
        flashActive = false;
        // Bonus-letter screens (layer 16384) keep the prompt bar shown.
        if (hasLayer(16384)) {
            flashActive = true;
        }
        message = text;
    }

    public final void showCallout(String text) {
        // Starts the opening animation on the turn seat's callout; the letter drawn is taken from
        // guessLetter at paint time.
        calloutPhase = 0;
        calloutSeat = turnSeat;
        selectFrame(50, 3084, 0);
    }

    public final void hideCallout() {
        // Only an opening or shown callout is closed; one already closing or hidden is left alone.
        if (calloutPhase != 3 && calloutPhase != 2) {
            calloutPhase = 2;
            selectFrame(50, 3084, 2);
            return;
        }
    }

    public final void updateCallout() {
        if (calloutPhase == 0) {
            if (!advanceAnimation(50, frameDelta)) {
                calloutPhase = 1;
                return;
            }
        } else if (calloutPhase == 2 && !advanceAnimation(50, frameDelta)) {
            calloutPhase = 3;
        }
    }

    public final void stepLetter(int step, boolean allowVowels, boolean allowConsonants) {
        // Walks the 26 letters in the step direction with wrap-around, up to 25 letters past the
        // cursor, and stops at the first uncalled letter of an allowed kind. From 'Z' stepping 1,
        // 26 wraps to 0; from 'A' stepping -1, -1 becomes 25.
        int start = pickerCursor + step;
        for (int i = 0; i < 25; i++) {
            int letter;
            if ((letter = start + step * i) < 0) {
                letter += 26;
            } else {
                letter %= 26;
            }
            boolean vowel = isVowel(letter);
            if (letterCounts[letter] >= 0 && (allowVowels && vowel || allowConsonants && !vowel)) {
                pickerCursor = letter;
                return;
            }
        }
    }

    public final void moveLetterCursor(int direction, boolean allowVowels, boolean allowConsonants) {
        keyRepeatTimer = 0;
        // A kind is only offered if letters of that kind are still hidden.
        boolean vowels = allowVowels & vowelsLeft > 0;
        boolean consonants = allowConsonants & consonantsLeft > 0;
        if (direction == 3) {
            stepLetter(1, vowels, consonants);
            return;
        }
        if (direction == 1) {
            stepLetter(-1, vowels, consonants);
            return;
        }
        int low;
        int high;
        int target;
        // The picker is two rows of 13 (0..12 and 13..25); up and down jump 13 and then look for
        // the nearest selectable letter in the target row, trying right then left at each
        // distance. From 15 going up the search starts at 2.
        if (direction == 0) {
            low = 0;
            high = 12;
            target = pickerCursor - 13;
        } else {
            low = 13;
            high = 25;
            target = pickerCursor + 13;
        }
        if (target >= low && target <= high) {
            for (int i = 0; i < 12; i++) {
                int right = target + i;
                boolean rightVowel = isVowel(right);
                if (right >= low && right <= high && letterCounts[right] >= 0 && (vowels && rightVowel || consonants && !rightVowel)) {
                    pickerCursor = right;
                    return;
                }
                int left = target - i;
                boolean leftVowel = isVowel(left);
                if (left >= low && left <= high && letterCounts[left] >= 0 && (vowels && leftVowel || consonants && !leftVowel)) {
                    pickerCursor = left;
                    return;
                }
            }
            return;
        }
    }

    public final void updateLetterCursor(boolean allowVowels, boolean allowConsonants) {
        int previous = pickerCursor;
        keyRepeatTimer += frameDelta;
        // Holding a key repeats it after 300 ms; moveLetterCursor resets the timer on each move.
        boolean repeat = keyRepeatTimer > 300;
        if (isKeyPressed((byte) 2, repeat)) {
            moveLetterCursor(1, allowVowels, allowConsonants);
        } else if (isKeyPressed((byte) 5, repeat)) {
            moveLetterCursor(3, allowVowels, allowConsonants);
        } else if (isKeyPressed((byte) 6, repeat)) {
            moveLetterCursor(2, allowVowels, allowConsonants);
        } else if (isKeyPressed((byte) 1, repeat)) {
            moveLetterCursor(0, allowVowels, allowConsonants);
        }
        if (previous != pickerCursor) {
            // Cursor pixel position: column times 10 plus 4, row 0 at y 129 and row 1 at y 138;
            // letter 15 gives x 24, y 138.
            letterCursorX = 4 + pickerCursor % 13 * 10;
            letterCursorY = pickerCursor <= 12 ? 129 : 138;
            return;
        }
    }

    public final void updateActionMenu() {
        // A human's menu waits until the panel is fully open; a CPU decides after 500 ms.
        if (panelSlide < 23 && !isCpuTurn) {
            return;
        }
        int previous = pickerCursor;
        boolean forward = true;
        if (isCpuTurn) {
            stateTimer += frameDelta;
        } else {
            if (isKeyPressed((byte) 2, false)) {
                pickerCursor--;
                forward = false;
            } else if (isKeyPressed((byte) 5, false)) {
                pickerCursor++;
            }
            selectAction(pickerCursor, previous, forward, false);
            for (int i = 0; i < 4; i++) {
                advanceAnimation(21 + i, frameDelta);
            }
        }
        if (wasLeftSoftKeyPressed(true) || isCpuTurn && stateTimer > 500) {
            if (isCpuTurn) {
                // The CPU picks its letter inside decideCpuAction, before spinning, and reveals it
                // when the consonant state hands straight on to state 5.
                pickerCursor = decideCpuAction();
            }
            if (pickerCursor == 0) {
                setPlayState(2);
                return;
            }
            // Buying a vowel costs 250 at once, before the letter is known.
            if (pickerCursor == 2) {
                addScore(turnSeat, -250);
                setPlayState(3);
                return;
            }
            if (pickerCursor == 1) {
                setPlayState(17);
                return;
            }
            // Reusing the last spin value spends token bit 2 (available only when set) and marks
            // the pick with -999 so revealLetter pays lastSpinValue.
            if (pickerCursor == 3) {
                slotStates[turnSeat][13] -= 2;
                selectedWedge = -999;
                currentValue = lastSpinValue;
                setPlayState(4);
            }
        }
    }

    public final void revealLetter() {
        boolean vowel = isVowel(guessLetter);
        // Removes the called letter's weight from every budget it belongs to, so later CPU
        // weighted rolls stay within the weights of letters still uncalled.
        budgetA -= letterValues[guessLetter];
        char letter = (char) (65 + guessLetter);
        if (!vowel) {
            budgetB -= letterValues[guessLetter];
        }
        budgetC -= letterWeightIfIn(guessLetter, slotSetA);
        budgetD -= letterWeightIfIn(guessLetter, slotSetB);
        letterMatches = letterCounts[guessLetter];
        // A found consonant remembers its wedge value for action 3; finding the last vowel or
        // consonant sets lettersExhausted for the notice at the next turn.
        if (letterMatches > 0) {
            if (!vowel) {
                lastSpinValue = currentValue;
            }
            if (vowel) {
                vowelsLeft--;
                vowelsCalled++;
                if (vowelsLeft == 0) {
                    lettersExhausted = 1;
                }
            } else {
                consonantsLeft--;
                consonantsCalled++;
                if (consonantsLeft == 0) {
                    lettersExhausted = 2;
                }
            }
            selectGuess(guessLetter);
            setPlayState(6);
            // One match and several matches use different prompt strings; several also set the
            // seat's type to 14.
            if (letterMatches == 1) {
                setPrompt(getStringAt(149) + letter + getStringAt(150));
            } else {
                setSlotType(turnSeat, (short) 14);
                setPrompt(getStringAt(146) + letterMatches + getStringAt(147) + letter + getStringAt(148));
            }
            // Money is paid as matches times value only for ordinary wedges; mystery, free spin
            // and wild card wedges still on the wheel pay through advanceTurn's follow-up states,
            // and a vowel (selectedWedge -1) pays nothing.
            if (selectedWedge >= 0 && (wedgeValues[selectedWedge] != -4 || !mysteryOnWheel) && (selectedWedge != freeSpinWedge || !freeSpinOnWheel)
                    && (selectedWedge != wildCardWedge || !wildCardOnWheel)) {
                addScore(turnSeat, letterMatches * currentValue);
                return;
            }
            if (selectedWedge == -999) {
                selectedWedge = -1;
                addScore(turnSeat, letterMatches * currentValue);
                return;
            }
        } else {
            // A miss marks the letter used so it cannot be called again, and the turn passes.
            letterCounts[guessLetter] = -1;
            playSound(7);
            setPrompt(getStringAt(144) + letter + getStringAt(145));
            passTurn(true);
        }
    }

    public final void addScore(int seat, int amount) {
        repaintFlags |= 0x100;
        slotStates[seat][11] += amount;
    }

    public final void confirmLetter(boolean vowels) {
        updateLetterCursor(vowels, !vowels);
        if (wasLeftSoftKeyPressed(true)) {
            // Removes the letter picker's 2048 bit; states 3 and 4 set layer flags that include
            // it.
            layerFlags -= 2048;
            resetInput();
            guessLetter = pickerCursor;
            setPlayState(5);
        }
    }

    public final void updateAnswer() {
        if (isCpuTurn) {
            stateTimer -= frameDelta;
            if (stateTimer < 0) {
                endRound();
            }
            return;
        }
        updateLetterCursor(true, true);
        // Key 8 types the cursor letter into the current empty cell; the left soft key either
        // gives up (while label 12 is shown) or erases the last typed letter.
        if (!isKeyJustPressed((byte) 8)) {
            if (wasLeftSoftKeyPressed(false)) {
                if (leftLabelId == 12) {
                    endPuzzle(true);
                    return;
                }
                boolean erased = false;
                boolean more = false;
                // Erasing turns the typed cell back into an open slot with repaint, repaints the
                // old cursor cell, and searches from cell 0 so the cursor lands on the first open
                // slot. If no other typed letter remains, the label returns to 12.
                for (int i = emptySlot - 1; i >= 0; i--) {
                    if (cellStates[i] == 10) {
                        if (!erased) {
                            cellStates[i] = 21;
                            cellStates[emptySlot] = 21;
                            emptySlot = 0;
                            findNextEmpty();
                            erased = true;
                        } else {
                            more = true;
                        }
                    }
                }
                if (!more) {
                    setHints(12, 8);
                }
            }
            return;
        }
        // 26 is a typed letter with the repaint bit; when no open cell remains (emptySlot 100) the
        // answer is checked.
        cellStates[emptySlot] = 26;
        guessChars[emptySlot] = (char) (65 + pickerCursor);
        findNextEmpty();
        if (emptySlot >= 52) {
            endRound();
            return;
        }
        setHints(7, 8);
    }

    public final void updateActionButtons() {
        for (int i = 0; i < 4; i++) {
            int frame = 21 + i;
            if (pickerCursor == i) {
                // Each button has two frames, even for normal and odd for selected; the hint text
                // follows the selected action.
                selectFrame(frame, 3072, 0 + 2 * i + 1);
            } else {
                selectFrame(frame, 3072, 0 + 2 * i);
            }
        }
        setHints(115 + pickerCursor, 8);
    }

    public final void selectAction(int target, int previous, boolean forward, boolean force) {
        // Clamps to 0..3, then moves in the key direction to the nearest available action and
        // falls back to the old one if none is found; button frames only change when the choice
        // changes or force is set.
        pickerCursor = Math.min(3, Math.max(0, target));
        boolean[] available = availableActions();
        if (!available[pickerCursor]) {
            if (forward) {
                for (int i = pickerCursor + 1; i < available.length; i++) {
                    if (available[i]) {
                        pickerCursor = i;
                        break;
                    }
                }
            } else {
                for (int i = pickerCursor - 1; i >= 0; i--) {
                    if (available[i]) {
                        pickerCursor = i;
                        break;
                    }
                }
            }
            if (!available[pickerCursor]) {
                pickerCursor = previous;
            }
        }
        if (force || pickerCursor != previous) {
            updateActionButtons();
        }
    }

    public final void selectFirstLetter(boolean allowVowels, boolean allowConsonants) {
        boolean vowels = allowVowels & vowelsLeft > 0;
        boolean consonants = allowConsonants & consonantsLeft > 0;
        // Places the cursor on the first uncalled letter of an allowed kind in alphabet order.
        for (int i = 0; i < 26; i++) {
            boolean vowel = isVowel(i);
            if (letterCounts[i] >= 0 && (vowels && vowel || consonants && !vowel)) {
                pickerCursor = i;
                letterCursorX = 4 + pickerCursor % 13 * 10;
                letterCursorY = pickerCursor <= 12 ? 129 : 138;
                return;
            }
        }
    }

    public final void replaceCellState(int column, byte from, byte to) {
        for (int row = 0; row < 4; row++) {
            int cell = 0;
            // Maps board column 0..13 to one cell in each row: rows 1 and 2 use 12 + column and 26
            // + column, and rows 0 and 3, two cells shorter, use column - 1 and 39 + column and
            // skip columns 0 and 13. Column 5 touches cells 4, 17, 31 and 44.
            if (row != 0 && row != 3) {
                if (row == 1 || row == 2) {
                    cell = row * 14 + column - 2;
                }
            } else {
                // the top and bottom rows are two cells shorter
                if (column == 0 || column == 13) {
                    continue;
                }
                cell = row / 3 * 40 + column - 1;
            }
            if (cellStates[cell] == from) {
                cellStates[cell] = to;
                // A cell uncovered as a hidden letter that is not A..Z is punctuation and is shown
                // straight away.
                if ((to & ~0x10) == 5 && (puzzleChars[cell] < 'A' || puzzleChars[cell] > 'Z')) {
                    cellStates[cell] = 25;
                }
            }
        }
    }

    public final boolean[] availableActions() {
        boolean[] actions = new boolean[4];
        // Action order: 0 spin needs a hidden consonant, 1 solve is always open, 2 vowel needs a
        // hidden vowel and 250 money, 3 reuse needs a hidden consonant, a positive last value and
        // token bit 2.
        actions[0] = consonantsLeft > 0;
        actions[1] = true;
        actions[2] = vowelsLeft > 0 && slotStates[turnSeat][11] >= 250;
        actions[3] = consonantsLeft > 0 && lastSpinValue > 0 && (slotStates[turnSeat][13] & 2) != 0;
        return actions;
    }

    public final void findPrize() {
        // Landing on the free spin or wild card wedge gives token bit 1 or 2 and takes the item
        // off the wheel.
        if (selectedWedge == freeSpinWedge && freeSpinOnWheel) {
            freeSpinOnWheel = false;
            slotStates[turnSeat][13] |= 1;
        } else if (selectedWedge == wildCardWedge && wildCardOnWheel) {
            wildCardOnWheel = false;
            slotStates[turnSeat][13] |= 2;
        }
        setPlayState(returnScreen);
    }

    public final void startBonusRound() {
        // Starts the reveal of the letters given for the bonus; returnScreen is set after
        // setPlayState because setPlayState clears state timers on entry.
        setPlayState(26);
        showMessageById(152);
        panelSlide = 23;
        flashFading = true;
        returnScreen = 28;
        flagRepaint();
    }

    public final void setPlayState(int state) {
        // Seat 0 is the human, so any other turn seat is played by the CPU.
        isCpuTurn = turnSeat > 0;
        emptySlot = 0;
        pickerCursor = 0;
        stateTimer = 0;
        idleTimer = 0;
        pendingRepaintFlags = 12;
        // Leaving the round intro (34) in a normal round closes its title panel.
        if (playState == 34 && !isSolo()) {
            hideMessagePanel();
        }
        switch (state) {
            case 0:
                // Board opening sweep: resets the sweep frames and blinks the board.
                playSound(3);
                resetAllSlots();
                selectFrame(10, 1027, 5);
                selectFrame(11, 1027, 6);
                selectFrame(12, 1027, 7);
                setHostPose(2);
                selectFrame(15, 1027, 8);
                selectFrame(16, 1027, 9);
                selectFrame(14, 1027, 10);
                extraTurn = true;
                setHints(-1, 8);
                layerFlags = 9;
                if (isSolo()) {
                    pendingRepaintFlags = 1;
                    layerFlags = 8200;
                }
                break;
            case 1:
                resetAllSlots();
                hideCallout();
                activeSeat = -1;
                // Before a normal turn, the exhausted-letters notice is shown once and the turn
                // resumes through returnScreen 1; with no letters left to call the round ends.
                if (lettersExhausted > 0 && hiddenLetters > 0) {
                    returnScreen = 1;
                    setPlayState(37);
                    return;
                }
                if (consonantsLeft == 0 && vowelsLeft == 0) {
                    endRound();
                    return;
                }
                activeSeat = -1;
                selectedWedge = -1;
                currentValue = -1;
                freeSpinOffered = false;
                resetAllSlots();
                highlightCurrentSeat();
                if (isCpuTurn) {
                    layerFlags = 9;
                    setHints(-1, 8);
                    break;
                }
                setPrompt("");
                layerFlags = 137;
                setHints(2, 8);
                selectAction(0, 1, true, true);
                break;
            case 2:
                if (isCpuTurn) {
                    // A CPU spins with a random level 0..99 through the same launch formula as the
                    // meter.
                    spinSpeed = 20 + randomInt(100) / 5 << 8;
                    setPlayState(8);
                    return;
                }
                hideMessagePanel();
                setHostPose(7);
                spinTick = 0;
                spinLevel = 0;
                setHints(115, 8);
                layerFlags = 9;
                break;
            case 3:
                // CPUs skip the pickers and reveal the letter chosen in decideCpuAction.
                if (isCpuTurn) {
                    setPlayState(5);
                    return;
                }
                setPrompt("");
                setHints(2, 8);
                selectFirstLetter(true, false);
                layerFlags = 2089;
                break;
            case 4:
                if (isCpuTurn) {
                    setPlayState(5);
                    return;
                }
                setPrompt("");
                setHints(2, 8);
                selectFirstLetter(false, true);
                layerFlags = 2073;
                break;
            case 5:
                hideMessagePanel();
                layerFlags = 131081;
                showCallout("" + guessLetter);
                setHints(114, 8);
                break;
            case 6:
                layerFlags = 131081;
                setHints(114, 8);
                break;
            case 7:
                hideCallout();
                lastPick = -1;
                break;
            case 8:
                setHints(-1, 8);
                pendingRepaintFlags |= 0x10;
                setAllSlots();
                setSlotType(turnSeat, (short) 8);
                stateTimer = 500;
                break;
            case 9:
                pendingRepaintFlags |= 0x10;
                hideMessagePanel();
                setHints(114, 8);
                spinTimer = 0;
                layerFlags = 9;
                break;
            case 10:
                flagRepaint();
                resetAllSlots();
                pendingRepaintFlags |= 0x12;
                selectFrame(25, 3078, 0);
                setHostPose(5);
                layerFlags = 14;
                break;
            case 11:
                layerFlags = 1033;
                if (isCpuTurn) {
                    slotStates[turnSeat][13]--;
                    setHints(-1, 8);
                    setPrompt(seatName(turnSeat) + getStringAt(104));
                } else {
                    setHints(4, 5);
                    showMessageById(98);
                }
                pendingRepaintFlags |= 2;
                break;
            case 12:
                // With nothing hidden the prize prompt ends the round as solved with the bankrupt
                // flag set.
                if (hiddenLetters == 0) {
                    bankrupt = true;
                    endRound();
                    return;
                }
                if (lettersExhausted > 0) {
                    returnScreen = 12;
                    setPlayState(37);
                    return;
                }
                layerFlags = 66569;
                if (isCpuTurn) {
                    // A CPU decides right away whether to solve for the prize.
                    if (cpuWantsToSolve(turnSeat, countKnownGroups(turnSeat))) {
                        bankrupt = true;
                        setPlayState(17);
                        return;
                    }
                    setHints(114, 8);
                    setPrompt(seatName(turnSeat) + getStringAt(139));
                } else {
                    setHints(4, 5);
                    showMessageById(105);
                }
                pendingRepaintFlags |= 2;
                break;
            case 13:
                layerFlags = 9;
                setHints(114, 8);
                break;
            case 14:
                pendingRepaintFlags = 1;
                layerFlags = 66569;
                if (isCpuTurn) {
                    setHints(114, 8);
                    if (cpuWantsLetterBuy(turnSeat)) {
                        setPrompt(seatName(turnSeat) + getStringAt(103));
                    } else {
                        setPrompt(seatName(turnSeat) + getStringAt(102));
                    }
                } else {
                    setHints(4, 5);
                    showMessageById(99);
                }
                pendingRepaintFlags |= 2;
                break;
            case 15:
                setPrompt(seatName(turnSeat) + getStringAt(96));
                setHints(114, 8);
                pendingRepaintFlags |= 2;
                break;
            case 16:
                playSound(1);
                slotStates[turnSeat][11] = 0;
                slotStates[turnSeat][13] &= 1;
                pendingRepaintFlags |= 0x100;
                activeSeat = turnSeat;
                selectFrame(48, 3079, 6 + turnSeat);
                setPrompt(seatName(turnSeat) + getStringAt(97));
                setHints(114, 8);
                pendingRepaintFlags |= 2;
                // Single-seat games in mode 0 lose a life here, floored at zero.
                if (slotCount == 1 && mode == 0) {
                    livesLeft--;
                }
                if (livesLeft < 0) {
                    livesLeft = 0;
                }
                break;
            case 17:
            case 18:
                if (isCpuTurn) {
                    setHints(114, 8);
                    setPrompt(seatName(turnSeat) + getStringAt(133));
                    layerFlags = 1033;
                    break;
                }
                setPrompt("");
                highlightCurrentSeat();
                stateTimer = 1500;
                // Solving starts on the first selectable letter and the first open cell; with
                // nothing hidden the round ends.
                selectFirstLetter(true, true);
                setHints(12, 8);
                layerFlags = 2103369;
                flashActive = true;
                if (hiddenLetters <= 0) {
                    endRound();
                    return;
                }
                findNextEmpty();
                break;
            case 19:
                selectFrame(15, 1027, 8);
                selectFrame(16, 1027, 9);
                if (mode == 3 && !roundOpen) {
                    setHints(9, -1);
                } else {
                    setHints(9, 8);
                }
                layerFlags = 9;
                repaintFlags |= 0x100;
                hideCallout();
                setPrompt(seatName(turnSeat) + getStringAt(135));
                extraTurn = true;
                break;
            case 20:
                layerFlags = 9;
                if (mode == 3) {
                    prizeAmount = 5000;
                }
                resetAllSlots();
                resetSeatFrames();
                returnScreen = 20;
                if (slotStates[0][14] != 0) {
                    setHints(116, 8);
                    break;
                }
                setHints(-1, 8);
                break;
            case 21:
            case 32:
                resetAllSlots();
                layerFlags = 1033;
                if (state == 21) {
                    showMessageById(106);
                } else {
                    showMessageById(158);
                }
                setHints(9, -1);
                break;
            case 22:
                showMessageById(151);
                setHostPose(7);
                // In the bonus round outside mode 3, the letters of slotSetA from index 1 are
                // revealed before the spin.
                if (roundNumber == 5 && mode != 3) {
                    for (int i = 1; i < slotSetA.length; i++) {
                        selectGuess(slotSetA[i]);
                    }
                }
                setHints(115, 8);
                layerFlags = 8200;
                break;
            case 23:
                setHostPose(6);
                pendingRepaintFlags |= 0x12;
                hideMessagePanel();
                setHints(114, 8);
                layerFlags = 262154;
                spinTimer = 0;
                break;
            case 24:
                layerFlags |= 0x80000;
                pendingRepaintFlags |= 0x10;
                break;
            case 26:
                layerFlags = 548872;
                setHints(114, 8);
                break;
            case 27:
                lastPick = -1;
                break;
            case 28:
                layerFlags = 550936;
                setHints(2, 8);
                selectFirstLetter(false, true);
                break;
            case 29:
                bonusBlink = 0;
                setPrompt("");
                flashActive = true;
                setHints(12, 8);
                selectFirstLetter(true, true);
                layerFlags = 2633800;
                if (hiddenLetters <= 0) {
                    endRound();
                    return;
                }
                findNextEmpty();
                break;
            case 30:
            case 31:
                setHints(9, -1);
                layerFlags = 533512;
                pendingRepaintFlags |= 2;
                break;
            case 33:
                layerFlags = 533512;
                // Shows the final total (seat 0 field 12) between two strings.
                setPrompt(getStringAt(112) + slotStates[0][12] + getStringAt(113));
                setHints(9, -1);
                break;
            case 34:
                pendingRepaintFlags = 1;
                if (isSolo()) {
                    showMessageById(157);
                    panelSlide = 23;
                    flashFading = true;
                    setHints(9, 8);
                } else {
                    setPrompt(roundTitle);
                    panelSlide = 23;
                    flashFading = true;
                    setHints(9, 8);
                }
                setAllSlots();
                resetSeatFrames();
                if (roundNumber > 0) {
                    setHostPose(1);
                }
                layerFlags = 32777;
                if (isSolo()) {
                    layerFlags = 40968;
                }
                // Clears the 24 seat timers at the start of each round.
                for (int i = 0; i < 24; i++) {
                    seatTimers[i] = 0;
                }
                break;
            case 35:
                layerFlags = 65545;
                setHints(114, 8);
                pendingRepaintFlags |= 2;
                break;
            case 36:
                pendingRepaintFlags |= 2;
                break;
            case 37:
                if (lettersExhausted == 1) {
                    playSound(6);
                    showMessageById(161);
                } else {
                    showMessageById(162);
                }
                setHints(9, -1);
                layerFlags = 1033;
                lettersExhausted = 0;
                break;
            default:
                break;
        }
        playState = state;
    }

    public final boolean isVowel(int letter) {
        // True for indices 0, 4, 8, 14 and 20, the vowels A, E, I, O and U.
        if (letter != 0 && letter != 4 && letter != 8 && letter != 14 && letter != 20) {
            return false;
        }
        return true;
    }

    public final void readPuzzle() {
        byte[] data;
        if (useBuiltInPuzzles) {
            data = builtInPuzzles;
        } else {
            data = downloadedPuzzles;
        }
        category = "";
        int categoryIndex = 0;
        boolean inText = false;
        int cell = -1;
        int skip = 0;
        // An offset outside the data restarts reading from the first puzzle.
        if (puzzleOffset < 0 || puzzleOffset >= data.length) {
            puzzleOffset = 0;
        }
        int pos;
        // Mode 2 reads from the separate daily record at bonusPuzzleOffset.
        if (mode == 2) {
            pos = bonusPuzzleOffset;
            data = dailyPuzzle;
        } else {
            pos = puzzleOffset;
        }
        currentPuzzleOffset = pos;
        try {
            while (true) {
                int value;
                // Bytes are read unsigned; 195 bytes are dropped and higher values get 64 added,
                // which turns two-byte UTF-8 letters in the U+00C0..U+00FF range into their single
                // char.
                if ((value = data[pos]) < 0) {
                    value += 256;
                }
                if (value == 195) {
                    pos++;
                    continue;
                }
                char ch;
                if (value > 127 && value != 195) {
                    ch = (char) (value + 64);
                } else {
                    ch = (char) value;
                }
                // Each puzzle line ends with a newline; the offset after it is stored back so the
                // next call reads the following line.
                if (ch == '\n') {
                    pos++;
                    break;
                }
                // Digits before ';' build a category number looked up in textLines; text after it
                // fills the board cells.
                if (ch == ';') {
                    category = (String) textLines.elementAt(categoryIndex);
                    categoryIndex = 0;
                    inText = true;
                } else if (inText) {
                    if (ch != ' ' && cell < 52) {
                        // a hex digit stands for that many blank cells
                        int blanks = 0;
                        if (ch >= '0' && ch <= '9') {
                            blanks = ch - 48;
                        } else if (ch >= 'a' && ch <= 'f') {
                            blanks = 10 + ch - 97;
                        }
                        if (blanks > 0) {
                            for (int i = 0; i < blanks; i++) {
                                if (cell >= 0 && cell < 52) {
                                    puzzleChars[cell] = '\0';
                                }
                                if (skip > 0) {
                                    skip--;
                                } else {
                                    cell++;
                                }
                            }
                        } else {
                            puzzleChars[cell] = ch;
                            if (skip > 0) {
                                skip--;
                            } else {
                                cell++;
                            }
                        }
                    } else {
                        // A space at cell 13 steps back to 12, and a space at cell 40 sets skip so
                        // the next placement does not advance the cell.
                        if (cell == 13) {
                            cell--;
                        }
                        if (cell == 40) {
                            skip = 1;
                        }
                    }
                } else {
                    byte digit;
                    if ((digit = (byte) ch) > 47 && digit < 58) {
                        categoryIndex = categoryIndex * 10 + digit - 48;
                    }
                }
                pos++;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (mode == 2) {
            bonusPuzzleOffset = pos;
            return;
        }
        puzzleOffset = pos;
    }

    public final void buildGroups(boolean markRevealed) {
        boolean inWord = false;
        groupCount = 0;
        groupWrong = new byte[boardCols];
        groupSize = new byte[boardCols];
        letterGroup = new byte[52];
        // Words are runs of non-empty cells; each empty cell after a word closes it, so groupCount
        // ends as the number of words closed by an empty cell.
        for (int i = 0; i < boardCols; i++) {
            groupWrong[i] = 0;
            groupSize[i] = 0;
        }
        guessChars = new char[puzzleChars.length];
        for (int i = 0; i < cellStates.length; i++) {
            guessChars[i] = '\0';
            char plain;
            if ((plain = stripAccent(puzzleChars[i])) == '\0') {
                letterGroup[i] = -1;
                if (inWord) {
                    groupCount++;
                }
                inWord = false;
            } else {
                inWord = true;
                letterGroup[i] = (byte) groupCount;
                groupSize[groupCount]++;
                // Punctuation and already shown cells count towards groupWrong, the shown part of
                // the word used for CPU recognition.
                if (plain < 'A' || plain > 'Z' || cellStates[i] == 9) {
                    groupWrong[groupCount]++;
                }
            }
        }
        if (markRevealed) {
            for (int i = 0; i < cellStates.length; i++) {
                if (cellStates[i] == 9) {
                    markSlotUsed(letterGroup[i]);
                }
            }
        }
    }

    public final void setupPuzzle() {
        readPuzzle();
        guessChars = new char[puzzleChars.length];
        for (int i = 0; i < 26; i++) {
            letterCounts[i] = 0;
        }
        totalLetters = 0;
        hiddenLetters = 0;
        // Counts each letter's occurrences for letterCounts; empty cells get state 0 and every
        // other cell starts covered.
        for (int i = 0; i < cellStates.length; i++) {
            int code;
            if ((code = puzzleChars[i]) == 0) {
                cellStates[i] = 0;
            } else {
                cellStates[i] = 1;
                if (code >= 65 && code <= 90) {
                    totalLetters++;
                    code -= 65;
                    cellStates[i] = 1;
                    letterCounts[code]++;
                }
            }
        }
        hiddenLetters = totalLetters;
        buildGroups(false);
        vowelsLeft = 0;
        consonantsLeft = 0;
        // vowelsLeft and consonantsLeft count distinct letters present, not cells.
        for (int i = 0; i < 26; i++) {
            if (letterCounts[i] > 0) {
                if (isVowel(i)) {
                    vowelsLeft++;
                } else {
                    consonantsLeft++;
                }
            }
        }
    }

    public final void revealPuzzle() {
        for (int i = 0; i < 52; i++) {
            if (cellStates[i] != 0) {
                cellStates[i] = 9;
            }
        }
    }

    public final void resetRound() {
        hideCallout();
        // Finishes any reveal still running: matched, lit and turning cells are all shown at once.
        pickFromLetters((byte) 6, (byte) 9, false);
        pickFromLetters((byte) 7, (byte) 9, false);
        pickFromLetters((byte) 8, (byte) 9, false);
    }

    public final void selectGuess(int letter) {
        byte count;
        // Marks every occurrence of the letter as matched and takes them off the hidden count; the
        // letter is marked used even if it was absent.
        if ((count = letterCounts[letter]) > 0) {
            hiddenLetters -= count;
            for (int i = 0; i < 52; i++) {
                if (stripAccent(puzzleChars[i]) == letter + 65) {
                    cellStates[i] = 6;
                }
            }
        }
        letterCounts[letter] = -1;
    }

    public final int pickFromLetters(byte from, byte to, boolean firstOnly) {
        for (int i = 0; i < 52; i++) {
            if (cellStates[i] == from) {
                // Target 9 is turned into 25 (shown with repaint), and the cell's word is counted
                // as having one more shown cell.
                if (to == 9) {
                    markSlotUsed(letterGroup[i]);
                    to += 16;
                }
                cellStates[i] = to;
                if (firstOnly) {
                    return i;
                }
            }
        }
        return -1;
    }

    public final void advanceTurn() {
        // After a consonant, special wedges lead to their follow-up: a token award, the prize
        // prompt for -3, or the mystery choice for -4; otherwise and after vowels the next action
        // menu opens.
        if (!isVowel(guessLetter)) {
            if (selectedWedge == freeSpinWedge && freeSpinOnWheel) {
                returnScreen = 1;
                setPlayState(35);
                setPrompt(seatName(turnSeat) + getStringAt(100));
                return;
            }
            if (selectedWedge == wildCardWedge && wildCardOnWheel) {
                returnScreen = 1;
                setPlayState(35);
                setPrompt(seatName(turnSeat) + getStringAt(101));
                return;
            }
            if (selectedWedge >= 0 && wedgeValues[selectedWedge] == -3) {
                setPlayState(12);
                return;
            }
            if (selectedWedge >= 0 && wedgeValues[selectedWedge] == -4 && mysteryOnWheel) {
                setPlayState(14);
                return;
            }
            setPlayState(1);
            return;
        }
        setPlayState(1);
    }

    public final void endPuzzle(boolean timedOut) {
        flagRepaint();
        // Clears the typed guess and returns those cells to open slots.
        clearGuessCells(true);
        if (!isSolo()) {
            setSlotType(turnSeat, (short) 15);
        }
        playSound(7);
        // Mode 3 closes the round and reveals the answer; the bonus round reveals on timeout or
        // lets the player retry from the first open cell.
        if (mode == 3) {
            roundOpen = false;
            setPlayState(19);
            showMessageById(110);
            revealPuzzle();
            return;
        }
        if (isSolo()) {
            if (timedOut) {
                revealPuzzle();
                setPlayState(33);
                return;
            }
            emptySlot = 0;
            findNextEmpty();
            return;
        }
        // In a toss-up the human loses the buzz-in and the letters keep appearing for the CPUs.
        if (isTossUpRound()) {
            slotStates[0][14] = 0;
            setPlayState(20);
            hideMessagePanel();
            stateTimer = 2000;
            return;
        }
        passTurn(true);
        if (!timedOut) {
            showMessageById(141);
            return;
        }
        hideMessagePanel();
    }

    public final void clearGuessCells(boolean wrong) {
        for (int i = 0; i < puzzleChars.length; i++) {
            if (cellStates[i] == 10 || cellStates[i] == 5 || cellStates[i] == 26 || cellStates[i] == 21) {
                if (wrong) {
                    cellStates[i] = 21;
                    guessChars[i] = '\0';
                } else {
                    cellStates[i] = 25;
                }
            }
        }
    }

    public final void showPrize() {
        playSound(8);
        setPlayState(30);
        // Adds the bonus amount to the human's total and records it as this round's score.
        slotStates[0][12] += bonusAmount;
        setPrompt(getStringAt(107) + formatThousands(bonusAmount) + getStringAt(108) + formatThousands(slotStates[0][12]) + getStringAt(109));
        roundScores[roundNumber] = bonusAmount;
    }

    public final void endRound() {
        flagRepaint();
        boolean wrong = false;
        // Only the human's typed letters are checked; accents are not considered, and the first
        // mismatch fails the attempt.
        if (!isCpuTurn) {
            for (int i = 0; i < puzzleChars.length; i++) {
                cellStates[i] &= ~0x10;
                if (cellStates[i] == 10 && puzzleChars[i] != guessChars[i]) {
                    wrong = true;
                    break;
                }
            }
        }
        clearGuessCells(wrong);
        if (wrong) {
            endPuzzle(false);
            return;
        }
        if (!isCpuTurn) {
            roundScores[roundNumber] = slotStates[0][11];
        }
        if (playState == 29) {
            showPrize();
            return;
        }
        setAllSlots();
        setSlotType(turnSeat, (short) 13);
        int payout;
        // Payout: mode 3 pays prizeAmount; round 0 pays 1000 and round 1 pays 2000 (and gives that
        // seat the next start) unless in mode 1; later rounds pay round money plus prizeAmount
        // when the bankrupt flag is set, plus 10000 for token bit 4, with a floor of 1000 (a round
        // money of 650 pays 1000).
        if (mode == 3) {
            slotStates[turnSeat][12] += prizeAmount;
            payout = prizeAmount;
            slotStates[turnSeat][11] = payout;
        } else if (roundNumber == 0 && mode != 1) {
            slotStates[turnSeat][12] += 1000;
            payout = 1000;
        } else if (roundNumber == 1 && mode != 1) {
            slotStates[turnSeat][12] += 2000;
            payout = 2000;
            nextStarter = turnSeat;
        } else {
            int total = slotStates[turnSeat][11];
            if (bankrupt) {
                total += prizeAmount;
            }
            if ((slotStates[turnSeat][13] & 4) != 0) {
                slotStates[turnSeat][13] -= 4;
                total += 10000;
            }
            payout = Math.max(total, 1000);
            slotStates[turnSeat][11] = payout;
            slotStates[turnSeat][12] += payout;
        }
        if (!isCpuTurn) {
            roundScores[roundNumber] = payout;
        }
        playSound(8);
        setPlayState(19);
    }

    public final int wedgeIndex(int seat) {
        int angle;
        // The pointer for a seat sits 30 degrees per seat from seat 1's, with a 2-degree shift,
        // and each wedge spans 15 degrees from index 18. For wheelAngle 100 and turnSeat 1: 98 /
        // 15 = 6, (18 + 6) % 24 = 0. The seat used is turnSeat.
        if ((angle = wheelAngle + (turnSeat - 1) * -30 - 2) < 0) {
            angle += 360;
        } else if (angle >= 360) {
            angle -= 360;
        }
        return (18 + angle / 15) % 24;
    }

    public final int wedgeValue(int seat) {
        short value;
        // Prize (-3) and mystery (-4) wedges pay 500 and 1000 per letter; other markers are
        // returned as they are.
        if ((value = wedgeValues[wedgeIndex(seat)]) == -3) {
            return 500;
        }
        if (value == -4) {
            return 1000;
        }
        return value;
    }

    public final void addPrizeAmount(int amount) {
        if (prizeAmount > 0 && amount > 0) {
            prizeAmount += amount;
        }
    }

    public final void endGame() {
        hideCallout();
        // A single-seat loss costs a life; at zero the game ends with the answer shown.
        livesLeft--;
        if (livesLeft < 0) {
            livesLeft = 0;
        }
        if (livesLeft <= 0) {
            flagRepaint();
            setPlayState(21);
            showMessageById(110);
            revealPuzzle();
            return;
        }
        setPlayState(13);
    }

    public final void passTurn(boolean lostTurn) {
        // A free spin is offered only when the turn was lost and the seat holds token bit 1; a
        // single-seat game without one ends the attempt.
        freeSpinOffered = lostTurn && (slotStates[turnSeat][13] & 1) != 0;
        if (lostTurn) {
            setSlotType(turnSeat, (short) 15);
        }
        lastSpinValue = -1;
        if (slotCount == 1 && !freeSpinOffered) {
            endGame();
            return;
        }
        setPlayState(13);
    }

    public final void findNextEmpty() {
        // Searches from emptySlot for the next open cell (5 or 21); 100 means none and callers
        // test it against 52.
        for (int slot = emptySlot; slot < cellStates.length; slot++) {
            if (cellStates[slot] == 5 || cellStates[slot] == 21) {
                emptySlot = slot;
                return;
            }
        }
        emptySlot = 100;
    }

    public final void startPlay() {
        pauseMenuOpen = false;
        roundOpen = true;
        // Copies the player's avatar settings from the profile into seat 0.
        slotStates[0][2] = profileData[0];
        slotStates[0][3] = profileData[1];
        slotStates[0][4] = profileData[3];
        slotStates[0][6] = profileData[2];
        for (int i = 0; i < 6; i++) {
            roundScores[i] = 0;
        }
        flashOn = false;
        flashFading = false;
        flashActive = false;
        panelSlide = 0;
        if (profileData[8] == 0) {
            savedGame = new byte[214];
            // Single-seat games outside mode 3 start at round 2, skipping the toss-ups.
            roundNumber = slotCount <= 1 && mode != 3 ? 2 : 0;
            for (int seat = 0; seat < slotCount; seat++) {
                slotStates[seat][13] = 0;
                slotStates[seat][11] = 0;
                slotStates[seat][12] = 0;
                slotStates[seat][10] = randomInt(31);
                // CPU skill offset, used by applyDifficulty: -20 + 10 × difficulty plus a random
                // 0..3 × (difficulty + 1) - 1. At difficulty 1 it is -10 to -5.
                slotStates[seat][9] = -20 + 10 * difficulty + randomInt(3 * (difficulty + 1));
                if (seat > 0) {
                    seatAvatars[seat] = buildRandomAvatar(seat);
                }
            }
            nextStarter = 0;
            freeSpinOnWheel = true;
            wildCardOnWheel = true;
            bankrupt = false;
            puzzleOffset = nextPuzzleOffset;
            if (puzzleOffset < 0) {
                puzzleOffset = 0;
            }
            puzzlesLeft--;
            nextPuzzleOffset = -1;
            byte[] data = useBuiltInPuzzles ? builtInPuzzles : downloadedPuzzles;
            if (puzzleOffset < 0 || puzzleOffset >= data.length) {
                puzzleOffset = 0;
            }
            // each puzzle entry spans six lines
            int lines = 0;
            int pos = puzzleOffset;
            // Finds the offset after the sixth newline from puzzleOffset to store as the next
            // puzzle; a puzzle ending at the last byte leaves it at -1.
            while (pos < data.length) {
                if ((char) data[pos] != '\n' || ++lines != 6) {
                    pos++;
                    continue;
                }
                if (pos + 1 < data.length) {
                    nextPuzzleOffset = pos + 1;
                }
                break;
            }
            if (mode == 2) {
                writeInt(profileData, 22, savedScore);
            }
            writeInt(profileData, 18, nextPuzzleOffset);
            writeInt(profileData, 10, puzzlesLeft);
            // Moves puzzleOffset past two puzzle lines before the first round.
            if (slotCount < 3 && mode == 0) {
                readPuzzle();
                readPuzzle();
            }
        } else {
            loadState();
            // Rebuilds CPU avatars from the saved seat fields when continuing.
            for (int seat = 1; seat < slotCount; seat++) {
                seatAvatars[seat] = buildAvatar(slotStates[seat][2], slotStates[seat][4], slotStates[seat][3], slotStates[seat][5],
                        slotStates[seat][7], slotStates[seat][6], slotStates[seat][8] == 1);
            }
        }
        setupRound();
        extraTurn = false;
        pendingSwap = false;
        calloutPhase = 3;
        for (int seat = 0; seat < slotCount; seat++) {
            if (seat > 0) {
                selectFrame(0 + seat, slotStates[seat][2] == defaultKind ? 1025 : 1024, slotStates[seat][0]);
            }
        }
        setHostPose(0);
    }

    public final void loadWheelValues() {
        // Rounds 2, 3 and 4 use layouts 0, 1 and 2, round 5 uses layout 3, and toss-ups use layout
        // 0.
        int table = Math.max(0, roundNumber - 2);
        if (isTossUpRound()) {
            table = 0;
        }
        for (int i = 0; i < 24; i++) {
            wedgeValues[i] = slotValueTable[table][i];
            wedgeKinds[i] = slotKindTable[table][i];
        }
    }

    public final boolean isSolo() {
        // Round 5 outside mode 3 is the one-seat bonus round.
        if (mode != 3 && roundNumber == 5) {
            return true;
        }
        return false;
    }

    public final boolean isTossUpRound() {
        // Mode 3 always runs toss-ups; other modes only in rounds 0 and 1 with more than one seat.
        if (mode != 3 && (slotCount <= 1 || roundNumber >= 2)) {
            return false;
        }
        return true;
    }

    public final void setupRound() {
        lettersExhausted = 0;
        resetInput();
        // After six rounds the game ends in state 32.
        if (roundNumber >= 6) {
            setPlayState(32);
            return;
        }
        roundTitle = getStringAt(120);
        if (isSolo()) {
            roundTitle = getStringAt(126) + " " + getStringAt(124);
            // The bonus round is only played if no CPU total beats the human's; otherwise the game
            // is lost.
            if (slotCount > 1) {
                for (int seat = 1; seat < slotCount; seat++) {
                    if (slotStates[seat][12] > slotStates[0][12]) {
                        setPlayState(21);
                        return;
                    }
                }
            }
            if ((slotStates[0][13] & 2) != 0) {
                bonusPicks = new int[5];
            } else {
                bonusPicks = new int[4];
            }
            for (int i = 0; i < bonusPicks.length; i++) {
                bonusPicks[i] = -1;
            }
            bonusPickCount = 0;
            returnScreen = 22;
            int roll;
            // Bonus draw from 0..23: 0..15 gives 25000, 16..18 gives 30000, 19..22 give 30000 to
            // 45000 in steps of 5000, and 23 gives 100000.
            if ((roll = randomInt(24)) < 16) {
                bonusAmount = 25000;
            } else if (roll < 19) {
                bonusAmount = 30000;
            } else if (roll < 23) {
                bonusAmount = 30000 + 5000 * (roll - 19);
            } else {
                bonusAmount = 100000;
            }
        } else if (isTossUpRound()) {
            if (mode == 3) {
                roundTitle = roundTitle + getStringAt(123) + " #" + (roundNumber + 1);
            } else {
                roundTitle = roundTitle + getStringAt(123) + " #" + (roundNumber + 1);
            }
            returnScreen = 20;
        } else {
            int regular;
            if ((regular = roundNumber - 2) == 0) {
                roundTitle = roundTitle + getStringAt(125) + " " + 1;
            } else if (regular == 1) {
                roundTitle = roundTitle + getStringAt(121) + getStringAt(130) + " " + getStringAt(125);
            } else {
                roundTitle = roundTitle + getStringAt(121) + getStringAt(128) + " " + getStringAt(125);
            }
            returnScreen = 1;
        }
        if (slotCount == 1) {
            livesLeft = 5;
        }
        consonantsCalled = 0;
        vowelsCalled = 0;
        lastSpinValue = -1;
        bankrupt = false;
        // Budgets restart at fixed weight sums for the CPU letter rolls.
        budgetA = 423;
        budgetB = 314;
        budgetC = 228;
        budgetD = 121;
        mysteryOnWheel = true;
        for (int seat = 0; seat < slotCount; seat++) {
            slotStates[seat][11] = 0;
            slotStates[seat][14] = 1;
            // Fresh random CPU chances each round: solve base, letter buy, and one per word.
            for (int i = 0; i < 14; i++) {
                cpuLetterChance[seat][i] = (byte) randomInt(100);
            }
            activeSeat = -1;
        }
        if (roundNumber == 5 && mode != 3) {
            turnSeat = 0;
        } else {
            turnSeat = nextStarter;
        }
        roundStarter = nextStarter;
        // The starting seat rotates each round; roundStarter keeps this round's starter for
        // saving.
        nextStarter++;
        if (nextStarter >= slotCount) {
            nextStarter = 0;
        }
        setupPuzzle();
        prizeAmount = -1;
        if (roundNumber == 3) {
            prizeAmount = 5000;
        }
        loadWheelValues();
        if (roundNumber == 4) {
            freeSpinOnWheel = false;
        }
        setPlayState(34);
        saveState();
        saveGame(false, true);
    }

    public final void flipMysteryWedge() {
        if (randomInt(2) == 0) {
            setPlayState(15);
        } else {
            setPlayState(16);
        }
        mysteryOnWheel = false;
        // The mystery wedge becomes an ordinary 500 wedge of kind 6 after its flip.
        wedgeValues[selectedWedge] = 500;
        wedgeKinds[selectedWedge] = 6;
    }

    public final void saveState() {
        // Layout: byte 0 round, 1 starter, 2 mode, 3 seat count, 4 wild card on wheel, 5 free spin
        // on wheel, 6..9 puzzle offset, 10..33 six round scores, then 34..213 three seats × 15
        // ints.
        savedGame[0] = (byte) roundNumber;
        savedGame[2] = (byte) mode;
        savedGame[3] = (byte) slotCount;
        savedGame[4] = (byte) (wildCardOnWheel ? 1 : 0);
        savedGame[5] = (byte) (freeSpinOnWheel ? 1 : 0);
        savedGame[1] = (byte) roundStarter;
        writeInt(savedGame, 6, currentPuzzleOffset);
        for (int i = 0; i < 6; i++) {
            writeInt(savedGame, 10 + i * 4, roundScores[i]);
        }
        int pos = 34;
        for (int seat = 0; seat < 3; seat++) {
            for (int field = 0; field < 15; field++) {
                writeInt(savedGame, pos, slotStates[seat][field]);
                pos += 4;
            }
        }
    }

    public final void loadState() {
        // Mirror of saveState; byte 1 comes back as nextStarter, and offset 6 goes to the daily
        // offset in mode 2 and the puzzle offset otherwise.
        roundNumber = savedGame[0];
        mode = savedGame[2];
        slotCount = savedGame[3];
        wildCardOnWheel = savedGame[4] == 1;
        freeSpinOnWheel = savedGame[5] == 1;
        nextStarter = savedGame[1];
        if (mode == 2) {
            bonusPuzzleOffset = readInt(savedGame, 6);
            if (dailyPuzzle == null) {
                dailyPuzzle = loadRecord(3);
            }
        } else {
            puzzleOffset = readInt(savedGame, 6);
        }
        for (int i = 0; i < 6; i++) {
            roundScores[i] = readInt(savedGame, 10 + i * 4);
        }
        int pos = 34;
        for (int seat = 0; seat < 3; seat++) {
            for (int field = 0; field < 15; field++) {
                slotStates[seat][field] = readInt(savedGame, pos);
                pos += 4;
            }
        }
    }

    public final void leaveGame(boolean keepSaved, boolean finished) {
        setState(6);
        // A kept game is saved and the menu returns to screen 0; otherwise the statistics are
        // updated and screen 18 is shown.
        if (keepSaved) {
            saveGame(false, true);
            returnScreen = 0;
            return;
        }
        updateStats(finished);
        returnScreen = 18;
    }

    public final byte[] decodeData(byte[] raw) {
        boolean failed = true;
        dataLength = 0;
        savedScore = -1;
        byte[] result = null;
        new String(raw);
        try {
            int pos = 0;
            int count = 0;
            // Output buffer of 5160 bytes; entries copied from the feed are appended to it.
            result = new byte[5160];
            int linesPerEntry = 6;
            if (mode == 2) {
                linesPerEntry = 4;
                bonusPuzzleOffset = 0;
            }
            entries:
            while (true) {
                String key = "";
                // Skips bytes below 'A' to reach the next key.
                for (; (pos < raw.length) & ((char) raw[pos] < 'A'); pos++) {
                }
                while (true) {
                    char ch = (char) raw[pos];
                    pos++;
                    if (ch == '=') {
                        String value = "";
                        while (true) {
                            char valueChar = (char) raw[pos];
                            pos++;
                            if (valueChar == '\n') {
                                // EXP sets savedScore; TYPE 7 or 8 copies the following lines (6,
                                // or 4 in mode 2) into the buffer; SN fills profile bytes from 83
                                // if none is set yet; ALERT sets the alert text.
                                if (key.equals("EXP")) {
                                    savedScore = GameScreen.parseIntOrDefault(value, 0);
                                    continue entries;
                                }
                                if (key.equals("TYPE")) {
                                    if (!value.equals("8") && !value.equals("7")) {
                                        continue entries;
                                    }
                                    int lines = 0;
                                    while (lines < linesPerEntry) {
                                        byte b = raw[pos];
                                        result[dataLength] = b;
                                        dataLength++;
                                        pos++;
                                        if ((char) b == '\n') {
                                            lines++;
                                        }
                                    }
                                    // Ten entries complete the feed, or one in mode 2; running out
                                    // of input first throws, is caught, and the result is null.
                                    if (++count < 10 && mode != 2) {
                                        continue entries;
                                    }
                                    failed = false;
                                    break entries;
                                }
                                if (key.equals("SN")) {
                                    if (profileData[83] == 0) {
                                        for (int i = 0; i < value.length(); i++) {
                                            profileData[83 + i] = (byte) value.charAt(i);
                                        }
                                    }
                                    continue entries;
                                }
                                if (key.equals("ALERT")) {
                                    alertText = value;
                                }
                                continue entries;
                            }
                            value = value + valueChar;
                        }
                    }
                    key = key + ch;
                }
            }
        } catch (Exception ex) {
        }
        if (failed) {
            return null;
        }
        return result;
    }

    public final void buildMenuStats() {
        secondaryLines = new String[18];
        // Lines come in pairs: labels in even textLines2 entries and values in odd secondaryLines
        // entries.
        for (int i = 0; i < 9; i++) {
            textLines2[i * 2] = getStringAt(78 + i);
            textLines2[i * 2 + 1] = "";
        }
        for (int i = 0; i < 9; i++) {
            secondaryLines[i * 2] = "";
        }
        // The overall total is the sum of the three mode totals at profile offsets 70, 74 and 78.
        secondaryLines[1] = "$" + formatThousands(readInt(profileData, 70) + readInt(profileData, 74) + readInt(profileData, 78));
        secondaryLines[3] = readInt(profileData, 38) + "/" + readInt(profileData, 26);
        secondaryLines[5] = "$" + formatThousands(readInt(profileData, 58));
        secondaryLines[7] = "$" + formatThousands(readInt(profileData, 46));
        secondaryLines[9] = readInt(profileData, 42) + "/" + readInt(profileData, 30);
        secondaryLines[11] = "$" + formatThousands(readInt(profileData, 62));
        secondaryLines[13] = "$" + formatThousands(readInt(profileData, 50));
        secondaryLines[15] = "" + readInt(profileData, 34);
        secondaryLines[17] = "$" + formatThousands(readInt(profileData, 54));
        lineCount = 18;
        scrollIndex = 0;
        canScrollDown = false;
    }

    public final void buildMenuRound() {
        // Mode 3 shows the total, the round reached (capped at 6) and the best round score.
        if (mode == 3) {
            secondaryLines = new String[6];
            textLines2[0] = getStringAt(87);
            textLines2[1] = "";
            textLines2[2] = getStringAt(155);
            textLines2[3] = "";
            textLines2[4] = getStringAt(156);
            textLines2[5] = "";
            secondaryLines[0] = "";
            secondaryLines[1] = "$" + formatThousands(slotStates[0][12]);
            secondaryLines[2] = "";
            secondaryLines[3] = "" + Math.min(6, roundNumber + 1);
            secondaryLines[4] = "";
            int best = 0;
            for (int i = 0; i < 6; i++) {
                if (roundScores[i] > best) {
                    best = roundScores[i];
                }
            }
            secondaryLines[5] = "$" + formatThousands(best);
            lineCount = 6;
            canScrollDown = false;
        } else {
            boolean multi = slotCount > 1;
            if (multi) {
                secondaryLines = new String[18];
            } else {
                secondaryLines = new String[10];
            }
            int line = 0;
            int label = 0;
            while (label < 9) {
                textLines2[line * 2] = getStringAt(87 + label);
                textLines2[line * 2 + 1] = "";
                // single player skips the opponent lines
                if (label == 0 && !multi) {
                    label += 4;
                }
                label++;
                line++;
            }
            for (int i = 0; i < secondaryLines.length; i++) {
                secondaryLines[i] = "";
            }
            for (int seat = 0; seat < slotCount; seat++) {
                secondaryLines[seat * 2 + 1] = "$" + formatThousands(slotStates[seat][12]);
            }
            // Multi-seat rows 3..8 show rounds 0..5; single-seat rows 1..4 show rounds 2..5 since
            // those games start at round 2.
            int first = multi ? 3 : 1;
            int last = multi ? 8 : 4;
            int shift = multi ? 0 : 2;
            for (int row = first; row <= last; row++) {
                secondaryLines[row * 2 + 1] = "$" + formatThousands(roundScores[row + shift - first]);
            }
            lineCount = secondaryLines.length;
            canScrollDown = false;
        }
        if (mode == 2) {
            setHints(-1, 8);
            leftSoftKeyAction = 100;
        }
        scrollIndex = 0;
    }

    public final void updateStats(boolean finished) {
        int totalOffset;
        int bestOffset;
        int gamesOffset;
        int winsOffset;
        // Statistics offsets by mode: multi-seat mode 0, modes other than 0 and 2 (no win count),
        // and the rest.
        if (mode == 0 && slotCount > 1) {
            totalOffset = 74;
            bestOffset = 50;
            gamesOffset = 30;
            winsOffset = 42;
        } else if (mode != 0 && mode != 2) {
            totalOffset = 78;
            bestOffset = 54;
            gamesOffset = 34;
            winsOffset = -1;
        } else {
            totalOffset = 70;
            bestOffset = 46;
            gamesOffset = 26;
            winsOffset = 38;
        }
        int games = readInt(profileData, gamesOffset);
        writeInt(profileData, gamesOffset, games + 1);
        if (winsOffset >= 0) {
            int wins = readInt(profileData, winsOffset);
            writeInt(profileData, winsOffset, wins + (finished ? 1 : 0));
        }
        int score = slotStates[0][12];
        int best = readInt(profileData, bestOffset);
        if (slotStates[0][12] > best) {
            writeInt(profileData, bestOffset, score);
        }
        int total = readInt(profileData, totalOffset);
        writeInt(profileData, totalOffset, total + score);
        // The average is stored 12 bytes after the best score; single-player mode 0 uses offset
        // 58, read back by buildMenuStats.
        writeInt(profileData, bestOffset + 12, (total + score) / (games + 1));
        // Clears the game-in-progress flag.
        profileData[8] = 0;
    }

    public final void resetSeatFrames() {
        for (int i = 0; i < 3; i++) {
            selectFrame(26 + i, 3079, 3 + i);
        }
    }

    public final void highlightCurrentSeat() {
        resetSeatFrames();
        selectFrame(26 + turnSeat, 3079, 0 + turnSeat);
    }

    public final void markSlotUsed(int group) {
        // Clamps the word index and caps its shown count at boardRows - 1 so it can index
        // hintTables.
        int index = Math.min(boardCols - 1, group);
        groupWrong[index]++;
        groupWrong[index] = (byte) Math.min(groupWrong[index], boardRows - 1);
    }

    public final int applyDifficulty(int chance, int skill) {
        // Moves a 0..100 chance towards 100 for positive skill and towards 0 for negative skill.
        // Chance 40 with skill 25 gives 40 + 60 × 25 / 100 = 55; with skill -25, 40 - 15 = 25.
        if (skill >= 0) {
            return chance + (100 - chance) * skill / 100;
        }
        return chance - (100 - chance) * -skill / 100;
    }

    public final boolean cpuWantsToSolve(int seat, int knownGroups) {
        // With one letter or none hidden the CPU always solves.
        if (hiddenLetters < 2) {
            return true;
        }
        int threshold = applyDifficulty(payoutTable[10 * knownGroups / groupCount], slotStates[seat][9]);
        byte base = cpuLetterChance[seat][0];
        // Confidence rises with how much is hidden. Base 30 with 10 of 20 hidden: 30 + 70 × 5 / 20
        // = 47, and the CPU solves when this is under the threshold.
        int confidence = base + (100 - base) * (hiddenLetters >> 1) / totalLetters;
        if (confidence < threshold) {
            return true;
        }
        return false;
    }

    public final boolean cpuWantsLetterBuy(int seat) {
        // The more round money, the likelier a letter buy: 3000 money gives (3000 - 1000) / 40 =
        // 50, and the seat buys when its chance is below that.
        int needed = (slotStates[seat][11] - 1000) / 40;
        byte chance = cpuLetterChance[seat][1];
        if (chance < needed) {
            return true;
        }
        return false;
    }

    public final int countKnownGroups(int seat) {
        int known = 0;
        for (int group = 0; group < groupCount; group++) {
            byte chance;
            // A word already marked known stays known; others are tested against the hint table
            // and marked -1 on success.
            if ((chance = cpuLetterChance[seat][2 + group]) < 0) {
                known++;
            } else {
                int half = totalLetters >> 1;
                int odds;
                // The word's chance is raised when more than half the letters are hidden and
                // lowered when fewer. With 20 letters, 14 hidden and chance 40: 40 + 60 × 4 / 10 =
                // 64.
                if (hiddenLetters > half) {
                    odds = chance + (100 - chance) * (hiddenLetters - half) / half;
                } else {
                    odds = chance - chance * (half - hiddenLetters) / half;
                }
                int revealed = Math.min(boardRows - 1, groupWrong[group]);
                int size = Math.min(boardRows - 1, groupSize[group]);
                if (odds < applyDifficulty(hintTables[size][revealed], slotStates[seat][9])) {
                    cpuLetterChance[seat][2 + group] = -1;
                    known++;
                }
            }
        }
        return known;
    }

    public final int pickWeightedLetter(byte[] letters, int budget, boolean allowVowels) {
        if (budget == 0) {
            return -1;
        }
        // Rolls within the budget and subtracts the weights of uncalled letters in the set; vowels
        // use up the roll even when not allowed, and -1 means the roll ran past the set.
        int roll = randomInt(budget);
        for (int i = 0; i < letters.length; i++) {
            byte letter = letters[i];
            if (letterCounts[letter] >= 0) {
                roll -= letterValues[letter];
                if ((!isVowel(letter) || allowVowels) && roll <= 0) {
                    return letter;
                }
            }
        }
        return -1;
    }

    public final boolean pickVisibleLetter(boolean allowVowels, boolean anyGroup) {
        Vector candidates = new Vector();
        // Collects the letters of hidden cells in words the CPU recognises (or any word), then
        // picks one at random.
        for (int i = 0; i < 52; i++) {
            if (cellStates[i] == 5) {
                int group = Math.min(boardCols - 1, letterGroup[i]);
                int letter = stripAccent(puzzleChars[i]) - 65;
                if ((anyGroup || cpuLetterChance[turnSeat][2 + group] < 0) && (!isVowel(letter) || allowVowels)) {
                    candidates.addElement(new Integer(letter));
                }
            }
        }
        int size;
        if ((size = candidates.size()) > 0) {
            guessLetter = ((Integer) candidates.elementAt(randomInt(size))).intValue();
            return true;
        }
        return false;
    }

    public final boolean pickFromSetA(boolean allowVowels) {
        // Set A is used only above skill -18 when its budget is large, or with a chance in
        // proportion to its share of the C and D budgets.
        if (slotStates[turnSeat][9] > -18 && (budgetC >= 65 || budgetC > 0 && randomInt(budgetC + budgetD) < budgetC)) {
            guessLetter = pickWeightedLetter(slotSetA, budgetC, allowVowels);
            if (guessLetter == -1) {
                return false;
            }
            return true;
        }
        return false;
    }

    public final boolean pickFromSetB(boolean allowVowels) {
        if (slotStates[turnSeat][9] > -11 && budgetD >= 36) {
            guessLetter = pickWeightedLetter(slotSetB, budgetD, allowVowels);
            if (guessLetter == -1) {
                return false;
            }
            return true;
        }
        return false;
    }

    public final void pickAnyLetter(boolean allowVowels) {
        // Rolls over all weights (or consonant weights) and takes the first uncalled letter that
        // uses up the roll; if none does, guessLetter is left as it was.
        int roll = randomInt(allowVowels ? budgetA : budgetB);
        for (int i = 0; i < 26; i++) {
            if (letterCounts[i] >= 0 && (!isVowel(i) || allowVowels) && (roll -= letterValues[i]) <= 0) {
                guessLetter = i;
                return;
            }
        }
    }

    public final void chooseCpuLetter(boolean allowVowels, boolean anyGroup, int knownGroups) {
        // Preference order: letters seen in recognised words, then set A, set B, and finally any
        // letter.
        if (knownGroups > 0 && pickVisibleLetter(allowVowels, anyGroup)) {
            return;
        }
        if (pickFromSetA(allowVowels)) {
            return;
        }
        if (pickFromSetB(allowVowels)) {
            return;
        }
        pickAnyLetter(allowVowels);
    }

    public final int decideCpuAction() {
        updateActionButtons();
        int known = countKnownGroups(turnSeat);
        boolean solve = cpuWantsToSolve(turnSeat, known);
        boolean buy = cpuWantsLetterBuy(turnSeat);
        // Calls a letter unless no consonant is hidden or the CPU wants both to solve and to buy;
        // vowels are allowed only when not solving, with 250 money and vowels left. A vowel pick
        // means action 2, otherwise a spin.
        if (consonantsLeft > 0 && (!solve || !buy)) {
            chooseCpuLetter(!solve && slotStates[turnSeat][11] >= 250 && vowelsLeft > 0, solve, known);
            if (isVowel(guessLetter)) {
                return 2;
            }
            return 0;
        }
        return 1;
    }

    public final void cpuBuzzIn() {
        // With one letter or none left a random CPU seat buzzes in; otherwise the first CPU seat
        // that would solve does.
        if (hiddenLetters < 2) {
            turnSeat = 1 + randomInt(slotCount - 1);
            resetRound();
            setPlayState(17);
            return;
        }
        for (int seat = 1; seat < slotCount; seat++) {
            if (cpuWantsToSolve(seat, countKnownGroups(seat))) {
                turnSeat = seat;
                resetRound();
                setPlayState(17);
                return;
            }
        }
    }

    public final int letterWeightIfIn(int letter, byte[] set) {
        for (int i = 0; i < set.length; i++) {
            if (letter == set[i]) {
                return letterValues[letter];
            }
        }
        return 0;
    }

    public final void drawPlay(Graphics g) {
        // Bit 128 and the spin states force the host area to repaint; during the pause menu only a
        // full redraw paints anything.
        redrawFlag |= screenId2 == 27 && pauseMenuOpen;
        if (playState == 2 || playState == 22 || needsRepaint(128)) {
            repaintFlags |= 0x200;
        }
        if (!pauseMenuOpen || redrawFlag) {
            clipGameArea(g);
            if (hasLayer(8)) {
                drawBoard(g);
            }
            drawHost(g);
            if (hasLayer(1)) {
                drawStage(g);
            }
            if (hasLayer(2)) {
                drawNearWheel(g);
            }
            if (hasLayer(8192)) {
                drawBonusStage(g);
            }
            clipGameArea(g);
            drawPrizeAmount(g);
            drawMessageBar(g);
            if (hasLayer(524288)) {
                drawEnvelope(g);
            }
        }
    }

    public final void drawBoard(Graphics g) {
        int y = 7;
        int cell = 0;
        for (int row = 0; row < 4; row++) {
            int count;
            int x;
            if (row != 0 && row != 3) {
                count = 14;
                x = 8;
            } else {
                count = 12;
                x = 16;
            }
            setGlyphs(tileFont);
            for (int col = 0; col < count; col++) {
                // The solving cursor replaces the cell under emptySlot when layer 4096 is on.
                if (hasLayer(4096) && cell == emptySlot && !pauseMenuOpen) {
                    drawSprite(g, boardGlyphs, 17, x, y, 0);
                } else {
                    // Cells repaint when a full redraw is asked or their 0x10 bit is set; the bit
                    // is cleared here so a cell is repainted once per request.
                    boolean visible = redrawFlag || (cellStates[cell] & 0x10) != 0;
                    cellStates[cell] &= ~0x10;
                    byte state = cellStates[cell];
                    // With the pause menu open every cell draws as covered, hiding the answer.
                    if (pauseMenuOpen) {
                        state = 1;
                    }
                    switch (state) {
                        case 0:
                        case 1:
                            if (visible) {
                                drawSprite(g, boardGlyphs, 8, x, y, 0);
                            }
                            break;
                        case 2:
                            drawSprite(g, boardGlyphs, 10, x, y, 0);
                            break;
                        case 3:
                            drawSprite(g, boardGlyphs, 11, x, y, 0);
                            break;
                        case 4:
                            drawSprite(g, boardGlyphs, 12, x, y, 0);
                            break;
                        case 5:
                        case 6:
                            if (visible) {
                                drawSprite(g, boardGlyphs, 7, x, y, 0);
                            }
                            break;
                        case 7:
                            drawSprite(g, boardGlyphs, 9, x, y, 0);
                            break;
                        case 8:
                            drawSprite(g, boardGlyphs, 13, x, y, 0);
                            break;
                        case 9:
                        case 10:
                            if (visible) {
                                drawSprite(g, boardGlyphs, 7, x, y, 0);
                                // Shown cells draw the puzzle letter and typed cells the guess;
                                // languages above 1 drop the letter one pixel.
                                drawChar(g, cellStates[cell] == 9 ? puzzleChars[cell] : guessChars[cell], x + 4, y + 2 + (language > 1 ? 1 : 0), textAnchor);
                            }
                            break;
                        default:
                            break;
                    }
                }
                x += 8;
                cell++;
            }
            y += 10;
        }
        if (redrawFlag || needsRepaint(128)) {
            drawSprite(g, boardGlyphs, 14, 0, 0, 0);
        }
        // The board frame blinks left and right halves, the right one mirrored at x 65.
        if (extraTurn) {
            drawSprite(g, boardGlyphs, 15, 64, 0, 0);
            drawSprite(g, boardGlyphs, 15, 65, 0, 2);
        }
        if (pendingSwap) {
            drawSprite(g, boardGlyphs, 16, 64, 0, 0);
            drawSprite(g, boardGlyphs, 16, 65, 0, 2);
        }
    }

    public final void drawHost(Graphics g) {
        if (redrawFlag || needsRepaint(512)) {
            drawSprite(g, titleGlyphs, 19, 0, 55, 0);
            if (hostPose == 7) {
                drawPowerMeter(g);
                return;
            }
            // Poses other than 0, 1, 2 and 7 show the category text.
            if (hostPose != 0 && hostPose != 1 && hostPose != 2) {
                setGlyphs(statsGlyphs);
                drawString(g, category, 64, 56, textAnchor);
            }
        }
    }

    public final void drawPowerMeter(Graphics g) {
        drawProgress(g, 38, 89, 56, spinLevel, 100);
        setGlyphs(statsGlyphs);
        drawString(g, getStringAt(160), 10, 56, highlightAnchor);
    }

    public final void drawStage(Graphics g) {
        // Without a full stage repaint only the parts flagged change: scores and far wheel (16 or
        // 256), the sky and callout, the contestants, and the strip uncovered by the panel.
        if (!redrawFlag && !needsRepaint(2)) {
            if (needsRepaint(16) || needsRepaint(256)) {
                drawSeats(g);
                drawFarWheel(g);
                drawGlyphRange(g, menuGlyphs, 7, 8, 0, 149, 0);
                drawGlyphRange(g, menuGlyphs, 7, 8, 128, 149, 2);
            }
            if (needsRepaint(4) || calloutPhase != 3) {
                drawSky(g);
            }
            if (needsRepaint(4)) {
                drawContestants(g);
            }
            // Repaints the strip between the old panel edge and the new one while the panel is
            // moving or closed.
            if ((panelSlide < 23 || !flashOn) && clipBottom > panelSlide) {
                g.setClip(0, 149 - clipBottom, 128, clipBottom - panelSlide);
                if (needsRepaint(16)) {
                    menuGlyphs[9].draw(g, 0, 149, 0);
                    menuGlyphs[9].draw(g, 128, 149, 2);
                } else {
                    if (149 - clipBottom < 122) {
                        drawSeats(g);
                    }
                    drawFarWheel(g);
                    if (!hideMenuFrame) {
                        drawStageFrame(g);
                    }
                }
            }
        } else {
            drawSky(g);
            drawSeats(g);
            drawFarWheel(g);
            drawStageFrame(g);
            drawContestants(g);
        }
        clipGameArea(g);
    }

    public final void drawSky(Graphics g) {
        g.setColor(2141951);
        g.fillRect(0, 66, 128, 24);
        for (int i = 0; i < 10; i++) {
            int y = 90 + i;
            // Ten one-pixel lines blend between the two colours in 1/10 steps below the sky block.
            g.setColor(blendColor(98512, 2141951, (i << 8) / 10));
            g.drawLine(0, y, 128, y);
        }
    }

    public final void drawSeats(Graphics g) {
        drawGlyphRange(g, hudGlyphs, 0, 7, 0, 149, 0);
        for (int i = 0; i < 3; i++) {
            drawSprite(g, hudGlyphs, 26 + i, 0, 149, 0);
        }
        for (int seat = 0; seat < slotCount; seat++) {
            drawSeatScore(g, seat);
        }
    }

    public final void drawStageFrame(Graphics g) {
        drawGlyphRange(g, menuGlyphs, 7, 9, 0, 149, 0);
        drawGlyphRange(g, menuGlyphs, 7, 9, 128, 149, 2);
    }

    public final int[] farWheelPoints(int angle) {
        int[] points = new int[4];
        int cos = cosDegrees(angle);
        int sin = sinDegrees(angle);
        // the far wheel is seen in perspective, so its radius shrinks toward the back
        int radius = ((sin + 256) * 125 + (256 - sin) * 65) / 512;
        int dx = cos * radius / 100;
        int dy = sin * radius / 100;
        // Inner and outer points at 32 and 65 units; y is squashed by 8 around y 122 so the wheel
        // appears nearly edge-on.
        points[0] = (32 * dx >> 8) + 64;
        points[1] = (65 * dx >> 8) + 64;
        points[2] = (32 * dy >> 8) / 8 + 122;
        points[3] = (65 * dy >> 8) / 8 + 122;
        return points;
    }

    public final int[] nearWheelPoints(int angle) {
        int[] points = new int[4];
        int cos = cosDegrees(angle);
        int sin = sinDegrees(angle);
        // Face-on wheel: inner radius 45 and outer 103 around x 64 and wheelCenterY.
        points[0] = (45 * cos >> 8) + 64;
        points[1] = (103 * cos >> 8) + 64;
        points[2] = (45 * sin >> 8) + wheelCenterY;
        points[3] = (103 * sin >> 8) + wheelCenterY;
        return points;
    }

    public final void drawFarWheel(Graphics g) {
        g.setColor(34816);
        g.fillRect(32, 120, 64, 7);
        for (int wedge = 0; wedge < 24; wedge++) {
            int angle;
            // Each wedge covers 15 degrees and is filled as two triangles between its inner and
            // outer edges.
            if ((angle = wedge * 360 / 24 - wheelAngle) < 0) {
                angle += 360;
            }
            int[] from = farWheelPoints(angle);
            angle += 15;
            int[] to = farWheelPoints(angle);
            int color;
            if ((color = wedgeKinds[wedge]) < 28) {
                color += 14;
            }
            g.setColor(wedgeColors[color]);
            drawTriangle(g, from[0], from[2], from[1], from[3], to[0], to[2]);
            drawTriangle(g, from[1], from[3], to[1], to[3], to[0], to[2]);
        }
        // Pegs every 5 degrees (72 in all), with the frame picked by quadrant so front and back
        // pegs face different ways.
        for (int peg = 0; peg < 72; peg++) {
            int angle;
            if ((angle = peg * 5 - wheelAngle) < 0) {
                angle += 360;
            }
            int[] points = farWheelPoints(angle);
            int x = points[1];
            int y = points[3];
            if (x > 0 && x < 128 && y < 160) {
                int frame;
                if (angle < 180) {
                    if (Math.abs(angle - 90) <= 45) {
                        frame = 0;
                    } else {
                        frame = 1;
                    }
                } else {
                    angle -= 180;
                    if (Math.abs(angle - 90) <= 45) {
                        frame = 3;
                    } else {
                        frame = 2;
                    }
                }
                wheelGlyphs[1 + frame].draw(g, x, y, 0);
            }
        }
    }

    public final void drawNearWheel(Graphics g) {
        if (playState == 10) {
            wheelCenterY = 189;
        } else {
            wheelCenterY = 189;
        }
        clipToStage(g);
        g.setColor(34816);
        g.fillRect(44, 144, 40, 5);
        if (isSolo() && playState != 23) {
            fillBackdrop(g);
        }
        // The contestant view (state 10) turns the wheel by the seat offset used in wedgeIndex so
        // the seat's pointer appears at the top.
        int rotation = wheelAngle;
        if (playState == 10) {
            rotation += (turnSeat - 1) * -30;
        } else if (redrawFlag) {
            drawSky(g);
        }
        for (int wedge = 0; wedge < 24; wedge++) {
            int angle;
            if ((angle = wedge * 360 / 24 - rotation) < 0) {
                angle += 360;
            }
            int[] from = nearWheelPoints(angle);
            angle += 15;
            int[] to = nearWheelPoints(angle);
            g.setColor(wedgeColors[wedgeKinds[wedge]]);
            drawTriangle(g, from[0], from[2], from[1], from[3], to[0], to[2]);
            drawTriangle(g, from[1], from[3], to[1], to[3], to[0], to[2]);
        }
        for (int wedge = 0; wedge < 24; wedge++) {
            int angle;
            // Labels are drawn only for wedges whose centre (7 degrees in) lies in the upper arc,
            // 210 to 330 degrees.
            if ((angle = wedge * 15 + 7 - rotation) < 0) {
                angle += 360;
            }
            if (angle > 210 && angle < 330) {
                int cos = cosDegrees(angle);
                int sin = sinDegrees(angle);
                short value = wedgeValues[wedge];
                int radius = 53;
                int step = value >= 1000 ? 12 : 15;
                // Picks one of seven glyph sizes by angle: 218 gives 6 and 308 gives 0, clamped to
                // 0..6.
                int depth = Math.max(0, Math.min(6, 7 - (angle - 218) / 15 - 1));
                if (value <= 0 && value != -4) {
                    if (value == -3) {
                        int x = (88 * cos >> 8) + 64;
                        int y = (88 * sin >> 8) + wheelCenterY;
                        wedgeGlyphs[7 + depth].draw(g, x, y, 0);
                    } else if (value == -5) {
                        int x = (96 * cos >> 8) + 64;
                        int y = (96 * sin >> 8) + wheelCenterY;
                        wheelGlyphs[75 + depth].draw(g, x, y, 0);
                    } else {
                        int base;
                        int[] sizes;
                        int labelRadius;
                        int letters;
                        if (value == -1) {
                            base = 83;
                            sizes = wedgeSizes;
                            labelRadius = 51;
                            letters = 8;
                        } else {
                            if (value != -2) {
                                continue;
                            }
                            base = 160;
                            sizes = wheelRadii;
                            labelRadius = 51;
                            letters = 6;
                        }
                        // Lettered wedges draw their letters inward to outward, adding the size
                        // table's advance after each; for -2 the first letter is drawn as four
                        // tilted pieces.
                        for (int i = letters - 1; i >= 0; i--) {
                            if (i == 0 && value == -2) {
                                int tilt = angle - 6;
                                for (int j = 0; j < 4; j++) {
                                    int tiltCos = cosDegrees(tilt);
                                    int tiltSin = sinDegrees(tilt);
                                    int x = (labelRadius * tiltCos >> 8) + 64;
                                    int y = (labelRadius * tiltSin >> 8) + wheelCenterY;
                                    int tiltDepth = Math.max(0, Math.min(6, 7 - (tilt - 218) / 15 - 1));
                                    wheelGlyphs[base - j * 7 + tiltDepth].draw(g, x, y, 0);
                                    tilt += 4;
                                }
                            } else {
                                wheelGlyphs[base + i * 7 + depth].draw(g, (labelRadius * cos >> 8) + 64, (labelRadius * sin >> 8) + wheelCenterY, 0);
                                labelRadius += sizes[i];
                            }
                        }
                    }
                } else {
                    int amount = value;
                    if (value == -4) {
                        amount = 1000;
                        radius = 52;
                        step = 12;
                    }
                    // Digits are drawn from the units outward, 15 pixels apart or 12 for amounts
                    // of 1000 or more; 2500 draws 0, 0, 5, 2. Glyphs are indexed as 5 + digit × 7
                    // + size.
                    for (int digit = 0; digit < 4; digit++) {
                        if (amount > 0) {
                            int x = (radius * cos >> 8) + 64;
                            int y = (radius * sin >> 8) + wheelCenterY;
                            Glyph glyph;
                            // On the free spin and wild card wedges the third glyph is replaced by
                            // the special item while it is on the wheel.
                            if (digit == 2 && wedge == freeSpinWedge && freeSpinOnWheel) {
                                glyph = highlightGlyphs[depth];
                            } else if (digit == 2 && wedge == wildCardWedge && wildCardOnWheel) {
                                glyph = highlightGlyphsB[0 + depth];
                                x = (86 * cos >> 8) + 64;
                                y = (86 * sin >> 8) + wheelCenterY;
                            } else {
                                glyph = wheelGlyphs[5 + amount % 10 * 7 + depth];
                            }
                            amount /= 10;
                            if (x + glyph.width > 0 && x < 128 && y <= 160) {
                                glyph.draw(g, x, y, 0);
                            }
                            radius += step;
                        }
                    }
                    if (value == -4) {
                        int x = (93 * cos >> 8) + 64;
                        int y = (93 * sin >> 8) + wheelCenterY;
                        wedgeGlyphs[14].draw(g, x, y, 0);
                        wedgeGlyphs[15 + depth].draw(g, x, y, 0);
                    } else if (wedge != wildCardWedge || !wildCardOnWheel) {
                        radius -= 3;
                        int x = (radius * cos >> 8) + 64;
                        int y = (radius * sin >> 8) + 189;
                        Glyph glyph = wheelGlyphs[75 + depth];
                        if (x + glyph.width > 0 && x < 128 && y <= 160) {
                            glyph.draw(g, x, y, 0);
                        }
                    }
                }
            }
        }
        if (playState == 10) {
            drawPlayerView(g);
        } else {
            drawPointer(g);
        }
        for (int peg = 0; peg < 72; peg++) {
            int angle;
            if ((angle = peg * 5 - rotation) < 0) {
                angle += 360;
            }
            if (angle >= 210 && angle <= 330) {
                int cos = cosDegrees(angle);
                int sin = sinDegrees(angle);
                short pegHeight = wheelGlyphs[0].height;
                int x = (106 * cos >> 8) + 64;
                int y = (106 * sin >> 8) + wheelCenterY;
                if (x > 0 && x < 128 && y - pegHeight < 149) {
                    wheelGlyphs[0].draw(g, x, y, 0);
                }
            }
        }
        clipGameArea(g);
    }

    public final int pointerFrame() {
        int frame = 0;
        // The pointer flexes with the pegs every 5 degrees and holds its bent frame when the wheel
        // moves faster than 2 degrees per tick.
        if (wheelAngle % 5 == 0) {
            frame = 1;
        } else if (wheelAngle % 5 == 1) {
            frame = 2;
        }
        if (spinSpeed >> 8 > 2) {
            frame = 2;
        }
        return frame;
    }

    public final void drawPointer(Graphics g) {
        int frame = pointerFrame();
        drawSprite(g, backdropGlyphs, 46, 0, 66, 0);
        indicatorGlyphs[frame].draw(g, 0, 0, 0);
    }

    public final void drawPlayerView(Graphics g) {
        int frame = pointerFrame();
        // Draws neighbouring seats beside the spinning seat; the portrait at the left and right
        // edge is clipped to its small window unless fully redrawn.
        if (turnSeat == 0) {
            if (redrawFlag) {
                drawGlyphRange(g, menuGlyphs, 0, 4, 0, 66, 0);
            }
        } else {
            drawGlyphRange(g, menuGlyphs, 5, 6, 0, 66, 0);
            if (!redrawFlag) {
                g.setClip(6, 89, 12, 10);
            }
            drawGlyphRange(g, seatPortraits[turnSeat - 1], 2, 5, 0, 66, 0);
            clipToStage(g);
        }
        if (!redrawFlag && !needsRepaint(32)) {
            g.setClip(61, 76, 9, 11);
        }
        drawSprite(g, seatPortraits[turnSeat], 25, 64, 66, 0);
        drawSprite(g, seatPortraits[turnSeat], 25, 64, 66, 2);
        clipToStage(g);
        if (turnSeat == 2) {
            if (redrawFlag) {
                drawGlyphRange(g, menuGlyphs, 0, 4, 128, 66, 2);
            }
        } else {
            if (!redrawFlag) {
                g.setClip(113, 89, 10, 10);
            }
            drawGlyphRange(g, menuGlyphs, 5, 6, 128, 66, 2);
            drawGlyphRange(g, seatPortraits[turnSeat + 1], 2, 5, 128, 66, 2);
            clipToStage(g);
        }
        drawSprite(g, backdropGlyphs, 40, 0, 66, 0);
        if (turnSeat > 0) {
            seatFaces[turnSeat - 1][frame].draw(g, 0, 66, 0);
        }
        seatFaces[turnSeat][3 + frame].draw(g, 0, 66, 0);
        if (turnSeat < 2) {
            seatFaces[turnSeat + 1][6 + frame].draw(g, 0, 66, 0);
        }
    }

    public final void drawSeatSprite(Graphics g, int seat, int x, int y) {
        drawSprite(g, seatAvatars[seat], 0 + seat, x, y, 0);
    }

    public final void drawSeat(Graphics g, int seat) {
        drawSeatSprite(g, seat, panelX[seat], 100);
    }

    public final void fillBackdrop(Graphics g) {
        g.setColor(2141951);
        g.fillRect(0, 66, 128, 39);
    }

    public final void drawBonusStage(Graphics g) {
        fillBackdrop(g);
        if (redrawFlag || needsRepaint(2)) {
            drawGradientRect(g, 0, 105, 128, 21, 2141951, 27577);
        }
        drawSeatSprite(g, 0, 64, 105);
        drawSprite(g, bannerGlyphs, 47, 0, 0, 0);
    }

    public final void drawCaption(Graphics g, String text) {
        setGlyphs(menuFont);
        drawString(g, text, 64, 117, textAnchor);
    }

    public final void drawLivesCaption(Graphics g) {
        drawPromptBar(g);
        drawCaption(g, getStringAt(154) + livesLeft);
    }

    public final void drawBonusLetters(Graphics g) {
        String given = "R S T L N E    ";
        String picks = "";
        boolean showCursor = true;
        for (int i = 0; i < bonusPicks.length; i++) {
            char pick;
            if ((pick = (char) (65 + bonusPicks[i])) >= 'A') {
                picks = picks + pick;
            } else if (showCursor && bonusBlink < 300) {
                picks = picks + '_';
                showCursor = false;
            } else {
                picks = picks + ' ';
            }
            if (i < bonusPicks.length - 1) {
                picks = picks + ' ';
            }
        }
        setGlyphs(menuFont);
        int width = stringWidth(given) + charWidth('_') * (bonusPicks.length + 1);
        drawString(g, given + picks, 128 - width >> 1, 117, highlightAnchor);
    }

    public final void drawTimer(Graphics g) {
        // Remaining solve time; idleTimer 15500 gives 44 seconds, shown as 0:44.
        int seconds = (60000 - idleTimer) / 1000;
        int minutes = seconds / 60;
        int rest = seconds % 60;
        String secondText = Integer.toString(rest);
        if (rest < 10) {
            secondText = "0" + secondText;
        }
        drawCaption(g, minutes + ":" + secondText);
    }

    public final void drawSeatScore(Graphics g, int seat) {
        setGlyphs(hintGlyphs);
        if (activeSeat != seat) {
            int score;
            // Shows round money during play and the total in states 19 and 21; zero is not drawn.
            if (playState != 19 && playState != 21) {
                score = slotStates[seat][11];
            } else {
                score = slotStates[seat][12];
            }
            if (score > 0) {
                if (score < 1000) {
                    drawString(g, "$" + score, scoreX[seat], 104, textAnchor);
                    return;
                }
                // Pads the last three digits: 12005 gives 1005, cut to "005", shown as $12,005.
                String thousands = Integer.toString(score % 1000 + 1000).substring(1);
                drawString(g, "$" + score / 1000 + "," + thousands, scoreX[seat], 104, textAnchor);
                return;
            }
        } else {
            drawSprite(g, hudGlyphs, 48, scoreX[seat], 104, 0);
        }
    }

    public final void drawContestants(Graphics g) {
        g.setClip(0, 66, 128, 83 - panelSlide);
        if (!redrawFlag) {
            hudGlyphs[4].draw(g, 0, 149, 0);
        }
        drawCallout(g);
        int tokens;
        // Token bits pick the icon frame, frame offset equal to the token value.
        if ((tokens = slotStates[0][13]) > 0) {
            selectFrame(53, 3077, 1 + tokens - 1);
            drawSprite(g, scoreGlyphs, 53, 0, 0, 0);
        }
        for (int seat = 0; seat < slotCount; seat++) {
            drawSeat(g, seat);
        }
        clipGameArea(g);
    }

    public final void drawPrizeAmount(Graphics g) {
        // The prize is shown while positive outside the round intro, and always in mode 3 at round
        // end.
        if (prizeAmount > 0 && playState != 34 || mode == 3 && playState == 19) {
            if (redrawFlag || needsRepaint(512) || mode == 3) {
                drawSprite(g, scoreGlyphs, 54, 0, 0, 0);
                setGlyphs(prizeGlyphs);
                drawString(g, "$" + formatThousands(Math.max(0, prizeAmount)), 108, 49, textAnchor);
            }
            return;
        }
    }

    public final void drawEnvelope(Graphics g) {
        int[] flapLeft = null;
        int[] flapRight = null;
        // Animation progress 0..100 over the first 1000 ms of the state.
        int progress = 100 * Math.min(1000, stateTimer) / 1000;
        int[] topLeft;
        int[] topRight;
        int[] bottomRight;
        int[] bottomLeft;
        // State 24 grows the envelope from the wedge under the pointer to full size, 25 shrinks it
        // to the card, 30 grows it back, and 31 opens the flap.
        if (playState == 24) {
            int[] rim = nearWheelPoints(277 - ((wheelAngle - 2) % 15 + 2));
            int[] inner = {rim[0], rim[2]};
            int[] outer = {rim[1], rim[3]};
            topLeft = interpolatePoint(inner, cornerTargets[0], progress);
            topRight = interpolatePoint(outer, cornerTargets[1], progress);
            bottomRight = interpolatePoint(outer, cornerTargets[2], progress);
            bottomLeft = interpolatePoint(inner, cornerTargets[3], progress);
        } else if (playState == 25) {
            topLeft = interpolatePoint(cornerTargets[0], cornerBounds[0], progress);
            topRight = interpolatePoint(cornerTargets[1], cornerBounds[1], progress);
            bottomRight = interpolatePoint(cornerTargets[2], cornerBounds[2], progress);
            bottomLeft = interpolatePoint(cornerTargets[3], cornerBounds[3], progress);
        } else if (playState == 30) {
            topLeft = interpolatePoint(cornerBounds[0], cornerTargets[0], progress);
            topRight = interpolatePoint(cornerBounds[1], cornerTargets[1], progress);
            bottomRight = interpolatePoint(cornerBounds[2], cornerTargets[2], progress);
            bottomLeft = interpolatePoint(cornerBounds[3], cornerTargets[3], progress);
        } else if (playState == 31) {
            topLeft = cornerTargets[0];
            topRight = cornerTargets[1];
            bottomRight = cornerTargets[2];
            bottomLeft = cornerTargets[3];
            // The flap moves in two halves; progress 30 puts it 60 percent along the first half.
            if (progress <= 50) {
                int half = progress << 1;
                flapLeft = interpolatePoint(bottomLeft, hudPositions[0], half);
                flapRight = interpolatePoint(bottomRight, hudPositions[1], half);
            } else {
                int half = progress - 50 << 1;
                flapLeft = interpolatePoint(hudPositions[0], hudPositions[2], half);
                flapRight = interpolatePoint(hudPositions[1], hudPositions[3], half);
            }
        } else {
            if (flashActive && cornerBounds[2][1] >= 117) {
                return;
            }
            topLeft = cornerBounds[0];
            topRight = cornerBounds[1];
            bottomRight = cornerBounds[2];
            bottomLeft = cornerBounds[3];
        }
        g.setColor(16768059);
        drawTriangle(g, topLeft[0], topLeft[1], topRight[0], topRight[1], bottomRight[0], bottomRight[1]);
        drawTriangle(g, bottomRight[0], bottomRight[1], bottomLeft[0], bottomLeft[1], topLeft[0], topLeft[1]);
        g.setColor(averageColor(16768059, 0));
        g.drawLine(topLeft[0], topLeft[1], topRight[0], topRight[1]);
        g.drawLine(topRight[0], topRight[1], bottomRight[0], bottomRight[1]);
        g.drawLine(bottomRight[0], bottomRight[1], bottomLeft[0], bottomLeft[1]);
        g.drawLine(bottomLeft[0], bottomLeft[1], topLeft[0], topLeft[1]);
        if (flapLeft != null) {
            setGlyphs(valueGlyphs);
            drawString(g, "$" + bonusAmount / 1000 + ",000", 64, 92, textAnchor);
            if (flapLeft[1] > topLeft[1]) {
                g.setColor(16768059);
            } else {
                g.setColor(13151277);
            }
            drawTriangle(g, topLeft[0], topLeft[1], topRight[0], topRight[1], flapRight[0], flapRight[1]);
            drawTriangle(g, flapLeft[0], flapLeft[1], flapRight[0], flapRight[1], topLeft[0], topLeft[1]);
            g.setColor(averageColor(16768059, 0));
            g.drawLine(topLeft[0], topLeft[1], topRight[0], topRight[1]);
            g.drawLine(topRight[0], topRight[1], flapRight[0], flapRight[1]);
            g.drawLine(flapLeft[0], flapLeft[1], flapRight[0], flapRight[1]);
            g.drawLine(topLeft[0], topLeft[1], flapLeft[0], flapLeft[1]);
        }
    }

    public final void drawMessageBar(Graphics g) {
        clipGameArea(g);
        // The strip the panel covers is tracked in clipBottom so drawStage can repaint it after
        // the panel moves.
        clipBottom = panelSlide;
        if (panelSlide <= 0) {
            return;
        }
        drawMessageBackground(g);
        if (flashFading && flashOn) {
            // Single-seat normal rounds show the lives left above the message.
            if (slotCount == 1 && !flashActive && !isSolo() && mode != 3) {
                drawLivesCaption(g);
            }
            if (hasLayer(2097152)) {
                drawTimer(g);
            }
            if (hasLayer(16384)) {
                drawBonusLetters(g);
            }
            if (hasLayer(128)) {
                drawActionMenu(g);
                return;
            }
            if (hasLayer(16)) {
                drawLetterPicker(g, true, false);
                return;
            }
            if (hasLayer(32)) {
                drawLetterPicker(g, false, true);
                return;
            }
            if (hasLayer(64)) {
                drawLetterPicker(g, true, true);
                return;
            }
            setGlyphs(menuFont);
            int width = stringWidth(message);
            // the message is typed out over time
            int shown = flashTimer * message.length() / 500;
            if (width < 110) {
                drawString(g, message.substring(0, shown), 128 - width >> 1, 133, highlightAnchor);
                return;
            }
            if (width < 220) {
                int split = 0;
                int run = 0;
                // Two-line messages break at the first space past 40 percent of the width.
                int target = width * 4 / 10;
                for (int i = 0; i < message.length(); i++) {
                    char ch = message.charAt(i);
                    if ((run += charWidth(ch)) >= target && ch == ' ') {
                        split = i;
                        break;
                    }
                }
                String first = message.substring(0, split);
                String second = message.substring(split);
                int firstX = 128 - stringWidth(first) >> 1;
                int secondX = 128 - stringWidth(second) >> 1;
                if (shown <= split) {
                    drawString(g, first.substring(0, shown), firstX, 128, highlightAnchor);
                } else {
                    drawString(g, first, firstX, 128, highlightAnchor);
                    drawString(g, second.substring(0, shown - split), secondX, 137, highlightAnchor);
                }
            }
            if (width >= 220) {
                int y = 149 - panelSlide - 9;
                drawHLine(g, y++, 16173595);
                drawHLine(g, y++, 14665567);
                drawHLine(g, y++, 15269887);
                g.setColor(13428724);
                g.fillRect(0, y, 128, 28);
                clipGameArea(g);
                int split = 0;
                int run = 0;
                // Messages of 220 pixels or more get a taller background and break into three
                // lines at spaces past each third of the width; these lines are drawn whole, not
                // typed out.
                int target = width / 3;
                for (int i = 0; i < message.length(); i++) {
                    char ch = message.charAt(i);
                    if ((run += charWidth(ch)) >= target && ch == ' ') {
                        split = i;
                        break;
                    }
                }
                String first = message.substring(0, split);
                String rest = message.substring(split);
                int restRun = 0;
                for (int i = 0; i < rest.length(); i++) {
                    char ch = rest.charAt(i);
                    if ((restRun += charWidth(ch)) >= target && ch == ' ') {
                        split = i;
                        break;
                    }
                }
                String third = rest.substring(split);
                String second = rest.substring(0, split);
                drawString(g, first, 128 - stringWidth(first) >> 1, 121, highlightAnchor);
                drawString(g, second, 128 - stringWidth(second) >> 1, 130, highlightAnchor);
                drawString(g, third, 128 - stringWidth(third) >> 1, 139, highlightAnchor);
                return;
            }
            return;
        }
    }

    public final void drawPromptBar(Graphics g) {
        // The prompt bar adds 9 pixels to the strip the panel covers.
        clipBottom = panelSlide + 9;
        g.setColor(10468809);
        g.fillRect(0, 118, 128, 8);
        g.setColor(16777215);
        g.drawLine(0, 117, 128, 117);
    }

    public final void drawHLine(Graphics g, int y, int color) {
        g.setColor(color);
        g.drawLine(0, y, 128, y);
    }

    public final void drawMessageBackground(Graphics g) {
        int y = 149 - panelSlide;
        drawHLine(g, y++, 16173595);
        drawHLine(g, y++, 14665567);
        drawHLine(g, y++, 15269887);
        g.setColor(13428724);
        g.fillRect(0, y, 128, 18);
        y += 18;
        drawHLine(g, y++, 13428724);
        drawHLine(g, y, 16173595);
        clipGameArea(g);
        if (flashActive && panelSlide == 23) {
            drawPromptBar(g);
        }
    }

    public final void drawActionMenu(Graphics g) {
        boolean[] actions = availableActions();
        int free = 128;
        int count = 0;
        for (int i = 0; i < actions.length; i++) {
            if (actions[i]) {
                free -= buttonWidths[i];
                count++;
            }
        }
        // Spaces the available buttons with equal gaps; with only spin and solve: 128 - 91 = 37,
        // gap 12, so the buttons start at x 12 and 58.
        int gap = free / (count + 1);
        int x = gap;
        for (int i = 0; i < actions.length; i++) {
            if (actions[i]) {
                drawSprite(g, categoryGlyphs, 21 + i, x + (buttonWidths[i] >> 1), 128, 0);
                x += buttonWidths[i] + gap;
            }
        }
    }

    public final void drawLetterPicker(Graphics g, boolean consonants, boolean vowels) {
        boolean vowelsOk = vowels & vowelsLeft > 0;
        boolean consonantsOk = consonants & consonantsLeft > 0;
        selectFrame(18, 3075, 0);
        drawSprite(g, letterGlyphs, 18, letterCursorX, letterCursorY, 0);
        int y = 129;
        int x = 4;
        for (int i = 0; i < 26; i++) {
            boolean vowel = isVowel(i);
            // Dims called letters, and vowels once none are hidden, and any kind this picker does
            // not allow.
            if (letterCounts[i] >= 0 && (!vowel || vowelsLeft != 0) && (!vowel && consonantsOk || vowel && vowelsOk)) {
                setGlyphs(menuFont);
            } else {
                setGlyphs(dimGlyphs);
            }
            drawChar(g, (char) (65 + i), x, y, textAnchor);
            x += 10;
            if (i == 12) {
                x = 4;
                y = 138;
            }
        }
    }

    public final void drawCallout(Graphics g) {
        if (calloutPhase == 3) {
            return;
        }
        int x = calloutX[calloutSeat];
        int flip;
        int offset;
        // Seat 0's callout points one way and the other seats' are mirrored, with the letter
        // shifted one pixel to match.
        if (calloutSeat == 0) {
            flip = 0;
            offset = -1;
        } else {
            flip = 2;
            offset = 1;
        }
        char letter = (char) (guessLetter + 65);
        drawSprite(g, pointerGlyphs, 50, x, 68, flip);
        if (calloutPhase == 1) {
            setGlyphs(tileFont);
            drawChar(g, letter, x + offset, 73, textAnchor);
        }
    }

    public final void clipToStage(Graphics g) {
        g.setClip(0, 66, 128, 83 - panelSlide);
    }
}
