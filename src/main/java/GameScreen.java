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

public abstract class GameScreen extends GameCanvas implements Runnable {
	public static int downloadProgress = 0;
	public static int offsetY = 0;
	public static boolean fullScreenOn = false;
	public static boolean keysLocked = false;

	private static int[] crcTable;

	private int currentBank;
	private int[] blockSizes;
	private byte[] dataBytes;
	public byte[] entryFlags;
	private int headerOffset;

	private byte[] stringBytes;
	private short[] stringOffsets;

	private static byte[] ditherMatrix;

	private short[] loadedIds;
	private int[][] partIndex;
	private byte[][] partSpans;
	private int[][] partData;
	private char[][] partOffsets;
	private int[][] partCounts;
	private int[][] partIds;
	private int[][] frameData;
	private char[][] frameExtra;
	private char[][] frameLimits;
	private DataInputStream reader;
	private short[] animState;
	private int currentPart;
	private static final byte[] keyCodes = new byte[32];
	private volatile int keyState;
	private volatile int keyStatePrev;
	private volatile int keyPressedNow;
	private volatile int keyReleasedNow;
	private volatile int keyLatched;

	public int frameDelay = 10;
	public int targetFrameMs = 10;
	public int maxFrameMs = 10 * 10;
	private long lastFrameTime;

	private boolean skipTiming;

	public boolean musicOn;
	private boolean sfxOn;
	private boolean vibrationOn;

	private Thread gameThread;
	private volatile boolean running;
	private volatile boolean exitRequested;
	private volatile long resumeTime;
	private volatile int pendingState;
	private int currentState;

	public volatile Downloader downloader;
	public Scene currentScene;
	public MIDlet midlet;

	public boolean shadowEnabled;
	private Font font;
	private Glyph[] glyphs;
	private char[] charBuffer;
	public int accentOffset = 0;
	public int letterSpacing;

	public volatile boolean drawBorders;
	private volatile boolean needsRepaint;
	private int screenWidth;
	private int screenHeight;
	private int offsetX;
	private int offsetYBorder;

	public abstract void renderFrame(Graphics g);

	public abstract void updateGame();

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

