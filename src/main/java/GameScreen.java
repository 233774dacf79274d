/*
 * Provides an abstract game canvas whose run method drives a game loop on its own thread: each
 * pass settles pause and resume requests, calls updateGame and the current scene, then draws
 * through renderFrame inside a 128 by 160 area with optional letterbox bars. Key handling turns
 * device key codes into per-tick bit masks. Text is drawn with either a bitmap glyph font that
 * composes accents or the system font, and there are gradient and triangle fill helpers, record
 * store helpers and a background HTTP downloader. Bank entries (images with swappable palettes,
 * glyph metrics, string tables, sprite animation data) are read from blockSizes and dataBytes,
 * which selectBank or readBank must fill first. Sprite sets go through loadSprite, then
 * selectFrame per slot, then advanceAnimation and drawSprite, all sharing parallel per-set arrays
 * indexed by load order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Subclasses supply updateGame and renderFrame; run calls both on the thread that showNotify
 * creates the first time the canvas is shown.
 */
public abstract class GameScreen extends GameCanvas implements Runnable {
	/**
	 * Percentage of the active download, written by the downloader thread and set back to 0 when a
	 * download ends; static, so shared by all instances.
	 */
	public static int downloadProgress = 0;
	public static int offsetY = 0;
	public static boolean fullScreenOn = false;
	/**
	 * While true, key presses, releases and repeats are dropped except for the code stored in
	 * keyCodes[29].
	 */
	public static boolean keysLocked = false;

	/**
	 * Built on the first crc32 call and reused by every later call.
	 */
	private static int[] crcTable;

	/**
	 * Bank whose entries are in blockSizes and dataBytes: -1 at start or after readBank(null), 0
	 * after a direct readBank call, otherwise the resource number loaded by selectBank.
	 */
	private int currentBank;
	/**
	 * Byte length of each entry; an entry starts at the sum of all earlier lengths (see offsetOf).
	 */
	private int[] blockSizes;
	private byte[] dataBytes;
	/**
	 * One byte per entry, read from the bank right after the size table.
	 */
	public byte[] entryFlags;
	/**
	 * Set by seekChunk to the distance from the image start to the first byte after the header of
	 * the chunk it stopped on.
	 */
	private int headerOffset;

	private byte[] stringBytes;
	/**
	 * Holds count + 1 offsets, so string i spans stringOffsets[i] up to stringOffsets[i + 1] in
	 * stringBytes.
	 */
	private short[] stringOffsets;

	/**
	 * Thresholds indexed by (row & 7) * 8 + column, unpacked on the first gradient draw.
	 */
	private static byte[] ditherMatrix;

	/**
	 * One entry per loaded sprite set in load order; the low 15 bits are the entry id and bit 15,
	 * which makes the short negative, marks a set that compactSprites keeps. The index is the set
	 * number used by every part and frame array below.
	 */
	private short[] loadedIds;
	/**
	 * Per set, one int per animation: first frame index << 16, loop count in bits 10 to 15, frame
	 * count in the low 10 bits.
	 */
	private int[][] partIndex;
	/**
	 * Per set, one byte per animation frame: the low 6 bits index frameDurations, bits 6 and 7
	 * give the frame's display priority.
	 */
	private byte[][] partSpans;
	/**
	 * Per set, one packed int per animation frame: bits 22 to 31 part number, bits 12 to 21 signed
	 * x, bits 2 to 11 signed y, low 2 bits nonzero when the position is interpolated.
	 */
	private int[][] partData;
	private char[][] partOffsets;
	/**
	 * Per set, one int per part: first piece index << 16, piece count in the low 8 bits, with a
	 * frame-data length also ORed in from bit 8.
	 */
	private int[][] partCounts;
	/**
	 * Per set, one packed int per piece in the partData layout, with the sprite index on top and
	 * two flip bits at the bottom.
	 */
	private int[][] partIds;
	private int[][] frameData;
	private char[][] frameExtra;
	/**
	 * Per set, the durations that the low 6 bits of partSpans index, in the same units as
	 * advanceAnimation's elapsed argument.
	 */
	private char[][] frameDurations;
	/**
	 * Stream shared by readVarByte and readVarSigned while loadSprite runs; set to null
	 * afterwards.
	 */
	private DataInputStream reader;
	/**
	 * Eight shorts per slot: set, animation, frame, loops left, time into the frame, x, y and key
	 * frame (the frame whose part is drawn).
	 */
	private short[] animState;
	private int currentSet;
	/**
	 * Maps a bit number to a device key code; index 0 stays unused, so bit i of every key mask
	 * stands for keyCodes[i].
	 */
	private static final byte[] keyCodes = new byte[32];
	/**
	 * Bits down during the current tick: held keys plus keys pressed since the previous
	 * updateKeys.
	 */
	private volatile int keyState;
	private volatile int keysPressed;
	/**
	 * Presses collected on the event thread until the next updateKeys copies them into
	 * keysPressed.
	 */
	private volatile int pendingPresses;
	private volatile int keysHeld;
	/**
	 * Releases from the event thread, plus auto-releases queued by updateKeys, applied at the next
	 * updateKeys.
	 */
	private volatile int pendingReleases;

	/**
	 * Milliseconds charged to the last frame by run, kept between targetFrameMs and maxFrameMs.
	 */
	public int frameDelay = 10;
	public int targetFrameMs = 10;
	public int maxFrameMs = 10 * 10;
	private long lastFrameTime;

	/**
	 * Makes the next frame use targetFrameMs instead of the measured gap, so time spent paused or
	 * hidden is not counted as one long frame.
	 */
	private boolean skipTiming;

	public boolean musicOn;
	private boolean sfxOn;
	private boolean vibrationOn;

	private Thread gameThread;
	private volatile boolean running;
	private volatile boolean exitRequested;
	/**
	 * Time of the last pause or resume request; processStateLoop waits until 750 ms after it
	 * before resuming.
	 */
	private volatile long resumeTime;
	/**
	 * State waiting for the game thread: -1 none, 1 pause, 2 resume.
	 */
	private volatile int pendingState;
	/**
	 * State the game thread last entered; it starts at 2, so the first pending request enters
	 * state 1 before any resume.
	 */
	private int currentState;

	public volatile Downloader downloader;
	public Scene currentScene;
	public MIDlet midlet;

	/**
	 * When true, drawSpriteParts first draws sprites[1] 18 pixels to the right as a shadow.
	 */
	public boolean shadowEnabled;
	private Font font;
	/**
	 * Bitmap font sorted by code for findGlyph: glyphs[0].height is the line height,
	 * glyphs[1].height the baseline and glyphs[2].height the advance, before letterSpacing, of a
	 * character with no glyph. When null, the system font is used.
	 */
	private Glyph[] glyphs;
	/**
	 * Scratch buffer shared by the measuring and drawing methods; drawChars rewrites accented
	 * characters in it to their base letters.
	 */
	private char[] charBuffer;
	/**
	 * Pixels that drawChars moves the base letter of each accented character, and everything after
	 * it, to the left; drawChar sets 1 for codes above 127, drawStringRange sets 0.
	 */
	public int accentOffset = 0;
	public int letterSpacing;

	/**
	 * Copied from needsRepaint once per frame by run; drawFrame paints the letterbox bars only
	 * while it is true.
	 */
	public volatile boolean drawBorders;
	private volatile boolean needsRepaint;
	/**
	 * Logical screen size, centred on the fixed 128 by 160 area by offsetX and offsetYBorder.
	 */
	private int screenWidth;
	private int screenHeight;
	private int offsetX;
	private int offsetYBorder;

	public abstract void renderFrame(Graphics g);

	public abstract void updateGame();

	/**
	 * Starts with no bank, no pending state, current state 2 and a 128 by 160 logical screen,
	 * which drawFrame draws without letterboxing. Passing false to the GameCanvas constructor
	 * keeps key events delivered to keyPressed and keyReleased.
	 */
	public GameScreen(MIDlet midlet) {
		super(false);
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		currentBank = -1;
		pendingState = -1;
		currentState = 2;
		shadowEnabled = false;
		setFullScreenMode(true);
		this.midlet = midlet;
		setScreenSize(128, 160);
		offsetY = 0;
	}

