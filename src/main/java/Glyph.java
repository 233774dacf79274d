import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** A region of a frame set's image: a sprite part or a font glyph, with the ten metrics of a frame set. */
public final class Glyph {
	public short offsetX;
	public short offsetY;
	public short srcX;
	public short srcY;
	public short width;
	public short height;
	public short code;
	public short codeExtra;
	public short advance;
	private final Image image;

	public Glyph(Image image) {
		this.image = image;
	}

	/** Copies the metrics in frame-set field order; the array is reused by the reader. */
	public void setMetrics(short[] v) {
		offsetX = v[0];
		offsetY = v[1];
		srcX = v[2];
		srcY = v[3];
		width = v[4];
		height = v[5];
		code = v[6];
		codeExtra = v[7];
		advance = v[8];
	}

	/** Draws the region at its offsets from (x, y); flip bit 1 mirrors it horizontally, bit 0 vertically. */
	public void draw(Graphics g, int x, int y, int flip) {
		// A region with no width or height draws nothing.
		if (width <= 0 || height <= 0)
			return;
		// Mirrored, the offset counts from the other edge: x 100, offsetX 4, width 10 gives dx 86,
		// so the region covers 86 to 96.
		int dx = (flip & 2) != 0 ? x - offsetX - width : x + offsetX;
		int dy = (flip & 1) != 0 ? y - offsetY - height : y + offsetY;
		// flip & 3 is the Sprite transform as is: 1 is TRANS_MIRROR_ROT180 (vertical), 2
		// TRANS_MIRROR, 3 TRANS_ROT180 (both).
		g.drawRegion(image, srcX, srcY, width, height, flip & 3, dx, dy, Graphics.TOP | Graphics.LEFT);
	}
}