	public static final int crc32(byte[] buf, int off, int len) {
		if (crcTable == null) {
			crcTable = new int[256];
			byte[] data = unpackBytes("\u0400\000\000\000\000w\0070\026n\016a,\031\011Q:\007mD\031pjt\017ic%5\036d\025#\016[\0102y\\8$`Ui\036\027RY\010\0116L+~1|=g8-\007\020?\035\021\0357\020dj0 rs9qH\004>A^\032ZT}m]dktT5Q\003S\005G\023l\030Vdk(@}byz\012eIl\024\001\\Oc\006lYz\017=c\015\010\015u;n HLi\020^U`Ad\"gqr<\003dQK\004TGR\015\005}%\0125k55(zB2\030l[;IV,<y@2XlcE_\\u\\V\015O+Q=Y&Y0,Q^\000:HWQ\000?Pa\026!4t5V3D#O:\025\0318=%\017(\0028\036_\005\010\010F\014Y21\013i$/o|\007XhL\021Aa\035+6f-=v\\A\020\001[q\006\030R <oU\020*q1\005\011\00665\037\037?d%h8T3x\007I\"\017\000y4\026\011(\016a\016\030\030\177j\015;\010m=-\021dl\027fc\\\001kkQt\034lab\005e0Xrb\000Nl\006\025m\033\001%{\002\010tAu\017DWe0YF\0227iP\013>8j|9\010|b]\035_\025Z-I\014S|s{TLeM2aX:5QN#<\000tT;0bJ_%A=X\025W$QDmSVt{Ciij4nY|-g\010FZ`8PD\004-s3\003\035e*\012L_]\015|IP\005q<'\002A*>\013\020\020I\014 \006Wh5% o\00539fT\011Nad\037^^y\016)YI\0300P\030\"GW(4Y3=\027.4\015\0017=\\;@:l-m8\003 \032?36\0036b\014t1R\032jUG9\035Rw/\004[&\025s\\\026\003cc\013\022\024d;\004\015mj>zjZ(d\016O\013\023\011\177\035\012\000.'}\007\0361p\017\023D\007\010#R\036\001rhi\006B~wbW]\000egK\031l6qnk\006g~T\033v\011S+`\020ZzZg]JLy9_o\016>oy\0277>C`0\016UVV#h!Q\023~8XBDO_rRQ;gq&<Wg?5\006]H26KX\015+Z/\012\033L6\003JvA\004z`_`oC(g_U1n\016oFi>yKa3\014<f\003\032%oR Rhb6L\014w\025;\013G\003\"\002\0269U\005&/E:;>2=\013(+4Z\022\\3j\004BW\177'5PO1,Y\036\013[^.\035\033dB0lcr&uj#\034\002m\023\012\034\011\006)k\0166?r\007g\005\005\000W\023\025?J\002b8z\024{1+.\0146\0338\022R\016\033eU>\015|\\o7\013[_!\006SRTqTbBh]3x\037Z\003n\001>\026Mv9&[o0wa\0307Gw\010\010Zf\177\017jpf\006;J\021\001\013\\\017e\036\177xb.iak\177S\026lOE \012bxW\015RnN\004\003T9\0033B'g&aP`\026wIiGM>nw[.QjJYVZ\\@_\013f7X;p)<.S^;\036EG2O\17705\177i==r\034J:B\012S3\0230$4#&:P6\005MW\006\023T^W)#Yg?3fz.DaJ8]h\033\002*o+\0244\013>7C\014\016!Z\005_\033-\002o\015\000#\022.m|=Q3EN5~\036qj\000#\"HA)\0277\177TlQ2G[?L:!H!e\0167\177\030uB\020\003B\014L:9{'e\016Q3M_'\\\032`H\000#\022.m|=Q3o\033\037+4$@U\011W&\034\022`Y\"o\033\177gm\016\025\031\020tbT\013S\014\010v(yg-\027&\031\020lQrO[?nv(I\001!\027&U\011G\0048Vh{fo\033\037+4$@U\011\003");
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

	public static final byte[] unpackBytes(String s) {
		byte[] data = new byte[s.charAt(0)];
		int len = data.length;
		int pos = 0;
		for (int i = 1; i < s.length(); i++) {
			char ch = s.charAt(i);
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
		int length = chunk.length - 4;
		byte[] data = new byte[4 + length];
		data[0] = 80;
		data[1] = 76;
		data[2] = 84;
		data[3] = 69;
		System.arraycopy(chunk, 0, data, 4, length);
		int crc = crc32(data, 0, data.length);
		chunk[length] = (byte) (crc >> 24);
		chunk[length + 1] = (byte) (crc >> 16);
		chunk[length + 2] = (byte) (crc >> 8);
		chunk[length + 3] = (byte) crc;
	}

	public final int charWidth(char ch) {
		if (ch > 127)
			ch = stripAccent(ch);
		ensureCharBuffer(1);
		charBuffer[0] = ch;
		return textWidth(charBuffer, 0, 1);
	}

	public final int textWidth(char chars[], int i, int j) {
		if (glyphs != null) {
			int k = 0;
			for (int l = i + j; i < l; i++) {
				Glyph glyph = chars[i] <= '\177' ? findGlyph(chars[i]) : findGlyph(stripAccent(chars[i]));
				k += ((glyph == null) ? (glyphs[2].height - letterSpacing) : glyph.advance);
			}

			return k;
		}
		if (j == 0)
			return 0;
		return font.charsWidth(chars, i, j);
	}

	private Glyph findGlyph(char ch) {
		int i = 0;
		for (int j = glyphs.length - 1; i <= j;) {
			int k = i + j >> 1;
			char ch2 = (char) glyphs[k].code;
			if (ch2 < ch)
				i = k + 1;
			else if (ch2 > ch)
				j = k - 1;
			else
				return glyphs[k];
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

	public final void drawString(Graphics g, String s, int i, int j, int k) {
		drawStringRange(g, s, 0, s.length(), i, j, k);
	}

	public final void drawStringRange(Graphics g, String s, int i, int j, int k, int i1, int j1) {
		ensureCharBuffer(j);
		for (int k1 = 0; k1 < j; k1++)
			charBuffer[k1] = s.charAt(i + k1);

		accentOffset = 0;
		drawChars(g, charBuffer, 0, j, k, i1, j1);
	}

	public final void drawChar(Graphics g, char ch, int i, int j, int k) {
		ensureCharBuffer(1);
		charBuffer[0] = ch;
		if (ch > '\177')
			accentOffset = 1;
		else
			accentOffset = 0;
		drawChars(g, charBuffer, 0, 1, i, j, k);
	}

	public final void drawChars(Graphics g, char chars[], int i, int j, int k, int i1, int j1) {
		System.out.println("text: " + new String(chars, i, j));
		if ((j1 & 64) != 0)
			i1 -= getBaseline();
		else if ((j1 & 32) != 0)
			i1 -= getTextHeight();
		if ((j1 & 9) != 0)
			k -= textWidth(chars, i, j) >> (j1 & 1);
		if (glyphs != null) {
			for (int l = i + j; i < l; i++) {
				int category = -1;
				if (chars[i] > '\177' && chars[i] != '\277' && chars[i] != '\241' && chars[i] != '\337') {
					char ch = stripAccent(chars[i]);
					category = accentCategory(chars[i]);
					int i2 = 0;
					if (ch < 'Z')
						i2 = 2;
					if (category >= 0) {
						int l1;
						Glyph accent;
						if (category != 6 && (accent = findGlyph((char) (200 + category))) != null)
							if (ch < 'Z') {
								if (ch == 'U' && accentOffset == 0)
									i2--;
								l1 = category != 2 && category != 3 && category != 4 ? 0 : 1;
								if (ch == 'U' && accentOffset == 0)
									l1 -= 3;
								accent.draw(g, k - l1, i1 - i2, 0);
							} else {
								accent.draw(g, k + (category == 4 ? 1 : 0), i1 - i2, 0);
							}
						chars[i] = ch;
						k -= accentOffset;
					}
				}
				if (chars[i] == '\277')
					chars[i] = '\320';
				if (chars[i] == '\241')
					chars[i] = '\317';
				if (chars[i] == '\337')
					chars[i] = '\321';
				Glyph glyph;
				if ((glyph = findGlyph(chars[i])) != null) {
					glyph.draw(g, k, i1, 0);
					int center = k + glyph.advance / 2;
					k += glyph.advance;
					Glyph mark;
					if (category == 6 && (mark = findGlyph('\316')) != null)
						mark.draw(g, center - 1, (i1 - 3) + getTextHeight(), 0);
				} else {
					Glyph mark;
					if (chars[i] == '.' && (mark = findGlyph('\322')) != null)
						mark.draw(g, k, i1, 0);
					k += glyphs[2].height - letterSpacing;
				}
			}

			return;
		}
		if (j != 0) {
			if (g.getFont() != font)
				g.setFont(font);
			g.drawChars(chars, i, j, k, i1, 20);
		}
	}

	public final void drawGradientRect(Graphics g, int i, int j, int k, int l, int i1, int j1) {
		if (k == 0 || l == 0)
			return;
		int k1 = i1 >> 16 & 248;
		int l1 = i1 >> 8 & 248;
		int i2 = i1 & 248;
		int j2 = (j1 >> 16 & 248) - k1;
		int k2 = (j1 >> 8 & 248) - l1;
		int l2 = (j1 & 248) - i2;
		if (ditherMatrix == null)
			ditherMatrix = unpackBytes("@\000\000  \010\010((@@``HHhh00\020\02088\030\030ppPPxxXX\014\014,,\004\004$$LLllDDdd<<\034\03444\024\024||\\\\ttTT*+)-%5\025UU\000");
		int h = l;
		int i3 = k;
		int w = Math.min(4, i3);
		int pixels[] = new int[w * h];
		for (int l3 = 0; l3 < h; l3++) {
			int j3 = Math.max(1, h - 1);
			int k3 = k1 + j2 * l3 / j3;
			int l3_ = l1 + k2 * l3 / j3;
			int i4 = i2 + l2 * l3 / j3;
			int j4 = k3 & 7;
			int k4 = l3_ & 7;
			int l4 = i4 & 7;
			int i5 = k3 - j4;
			int j5 = l3_ - k4;
			int k5 = i4 - l4;
			int l5 = j4 << 5;
			int i6 = k4 << 5;
			int j6 = l4 << 5;
			for (int k6 = 0; k6 < w; k6++) {
				int l6 = ditherMatrix[k6 + ((l3 & 7) << 3)] & 255;
				int i7 = i5 + (l5 <= l6 ? 0 : 8);
				int j7 = j5 + (i6 <= l6 ? 0 : 8);
				int k7 = k5 + (j6 <= l6 ? 0 : 8);
				pixels[k6 + l3 * w] = 0xff000000 | (i7 > 255 ? 255 : i7) << 16 | (j7 > 255 ? 255 : j7) << 8
						| (k7 > 255 ? 255 : k7);
			}

		}

		int l7 = g.getClipX();
		int i8 = g.getClipY();
		int j8 = g.getClipWidth();
		int k8 = g.getClipHeight();
		g.clipRect(i, j, k, l);
		for (int l8 = i3; l8 > 0; l8 -= w) {
			g.drawRGB(pixels, 0, w, i, j, w, h, false);
			i += w;
		}

		g.setClip(l7, i8, j8, k8);
	}

	public final void drawSprite(Graphics g, Glyph sprites[], int i, int j, int k, int l) {
		drawSpriteParts(g, sprites, selectPart(i), j, k, l);
	}

	private void drawSpriteParts(Graphics g, Glyph sprites[], int part, int i, int j, int l) {
		if (shadowEnabled) {
			Glyph shadow = sprites[1];
			shadow.offsetX += 18;
			shadow.draw(g, i, j, (part & 3) ^ l);
			shadow.offsetX -= 18;
		}
		int i3 = partCounts[currentPart][part];
		int k1 = i3 >>> 16;
		int ids[] = partIds[currentPart];
		int l1 = k1 + (i3 & 255);
		while (k1 < l1) {
			int j3 = ids[k1++];
			int l2 = (j3 << 10) >> 22;
			int j3__ = (j3 << 20) >> 22;
			Glyph glyph = sprites[j3 >>> 22];
			glyph.offsetX += l2;
			glyph.offsetY += j3__;
			glyph.draw(g, i, j, (j3 & 3) ^ l);
			glyph.offsetX -= l2;
			glyph.offsetY -= j3__;
		}
	}

	public final void drawTriangle(Graphics g, int i, int j, int k, int l, int i1, int j1) {

		g.drawLine(i, j, k, l);
		g.drawLine(k, l, i1, j1);
		g.drawLine(i1, j1, i, j);

		g.drawLine(i1, j1, k, l);
		g.drawLine(k, l, i, j);
		g.drawLine(i, j, i1, j1);
		if (l < j || j1 < j) {
			if (j1 < l) {
				int i2 = j;
				j = j1;
				j1 = i2;
				int k2 = i;
				i = i1;
				i1 = k2;
			} else {
				int j2 = j;
				j = l;
				l = j2;
				int l2 = i;
				i = k;
				k = l2;
			}
		}
		if (j1 < l) {
			int k1 = l;
			l = j1;
			j1 = k1;
			int i2 = k;
			k = i1;
			i1 = i2;
		}
		int l1 = (k - i << 16) / Math.max(1, l - j);
		int j2 = (i1 - i << 16) / Math.max(1, j1 - j);
		int i3 = (i1 - k << 16) / Math.max(1, j1 - l);
		int i_2_ = i << 16;
		i_2_ += 32768;
		int j_3_ = i_2_;
		int k2 = j;
		for (; k2 < l; k2++) {
			g.drawLine(i_2_ >> 16, k2, j_3_ >> 16, k2);
			i_2_ += l1;
			j_3_ += j2;
		}
		int k_4_ = k << 16;
		for (k_4_ += 32768; k2 < j1; k2++) {
			g.drawLine(k_4_ >> 16, k2, j_3_ >> 16, k2);
			k_4_ += i3;
			j_3_ += j2;
		}
	}

	public void handleState(int i) {
		if (i == 3) {
			if (currentScene != null)
				currentScene.destroy();

			exitRequested = true;
			midlet.notifyDestroyed();
		}

		if (i == 0 || i == 1 || i == 2) {
			needsRepaint = true;
			skipTiming = true;
			resetKeyState();
		}
	}

	public final void hideNotify() {
		System.out.println("hide notify");
		try {
			currentScene.pause();
		} catch (Throwable throwable) {
			throwable.printStackTrace();
		}

		long l = System.currentTimeMillis();
		requestState(1);
	}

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

	public final synchronized void requestState(int pendingState) {
		if (pendingState == 3) {
			handleState(pendingState);
		} else if (running)
			if (pendingState == 1 || pendingState == 2) {
				this.pendingState = pendingState;
				resumeTime = System.currentTimeMillis();
			}
	}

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

	public final void startDownload(String s, String s1) {
		startDownload(s, s1, null);
	}

	public final synchronized void startDownload(String s, String s1, byte postData[]) {
		cancelDownload();
		downloader = new Downloader();
		downloader.owner = this;
		downloader.url = s;
		downloader.requestHeaders = s1;
		downloader.postData = postData;
		downloader.start();
	}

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
			int i = 65527;
			byte result[] = null;
			try {
				if (owner.downloader != this)
					throw new Exception();
				connection = (HttpConnection) Connector.open(url, postData != null ? 3 : 1, true);
				System.out.println("afterconnect");
				connection.setRequestMethod(postData == null ? "GET" : "POST");
				i = 65525;
				if (requestHeaders != null) {
					for (int j = 0; j < requestHeaders.length();) {
						int i1 = requestHeaders.indexOf(':', j);
						if (i1 < 0)
							break;
						int end = requestHeaders.indexOf('\n', i1);
						if (end < 0)
							end = requestHeaders.length();
						connection.setRequestProperty(requestHeaders.substring(j, i1), requestHeaders.substring(i1 + 1, end).trim());
						j = end + 1;
					}

				}
				if (postData != null) {
					if (owner.downloader != this)
						throw new Exception();
					i = 65523;
					connection.setRequestProperty("Content-Length", Integer.toString(postData.length));
					outputStream = connection.openOutputStream();
					outputStream.write(postData);
					postData = null;
				}

				i = 65524;
				System.out.println("");
				inputStream = connection.openInputStream();
				contentLength = -1;
				String s2 = connection.getHeaderField("Content-Length");
				try {
					if (s2 != null)
						contentLength = Integer.parseInt(s2.trim());
				} catch (Throwable _ex) {
				}
				if (owner.downloader != this)
					throw new Exception();

				ByteArrayOutputStream buffer = new ByteArrayOutputStream(contentLength <= 0 ? 256 : contentLength);
				int k1;
				while (owner.downloader == this) {
					if (contentLength >= 0 && bytesReceived >= contentLength)
						break;

					k1 = inputStream.read();
					if (k1 != -1) {

						buffer.write(k1);
						// Progress is only known when the server sent a length.
						if (contentLength > 0) {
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
				i = 200;
			} catch (Throwable _ex) {
				System.out.println("connexeption");
				bytesReceived = -1;
			}
			try {
				if (owner.downloader == this)
					owner.onDownloadComplete(i, result);
			} catch (Throwable _ex) {
			}
			closeStreams();
			downloadProgress = 0;
		}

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

	public final synchronized void cancelDownload() {
		downloader = null;
	}

	public void onDownloadComplete(int i, byte data[]) {
	}

	private void ensureCharBuffer(int size) {
		if (charBuffer == null || charBuffer.length < size)
			charBuffer = new char[size];
	}

	public final int stringWidth(String s) {
		return stringWidthRange(s, 0, s.length());
	}

	public final int stringWidthRange(String s, int i, int j) {
		ensureCharBuffer(j);
		for (int k = 0; k < j; k++) {
			charBuffer[k] = s.charAt(i + k);
			if (charBuffer[k] > '\177') {
				charBuffer[k] = stripAccent(charBuffer[k]);
			}
		}

		return textWidth(charBuffer, 0, j);
	}

	public final int accentCategory(int i) {
		switch (i) {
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

	public final char stripAccent(int i) {
		switch (i) {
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
		return (char) i;
	}

	public static final int parseIntOrDefault(String s, int i) {
		try {
			i = Integer.parseInt(s);
		} catch (Exception _ex) {
		}
		return i;
	}

	public final byte[] readRecordStore(int i) {
		RecordStore recordstore = null;
		byte data[];
		try {
			recordstore = RecordStore.openRecordStore(String.valueOf(i), false);
			int j = recordstore.getNumRecords();
			int l = 0;
			for (int k1 = 1; k1 <= j; k1++)
				l += recordstore.getRecordSize(k1);

			data = new byte[l];
			l = 0;
			for (int l1 = 1; l1 <= j; l1++)
				l += recordstore.getRecord(l1, data, l);

		} catch (Throwable throwable) {
			data = null;
		}
		if (recordstore != null) {
			try {
				recordstore.closeRecordStore();
			} catch (Throwable _ex) {
			}
		}
		return data;
	}

	public final boolean writeRecordStore(int i, byte data[]) {
		String s = String.valueOf(i);
		RecordStore recordstore = null;
		boolean flag = true;
		try {
			String storeNames[];
			if ((storeNames = RecordStore.listRecordStores()) != null) {
				for (int j = 0; j < storeNames.length; j++) {
					if (!s.equals(storeNames[j]))
						continue;
					RecordStore.deleteRecordStore(s);
					break;
				}

			}
			if (data != null) {
				recordstore = RecordStore.openRecordStore(s, true);
				int l = (data.length + 49152 - 1) / 49152;
				int i1 = 0;
				for (int j1 = 1; j1 <= l; j1++) {
					int k1;
					if ((k1 = data.length - i1) > 49152)
						k1 = 49152;
					recordstore.addRecord(data, i1, k1);
					i1 += k1;
				}

			}
		} catch (Throwable throwable) {
			flag = false;
		}

		if (recordstore != null) {
			try {
				recordstore.closeRecordStore();
			} catch (Throwable _ex) {
			}
		}

		return flag;
	}

	private boolean settingsLoaded;
	private static final int RS_SETTINGS = -9;

	public final synchronized void persistSettings(boolean flag) {
		if (!flag && settingsLoaded)
			return;
		if (flag) {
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

	public final Glyph[] readFrames(int i) {
		return readFrameSet(i, null);
	}

	public final Glyph[] readFrameSet(int i, byte palette[]) {
		Glyph frames[];
		try {
			DataInputStream dataInputStream = openEntryStream(i);
			char ch = dataInputStream.readChar();
			dataInputStream.readByte();

			byte metrics[] = new byte[dataInputStream.readShort() - 4];
			int j = dataInputStream.readChar();
			int i1 = dataInputStream.readChar();

			dataInputStream.readFully(metrics);

			boolean flag[] = new boolean[16];
			for (int k1 = 0; k1 < flag.length; k1++)
				flag[k1] = (j >> k1 & 1) == 0;

			int l1 = 5;
			int i2 = 0;
			// Byte width of each of the ten metric fields: 0 = absent, 1 = byte, 2 = short.
			int fieldWidths[] = new int[10];
			for (int l2 = 0; l2 < 3; l2++) {
				for (int i3 = 0; i3 < (l2 != 0 ? 4 : 2); i3++)
					fieldWidths[i2++] = flag[l2] ? flag[l1++] ? 2 : 1 : 0;

			}

			Image image = fetchImageData(ch, palette);
			short values[] = new short[10];
			Glyph result[] = new Glyph[i1];
			for (int l3 = 0; l3 < i1; l3++) {
				result[l3] = new Glyph(image);
				int i4 = 0;
				for (int k4 = 0; k4 < values.length; k4++) {
					int l4 = 0;
					int i5;
					if ((i5 = fieldWidths[k4] - 1) >= 0) {
						int j4 = i4 + (l3 << i5);
						if (i5 == 0) {
							l4 = metrics[j4];
							if (k4 > 1 && k4 != 6 && k4 != 7)
								l4 &= 255;
						} else {
							l4 = (metrics[j4] & 255) << 8 | metrics[j4 + 1] & 255;
						}
						i4 = j4 + (i1 - l3 << i5);
					}
					values[k4] = (short) l4;
				}

				result[l3].setMetrics(values);
			}

			frames = result;
		} catch (Exception _ex) {
			frames = null;
		}
		return frames;
	}

	public final Image loadImage(int i) {
		return createImage(i, null);
	}

	public final Image createImage(int i, byte palette[]) {
		Image image = null;
		selectBank(i);
		i &= 1023;
		int j = offsetOf(i);
		swapBytes(dataBytes, j, palette);
		image = Image.createImage(dataBytes, j, blockSizes[i]);
		swapBytes(dataBytes, j, palette);
		return image;
	}

	// Exchanges the bytes after the first chunk header of the image with the given buffer.
	private void swapBytes(byte data[], int i, byte replacement[]) {
		if (replacement == null)
			return;
		DataInputStream datainputstream = new DataInputStream(new ByteArrayInputStream(data, i, data.length - i));
		try {
			seekChunk(datainputstream);
			int j = 0;
			for (i += headerOffset; j < replacement.length; j++, i++) {
				byte b = data[i];
				data[i] = replacement[j];
				replacement[j] = b;
			}

		} catch (IOException _ex) {
		}
	}

	public final byte[] readEntry(int i) {
		byte data[] = null;
		DataInputStream datainputstream = openEntryStream(i);
		try {
			int j;
			if ((j = seekChunk(datainputstream)) >= 0) {
				data = new byte[j + 4];
				datainputstream.readFully(data);
			}
		} catch (IOException _ex) {
		}

		return data;
	}

	// Skips the PNG signature and walks chunks until PLTE (returns its length) or IDAT (returns -1).
	private int seekChunk(DataInputStream datainputstream) throws IOException {
		datainputstream.skip(8L);
		headerOffset = 8;
		do {
			int i = datainputstream.readInt();
			int j = datainputstream.readInt();
			headerOffset += 8;
			if (1347179589 == j)
				return i;
			if (1229278788 == j)
				return -1;
			datainputstream.skip(i + 4);
			headerOffset += i + 4;
		} while (true);
	}

	public final byte[] readBytes(int i) {
		selectBank(i);
		i &= 1023;
		byte data[] = new byte[blockSizes[i]];
		System.arraycopy(dataBytes, offsetOf(i), data, 0, data.length);
		return data;
	}

	public final DataInputStream openEntryStream(int i) {
		selectBank(i);
		i &= 1023;
		return new DataInputStream(new ByteArrayInputStream(dataBytes, offsetOf(i), blockSizes[i]));
	}

	private int offsetOf(int i) {
		int j = 0;
		while (--i >= 0)
			j += blockSizes[i];
		return j;
	}

	private void selectBank(int i) {

		int j;
		if ((j = i >> 10) != 0 && j != currentBank) {
			if (j > 0) {
				try {
					DataInputStream datainputstream = new DataInputStream(getClass().getResourceAsStream("" + j));
					loadBank(datainputstream);
					datainputstream.close();
				} catch (Exception _ex) {
				}
			} else {
				readBank(null);
			}
			currentBank = j;
		}
	}

	public final boolean readBank(DataInputStream datainputstream) {
		blockSizes = null;
		entryFlags = null;
		dataBytes = null;
		if (datainputstream == null) {
			currentBank = -1;
			return false;
		}
		currentBank = 0;
		boolean flag;
		try {
			int i = 1 + (datainputstream.read() & 1) << 1;
			char ch = datainputstream.readChar();
			byte sizes[] = new byte[i * ch];
			datainputstream.readFully(sizes);
			blockSizes = new int[ch];
			int i1 = 0;
			for (int j1 = 0; j1 < ch; j1++)
				for (int k1 = i - 1; k1 >= 0; k1--)
					blockSizes[j1] |= (255 & sizes[i1++]) << (k1 << 3);

			entryFlags = new byte[ch];
			datainputstream.readFully(entryFlags);
			dataBytes = new byte[datainputstream.readInt()];
			datainputstream.readFully(dataBytes);
			flag = true;
		} catch (Exception _ex) {
			flag = false;
		}
		return flag;
	}

	public final String getString(int i) {
		if (i < 0)
			i += 256;
		int j = stringOffsets[i];
		int k = stringOffsets[i + 1] - j;
		String s = null;
		try {
			s = new String(stringBytes, j, k, "UTF-8");
		} catch (Exception _ex) {
		}
		return s;
	}

	public final void loadStrings(int i) {
		if (i == -1) {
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
			DataInputStream datainputstream = openEntryStream(i);
			stringOffsets = new short[datainputstream.readShort() + 1];
			stringBytes = new byte[blockSizes[i & 1023] - (stringOffsets.length << 1)];
			short offset = 0;
			int j;
			for (j = 0; j < stringOffsets.length - 1; j++) {
				stringOffsets[j] = offset;
				short length;
				if ((length = datainputstream.readShort()) > 0)
					datainputstream.readFully(stringBytes, offset, length);
				offset += length;
			}

			stringOffsets[j] = offset;
		} catch (Exception _ex) {
		}
	}

	public final void setGlyphs(Glyph font[]) {
		glyphs = font;
		// A height of 255 in the fourth glyph marks codes stored as deltas that still need decoding.
		if (glyphs != null && font[3].height == 255) {
			font[3].height = 0;
			short code = 0;
			for (int i = 0; i < font.length; i++) {
				Glyph glyph;
				code += ((glyph = font[i]).offsetX << 8) + (glyph.offsetY & 255);
				glyph.offsetX = glyph.code;
				glyph.offsetY = glyph.codeExtra;
				glyph.code = code;
			}

		}
	}

	public void run() {
		running = true;
		handleState(0);
		while (!exitRequested) {
			processStateLoop();
			if (isShown()) {
				long l;
				int i = (int) ((l = System.currentTimeMillis()) - lastFrameTime);
				if (skipTiming) {
					skipTiming = false;
					frameDelay = targetFrameMs;
				} else {
					if (i > 59000 && i < 61000)
						i = 100;
					if (i > 4000) {
						requestState(2);
					}
					if (i > maxFrameMs || i < 0)
						i = maxFrameMs;
					frameDelay = i;
					if (frameDelay < targetFrameMs) {
						int j;
						if ((j = targetFrameMs - frameDelay) < 10) {
							j = 10;
						}
						frameDelay = targetFrameMs;
						try {
							Thread.sleep(j);
						} catch (Exception _ex) {
						}
					}
				}
				lastFrameTime = l;

				updateGame();

				if (currentScene != null) {
					currentScene.run();
				}
				try {
					Thread.sleep(20);
				} catch (Exception _ex) {
				}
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

	private void drawFrame(Graphics g) {
		if (g == null)
			needsRepaint = true;
		else {
			boolean letterboxed = !(128 == screenWidth && 160 == screenHeight);
			if (letterboxed) {
				if (drawBorders) {
					int i = 161 - screenHeight >>> 1;
					int j;
					g.setColor(-16777216);
					if (i > 0) {
						if (offsetYBorder > 0)
							g.fillRect(0, 0, 128, offsetYBorder);
						g.fillRect(0, 160 - i, 128, i);
					}
					if ((j = 128 - screenWidth + 1 >>> 1) > 0) {
						if (offsetX > 0)
							g.fillRect(0, offsetYBorder, offsetX, screenHeight);
						g.fillRect(128 - j, offsetYBorder, j, screenHeight);
					}
				}
				g.translate(offsetX, offsetYBorder);

			}
			clipScreen(g);
			renderFrame(g);
		}
	}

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

	public final void loadTextLines(int i) {
		try {
			DataInputStream is = new DataInputStream(getClass().getResourceAsStream(
					String.valueOf(i)));
			int i1 = 1;
			int c = 0;
			StringBuffer buf = new StringBuffer();

			textLines = new Vector(30, 10);
			try {
				while ((c = is.readUnsignedByte()) != -1) {
					if (c == 13) {
						textLines.addElement(buf.toString());
						buf = new StringBuffer();
						++i1;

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
				++i1;
			}

			textLines.setSize(i1);
			is.close();
			System.gc();
		} catch (Throwable ex) {

		}
	}

	public final void preloadSprite(int i) {
		loadSprite(i);
	}

	public final void selectFrameWrapper(int i, int j, int k) {
		selectFrame(i, j, k);
	}

	public final boolean advanceFrameWrapper(int i, int j) {
		return advanceAnimation(i, j);
	}

	public final void drawSpriteWrapper(Graphics g, Glyph sprites[], int i, int j, int k, int l) {
		drawSprite(g, sprites, i, j, k, l);
	}

	public final void releaseUnusedSprites() {
		compactSprites();
	}

	public final byte[] loadRecord(int i) {
		return readRecordStore(i);
	}

	public final boolean isKeyJustPressed(byte b) {
		return wasKeyPressed(b);
	}

	public final void resetInput() {
		resetKeyState();
	}

	public final void flagRepaint() {
		requestRepaint();
	}

	public final Glyph[] loadFrames(int i) {
		return readFrames(i);
	}

	public final Glyph[] fetchFrameSet(int i, byte palette[]) {
		return readFrameSet(i, palette);
	}

	public final Image fetchImage(int i) {
		return loadImage(i);
	}

	public final Image fetchImageData(int i, byte palette[]) {
		return createImage(i, palette);
	}

	public final byte[] fetchBytes(int i) {
		return readBytes(i);
	}

	public final boolean loadBank(DataInputStream datainputstream) {
		return readBank(datainputstream);
	}

	public final void fetchStrings(int i) {
		loadStrings(i);
	}

	public final String getStringAt(int i) {
		if (i < 0) {
			i += 256;
		}
		return getString(i);
	}

	private static boolean isBitSet(int bits, int bit) {
		return ((bit & 0x1F) == bit) && ((bits & 1 << bit) != 0);
	}

	public final boolean isKeyDown(byte key) {
		return isBitSet(keyState, key);
	}

	public final boolean wasKeyPressed(byte key) {
		return isBitSet(keyStatePrev, key);
	}

	public final synchronized void resetKeyState() {
		this.keyPressedNow = 0;
		this.keyReleasedNow = 0;
		this.keyLatched |= this.keyState;
		this.keyStatePrev = 0;
		this.keyState = 0;
	}

	public final synchronized void updateKeys() {
		this.keyStatePrev = this.keyPressedNow;
		this.keyPressedNow = 0;
		this.keyLatched &= this.keyReleasedNow;
		this.keyReleasedNow &= (this.keyLatched ^ 0xFFFFFFFF);
		this.keyState = (this.keyReleasedNow | this.keyStatePrev);
		this.keyLatched = 0;
		this.keyLatched |= (this.keyReleasedNow & 0x38000000);
		this.keyLatched |= (this.keyReleasedNow & 0x10);
		this.keyLatched |= (this.keyReleasedNow & 0x200);
	}

	private void setKeyEvent(int keyCode, boolean pressed) {
		if (keyCode == 0) {
			return;
		}
		synchronized (this) {
			for (int i = 1; i < keyCodes.length; i++) {
				if (keyCodes[i] == keyCode) {
					int j = 1 << i;
					if (pressed) {
						this.keyPressedNow |= j;
						this.keyReleasedNow |= j;
						this.keyLatched &= j ^ 0xFFFFFFFF;
					} else {
						this.keyLatched |= j;
					}
				}
			}
		}
	}

	static {
		keyCodes[1] = -1;
		keyCodes[2] = -3;
		keyCodes[3] = 35;
		keyCodes[4] = -8;
		keyCodes[5] = -4;
		keyCodes[6] = -2;
		keyCodes[8] = -5;
		keyCodes[10] = 42;
		for (int i = 0; i < 10; i++) {
			keyCodes[16 + i] = ((byte) (48 + i));
		}
		keyCodes[27] = -6;
		keyCodes[29] = -7;
	}

	public final void keyPressed(int keyCode) {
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

	private int selectPart(int i) {
		i *= 8;
		currentPart = animState[(i + 0)];
		short s = animState[(i + 1)];
		i = (partIndex[currentPart][s] >>> 16) + animState[(i + 7)];
		return partData[currentPart][i] >>> 22;
	}

	public final boolean advanceAnimation(int slot, int elapsed) {
		int base = slot * 8;
		int loops;
		if ((loops = animState[base + 3]) == 0) {
			return false;
		}
		short s1 = animState[(base + 0)];
		int frame = animState[(base + 2)];
		elapsed = elapsed + (animState[(base + 4)] & 0xFFFF);

		int entry = partIndex[s1][animState[(base + 1)]];
		int start = entry >>> 16;
		int count = entry & 0x3FF;

		int keyFrame = frame;
		int priority = frame != animState[(base + 7)] ? partSpans[s1][start + keyFrame] >> 6 & 0x3 : 0;

		char c;
		while (elapsed >= (c = frameLimits[s1][(partSpans[s1][(start + frame)] & 0x3F)])) {
			elapsed -= c;
			if (++frame == count) {
				if (loops > 0 && --loops == 0) {
					frame--;
					elapsed = c;
					break;
				}
				frame = 0;
			}

			int p;
			if ((p = partSpans[s1][(start + frame)] >> 6 & 0x3) >= priority) {
				priority = p;
				keyFrame = frame;
			}
		}
		int current = partData[s1][start + frame];
		int i5 = current << 10 >> 22;
		int i6 = current << 20 >> 22;
		// Interpolate the position towards the next frame.
		if (((current & 0x3) > 0) && (loops != 0) && ((frame + 1 != count) || (loops != 1))) {
			int i7;
			int i4;
			int i8;
			if (frame + 1 == count) {
				int last = partData[s1][start + frame];
				i7 = last << 10 >> 22;
				i4 = last << 20 >> 22;
				i8 = 0;
			} else {
				i7 = 0;
				i4 = 0;
				i8 = frame + 1;
			}
			int next = partData[s1][start + i8];
			i7 += next << 10 >> 22;
			i4 += next << 20 >> 22;
			int i11 = (elapsed << 12) / c;
			i5 += (i7 - i5) * i11 >> 12;
			i6 += (i4 - i6) * i11 >> 12;
		}

		animState[(base + 2)] = (short) frame;
		animState[(base + 3)] = (short) loops;
		animState[(base + 4)] = (short) elapsed;
		animState[(base + 5)] = (short) i5;
		animState[(base + 6)] = (short) i6;
		animState[(base + 7)] = (short) keyFrame;
		return loops != 0;
	}

	public final void setSpriteFlag(int id, boolean flag) {
		int i = 0;
		for (i = 0; id != (loadedIds[i] & 0x7FFF); i++) {}
		if (flag) {
			loadedIds[i] = ((short) (loadedIds[i] | 0x8000));
		} else {
			loadedIds[i] = ((short) (loadedIds[i] & 0x7FFF));
		}
	}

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

	private static void remapArray(Object[] source, char[] remap, Object[] target) {
		for (int i = 0; i < remap.length; i++) {
			target[i] = source[remap[i]];
		}
	}

	public final void compactSprites() {
		int j = 0;
		if (loadedIds != null) {
			for (int k = 0; k < loadedIds.length; k++) {
				if (loadedIds[k] < 0) {
					j++;
				}
			}
		}
		if (j > 0) {
			char[] remap = new char[j];
			short[] old = loadedIds;
			loadedIds = new short[j];
			int k = 0;
			for (int m = 0; m < old.length; m++) {
				if (old[m] < 0) {
					remap[k] = ((char) m);
					loadedIds[k++] = old[m];
				}
			}
			remapArray(partIndex, remap, partIndex = new int[j][]);
			remapArray(partSpans, remap, partSpans = new byte[j][]);
			remapArray(partData, remap, partData = new int[j][]);
			remapArray(partOffsets, remap, partOffsets = new char[j][]);
			remapArray(partCounts, remap, partCounts = new int[j][]);
			remapArray(partIds, remap, partIds = new int[j][]);
			remapArray(frameData, remap, frameData = new int[j][]);
			remapArray(frameExtra, remap, frameExtra = new char[j][]);
			remapArray(frameLimits, remap, frameLimits = new char[j][]);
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
			frameLimits = null;
			animState = null;
		}
	}

	public final void loadSprite(int id) {
		if (loadedIds != null) {
			for (int k = 0; k < loadedIds.length; k++) {
				if (id == (loadedIds[k] & 0x7FFF)) {
					return;
				}
			}
		}
		loadedIds = appendShort(loadedIds, (short) id);
		int i = loadedIds.length - 1;
		try {
			reader = openEntryStream(id);
			reader.read();
			int i1 = reader.readChar();
			partIndex = appendIntRow(partIndex, i1);
			int[] index = partIndex[i];
			int n = readPartLengths(index);
			for (int k = 0; k < i1; k++) {
				index[k] |= (0x3F & readVarSigned()) << 10;
			}
			partSpans = appendByteRow(partSpans, n);
			byte[] spans = partSpans[i];
			partData = appendIntRow(partData, n);
			int[] data = partData[i];
			for (int k = 0; k < n; k++) {
				i1 = readVarByte();
				spans[k] = (byte) i1;
				data[k] = (i1 >> 8);
			}
			readPackedValues(data);
			char frameCount = reader.readChar();
			partOffsets = appendCharRow(partOffsets, frameCount);
			partCounts = appendIntRow(partCounts, frameCount);
			int i2 = readPartLengths(partCounts[i]);
			partIds = appendIntRow(partIds, i2);
			int[] ids = partIds[i];
			// Two-bit flip flags are packed four to a value.
			int bits = 0;
			for (int j = 0; j < i2; j++) {
				if (bits == 0) {
					i1 = readVarByte();
					bits = 8;
				}
				bits -= 2;
				ids[j] = (3 & i1 >> bits);
			}
			readPackedValues(ids);
			int total = 0;
			for (int k = 0; k < frameCount; k++) {
				int length = readVarByte();
				partCounts[i][k] |= length << 8;
				partOffsets[i][k] = ((char) total);
				total += length;
			}
			frameData = appendIntRow(frameData, total);
			frameExtra = appendCharRow(frameExtra, total);
			int[] frames = frameData[i];
			char[] extra = frameExtra[i];

			for (int k = 0; k < total; k++) {
				frames[k] = (readVarSigned() << 21);
			}

			for (int k = 0; k < total; k++) {
				frames[k] |= (readVarSigned() << 21 >>> 11);
			}

			for (int k = 0; k < total; k++) {
				frames[k] |= readVarByte();
			}

			for (int k = 0; k < total; k++) {
				extra[k] = ((char) (readVarByte() << 6));
			}
			for (int k = 0; k < total; k++) {
				extra[k] |= ((char) readVarByte());
			}

			char limitCount = reader.readChar();
			frameLimits = appendCharRow(frameLimits, limitCount);
			for (int k = 0; k < limitCount; k++) {
				frameLimits[i][k] = ((char) readVarByte());
			}
		} catch (Exception e) {}

		reader = null;
	}

	private void readPackedValues(int[] values) throws Exception {
		int i = values.length;
		for (int k = 0; k < i; k++) {
			values[k] |= readVarByte() << 22;
		}

		for (int k = 0; k < i; k++) {
			values[k] |= readVarSigned() << 22 >>> 10;
		}
		for (int k = 0; k < i; k++) {
			values[k] |= readVarSigned() << 22 >>> 20;
		}
	}

	private int readVarByte() throws Exception {
		int j = reader.read();
		if ((j) == 255) {
			return reader.readChar();
		}

		return j;
	}

	private int readVarSigned() throws Exception {
		byte value;
		if ((value = reader.readByte()) == -128) {
			return reader.readShort();
		}

		return value;
	}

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
		int num2 = 0;
		for (int k = 0; k < counts.length; k++) {
			int num4 = readVarByte();
			counts[k] = (num2 << 16 | num4);
			num2 += num4;
		}
		return num2;
	}
}