	/**
	 * Table-driven CRC over len bytes of buf from off: the register starts at all ones, each byte
	 * is XORed into the low byte to pick a table entry, that entry is XORed with the register
	 * shifted right by 8, and the complement is returned. A zero length returns 0.
	 */
	public static final int crc32(byte[] buf, int off, int len) {
		if (crcTable == null) {
			crcTable = new int[256];
			byte[] data = unpackBytes("\u0400\000\000\000\000w\0070\026n\016a,\031\011Q:\007mD\031pjt\017ic%5\036d\025#\016[\0102y\\8$`Ui\036\027RY\010\0116L+~1|=g8-\007\020?\035\021\0357\020dj0 rs9qH\004>A^\032ZT}m]dktT5Q\003S\005G\023l\030Vdk(@}byz\012eIl\024\001\\Oc\006lYz\017=c\015\010\015u;n HLi\020^U`Ad\"gqr<\003dQK\004TGR\015\005}%\0125k55(zB2\030l[;IV,<y@2XlcE_\\u\\V\015O+Q=Y&Y0,Q^\000:HWQ\000?Pa\026!4t5V3D#O:\025\0318=%\017(\0028\036_\005\010\010F\014Y21\013i$/o|\007XhL\021Aa\035+6f-=v\\A\020\001[q\006\030R <oU\020*q1\005\011\00665\037\037?d%h8T3x\007I\"\017\000y4\026\011(\016a\016\030\030\177j\015;\010m=-\021dl\027fc\\\001kkQt\034lab\005e0Xrb\000Nl\006\025m\033\001%{\002\010tAu\017DWe0YF\0227iP\013>8j|9\010|b]\035_\025Z-I\014S|s{TLeM2aX:5QN#<\000tT;0bJ_%A=X\025W$QDmSVt{Ciij4nY|-g\010FZ`8PD\004-s3\003\035e*\012L_]\015|IP\005q<'\002A*>\013\020\020I\014 \006Wh5% o\00539fT\011Nad\037^^y\016)YI\0300P\030\"GW(4Y3=\027.4\015\0017=\\;@:l-m8\003 \032?36\0036b\014t1R\032jUG9\035Rw/\004[&\025s\\\026\003cc\013\022\024d;\004\015mj>zjZ(d\016O\013\023\011\177\035\012\000.'}\007\0361p\017\023D\007\010#R\036\001rhi\006B~wbW]\000egK\031l6qnk\006g~T\033v\011S+`\020ZzZg]JLy9_o\016>oy\0277>C`0\016UVV#h!Q\023~8XBDO_rRQ;gq&<Wg?5\006]H26KX\015+Z/\012\033L6\003JvA\004z`_`oC(g_U1n\016oFi>yKa3\014<f\003\032%oR Rhb6L\014w\025;\013G\003\"\002\0269U\005&/E:;>2=\013(+4Z\022\\3j\004BW\177'5PO1,Y\036\013[^.\035\033dB0lcr&uj#\034\002m\023\012\034\011\006)k\0166?r\007g\005\005\000W\023\025?J\002b8z\024{1+.\0146\0338\022R\016\033eU>\015|\\o7\013[_!\006SRTqTbBh]3x\037Z\003n\001>\026Mv9&[o0wa\0307Gw\010\010Zf\177\017jpf\006;J\021\001\013\\\017e\036\177xb.iak\177S\026lOE \012bxW\015RnN\004\003T9\0033B'g&aP`\026wIiGM>nw[.QjJYVZ\\@_\013f7X;p)<.S^;\036EG2O\17705\177i==r\034J:B\012S3\0230$4#&:P6\005MW\006\023T^W)#Yg?3fz.DaJ8]h\033\002*o+\0244\013>7C\014\016!Z\005_\033-\002o\015\000#\022.m|=Q3EN5~\036qj\000#\"HA)\0277\177TlQ2G[?L:!H!e\0167\177\030uB\020\003B\014L:9{'e\016Q3M_'\\\032`H\000#\022.m|=Q3o\033\037+4$@U\011W&\034\022`Y\"o\033\177gm\016\025\031\020tbT\013S\014\010v(yg-\027&\031\020lQrO[?nv(I\001!\027&U\011G\0048Vh{fo\033\037+4$@U\011\003");
			// Each table entry is four unpacked bytes read big-endian, so bytes 01 02 03 04 give
			// 0x01020304.
			for (int i = 0; i < 1024; i += 4) {
				crcTable[i >> 2] = (((data[i] & 255) << 8 | data[i + 1] & 255) << 8 | data[i + 2] & 255) << 8
						| (data[i + 3] & 255);
			}
		}

		int crc = -1;

		for (int i = 0; i < len; i++) {
			crc = crcTable[(crc ^ buf[off + i]) & 0xff] ^ crc >>> 8;
		}

		return ~crc;
	}

	/**
	 * The first char is the output length N; chars 1 to N are cast to the bytes themselves, and
	 * each later char supplies bit 7 for seven bytes in a row, taken from its own bits 0 to 6 in
	 * turn.
	 */
	public static final byte[] unpackBytes(String packed) {
		byte[] data = new byte[packed.charAt(0)];
		int len = data.length;
		int pos = 0;
		for (int i = 1; i < packed.length(); i++) {
			char ch = packed.charAt(i);
			// Example: a trailing char 5 (binary 101) sets bit 7 of bytes pos and pos + 2 and
			// leaves pos + 1 unchanged.
			if (i <= len)
				data[i - 1] = (byte) ch;
			else
				for (int j = 7; j > 0 && pos < len; j--, pos++) {
					data[pos] |= (byte) ((ch << j) & 128);
				}
		}
		return data;
	}

	// Stores the CRC of a PLTE chunk body in the last four bytes of the given buffer.
	public final void writePaletteCrc(byte[] chunk) {
		// The buffer holds the chunk body followed by four CRC bytes; the CRC covers the four
		// chunk-type bytes plus the body, so both are copied into one array first. readPalette
		// returns a buffer in this shape, so an edited palette can be fixed here before going to
		// createImage.
		int length = chunk.length - 4;
		byte[] data = new byte[4 + length];
		data[0] = 80;
		data[1] = 76;
		data[2] = 84;
		data[3] = 69;
		System.arraycopy(chunk, 0, data, 4, length);
		int crc = crc32(data, 0, data.length);
		// The CRC is written big-endian over the last four bytes.
		chunk[length] = (byte) (crc >> 24);
		chunk[length + 1] = (byte) (crc >> 16);
		chunk[length + 2] = (byte) (crc >> 8);
		chunk[length + 3] = (byte) crc;
	}

	/**
	 * Codes above 127 are measured as their base letter, so 233 has the width of 'e'.
	 */
	public final int charWidth(char ch) {
		if (ch > 127)
			ch = stripAccent(ch);
		ensureCharBuffer(1);
		charBuffer[0] = ch;
		return textWidth(charBuffer, 0, 1);
	}

	/**
	 * Glyph mode sums each character's advance, using glyphs[2].height - letterSpacing for
	 * characters with no glyph; system-font mode asks the font, returning 0 for zero length before
	 * the call.
	 */
	public final int textWidth(char chars[], int offset, int length) {
		if (glyphs != null) {
			int total = 0;
			for (int end = offset + length; offset < end; offset++) {
				Glyph glyph = chars[offset] <= '\177' ? findGlyph(chars[offset]) : findGlyph(stripAccent(chars[offset]));
				total += ((glyph == null) ? (glyphs[2].height - letterSpacing) : glyph.advance);
			}

			return total;
		}
		if (length == 0)
			return 0;
		return font.charsWidth(chars, offset, length);
	}

	/**
	 * Binary search, so glyphs must be sorted ascending by code, the order setGlyphs produces from
	 * its running sums; returns null when no glyph has the code.
	 */
	private Glyph findGlyph(char ch) {
		int low = 0;
		for (int high = glyphs.length - 1; low <= high;) {
			// Parses as (low + high) >> 1.
			int mid = low + high >> 1;
			char midCode = (char) glyphs[mid].code;
			if (midCode < ch)
				low = mid + 1;
			else if (midCode > ch)
				high = mid - 1;
			else
				return glyphs[mid];
		}

		return null;
	}

	public final int getBaseline() {
		if (glyphs != null)
			return glyphs[1].height;
		else
			return font.getBaselinePosition();
	}

	public final int getTextHeight() {
		if (glyphs != null)
			return glyphs[0].height;
		else
			return font.getHeight();
	}

	public final void drawString(Graphics g, String text, int x, int y, int anchor) {
		drawStringRange(g, text, 0, text.length(), x, y, anchor);
	}

	/**
	 * Copies the text into charBuffer because drawChars rewrites characters in place, and clears
	 * accentOffset so accented letters in strings keep normal spacing.
	 */
	public final void drawStringRange(Graphics g, String text, int start, int length, int x, int y, int anchor) {
		ensureCharBuffer(length);
		for (int i = 0; i < length; i++)
			charBuffer[i] = text.charAt(start + i);

		accentOffset = 0;
		drawChars(g, charBuffer, 0, length, x, y, anchor);
	}

	/**
	 * A single character above 127 sets accentOffset to 1, which draws its base letter one pixel
	 * to the left.
	 */
	public final void drawChar(Graphics g, char ch, int x, int y, int anchor) {
		ensureCharBuffer(1);
		charBuffer[0] = ch;
		if (ch > '\177')
			accentOffset = 1;
		else
			accentOffset = 0;
		drawChars(g, charBuffer, 0, 1, x, y, anchor);
	}

	/**
	 * Applies the anchor to x and y by hand, then draws glyph by glyph, or with the system font at
	 * TOP | LEFT since the anchor is already applied.
	 */
	public final void drawChars(Graphics g, char chars[], int offset, int length, int x, int y, int anchor) {
		System.out.println("text: " + new String(chars, offset, length));
		if ((anchor & Graphics.BASELINE) != 0)
			y -= getBaseline();
		else if ((anchor & Graphics.BOTTOM) != 0)
			y -= getTextHeight();
		// Shifting the width right by anchor & 1 halves it for HCENTER (1) and keeps it whole for
		// RIGHT (8): a 30-pixel string moves 15 or 30 pixels left.
		if ((anchor & 9) != 0)
			x -= textWidth(chars, offset, length) >> (anchor & 1);
		if (glyphs != null) {
			for (int end = offset + length; offset < end; offset++) {
				int category = -1;
				// Three codes above 127 skip accent handling and are swapped for other glyph codes
				// further down.
				if (chars[offset] > '\177' && chars[offset] != '\277' && chars[offset] != '\241' && chars[offset] != '\337') {
					char baseChar = stripAccent(chars[offset]);
					category = accentCategory(chars[offset]);
					// Accents over base letters below 'Z' are lifted 2 pixels; over the others the
					// lift is 0.
					int lift = 0;
					if (baseChar < 'Z')
						lift = 2;
					if (category >= 0) {
						int shift;
						Glyph accent;
						// Accent glyphs are looked up at code 200 + category; category 6 draws no
						// accent here but a mark under the letter once it is drawn.
						if (category != 6 && (accent = findGlyph((char) (200 + category))) != null)
							if (baseChar < 'Z') {
								// With accentOffset 0, a capital U gets its accent one pixel lower
								// and 3 pixels further right.
								if (baseChar == 'U' && accentOffset == 0)
									lift--;
								// Categories 2, 3 and 4 draw one pixel further left over letters
								// below 'Z'.
								shift = category != 2 && category != 3 && category != 4 ? 0 : 1;
								if (baseChar == 'U' && accentOffset == 0)
									shift -= 3;
								accent.draw(g, x - shift, y - lift, 0);
							} else {
								accent.draw(g, x + (category == 4 ? 1 : 0), y - lift, 0);
							}
						// The caller's array now holds the base letter, which the code below draws
						// normally.
						chars[offset] = baseChar;
						x -= accentOffset;
					}
				}
				if (chars[offset] == '\277')
					chars[offset] = '\320';
				if (chars[offset] == '\241')
					chars[offset] = '\317';
				if (chars[offset] == '\337')
					chars[offset] = '\321';
				Glyph glyph;
				if ((glyph = findGlyph(chars[offset])) != null) {
					glyph.draw(g, x, y, 0);
					// The centre is taken before x advances so the category 6 mark sits under this
					// letter, 3 pixels above the line's bottom.
					int center = x + glyph.advance / 2;
					x += glyph.advance;
					Glyph mark;
					if (category == 6 && (mark = findGlyph('\316')) != null)
						mark.draw(g, center - 1, (y - 3) + getTextHeight(), 0);
				} else {
					Glyph mark;
					// A missing glyph advances by the fallback width; a '.' with no glyph of its
					// own draws glyph '\322' in its place.
					if (chars[offset] == '.' && (mark = findGlyph('\322')) != null)
						mark.draw(g, x, y, 0);
					x += glyphs[2].height - letterSpacing;
				}
			}

			return;
		}
		if (length != 0) {
			if (g.getFont() != font)
				g.setFont(font);
			g.drawChars(chars, offset, length, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Draws a vertical gradient quantised to steps of 8 per channel with ordered dithering: each
	 * row's colour is interpolated, its remainder below 8 (scaled by 32) is compared with the
	 * matrix threshold for the pixel, and the channel rounds up by 8 when the remainder is larger.
	 * Only min(4, width) columns are computed; that strip is tiled across the rect under a
	 * temporary clip, and the old clip is then restored.
	 */
	public final void drawGradientRect(Graphics g, int x, int y, int rectWidth, int rectHeight, int topColor, int bottomColor) {
		// Zero width or height draws nothing.
		if (rectWidth == 0 || rectHeight == 0)
			return;
		int topRed = topColor >> 16 & 248;
		int topGreen = topColor >> 8 & 248;
		int topBlue = topColor & 248;
		int redRange = (bottomColor >> 16 & 248) - topRed;
		int greenRange = (bottomColor >> 8 & 248) - topGreen;
		int blueRange = (bottomColor & 248) - topBlue;
		if (ditherMatrix == null)
			ditherMatrix = unpackBytes("@\000\000  \010\010((@@``HHhh00\020\02088\030\030ppPPxxXX\014\014,,\004\004$$LLllDDdd<<\034\03444\024\024||\\\\ttTT*+)-%5\025UU\000");
		int h = rectHeight;
		int totalWidth = rectWidth;
		int w = Math.min(4, totalWidth);
		int pixels[] = new int[w * h];
		for (int row = 0; row < h; row++) {
			// Dividing by h - 1 makes the last row reach the bottom colour exactly; a one-row rect
			// uses 1 so there is no division by zero.
			int steps = Math.max(1, h - 1);
			int red = topRed + redRange * row / steps;
			int green = topGreen + greenRange * row / steps;
			int blue = topBlue + blueRange * row / steps;
			// Example: an interpolated red of 100 gives remainder 4, base 96 and level 128, so
			// pixels whose threshold is below 128 get 104 and the rest get 96.
			int redFrac = red & 7;
			int greenFrac = green & 7;
			int blueFrac = blue & 7;
			int redBase = red - redFrac;
			int greenBase = green - greenFrac;
			int blueBase = blue - blueFrac;
			int redLevel = redFrac << 5;
			int greenLevel = greenFrac << 5;
			int blueLevel = blueFrac << 5;
			for (int column = 0; column < w; column++) {
				int threshold = ditherMatrix[column + ((row & 7) << 3)] & 255;
				int redOut = redBase + (redLevel <= threshold ? 0 : 8);
				int greenOut = greenBase + (greenLevel <= threshold ? 0 : 8);
				int blueOut = blueBase + (blueLevel <= threshold ? 0 : 8);
				// Rounding up can pass 255 only from a base of 248, so each channel is capped at
				// 255.
				pixels[column + row * w] = 0xff000000 | (redOut > 255 ? 255 : redOut) << 16 | (greenOut > 255 ? 255 : greenOut) << 8
						| (blueOut > 255 ? 255 : blueOut);
			}

		}

		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		g.clipRect(x, y, rectWidth, rectHeight);
		// Tiles of w columns repeat from x; with width 10 they start at x, x + 4 and x + 8, and
		// the clip trims the last tile's two extra columns.
		for (int remaining = totalWidth; remaining > 0; remaining -= w) {
			g.drawRGB(pixels, 0, w, x, y, w, h, false);
			x += w;
		}

		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * selectPart must run first: it sets currentSet, which drawSpriteParts reads.
	 */
	public final void drawSprite(Graphics g, Glyph sprites[], int slot, int x, int y, int flip) {
		drawSpriteParts(g, sprites, selectPart(slot), x, y, flip);
	}

	/**
	 * Each packed piece id names a sprite and an offset that is added to that shared Glyph's
	 * offsets only for its own draw and then removed; the piece's two flip bits are XORed with the
	 * caller's flip.
	 */
	private void drawSpriteParts(Graphics g, Glyph sprites[], int part, int x, int y, int flip) {
		if (shadowEnabled) {
			Glyph shadow = sprites[1];
			// The shared shadow Glyph is shifted 18 pixels for this draw and shifted back
			// afterwards.
			shadow.offsetX += 18;
			shadow.draw(g, x, y, (part & 3) ^ flip);
			shadow.offsetX -= 18;
		}
		int entry = partCounts[currentSet][part];
		int pos = entry >>> 16;
		int ids[] = partIds[currentSet];
		int end = pos + (entry & 255);
		while (pos < end) {
			int packed = ids[pos++];
			// Bits 12 to 21 and 2 to 11 are sign-extended, so a field holding all ones gives -1.
			int dx = (packed << 10) >> 22;
			int dy = (packed << 20) >> 22;
			Glyph glyph = sprites[packed >>> 22];
			glyph.offsetX += dx;
			glyph.offsetY += dy;
			glyph.draw(g, x, y, (packed & 3) ^ flip);
			glyph.offsetX -= dx;
			glyph.offsetY -= dy;
		}
	}

	/**
	 * Draws the outline, then fills rows between the vertices using 16.16 fixed-point edge
	 * positions.
	 */
	public final void drawTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {

		g.drawLine(x1, y1, x2, y2);
		g.drawLine(x2, y2, x3, y3);
		g.drawLine(x3, y3, x1, y1);

		g.drawLine(x3, y3, x2, y2);
		g.drawLine(x2, y2, x1, y1);
		g.drawLine(x1, y1, x3, y3);
		// Orders the vertices so that y1 <= y2 <= y3, swapping each x together with its y.
		if (y2 < y1 || y3 < y1) {
			if (y3 < y2) {
				int swapY = y1;
				y1 = y3;
				y3 = swapY;
				int swapX = x1;
				x1 = x3;
				x3 = swapX;
			} else {
				int swapY = y1;
				y1 = y2;
				y2 = swapY;
				int swapX = x1;
				x1 = x2;
				x2 = swapX;
			}
		}
		if (y3 < y2) {
			int swapY = y2;
			y2 = y3;
			y3 = swapY;
			int swapX = x2;
			x2 = x3;
			x3 = swapX;
		}
		// Slopes are x steps per row in 16.16 fixed point, with 1 as the least divisor for flat
		// edges: from (0,0) to (10,5) the step is 2 << 16, two pixels per row.
		int slope12 = (x2 - x1 << 16) / Math.max(1, y2 - y1);
		int slope13 = (x3 - x1 << 16) / Math.max(1, y3 - y1);
		int slope23 = (x3 - x2 << 16) / Math.max(1, y3 - y2);
		int edge12 = x1 << 16;
		// Adding half a pixel makes the >> 16 below round to the nearest column.
		edge12 += 32768;
		int edge13 = edge12;
		int row = y1;
		// Rows y1 to y2 - 1 span edges 1-2 and 1-3; the next loop runs edge 2-3 against the
		// continuing edge 1-3 up to y3 - 1, so row y3 gets only the outline.
		for (; row < y2; row++) {
			g.drawLine(edge12 >> 16, row, edge13 >> 16, row);
			edge12 += slope12;
			edge13 += slope13;
		}
		int edge23 = x2 << 16;
		for (edge23 += 32768; row < y3; row++) {
			g.drawLine(edge23 >> 16, row, edge13 >> 16, row);
			edge23 += slope23;
			edge13 += slope13;
		}
	}

	/**
	 * State 3 tears down the scene and ends the MIDlet; states 0, 1 and 2 schedule a full repaint,
	 * reset frame timing and clear key state. Other codes, such as the 5 sent by processStateLoop
	 * after a resume, do nothing here; subclasses may override.
	 */
	public void handleState(int state) {
		if (state == 3) {
			if (currentScene != null)
				currentScene.destroy();

			exitRequested = true;
			midlet.notifyDestroyed();
		}

		if (state == 0 || state == 1 || state == 2) {
			needsRepaint = true;
			skipTiming = true;
			resetKeyState();
		}
	}

	/**
	 * Pauses the scene, then requests state 1; the catch also covers a null currentScene.
	 */
	public final void hideNotify() {
		System.out.println("hide notify");
		try {
			currentScene.pause();
		} catch (Throwable throwable) {
			throwable.printStackTrace();
		}

		requestState(1);
	}

	/**
	 * Resumes the scene and requests state 2. On the first show running is still false, so that
	 * request is dropped, and the game thread created here starts from handleState(0).
	 */
	public final void showNotify() {

		try {

			currentScene.resume();

		} catch (Throwable throwable) {
			throwable.printStackTrace();
		}
		System.out.println("show notify");

		requestState(2);

		if (gameThread == null) {
			gameThread = new Thread(this);
			gameThread.start();
		}
	}

	/**
	 * Exit (3) is handled at once on the calling thread; pause (1) and resume (2) are recorded
	 * only once the game thread is running, and the time stamp starts the resume delay.
	 */
	public final synchronized void requestState(int pendingState) {
		if (pendingState == 3) {
			handleState(pendingState);
		} else if (running)
			if (pendingState == 1 || pendingState == 2) {
				this.pendingState = pendingState;
				resumeTime = System.currentTimeMillis();
			}
	}

	/**
	 * Runs on the game thread before each frame: a pending request first puts the game in state 1
	 * once, a pause then just clears the request, and a resume waits until 750 ms have passed
	 * since the last request while the canvas is shown, then enters state 2 and reports state 5.
	 */
	private void processStateLoop() {
		while (pendingState != -1) {

			if (currentState != 1) {
				if (currentScene != null)
					currentScene.setState(-1);
				handleState(1);
				this.currentState = 1;
			}

			if (pendingState == 1) {
				pendingState = -1;

			}

			while (pendingState == 2 && isShown()) {
				// A newer request moves resumeTime forward, so the 750 ms wait restarts from it.
				if ((int) (System.currentTimeMillis() - resumeTime) < 750) {
					try {
						Thread.sleep(250L);
						Thread.yield();
					} catch (Exception _ex) {
					}
				} else if (pendingState == 2) {

					pendingState = -1;
					if (currentScene != null)
						currentScene.setState(-1);
					handleState(2);
					currentState = 2;
					handleState(5);
				}
			}
		}
	}

	public final void startDownload(String requestUrl, String headers) {
		startDownload(requestUrl, headers, null);
	}

	/**
	 * Replaces any running download: dropping the old reference makes the old thread stop at its
	 * next check and skip its callback.
	 */
	public final synchronized void startDownload(String requestUrl, String headers, byte postData[]) {
		cancelDownload();
		downloader = new Downloader();
		downloader.owner = this;
		downloader.url = requestUrl;
		downloader.requestHeaders = headers;
		downloader.postData = postData;
		downloader.start();
	}

	/**
	 * Background HTTP request that buffers the whole response and passes it to
	 * owner.onDownloadComplete on this thread, only while it is still the owner's current
	 * download.
	 */
	public static final class Downloader extends Thread {
		public GameScreen owner;
		public String url;
		public String requestHeaders;
		public volatile byte postData[];
		public volatile int contentLength = -1;
		public volatile int bytesReceived;
		public volatile HttpConnection connection;
		public volatile InputStream inputStream;
		public volatile OutputStream outputStream;

		public final void run() {
			System.out.println("RUN");
			// responseCode tracks the last step reached, so on failure the callback gets that
			// step's code with null data; it becomes HTTP_OK only after the body is read.
			int responseCode = 65527;
			byte result[] = null;
			try {
				// A download superseded before it starts fails at once, and the owner check below
				// then skips the callback.
				if (owner.downloader != this)
					throw new Exception();
				connection = (HttpConnection) Connector.open(url, postData != null ? Connector.READ_WRITE : Connector.READ, true);
				System.out.println("afterconnect");
				connection.setRequestMethod(postData == null ? "GET" : "POST");
				responseCode = 65525;
				if (requestHeaders != null) {
					// Parses "Name: value" lines split by '\n', trimming only the value, and stops
					// at the first text without a colon: "A: 1\nB:2" sets A to "1" and B to "2".
					for (int lineStart = 0; lineStart < requestHeaders.length();) {
						int colon = requestHeaders.indexOf(':', lineStart);
						if (colon < 0)
							break;
						int end = requestHeaders.indexOf('\n', colon);
						if (end < 0)
							end = requestHeaders.length();
						connection.setRequestProperty(requestHeaders.substring(lineStart, colon), requestHeaders.substring(colon + 1, end).trim());
						lineStart = end + 1;
					}

				}
				if (postData != null) {
					if (owner.downloader != this)
						throw new Exception();
					responseCode = 65523;
					connection.setRequestProperty("Content-Length", Integer.toString(postData.length));
					outputStream = connection.openOutputStream();
					outputStream.write(postData);
					postData = null;
				}

				responseCode = 65524;
				System.out.println("");
				inputStream = connection.openInputStream();
				contentLength = -1;
				String lengthHeader = connection.getHeaderField("Content-Length");
				try {
					if (lengthHeader != null)
						contentLength = Integer.parseInt(lengthHeader.trim());
				} catch (Throwable _ex) {
				}
				if (owner.downloader != this)
					throw new Exception();

				// The buffer is sized to the declared length, or 256 when none was sent.
				ByteArrayOutputStream buffer = new ByteArrayOutputStream(contentLength <= 0 ? 256 : contentLength);
				int nextByte;
				// Reads one byte at a time with a 1 ms sleep, stopping at the declared length, end
				// of stream or cancellation.
				while (owner.downloader == this) {
					if (contentLength >= 0 && bytesReceived >= contentLength)
						break;

					nextByte = inputStream.read();
					if (nextByte != -1) {

						buffer.write(nextByte);
						// Progress is only known when the server sent a length.
						if (contentLength > 0) {
							// bytesReceived is updated after this line, so progress lags one byte
							// and tops out at 99: the 101st of 200 bytes shows 49.
							downloadProgress = (100 * bytesReceived / contentLength) - 1;

							if (downloadProgress < 0)
								downloadProgress = 0;
						}

						try {
							sleep(1L);
						} catch (Exception _ex) {
						}
						bytesReceived = buffer.size();
					}
					else
						break;
				}
				result = buffer.toByteArray();
				buffer = null;
				responseCode = HttpConnection.HTTP_OK;
			} catch (Throwable _ex) {
				System.out.println("connexeption");
				// -1 marks a failed download for anyone polling bytesReceived.
				bytesReceived = -1;
			}
			try {
				// Only the current download reports; a cancelled one still closes its streams
				// below.
				if (owner.downloader == this)
					owner.onDownloadComplete(responseCode, result);
			} catch (Throwable _ex) {
			}
			closeStreams();
			downloadProgress = 0;
		}

		/**
		 * Each close has its own try, so one failing close does not stop the others.
		 */
		public final synchronized void closeStreams() {
			try {
				if (outputStream != null) {
					outputStream.close();
					outputStream = null;
				}
			} catch (Throwable _ex) {
			}
			try {
				if (inputStream != null) {
					inputStream.close();
					inputStream = null;
				}
			} catch (Throwable _ex) {
			}
			try {
				if (connection != null) {
					connection.close();
					connection = null;
				}
			} catch (Throwable _ex) {
			}
		}
	}

	/**
	 * Only drops the reference; the thread notices at its next owner check and closes its own
	 * streams.
	 */
	public final synchronized void cancelDownload() {
		downloader = null;
	}

	/**
	 * Called on the downloader thread with HTTP_OK and the body, or with a step code and null.
	 */
	public void onDownloadComplete(int responseCode, byte data[]) {
	}

	/**
	 * Grows only; a reallocation discards the old contents, so callers fill the buffer after
	 * calling this.
	 */
	private void ensureCharBuffer(int size) {
		if (charBuffer == null || charBuffer.length < size)
			charBuffer = new char[size];
	}

	public final int stringWidth(String text) {
		return stringWidthRange(text, 0, text.length());
	}

	/**
	 * Characters above 127 are reduced to their base letters before measuring, in both font modes.
	 */
	public final int stringWidthRange(String text, int start, int length) {
		ensureCharBuffer(length);
		for (int k = 0; k < length; k++) {
			charBuffer[k] = text.charAt(start + k);
			if (charBuffer[k] > '\177') {
				charBuffer[k] = stripAccent(charBuffer[k]);
			}
		}

		return textWidth(charBuffer, 0, length);
	}

	/**
	 * Groups accented codes by accent so drawChars can draw glyph 200 + category over the base
	 * letter: 224 gives 0 and 233 gives 1; codes not listed return -1.
	 */
	public final int accentCategory(int charCode) {
		switch (charCode) {
		case 192:
		case 200:
		case 204:
		case 210:
		case 217:
		case 224:
		case 232:
		case 236:
		case 242:
		case 249:
			return 0;

		case 193:
		case 201:
		case 205:
		case 211:
		case 218:
		case 221:
		case 225:
		case 233:
		case 237:
		case 243:
		case 250:
		case 253:
			return 1;

		case 194:
		case 202:
		case 206:
		case 212:
		case 219:
		case 226:
		case 234:
		case 238:
		case 244:
		case 251:
			return 2;

		case 195:
		case 209:
		case 213:
		case 227:
		case 241:
		case 245:
			return 3;

		case 196:
		case 203:
		case 207:
		case 214:
		case 220:
		case 228:
		case 235:
		case 239:
		case 246:
		case 252:
		case 254:
			return 4;

		case 197:
		case 229:
			return 5;

		case 199:
		case 231:
			return 6;
		}
		return -1;
	}

	/**
	 * Maps accented codes to the ASCII letter they are built on, e.g. 233 to 'e' and 209 to 'N';
	 * any other code comes back unchanged.
	 */
	public final char stripAccent(int charCode) {
		switch (charCode) {
		case 192:
		case 193:
		case 194:
		case 195:
		case 196:
		case 197:
			return 'A';

		case 199:
			return 'C';

		case 200:
		case 201:
		case 202:
		case 203:
			return 'E';

		case 204:
		case 205:
		case 206:
		case 207:
			return 'I';

		case 209:
			return 'N';

		case 210:
		case 211:
		case 212:
		case 213:
		case 214:
			return 'O';

		case 217:
		case 218:
		case 219:
		case 220:
			return 'U';

		case 224:
		case 225:
		case 226:
		case 227:
		case 228:
		case 229:
			return 'a';

		case 231:
			return 'c';

		case 232:
		case 233:
		case 234:
		case 235:
			return 'e';

		case 236:
		case 237:
		case 238:
		case 239:
			return 'i';

		case 241:
			return 'n';

		case 242:
		case 243:
		case 244:
		case 245:
		case 246:
			return 'o';

		case 249:
		case 250:
		case 251:
		case 252:
			return 'u';
		}
		return (char) charCode;
	}

	/**
	 * Returns the fallback when text is null or not a decimal integer.
	 */
	public static final int parseIntOrDefault(String text, int value) {
		try {
			value = Integer.parseInt(text);
		} catch (Exception _ex) {
		}
		return value;
	}

	/**
	 * Reads the store named by the decimal id and joins records 1 to n in order, sizing the array
	 * in a first pass; a missing store or any error gives null, an empty store a zero-length
	 * array.
	 */
	public final byte[] readRecordStore(int storeId) {
		RecordStore store = null;
		byte data[];
		try {
			store = RecordStore.openRecordStore(String.valueOf(storeId), false);
			int recordCount = store.getNumRecords();
			int offset = 0;
			for (int record = 1; record <= recordCount; record++)
				offset += store.getRecordSize(record);

			data = new byte[offset];
			offset = 0;
			for (int record = 1; record <= recordCount; record++)
				offset += store.getRecord(record, data, offset);

		} catch (Throwable throwable) {
			data = null;
		}
		if (store != null) {
			try {
				store.closeRecordStore();
			} catch (Throwable _ex) {
			}
		}
		return data;
	}

	/**
	 * Deletes any store with that name, then, unless data is null, writes it in records of at most
	 * 49152 bytes: 100000 bytes become records of 49152, 49152 and 1696. Returns false on any
	 * error, which can come after the old store was deleted.
	 */
	public final boolean writeRecordStore(int storeId, byte data[]) {
		String name = String.valueOf(storeId);
		RecordStore store = null;
		boolean ok = true;
		try {
			String storeNames[];
			if ((storeNames = RecordStore.listRecordStores()) != null) {
				for (int j = 0; j < storeNames.length; j++) {
					if (!name.equals(storeNames[j]))
						continue;
					RecordStore.deleteRecordStore(name);
					break;
				}

			}
			if (data != null) {
				store = RecordStore.openRecordStore(name, true);
				int chunkCount = (data.length + 49152 - 1) / 49152;
				int offset = 0;
				for (int chunk = 1; chunk <= chunkCount; chunk++) {
					int chunkSize;
					if ((chunkSize = data.length - offset) > 49152)
						chunkSize = 49152;
					store.addRecord(data, offset, chunkSize);
					offset += chunkSize;
				}

			}
		} catch (Throwable throwable) {
			ok = false;
		}

		if (store != null) {
			try {
				store.closeRecordStore();
			} catch (Throwable _ex) {
			}
		}

		return ok;
	}

	private boolean settingsLoaded;
	private static final int RS_SETTINGS = -9;

	/**
	 * Saving writes music, sound and vibration as three 0 or 1 bytes; loading runs once per
	 * instance, and a missing or wrongly sized record is replaced by three zero bytes, turning all
	 * three off.
	 */
	public final synchronized void persistSettings(boolean save) {
		if (!save && settingsLoaded)
			return;
		if (save) {
			byte settings[];
			(settings = new byte[3])[0] = (byte) (musicOn ? 1 : 0);
			settings[1] = (byte) (sfxOn ? 1 : 0);
			settings[2] = (byte) (vibrationOn ? 1 : 0);
			writeRecordStore(RS_SETTINGS, settings);
		} else {
			settingsLoaded = true;
			byte stored[];
			if ((stored = readRecordStore(RS_SETTINGS)) == null || stored.length != 3)
				writeRecordStore(RS_SETTINGS, stored = new byte[3]);
			musicOn = stored[0] != 0;
			sfxOn = stored[1] != 0;
			vibrationOn = stored[2] != 0;
		}
	}

	public final Glyph[] readFrames(int id) {
		return readFrameSet(id, null);
	}

	/**
	 * Entry layout: an image id, one ignored byte, a short equal to the metric block size plus 4,
	 * a field mask, a frame count and the metric block. Any error returns null.
	 */
	public final Glyph[] readFrameSet(int id, byte palette[]) {
		Glyph frames[];
		try {
			DataInputStream dataInputStream = openEntryStream(id);
			char imageId = dataInputStream.readChar();
			dataInputStream.readByte();

			byte metrics[] = new byte[dataInputStream.readShort() - 4];
			int fieldMask = dataInputStream.readChar();
			int count = dataInputStream.readChar();

			dataInputStream.readFully(metrics);

			// A clear mask bit means present: bits 0 to 2 enable the three field groups, and from
			// bit 5 on, one bit per present field picks 2 bytes when clear or 1 byte when set.
			boolean present[] = new boolean[16];
			for (int bit = 0; bit < present.length; bit++)
				present[bit] = (fieldMask >> bit & 1) == 0;

			int sizeBit = 5;
			int field = 0;
			// Byte width of each of the ten metric fields: 0 = absent, 1 = byte, 2 = short.
			int fieldWidths[] = new int[10];
			// Group 0 has two fields and groups 1 and 2 have four each, ten metrics in all.
			for (int group = 0; group < 3; group++) {
				for (int i = 0; i < (group != 0 ? 4 : 2); i++)
					fieldWidths[field++] = present[group] ? present[sizeBit++] ? 2 : 1 : 0;

			}

			Image image = fetchImageData(imageId, palette);
			short values[] = new short[10];
			Glyph result[] = new Glyph[count];
			for (int index = 0; index < count; index++) {
				result[index] = new Glyph(image);
				int columnStart = 0;
				for (int metric = 0; metric < values.length; metric++) {
					int value = 0;
					int sizeShift;
					if ((sizeShift = fieldWidths[metric] - 1) >= 0) {
						// Metrics are stored column by column, one column per field holding every
						// frame's value: with 3 frames and widths 1 then 2, field 0 uses bytes 0
						// to 2 and field 1 bytes 3 to 8. columnStart then jumps by count <<
						// sizeShift to the next column.
						int valuePos = columnStart + (index << sizeShift);
						if (sizeShift == 0) {
							value = metrics[valuePos];
							// One-byte fields 0, 1, 6 and 7 stay signed and the other one-byte
							// fields are read unsigned; two-byte fields are read big-endian and
							// stored as a short.
							if (metric > 1 && metric != 6 && metric != 7)
								value &= 255;
						} else {
							value = (metrics[valuePos] & 255) << 8 | metrics[valuePos + 1] & 255;
						}
						columnStart = valuePos + (count - index << sizeShift);
					}
					values[metric] = (short) value;
				}

				result[index].setMetrics(values);
			}

			frames = result;
		} catch (Exception _ex) {
			frames = null;
		}
		return frames;
	}

	public final Image loadImage(int id) {
		return createImage(id, null);
	}

	/**
	 * The bank is in the id's bits above 10 and the entry in the low 10 bits. A palette is swapped
	 * into the PNG data before decoding and swapped back after, which restores both the bank bytes
	 * and the caller's array.
	 */
	public final Image createImage(int id, byte palette[]) {
		Image image = null;
		selectBank(id);
		id &= 1023;
		int offset = offsetOf(id);
		swapBytes(dataBytes, offset, palette);
		image = Image.createImage(dataBytes, offset, blockSizes[id]);
		swapBytes(dataBytes, offset, palette);
		return image;
	}

	// Exchanges the bytes after the first chunk header of the image with the given buffer.
	private void swapBytes(byte data[], int offset, byte replacement[]) {
		if (replacement == null)
			return;
		// The stream starts at the image, so seekChunk's headerOffset is relative to offset; an
		// IOException from it leaves the data unchanged.
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, offset, data.length - offset));
		try {
			seekChunk(in);
			int j = 0;
			for (offset += headerOffset; j < replacement.length; j++, offset++) {
				byte b = data[offset];
				data[offset] = replacement[j];
				replacement[j] = b;
			}

		} catch (IOException _ex) {
		}
	}

	/**
	 * Returns the chunk body plus its four CRC bytes, or null when the image data chunk comes
	 * first or reading fails.
	 */
	public final byte[] readPalette(int id) {
		byte data[] = null;
		DataInputStream in = openEntryStream(id);
		try {
			int length;
			if ((length = seekChunk(in)) >= 0) {
				data = new byte[length + 4];
				in.readFully(data);
			}
		} catch (IOException _ex) {
		}

		return data;
	}

	// Skips the PNG signature and walks chunks until PLTE (returns its length) or IDAT (returns -1).
	private int seekChunk(DataInputStream in) throws IOException {
		// headerOffset counts consumed bytes: after the 8-byte signature and a 13-byte chunk (8
		// header, 13 body, 4 CRC) it is 33, and 41 once the next header is read.
		in.skip(8L);
		headerOffset = 8;
		do {
			int length = in.readInt();
			int type = in.readInt();
			headerOffset += 8;
			if (1347179589 == type)
				return length;
			if (1229278788 == type)
				return -1;
			in.skip(length + 4);
			headerOffset += length + 4;
		} while (true);
	}

	/**
	 * Returns a copy, so callers may change it without touching the bank.
	 */
	public final byte[] readBytes(int id) {
		selectBank(id);
		id &= 1023;
		byte data[] = new byte[blockSizes[id]];
		System.arraycopy(dataBytes, offsetOf(id), data, 0, data.length);
		return data;
	}

	/**
	 * Reads straight from the bank array without copying it.
	 */
	public final DataInputStream openEntryStream(int id) {
		selectBank(id);
		id &= 1023;
		return new DataInputStream(new ByteArrayInputStream(dataBytes, offsetOf(id), blockSizes[id]));
	}

	/**
	 * Linear in index, summing every earlier entry size.
	 */
	private int offsetOf(int index) {
		int offset = 0;
		while (--index >= 0)
			offset += blockSizes[index];
		return offset;
	}

	/**
	 * Bank 0 in an id means the current data; a positive bank loads the resource named by its
	 * number unless it is already current, and a negative one clears the data. Id 2053 is bank 2,
	 * entry 5.
	 */
	private void selectBank(int id) {

		int bank;
		if ((bank = id >> 10) != 0 && bank != currentBank) {
			if (bank > 0) {
				try {
					DataInputStream in = new DataInputStream(getClass().getResourceAsStream("" + bank));
					loadBank(in);
					in.close();
				} catch (Exception _ex) {
				}
			} else {
				readBank(null);
			}
			currentBank = bank;
		}
	}

	/**
	 * Bank layout: a byte whose bit 0 picks 2- or 4-byte sizes, an entry count, the big-endian
	 * sizes, one flag byte per entry, then an int-prefixed data block. Returns false on any read
	 * error; null input clears the bank.
	 */
	public final boolean readBank(DataInputStream in) {
		blockSizes = null;
		entryFlags = null;
		dataBytes = null;
		if (in == null) {
			currentBank = -1;
			return false;
		}
		currentBank = 0;
		boolean ok;
		try {
			// Parses as (1 + bit) << 1, giving 2 or 4.
			int sizeBytes = 1 + (in.read() & 1) << 1;
			char count = in.readChar();
			byte sizes[] = new byte[sizeBytes * count];
			in.readFully(sizes);
			blockSizes = new int[count];
			int pos = 0;
			for (int i = 0; i < count; i++)
				for (int j = sizeBytes - 1; j >= 0; j--)
					blockSizes[i] |= (255 & sizes[pos++]) << (j << 3);

			entryFlags = new byte[count];
			in.readFully(entryFlags);
			dataBytes = new byte[in.readInt()];
			in.readFully(dataBytes);
			ok = true;
		} catch (Exception _ex) {
			ok = false;
		}
		return ok;
	}

	/**
	 * Negative byte-sized indices wrap, so -1 reads string 255; returns null if the decoding
	 * throws.
	 */
	public final String getString(int index) {
		if (index < 0)
			index += 256;
		int start = stringOffsets[index];
		int length = stringOffsets[index + 1] - start;
		String text = null;
		try {
			text = new String(stringBytes, start, length, "UTF-8");
		} catch (Exception _ex) {
		}
		return text;
	}

	/**
	 * Entry layout: a string count, then per string a short length and its bytes. Id -1 frees the
	 * table; the byte array is the entry size minus the 2 * (count + 1) bytes of shorts, which is
	 * the total text length.
	 */
	public final void loadStrings(int id) {
		if (id == -1) {
			stringBytes = null;
			stringOffsets = null;
			return;
		}
		if (stringBytes != null) {
			stringOffsets = null;
			stringBytes = null;
			System.gc();
		}
		try {
			DataInputStream in = openEntryStream(id);
			stringOffsets = new short[in.readShort() + 1];
			stringBytes = new byte[blockSizes[id & 1023] - (stringOffsets.length << 1)];
			short offset = 0;
			int j;
			for (j = 0; j < stringOffsets.length - 1; j++) {
				stringOffsets[j] = offset;
				short length;
				if ((length = in.readShort()) > 0)
					in.readFully(stringBytes, offset, length);
				offset += length;
			}

			stringOffsets[j] = offset;
		} catch (Exception _ex) {
		}
	}

	/**
	 * When decoding, each glyph's offsetX and offsetY hold a code delta as high and low byte,
	 * added to a running sum, while code and codeExtra hold the real offsets, so the pairs are
	 * swapped back. Deltas 65 then 1 give codes 65 and 66. Clearing the marker stops a second call
	 * from decoding again.
	 */
	public final void setGlyphs(Glyph fontGlyphs[]) {
		glyphs = fontGlyphs;
		// A height of 255 in the fourth glyph marks codes stored as deltas that still need decoding.
		if (glyphs != null && fontGlyphs[3].height == 255) {
			fontGlyphs[3].height = 0;
			short code = 0;
			for (int i = 0; i < fontGlyphs.length; i++) {
				Glyph glyph;
				code += ((glyph = fontGlyphs[i]).offsetX << 8) + (glyph.offsetY & 255);
				glyph.offsetX = glyph.code;
				glyph.offsetY = glyph.codeExtra;
				glyph.code = code;
			}

		}
	}

	/**
	 * Each pass settles pending states, measures the frame, calls updateGame and the scene, sleeps
	 * 20 ms, then draws and flushes if still shown; while hidden it polls every 100 ms.
	 */
	public void run() {
		running = true;
		handleState(0);
		while (!exitRequested) {
			processStateLoop();
			if (isShown()) {
				long now;
				int elapsed = (int) ((now = System.currentTimeMillis()) - lastFrameTime);
				if (skipTiming) {
					skipTiming = false;
					frameDelay = targetFrameMs;
				} else {
					if (elapsed > 59000 && elapsed < 61000)
						elapsed = 100;
					// Gaps over 4 s request a resume, so processStateLoop runs the pause and
					// resume path on the next pass.
					if (elapsed > 4000) {
						requestState(2);
					}
					// Gaps are capped at maxFrameMs, as are negative gaps from a clock moved back:
					// with maxFrameMs 100, a 250 ms gap counts as 100.
					if (elapsed > maxFrameMs || elapsed < 0)
						elapsed = maxFrameMs;
					frameDelay = elapsed;
					// Faster frames sleep the remainder, at least 10 ms, and count as exactly
					// targetFrameMs: with target 10 and a 4 ms gap the loop sleeps 10 ms.
					if (frameDelay < targetFrameMs) {
						int sleepMs;
						if ((sleepMs = targetFrameMs - frameDelay) < 10) {
							sleepMs = 10;
						}
						frameDelay = targetFrameMs;
						try {
							Thread.sleep(sleepMs);
						} catch (Exception _ex) {
						}
					}
				}
				lastFrameTime = now;

				updateGame();

				if (currentScene != null) {
					currentScene.run();
				}
				try {
					Thread.sleep(20);
				} catch (Exception _ex) {
				}
				// Exit can be requested during the update; nothing is drawn after it.
				if (exitRequested) {
					return;
				}
				if (isShown()) {
					drawBorders = needsRepaint;
					needsRepaint = false;

					drawFrame(getGraphics());
					flushGraphics();
				}
			} else {
				try {
					Thread.sleep(100L);
				} catch (Exception _ex) {
				}
				skipTiming = true;
			}
			Thread.yield();
		}
	}

	/**
	 * A null Graphics leaves needsRepaint set so the next frame tries again. For a logical size
	 * other than 128 by 160 it paints black bars when drawBorders is set and translates so
	 * renderFrame draws from 0,0; the clip is always the logical size.
	 */
	private void drawFrame(Graphics g) {
		if (g == null)
			needsRepaint = true;
		else {
			boolean letterboxed = !(128 == screenWidth && 160 == screenHeight);
			if (letterboxed) {
				if (drawBorders) {
					// For height 150, barHeight is (161 - 150) >>> 1 = 5 and offsetYBorder is 5,
					// so bars cover rows 0 to 4 and 155 to 159.
					int barHeight = 161 - screenHeight >>> 1;
					int barWidth;
					g.setColor(-16777216);
					if (barHeight > 0) {
						if (offsetYBorder > 0)
							g.fillRect(0, 0, 128, offsetYBorder);
						g.fillRect(0, 160 - barHeight, 128, barHeight);
					}
					if ((barWidth = 128 - screenWidth + 1 >>> 1) > 0) {
						if (offsetX > 0)
							g.fillRect(0, offsetYBorder, offsetX, screenHeight);
						g.fillRect(128 - barWidth, offsetYBorder, barWidth, screenHeight);
					}
				}
				g.translate(offsetX, offsetYBorder);

			}
			clipScreen(g);
			renderFrame(g);
		}
	}

	/**
	 * Non-positive sizes fall back to 128 by 160. Offsets centre the logical screen: width 126
	 * gives offsetX 1, and width 131 gives (128 - 131 + 1) >> 1 = -1, the +1 making a negative
	 * half round towards zero.
	 */
	public final void setScreenSize(int width, int height) {
		needsRepaint = true;
		this.screenWidth = (width = width <= 0 ? 128 : width);
		this.screenHeight = (height = height <= 0 ? 160 : height);
		if ((offsetX = 128 - width) < 0) {
			offsetX += 1;
		}
		if ((offsetYBorder = 160 - height) < 0) {
			offsetYBorder += 1;
		}
		this.offsetX >>= 1;
		this.offsetYBorder >>= 1;

	}

	public final void clipScreen(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	public final void requestRepaint() {
		needsRepaint = true;
	}

	public static Vector textLines;

	/**
	 * Reads the resource named by the decimal id into textLines, ending a line at byte 13 and
	 * skipping the byte after it. Bytes of 195 are dropped and bytes 128 to 192 raised by 64,
	 * turning two-byte UTF-8 sequences led by 0xC3 into one char: 0xC3 0xA9 becomes char 233.
	 * Reading ends when readUnsignedByte throws at end of stream.
	 */
	public final void loadTextLines(int id) {
		try {
			DataInputStream is = new DataInputStream(getClass().getResourceAsStream(
					String.valueOf(id)));
			int size = 1;
			int c = 0;
			StringBuffer buf = new StringBuffer();

			textLines = new Vector(30, 10);
			try {
				while ((c = is.readUnsignedByte()) != -1) {
					if (c == 13) {
						textLines.addElement(buf.toString());
						buf = new StringBuffer();
						++size;

						is.readByte();
					} else if (c != 195) {
						if ((c > 127) && (c < 193))
							c += 64;

						buf.append((char) c);
					}
				}

			} catch (Exception ex) {

			}

			if (buf.length() > 0) {
				textLines.addElement(buf.toString());
				++size;
			}

			// size starts at 1 and gains one per stored line, so the vector ends with one extra
			// null element.
			textLines.setSize(size);
			is.close();
			System.gc();
		} catch (Throwable ex) {

		}
	}

	/**
	 * This method and the ones down to loadBank forward to the matching method with nothing added.
	 */
	public final void preloadSprite(int id) {
		loadSprite(id);
	}

	public final void selectFrameWrapper(int slot, int id, int animation) {
		selectFrame(slot, id, animation);
	}

	public final boolean advanceFrameWrapper(int slot, int elapsed) {
		return advanceAnimation(slot, elapsed);
	}

	public final void drawSpriteWrapper(Graphics g, Glyph sprites[], int slot, int x, int y, int flip) {
		drawSprite(g, sprites, slot, x, y, flip);
	}

	public final void releaseUnusedSprites() {
		compactSprites();
	}

	public final byte[] loadRecord(int storeId) {
		return readRecordStore(storeId);
	}

	public final boolean isKeyJustPressed(byte key) {
		return wasKeyPressed(key);
	}

	public final void resetInput() {
		resetKeyState();
	}

	public final void flagRepaint() {
		requestRepaint();
	}

	public final Glyph[] loadFrames(int id) {
		return readFrames(id);
	}

	public final Glyph[] fetchFrameSet(int id, byte palette[]) {
		return readFrameSet(id, palette);
	}

	public final Image fetchImage(int id) {
		return loadImage(id);
	}

	public final Image fetchImageData(int id, byte palette[]) {
		return createImage(id, palette);
	}

	public final byte[] fetchBytes(int id) {
		return readBytes(id);
	}

	public final boolean loadBank(DataInputStream in) {
		return readBank(in);
	}

	public final void fetchStrings(int id) {
		loadStrings(id);
	}

	public final String getStringAt(int index) {
		if (index < 0) {
			index += 256;
		}
		return getString(index);
	}

	/**
	 * True only for a set bit numbered 0 to 31; a negative or larger key, such as -1, gives false.
	 */
	private static boolean isBitSet(int bits, int bit) {
		return ((bit & 0x1F) == bit) && ((bits & 1 << bit) != 0);
	}

	public final boolean isKeyDown(byte key) {
		return isBitSet(keyState, key);
	}

	/**
	 * True only during the tick whose updateKeys saw the press.
	 */
	public final boolean wasKeyPressed(byte key) {
		return isBitSet(keysPressed, key);
	}

	/**
	 * Clears every key mask, dropping presses and holds not yet processed.
	 */
	public final synchronized void resetKeyState() {
		this.pendingPresses = 0;
		this.keysHeld = 0;
		this.pendingReleases |= this.keyState;
		this.keysPressed = 0;
		this.keyState = 0;
	}

	/**
	 * Call once per game tick to turn the event thread's masks into this tick's state. A key
	 * pressed and released between ticks is in keysPressed, so keyState shows it down for exactly
	 * one tick: press and release of bit 1 give keysPressed 2, keysHeld 0 and keyState 2.
	 */
	public final synchronized void updateKeys() {
		this.keysPressed = this.pendingPresses;
		this.pendingPresses = 0;
		this.pendingReleases &= this.keysHeld;
		this.keysHeld &= this.pendingReleases ^ 0xFFFFFFFF;
		this.keyState = this.keysHeld | this.keysPressed;
		this.pendingReleases = 0;
		// Held keys in bits 4, 9 and 27 to 29 are queued for release, so they count as down for
		// one tick per press even while held.
		this.pendingReleases |= this.keysHeld & 0x38000000;
		this.pendingReleases |= this.keysHeld & 0x10;
		this.pendingReleases |= this.keysHeld & 0x200;
	}

	/**
	 * Code 0 is skipped because unmapped bits hold 0. A press sets the pending and held bits and
	 * cancels a queued release, so a release then a press before the next tick leaves the key
	 * held.
	 */
	private void setKeyEvent(int keyCode, boolean pressed) {
		if (keyCode == 0) {
			return;
		}
		synchronized (this) {
			for (int i = 1; i < keyCodes.length; i++) {
				if (keyCodes[i] == keyCode) {
					int mask = 1 << i;
					if (pressed) {
						this.pendingPresses |= mask;
						this.keysHeld |= mask;
						this.pendingReleases &= mask ^ 0xFFFFFFFF;
					} else {
						this.pendingReleases |= mask;
					}
				}
			}
		}
	}

	static {
		// Bits 16 to 25 take the digit keys 0 to 9; the other entries are device key codes used as
		// they are.
		keyCodes[1] = -1;
		keyCodes[2] = -3;
		keyCodes[3] = KEY_POUND;
		keyCodes[4] = -8;
		keyCodes[5] = -4;
		keyCodes[6] = -2;
		keyCodes[8] = -5;
		keyCodes[10] = KEY_STAR;
		for (int i = 0; i < 10; i++) {
			keyCodes[16 + i] = (byte) (KEY_NUM0 + i);
		}
		keyCodes[27] = -6;
		keyCodes[29] = -7;
	}

	public final void keyPressed(int keyCode) {
		// The key in keyCodes[29] passes even while keys are locked.
		if (keysLocked && keyCode != keyCodes[29]) {
			return;
		}
		setKeyEvent(keyCode, true);
		super.keyPressed(keyCode);
	}

	public final void keyReleased(int keyCode) {
		if (keysLocked && keyCode != keyCodes[29]) {
			return;
		}
		setKeyEvent(keyCode, false);
		super.keyReleased(keyCode);
	}

	public final void keyRepeated(int keyCode) {
		if (keysLocked && keyCode != keyCodes[29]) {
			return;
		}
		super.keyRepeated(keyCode);
	}

	/**
	 * Reads the slot's set, animation and key frame, leaves the set in currentSet for
	 * drawSpriteParts and returns the part number from the top 10 bits of that frame's entry.
	 */
	private int selectPart(int i) {
		i *= 8;
		currentSet = animState[i + 0];
		short animation = animState[i + 1];
		i = (partIndex[currentSet][animation] >>> 16) + animState[i + 7];
		return partData[currentSet][i] >>> 22;
	}

	/**
	 * Moves the slot on by elapsed time units, carrying leftover time in the slot. Loops 0 means
	 * finished and returns false; negative loops repeat forever since only positive counts go
	 * down. With three 100-unit frames and 250 units from frame 0, play reaches frame 2 with 50
	 * left. Returns whether loops remain.
	 */
	public final boolean advanceAnimation(int slot, int elapsed) {
		int base = slot * 8;
		int loops;
		if ((loops = animState[base + 3]) == 0) {
			return false;
		}
		short set = animState[(base + 0)];
		int frame = animState[(base + 2)];
		// The stored time is read as unsigned.
		elapsed = elapsed + (animState[(base + 4)] & 0xFFFF);

		int entry = partIndex[set][animState[(base + 1)]];
		int start = entry >>> 16;
		int count = entry & 0x3FF;

		int keyFrame = frame;
		// keyFrame starts at the current frame; a frame passed below replaces it only when its
		// priority is at least the running one, so a high-priority frame stays displayed when
		// several frames pass in one call.
		int priority = frame != animState[(base + 7)] ? partSpans[set][start + keyFrame] >> 6 & 0x3 : 0;

		char duration;
		while (elapsed >= (duration = frameDurations[set][(partSpans[set][(start + frame)] & 0x3F)])) {
			elapsed -= duration;
			if (++frame == count) {
				// When the last loop ends, play stops on the last frame with its full duration
				// elapsed: at frame 2 of 3 with 120 units and one loop left, loops drops to 0 and
				// the frame stays 2.
				if (loops > 0 && --loops == 0) {
					frame--;
					elapsed = duration;
					break;
				}
				frame = 0;
			}

			int p;
			if ((p = partSpans[set][(start + frame)] >> 6 & 0x3) >= priority) {
				priority = p;
				keyFrame = frame;
			}
		}
		int current = partData[set][start + frame];
		int x = current << 10 >> 22;
		int y = current << 20 >> 22;
		// Interpolate the position towards the next frame.
		if (((current & 0x3) > 0) && (loops != 0) && ((frame + 1 != count) || (loops != 1))) {
			int nextX;
			int nextY;
			int nextIndex;
			// Past the last frame the target is frame 0's position plus the last frame's, so
			// motion continues from where the loop ended.
			if (frame + 1 == count) {
				int last = partData[set][start + frame];
				nextX = last << 10 >> 22;
				nextY = last << 20 >> 22;
				nextIndex = 0;
			} else {
				nextX = 0;
				nextY = 0;
				nextIndex = frame + 1;
			}
			int next = partData[set][start + nextIndex];
			nextX += next << 10 >> 22;
			nextY += next << 20 >> 22;
			// fraction is a 12-bit share of the frame: 25 of 100 units gives 1024, moving x from 0
			// towards 20 by 5.
			int fraction = (elapsed << 12) / duration;
			x += (nextX - x) * fraction >> 12;
			y += (nextY - y) * fraction >> 12;
		}

		animState[(base + 2)] = (short) frame;
		animState[(base + 3)] = (short) loops;
		animState[(base + 4)] = (short) elapsed;
		animState[(base + 5)] = (short) x;
		animState[(base + 6)] = (short) y;
		animState[(base + 7)] = (short) keyFrame;
		return loops != 0;
	}

	/**
	 * The id must already be loaded by loadSprite; setting bit 15 keeps the set through
	 * compactSprites.
	 */
	public final void setSpriteFlag(int id, boolean keep) {
		int i = 0;
		for (i = 0; id != (loadedIds[i] & 0x7FFF); i++) {}
		if (keep) {
			loadedIds[i] = (short) (loadedIds[i] | 0x8000);
		} else {
			loadedIds[i] = (short) (loadedIds[i] & 0x7FFF);
		}
	}

	/**
	 * The id must already be loaded. Grows animState to cover the slot and starts at frame 0 with
	 * the loop count taken sign-extended from bits 10 to 15 of the animation entry: 2 plays twice
	 * and 63 becomes -1, which repeats forever.
	 */
	public final void selectFrame(int slot, int id, int animation) {
		int i = 0;
		for (i = 0; id != (loadedIds[i] & 0x7FFF); i++) {}
		slot *= 8;
		int set = i;

		animState = growShortArray(animState, slot + 8);

		animState[(slot + 0)] = ((short) set);
		animState[(slot + 1)] = ((short) animation);
		animState[(slot + 2)] = 0;
		animState[(slot + 3)] = ((short) (partIndex[set][animation] << 16 >> 26));
		animState[(slot + 4)] = 0;
		animState[(slot + 5)] = 0;
		animState[(slot + 6)] = 0;
		animState[(slot + 7)] = 0;
	}

	public final int getCurrentFrame(int slot) {
		return animState[slot * 8 + 2];
	}

	/**
	 * Jumps to a frame without changing the loop count, resetting time to 0 and taking the
	 * position from the frame's packed x and y.
	 */
	public final void setAnimationFrame(int slot, int frame) {
		int base = slot * 8;
		short set = animState[base + 0];
		int data = partData[set][(partIndex[set][animState[base + 1]] >>> 16) + frame];
		int x = data << 10 >> 22;
		int y = data << 20 >> 22;
		animState[base + 2] = (short) frame;
		animState[base + 4] = 0;
		animState[base + 5] = (short) x;
		animState[base + 6] = (short) y;
		animState[base + 7] = (short) frame;
	}

	/**
	 * Never shrinks; new slots start as zeros.
	 */
	private static short[] growShortArray(short[] array, int size) {
		if (array == null) {
			array = new short[0];
		}
		if (size > array.length) {
			short[] grown = new short[size];
			System.arraycopy(array, 0, grown, 0, array.length);
			return grown;
		}
		return array;
	}

	/**
	 * target[i] receives source[remap[i]], so rows move to their new set numbers.
	 */
	private static void remapArray(Object[] source, char[] remap, Object[] target) {
		for (int i = 0; i < remap.length; i++) {
			target[i] = source[remap[i]];
		}
	}

	/**
	 * Keeps only sets with bit 15 set in loadedIds, in their old order, moving every parallel
	 * array's rows to the new numbers; with none kept, all sprite data and animState are released.
	 * Set numbers already stored in animState slots are left as they were.
	 */
	public final void compactSprites() {
		int keepCount = 0;
		if (loadedIds != null) {
			for (int k = 0; k < loadedIds.length; k++) {
				if (loadedIds[k] < 0) {
					keepCount++;
				}
			}
		}
		if (keepCount > 0) {
			char[] remap = new char[keepCount];
			short[] old = loadedIds;
			loadedIds = new short[keepCount];
			int dest = 0;
			for (int m = 0; m < old.length; m++) {
				if (old[m] < 0) {
					remap[dest] = (char) m;
					loadedIds[dest++] = old[m];
				}
			}
			remapArray(partIndex, remap, partIndex = new int[keepCount][]);
			remapArray(partSpans, remap, partSpans = new byte[keepCount][]);
			remapArray(partData, remap, partData = new int[keepCount][]);
			remapArray(partOffsets, remap, partOffsets = new char[keepCount][]);
			remapArray(partCounts, remap, partCounts = new int[keepCount][]);
			remapArray(partIds, remap, partIds = new int[keepCount][]);
			remapArray(frameData, remap, frameData = new int[keepCount][]);
			remapArray(frameExtra, remap, frameExtra = new char[keepCount][]);
			remapArray(frameDurations, remap, frameDurations = new char[keepCount][]);
		} else {
			loadedIds = null;
			partIndex = null;
			partSpans = null;
			partData = null;
			partOffsets = null;
			partCounts = null;
			partIds = null;
			frameData = null;
			frameExtra = null;
			frameDurations = null;
			animState = null;
		}
	}

	/**
	 * An id already present returns at once. Otherwise a row is appended to each parallel array,
	 * so the new set number is loadedIds.length - 1; read errors are swallowed.
	 */
	public final void loadSprite(int id) {
		if (loadedIds != null) {
			for (int k = 0; k < loadedIds.length; k++) {
				if (id == (loadedIds[k] & 0x7FFF)) {
					return;
				}
			}
		}
		loadedIds = appendShort(loadedIds, (short) id);
		int set = loadedIds.length - 1;
		try {
			// Entry order: one skipped byte, animation count and frame counts, loop counts, span
			// bytes, packed frame values, part count and piece counts, flip bits, packed piece
			// values, frame-data lengths, five frame-data passes and the duration table.
			reader = openEntryStream(id);
			reader.read();
			int i1 = reader.readChar();
			partIndex = appendIntRow(partIndex, i1);
			int[] index = partIndex[set];
			int n = readPartLengths(index);
			for (int k = 0; k < i1; k++) {
				// Loop counts fill bits 10 to 15 of each animation entry.
				index[k] |= (0x3F & readVarSigned()) << 10;
			}
			partSpans = appendByteRow(partSpans, n);
			byte[] spans = partSpans[set];
			partData = appendIntRow(partData, n);
			int[] data = partData[set];
			for (int k = 0; k < n; k++) {
				// The low byte becomes the span byte; anything above it becomes the low bits of
				// the frame entry, its interpolation flag.
				i1 = readVarByte();
				spans[k] = (byte) i1;
				data[k] = i1 >> 8;
			}
			readPackedValues(data);
			char frameCount = reader.readChar();
			partOffsets = appendCharRow(partOffsets, frameCount);
			partCounts = appendIntRow(partCounts, frameCount);
			int idCount = readPartLengths(partCounts[set]);
			partIds = appendIntRow(partIds, idCount);
			int[] ids = partIds[set];
			// Two-bit flip flags are packed four to a value.
			int bits = 0;
			for (int j = 0; j < idCount; j++) {
				if (bits == 0) {
					i1 = readVarByte();
					bits = 8;
				}
				// Values come from the top bits down: byte 0b11010010 gives 3, 1, 0, 2.
				bits -= 2;
				ids[j] = 3 & i1 >> bits;
			}
			readPackedValues(ids);
			int total = 0;
			for (int k = 0; k < frameCount; k++) {
				int length = readVarByte();
				// Each part's frame-data length goes in from bit 8 and its running start into
				// partOffsets.
				partCounts[set][k] |= length << 8;
				partOffsets[set][k] = (char) total;
				total += length;
			}
			frameData = appendIntRow(frameData, total);
			frameExtra = appendCharRow(frameExtra, total);
			int[] frames = frameData[set];
			char[] extra = frameExtra[set];

			for (int k = 0; k < total; k++) {
				// Three passes build each frameData value: a signed value from bit 21, 11 bits at
				// 10 to 20, and an unsigned value in the low bits.
				frames[k] = readVarSigned() << 21;
			}

			for (int k = 0; k < total; k++) {
				frames[k] |= readVarSigned() << 21 >>> 11;
			}

			for (int k = 0; k < total; k++) {
				frames[k] |= readVarByte();
			}

			for (int k = 0; k < total; k++) {
				extra[k] = (char) (readVarByte() << 6);
			}
			for (int k = 0; k < total; k++) {
				extra[k] |= (char) readVarByte();
			}

			char limitCount = reader.readChar();
			frameDurations = appendCharRow(frameDurations, limitCount);
			for (int k = 0; k < limitCount; k++) {
				frameDurations[set][k] = (char) readVarByte();
			}
		} catch (Exception e) {}

		reader = null;
	}

	/**
	 * Fills bits 22 to 31, 12 to 21 and 2 to 11 in three passes over all values, keeping the low 2
	 * bits already set; -3 in the middle pass lands as 0x3FD in bits 12 to 21 and reads back as
	 * -3.
	 */
	private void readPackedValues(int[] values) throws Exception {
		int count = values.length;
		for (int k = 0; k < count; k++) {
			values[k] |= readVarByte() << 22;
		}

		for (int k = 0; k < count; k++) {
			values[k] |= readVarSigned() << 22 >>> 10;
		}
		for (int k = 0; k < count; k++) {
			values[k] |= readVarSigned() << 22 >>> 20;
		}
	}

	/**
	 * Byte 255 escapes to an unsigned 16-bit value: FF 01 2C reads as 300.
	 */
	private int readVarByte() throws Exception {
		int value = reader.read();
		if (value == 255) {
			return reader.readChar();
		}

		return value;
	}

	/**
	 * Byte -128 escapes to a signed 16-bit value; other bytes come back sign-extended.
	 */
	private int readVarSigned() throws Exception {
		byte value;
		if ((value = reader.readByte()) == -128) {
			return reader.readShort();
		}

		return value;
	}

	/**
	 * Null counts as empty; the result is always a new array one element longer.
	 */
	private static short[] appendShort(short[] array, short value) {
		if (array == null) {
			array = new short[0];
		}
		short[] grown = new short[array.length + 1];
		System.arraycopy(array, 0, grown, 0, array.length);
		grown[array.length] = value;
		return grown;
	}

	private static int[][] appendIntRow(int[][] rows, int size) {
		if (rows == null) {
			rows = new int[0][];
		}
		int[][] grown = new int[rows.length + 1][];
		System.arraycopy(rows, 0, grown, 0, rows.length);
		grown[rows.length] = new int[size];
		return grown;
	}

	private static byte[][] appendByteRow(byte[][] rows, int size) {
		if (rows == null) {
			rows = new byte[0][];
		}
		byte[][] grown = new byte[rows.length + 1][];
		System.arraycopy(rows, 0, grown, 0, rows.length);
		grown[rows.length] = new byte[size];
		return grown;
	}

	private static char[][] appendCharRow(char[][] rows, int size) {
		if (rows == null) {
			rows = new char[0][];
		}
		char[][] grown = new char[rows.length + 1][];
		System.arraycopy(rows, 0, grown, 0, rows.length);
		grown[rows.length] = new char[size];
		return grown;
	}

	// Stores the running start in the high half and the length in the low half of each entry.
	private int readPartLengths(int[] counts) throws Exception {
		// Lengths 3 and 2 give entries 3 and (3 << 16) | 2 and return 5.
		int start = 0;
		for (int k = 0; k < counts.length; k++) {
			int length = readVarByte();
			counts[k] = start << 16 | length;
			start += length;
		}
		return start;
	}
}
