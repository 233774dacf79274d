/*
 * Reads text sources from a data directory, turns each resource id declared in banks.txt into
 * bytes, and writes those bytes as bank files plus a few named extra files. The resources are
 * blank or flat-colour indexed PNGs, palette blobs, one-note MIDI files, frame sets, rendered font
 * strips, animation sets, string tables, fixed-layout tables and encoded puzzle lines. main
 * dispatches each id to a builder, and builders register their output through put. Builders also
 * leave side data in static maps (pngSizes, frameRefs, fonts, langStrings, titles, menuLabels)
 * that the cross-checks read after banks.txt is fully processed. Every data error is raised as
 * IllegalStateException through check or req, and the output directory is created only after the
 * cross-checks pass.
 */
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.List;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Packs the readable sources of src/main/data into the game's run-time resources:
 * bank files 1..6, category files 101/102 and Percent.png.
 * Usage: java -Djava.awt.headless=true src/build/PackResources.java src/main/data outDir
 * Output is deterministic; any data error stops the build with a message.
 */
public class PackResources {
    /**
     * Data directory that lines() resolves file names against; main sets it before any builder
     * runs.
     */
    static Path data;
    /**
     * The id packs bank and slot as bank * 1024 + slot, so id >> 10 is the bank and id & 1023 the
     * slot; for example, 2053 is bank 2, slot 5. TreeMap keeps ids sorted, so output order does
     * not depend on input order.
     */
    static final Map<Integer, byte[]> entries = new TreeMap<>();  // resource id -> bytes
    /**
     * Filled by png lines and by frames() and font() when they write their own image; main treats
     * presence here as proof that a frame set's image exists.
     */
    static final Map<Integer, int[]> pngSizes = new TreeMap<>();  // image id -> {w, h, palette entries}
    /**
     * Only frames() fills this; main reads just the image id from each value.
     */
    static final Map<Integer, int[]> frameRefs = new TreeMap<>(); // frame set id -> {image id, glyph count}
    static final Map<Integer, Fnt> fonts = new TreeMap<>();
    static final Map<Integer, int[]> banks = new TreeMap<>();     // bank -> {entry count}
    /**
     * Extra output files keyed by file name and written unchanged into the output directory.
     */
    static final Map<String, byte[]> files = new TreeMap<>();
    /**
     * Holds only tables stored at slot 0 of their bank, which checkWidths measures.
     */
    static final Map<Integer, String[]> langStrings = new TreeMap<>(); // UI table id -> strings

    public static void main(String[] args) throws Exception {
        if (args.length != 2) throw new IllegalArgumentException("usage: PackResources <dataDir> <outDir>");
        data = Path.of(args[0]);
        Path out = Path.of(args[1]);
        // anims.txt is read first because anim lines in banks.txt look their spec up here by id.
        // The split limit of 2 keeps the whole spec, spaces included, in t[1].
        Map<Integer, String> anims = new TreeMap<>();
        for (String l : lines("anims.txt", true)) {
            String[] t = l.split("\\s+", 2);
            anims.put(Integer.parseInt(t[0]), t[1]);
        }
        // Three line forms: "bank B N" declares a bank with N slots; "file NAME png WxH" or "file
        // NAME <kind> CATFILE" adds an extra file; anything else is "FROM[-TO] kind args...".
        for (String l : lines("banks.txt", true)) {
            String[] t = l.split("\\s+");
            if (t[0].equals("bank")) {
                banks.put(Integer.parseInt(t[1]), new int[] {Integer.parseInt(t[2])});
                continue;
            }
            if (t[0].equals("file")) {
                // A png file gets a one-entry palette with every pixel at index 0. Any kind other
                // than png builds category text from the file named in t[3].
                files.put(t[1], t[2].equals("png") ? png(size(t[3])[0], size(t[3])[1], 1) : categories(t[3]));
                continue;
            }
            // "5-9" gives from 5 and to 9; a single "5" splits into one element, so from equals
            // to. Every id in the range gets the same kind and arguments.
            String[] r = t[0].split("-");
            int from = Integer.parseInt(r[0]), to = Integer.parseInt(r[r.length - 1]);
            for (int id = from; id <= to; id++) {
                String where = "banks.txt " + id;
                switch (t[1]) {
                    // An anim id with no matching anims.txt line stops the build here instead of
                    // failing later inside anim().
                    case "anim": put(id, anim(check(anims.get(id), where + ": no line in anims.txt"), "anims.txt " + id)); break;
                    case "frames": put(id, frames(id, Integer.parseInt(t[2]), Integer.parseInt(t[3]), Arrays.copyOfRange(t, 4, t.length))); break;
                    // The colour in t[5] is parsed as hex. pad and drop are optional and default
                    // to 0. font() calls put itself for both the frame set and its image, which is
                    // why there is no put here.
                    case "font": font(id, Integer.parseInt(t[2]), t[3], Integer.parseInt(t[4]), Integer.parseInt(t[5], 16),
                        t.length > 6 ? Integer.parseInt(t[6]) : 0, t.length > 7 ? Integer.parseInt(t[7]) : 0); break;
                    case "png": {
                        int[] s = size(t[2]);
                        // The word "pal" selects a 32-entry palette; otherwise the image has a
                        // single palette entry.
                        int n = t.length > 3 && t[3].equals("pal") ? 32 : 1;
                        put(id, png(s[0], s[1], n));
                        pngSizes.put(id, new int[] {s[0], s[1], n});
                        break;
                    }
                    case "palette": put(id, paletteBlob()); break;
                    case "palsrc": put(id, png(1, 1, 32)); break;
                    case "midi": put(id, midi(Integer.parseInt(t[2]))); break;
                    case "table1029": put(id, table1029()); break;
                    case "screens1030": put(id, screens1030()); break;
                    case "strings": put(id, strings(id, t[2])); break;
                    case "puzzles": put(id, puzzles(t[2], t[3])); break;
                    default: throw new IllegalStateException(where + ": unknown kind " + t[1]);
                }
            }
        }
        // Every frame set's image must exist in the same bank (a png line, or written by the set itself).
        for (Map.Entry<Integer, int[]> e : frameRefs.entrySet()) {
            int img = e.getValue()[0];
            check(pngSizes.get(img), "frame set " + e.getKey() + ": image " + img + " is not a png line");
            // Bank comparison by id >> 10; for example, image 1030 and set 1100 are both in bank
            // 1.
            req(img >> 10 == e.getKey() >> 10, "frame set " + e.getKey() + ": image in another bank");
        }
        // Every id must belong to a declared bank, including images that frames() or font() put
        // themselves.
        for (int id : entries.keySet()) req(banks.containsKey(id >> 10), "id " + id + ": bank " + (id >> 10) + " not declared");
        // Runs after the loop because it needs fonts, langStrings, titles and menuLabels, all
        // filled by the builders above.
        checkWidths();
        Files.createDirectories(out);
        for (Map.Entry<Integer, int[]> b : banks.entrySet()) {
            int bank = b.getKey(), n = b.getValue()[0];
            // Slots that no entry fills stay null; bank() writes them as zero-length entries.
            byte[][] es = new byte[n][];
            for (Map.Entry<Integer, byte[]> e : entries.entrySet())
                if (e.getKey() >> 10 == bank) {
                    int k = e.getKey() & 1023;
                    // Slot numbers must stay below the declared count; for example, id 1034 needs
                    // bank 1 declared with at least 11 slots.
                    req(k < n, "id " + e.getKey() + " beyond bank " + bank + "'s " + n + " entries");
                    es[k] = e.getValue();
                }
            // The bank file is named after the bank number alone, such as "1".
            Files.write(out.resolve("" + bank), bank(es));
        }
        for (Map.Entry<String, byte[]> f : files.entrySet()) Files.write(out.resolve(f.getKey()), f.getValue());
        System.out.println("PackResources: wrote banks " + banks.keySet() + " and " + files.keySet() + " to " + out);
    }

    // ---------------------------------------------------------------- helpers

    static <T> T check(T v, String msg) {
        // Returns the value, so a lookup can be checked inline inside an expression.
        if (v == null) throw new IllegalStateException(msg);
        return v;
    }

    static void req(boolean ok, String msg) {
        if (!ok) throw new IllegalStateException(msg);
    }

    static void put(int id, byte[] b) {
        // Duplicate ids are rejected. This includes an image id that frames() or font() writes and
        // that a png line also declares.
        req(!entries.containsKey(id), "id " + id + " defined twice");
        entries.put(id, b);
    }

    /**
     * Non-empty lines of a data file; '#' starts a comment (anywhere if anywhere is set, else at line start). With
     * anywhere set, an indented line continues the line before it.
     */
    static List<String> lines(String name, boolean anywhere) throws IOException {
        // Lines are trimmed before they are kept. With anywhere set, a continuation line is joined
        // to the previous line with one space; if no previous line exists yet, it becomes a line
        // of its own. With anywhere unset, a '#' after the start of a line is kept as text.
        List<String> out = new ArrayList<>();
        for (String l : Files.readAllLines(data.resolve(name), StandardCharsets.UTF_8)) {
            if (anywhere && l.indexOf('#') >= 0) l = l.substring(0, l.indexOf('#'));
            if (!anywhere && l.trim().startsWith("#")) continue;
            if (anywhere && !l.trim().isEmpty() && Character.isWhitespace(l.charAt(0)) && !out.isEmpty())
                out.set(out.size() - 1, out.get(out.size() - 1) + " " + l.trim());
            else if (!l.trim().isEmpty()) out.add(l.trim());
        }
        return out;
    }

    static int[] size(String s) {
        // "16x8" gives {16, 8}.
        String[] p = s.split("x");
        return new int[] {Integer.parseInt(p[0]), Integer.parseInt(p[1])};
    }

    /**
     * Layout: a flag byte (1 when any entry exceeds 65535 bytes, which makes every length 4 bytes;
     * otherwise 2), the slot count as a short, one length per slot, one zero byte per slot, the
     * total data length as an int, then the data in slot order. For example, entries of 3 bytes,
     * null and 5 bytes give 1 + 2 + 6 + 3 + 4 + 8 = 24 bytes.
     */
    static byte[] bank(byte[][] es) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bo);
        boolean wide = false;
        long total = 0;
        for (byte[] e : es) {
            int n = e == null ? 0 : e.length;
            wide |= n > 65535;
            total += n;
        }
        o.write(wide ? 1 : 0);
        o.writeShort(es.length);
        for (byte[] e : es) {
            int n = e == null ? 0 : e.length;
            if (wide) o.writeInt(n); else o.writeShort(n);
        }
        o.write(new byte[es.length]);
        o.writeInt((int) total);
        for (byte[] e : es) if (e != null) o.write(e);
        return bo.toByteArray();
    }

    // ---------------------------------------------------------------- images, palettes, sounds

    static int crc(byte[] b, int off, int len) {
        // CRC-32 of the range, cast to int; writeInt then emits the same four bytes big-endian.
        CRC32 c = new CRC32();
        c.update(b, off, len);
        return (int) c.getValue();
    }

    /**
     * Writes a PNG chunk: the body length, then the 4-byte type followed by the body, then a CRC
     * over type plus body. The type must have at least four ASCII characters, or arraycopy throws.
     */
    static void chunk(DataOutputStream o, String type, byte[] body) throws IOException {
        byte[] t = new byte[4 + body.length];
        System.arraycopy(type.getBytes(StandardCharsets.US_ASCII), 0, t, 0, 4);
        System.arraycopy(body, 0, t, 4, body.length);
        o.writeInt(body.length);
        o.write(t);
        o.writeInt(crc(t, 0, t.length));
    }

    /** RGB bytes of an n-entry palette (entry 0 = transparent black; the rest a warm, non-grey ramp). */
    static byte[] palette(int n) {
        // Entry i is (255-6i, 200-5i, 150-4i); for example, i = 1 gives 249,195,146 and i = 31
        // gives 69,45,26. All values stay positive up to n = 32. Entry 0 keeps the array's zero
        // bytes.
        byte[] p = new byte[3 * n];
        for (int i = 1; i < n; i++) {
            p[3 * i] = (byte) (255 - 6 * i);
            p[3 * i + 1] = (byte) (200 - 5 * i);
            p[3 * i + 2] = (byte) (150 - 4 * i);
        }
        return p;
    }

    static byte[] paletteBlob() {
        // Returns the 96 RGB bytes of the 32-entry palette followed by the 4-byte big-endian CRC
        // that a PLTE chunk with this body would carry. t exists only to compute that CRC over
        // "PLTE" plus the RGB bytes.
        byte[] rgb = palette(32), b = Arrays.copyOf(rgb, rgb.length + 4), t = new byte[rgb.length + 4];
        System.arraycopy("PLTE".getBytes(StandardCharsets.US_ASCII), 0, t, 0, 4);
        System.arraycopy(rgb, 0, t, 4, rgb.length);
        int c = crc(t, 0, t.length);
        for (int i = 0; i < 4; i++) b[rgb.length + i] = (byte) (c >> (24 - 8 * i));
        return b;
    }

    static byte[] png(int w, int h, int n) throws IOException {
        // Every pixel is index 0, which tRNS makes transparent, so the image is blank.
        return png(w, h, palette(n), new byte[w * h]);
    }

    /** 8-bit indexed PNG with the given palette; tRNS makes index 0 transparent. */
    static byte[] png(int w, int h, byte[] rgb, byte[] pixels) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bo);
        // Fixed PNG signature, followed by chunks in the order IHDR, PLTE, tRNS, IDAT, IEND.
        o.write(new byte[] {(byte) 137, 80, 78, 71, 13, 10, 26, 10});
        ByteArrayOutputStream ih = new ByteArrayOutputStream();
        DataOutputStream id = new DataOutputStream(ih);
        id.writeInt(w);
        id.writeInt(h);
        // After the width and height come bit depth 8, colour type 3 (indexed) and zero for
        // compression, filter and interlace.
        id.write(new byte[] {8, 3, 0, 0, 0});
        chunk(o, "IHDR", ih.toByteArray());
        chunk(o, "PLTE", rgb);
        // A tRNS chunk with a single alpha value covers only index 0; every other index stays
        // opaque.
        chunk(o, "tRNS", new byte[] {0});
        // Each scanline starts with a filter-type byte of 0, so row y's pixels begin at y * (w +
        // 1) + 1. For w = 3 and h = 2, raw holds 8 bytes and row 1's pixels sit at 5..7.
        byte[] raw = new byte[(w + 1) * h];
        for (int y = 0; y < h; y++) System.arraycopy(pixels, y * w, raw, y * (w + 1) + 1, w);
        Deflater d = new Deflater(9);
        d.setInput(raw);
        d.finish();
        // The deflate output must fit in a single call into this buffer; the req below stops the
        // build if it did not.
        byte[] buf = new byte[raw.length + 64];
        int len = d.deflate(buf);
        req(d.finished(), "deflate buffer too small");
        chunk(o, "IDAT", Arrays.copyOf(buf, len));
        chunk(o, "IEND", new byte[0]);
        return bo.toByteArray();
    }

    /** 34-byte standard MIDI file (format 0, 96 ppq): one half-second note. */
    static byte[] midi(int note) {
        // A fixed 34-byte template; only bytes 24 and 28 change, and both receive the note number.
        byte[] m = {0x4D, 0x54, 0x68, 0x64, 0, 0, 0, 6, 0, 0, 0, 1, 0, 0x60, 0x4D, 0x54, 0x72, 0x6B, 0, 0, 0, 0x0C,
            0, (byte) 0x90, 0x3C, 0x40, 0x60, (byte) 0x80, 0x3C, 0, 0, (byte) 0xFF, 0x2F, 0};
        m[24] = m[28] = (byte) note;
        return m;
    }

    // ---------------------------------------------------------------- frame sets and fonts

    /** Frame set, flags 0: ten 2-byte fields, field-major. g[i] = {offX, offY, srcX, srcY, w, h, code, extra, advance, 0}. */
    static byte[] frameSet(int image, int[][] g) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bo);
        o.writeShort(image);
        o.write(0);
        o.writeShort(4 + 20 * g.length);
        o.writeShort(0);
        o.writeShort(g.length);
        for (int f = 0; f < 10; f++) for (int[] v : g) o.writeShort(v[f]);
        return bo.toByteArray();
    }

    /**
     * Frame set of blank art: every glyph is rect (0,0,1,1) of its image, except those given as i=WxH@x,y:RRGGBB, which
     * are opaque flat rectangles drawn at offset (x, y). A set with rectangles writes its own image: one transparent
     * pixel in column 0, then the rectangles side by side.
     */
    static byte[] frames(int id, int image, int count, String[] rects) throws IOException {
        // Recorded even without rectangles, so main can require the image to exist in the same
        // bank.
        frameRefs.put(id, new int[] {image, count});
        int[][] g = new int[count][];
        for (int i = 0; i < count; i++) g[i] = new int[] {0, 0, 0, 0, 1, 1, 0, 0, 0, 0};
        // Without rectangles, the image must come from a png line; main enforces this.
        if (rects.length == 0) return frameSet(image, g);
        // For example, "3=4x5@-1,2:FF0000" sets glyph 3 to a 4-wide, 5-high rectangle drawn at
        // offset (-1, 2) in colour FF0000.
        Matcher m = Pattern.compile("(\\d+)=(\\d+)x(\\d+)@(-?\\d+),(-?\\d+):(\\p{XDigit}{6})").matcher("");
        // w starts at 1 so column 0 stays transparent; each rectangle's source x is the current w,
        // after which w grows by its width. For example, widths 2 and 4 get source x 1 and 3,
        // giving a 7-pixel-wide image.
        int w = 1, h = 1;
        int[] at = new int[rects.length];
        // Palette index 0 stays black (made transparent by tRNS); index k + 1 holds the colour of
        // the k-th rectangle.
        byte[] rgb = new byte[3 * rects.length + 3];
        for (int k = 0; k < rects.length; k++) {
            req(m.reset(rects[k]).matches(), "frame set " + id + ": bad rectangle '" + rects[k] + "'");
            // at[k] remembers which glyph rectangle k belongs to, so the painting pass can find
            // its placement.
            int i = at[k] = Integer.parseInt(m.group(1)), c = Integer.parseInt(m.group(6), 16);
            req(i < count, "frame set " + id + ": glyph " + i + " past its " + count);
            g[i] = new int[] {Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5)), w, 0,
                Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)), 0, 0, 0, 0};
            w += g[i][4];
            h = Math.max(h, g[i][5]);
            // The shifts 16, 8 and 0 take the red, green and blue bytes of the hex colour.
            for (int b = 0; b < 3; b++) rgb[3 * k + 3 + b] = (byte) (c >> (16 - 8 * b));
        }
        byte[] pix = new byte[w * h];
        for (int k = 0; k < rects.length; k++) {
            int[] r = g[at[k]];
            // Each rectangle's rows are filled with its palette index; rows below a shorter
            // rectangle stay transparent.
            for (int y = 0; y < r[5]; y++) Arrays.fill(pix, y * w + r[2], y * w + r[2] + r[4], (byte) (k + 1));
        }
        // The set writes its own image, so that image id must not also appear as a png line or be
        // written by another set.
        put(image, png(w, h, rgb, pix));
        pngSizes.put(image, new int[] {w, h, rects.length + 1});
        return frameSet(image, g);
    }

    /**
     * Per-font metrics kept for checkWidths: line height, baseline, space advance, and the advance
     * of each code the font drew.
     */
    static class Fnt {
        int lineH, base, space;
        Map<Integer, Integer> adv = new TreeMap<>();

        /**
         * Sums advances. Characters above 127 are looked up by their strip() result, and any code
         * without an entry counts as a space. For example, a string "é" looks up 'e'.
         */
        int width(String s) {
            int w = 0;
            for (char c : s.toCharArray()) {
                Integer a = adv.get(c <= 127 ? (int) c : (int) strip(c));
                w += a == null ? space : a;
            }
            return w;
        }
    }

    /** GameScreen.stripAccent for the letters it handles (others unchanged). */
    static char strip(char c) {
        // Characters outside 192..252, and those in the listed set, come back unchanged. Any other
        // character returns the first char of its NFD decomposition, which is its base letter; for
        // example, 'é' (233) becomes 'e'.
        if (c < 192 || c > 252 || "\u00c6\u00d0\u00d7\u00d8\u00dd\u00de\u00df\u00e6\u00f0\u00f7\u00f8".indexOf(c) >= 0) return c;
        return java.text.Normalizer.normalize("" + c, java.text.Normalizer.Form.NFD).charAt(0);
    }

    /**
     * Ink coordinates are measured against this origin: x from 16, baseline at y 40.
     */
    static final int OX = 16, OY = 40; // pen origin in the scratch canvas

    /**
     * Draws s with every antialiasing and fractional-metrics hint off, so each pixel is either
     * fully inked or empty. A pixel counts as ink when its alpha exceeds 127. Ink outside the
     * 64x64 canvas is lost.
     */
    static boolean[][] ink(Font f, String s) {
        BufferedImage im = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = im.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
        g.setFont(f);
        g.drawString(s, OX, OY);
        g.dispose();
        boolean[][] p = new boolean[64][64];
        for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) p[y][x] = (im.getRGB(x, y) >>> 24) > 127;
        return p;
    }

    /** Ink bounding box {x0, y0, x1, y1} (inclusive) or null. */
    static int[] box(boolean[][] p) {
        // 99 is larger than any canvas coordinate and -1 smaller, so the first inked pixel
        // replaces both. x1 still being -1 means nothing was inked.
        int[] b = {99, 99, -1, -1};
        for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) if (p[y][x]) {
            b[0] = Math.min(b[0], x); b[1] = Math.min(b[1], y); b[2] = Math.max(b[2], x); b[3] = Math.max(b[3], y);
        }
        return b[2] < 0 ? null : b;
    }

    /**
     * On any failure, falls back to a logical font picked by whether the name contains "Mono" or
     * "Bold"; the build continues with that font's metrics after a warning.
     */
    static Font loadFont(String ttf, int px) {
        try {
            return Font.createFont(Font.TRUETYPE_FONT, new File("/usr/share/fonts/truetype/dejavu/" + ttf)).deriveFont((float) px);
        } catch (Exception e) {
            System.err.println("PackResources: warning: " + ttf + " not found, using a logical font");
            return new Font(ttf.contains("Mono") ? Font.MONOSPACED : Font.DIALOG, ttf.contains("Bold") ? Font.BOLD : Font.PLAIN, px);
        }
    }

    /**
     * Real font: header glyphs 0..3 (heights = line height, baseline, space advance, 0), then printable
     * ASCII, inverted ! and ? (as 161/191 for textWidth and 207/208 for drawChars) and the accent marks 200..206 taken
     * as the difference between an accented lower-case letter and its base letter, placed as drawChars does.
     * Line top = cap top - pad (room for accents on capitals); text height = max(pad + cap height, cap height + descender).
     * drop moves the accent marks 200..205 down (closer to the letter).
     */
    static void font(int id, int image, String ttf, int px, int colour, int pad, int drop) throws IOException {
        Font f = loadFont(ttf, px);
        FontMetrics fm = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics().getFontMetrics(f);
        // capH is the distance from the top ink row of "H" to the baseline. desc is the deepest
        // ink row below the baseline among the listed letters, plus 1 because box bounds are
        // inclusive. For example, H topping at y 29 gives capH 11, and g ending at y 42 gives desc
        // 3.
        int capH = OY - box(ink(f, "H"))[1], desc = 0;
        for (char c : "gjpqy".toCharArray()) desc = Math.max(desc, box(ink(f, "" + c))[3] + 1 - OY);
        // This canvas row becomes y 0 of a text line; glyph y offsets are measured from it.
        int top = OY - capH - pad;
        Fnt fnt = new Fnt();
        // For example, capH 11, desc 3 and pad 2 give lineH max(13, 14) = 14 and base 13.
        fnt.lineH = Math.max(pad + capH, capH + desc);
        fnt.base = pad + capH;
        fnt.space = fm.charWidth(' ');
        List<int[]> glyphs = new ArrayList<>();     // {code, offX, offY, w, h, advance}
        List<boolean[][]> bits = new ArrayList<>();
        List<int[]> boxes = new ArrayList<>();
        // Pairs stored at 2k and 2k + 1 give the accented letter and base letter for mark code 200
        // + k.
        String marks = "\u00e8e\u00e9e\u00eae\u00f1n\u00ebe\u00e5a\u00e7c"; // accented letter, base letter
        // Codes not handled by a branch below, such as 127..160, are skipped by the final
        // continue.
        for (int code = 32; code <= 208; code++) {
            boolean[][] p;
            int adv, ox = OX, oy = top;
            if (code < 127 || code == 161 || code == 191) {
                p = ink(f, "" + (char) code);
                adv = fm.charWidth((char) code);
            } else if (code == 207 || code == 208) {
                p = ink(f, code == 207 ? "\u00a1" : "\u00bf");
                adv = fm.charWidth(code == 207 ? '\u00a1' : '\u00bf');
            } else if (code >= 200 && code <= 206) {
                int k = code - 200;
                p = ink(f, "" + marks.charAt(2 * k));
                boolean[][] base = ink(f, "" + marks.charAt(2 * k + 1));
                // The mark is whatever ink the accented letter has and its base letter lacks.
                for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) p[y][x] &= !base[y][x];
                adv = 0;
                // Lowering oy raises the offset b[1] - oy, which draws the mark lower. The cedilla
                // adds drop back, so drop does not move it.
                oy -= drop;
                if (code == 204) ox += 1;     // drawChars adds 1 to x for a lower-case diaeresis
                if (code == 206) {            // cedilla: drawn at (centre - 1, top + textHeight - 3)
                    ox += fm.charWidth('c') / 2 - 1;
                    oy += fnt.lineH - 3 + drop;
                }
            } else continue;
            int[] b = box(p);
            // Only the space may be blank. It becomes a 1x1 glyph at source x 0, the blank column.
            if (b == null) {
                req(code == 32, "font " + id + ": no ink for code " + code);
                glyphs.add(new int[] {code, 0, 0, 1, 1, adv});
                fnt.adv.put(code, adv);
                bits.add(null);
                boxes.add(null);
                continue;
            }
            // A zero advance, as every accent mark has, becomes the ink width.
            if (adv <= 0) adv = b[2] - b[0] + 1;
            // Offsets are relative to the pen position: x from ox, y from the line top. For
            // example, ink starting at row 30 with top 27 gives offY 3.
            glyphs.add(new int[] {code, b[0] - ox, b[1] - oy, b[2] - b[0] + 1, b[3] - b[1] + 1, adv});
            bits.add(p);
            boxes.add(b);
            fnt.adv.put(code, adv);
        }
        // Lay the glyphs out in one strip; column 0 stays blank (header and space glyphs point there).
        int w = 1, h = Math.max(fnt.lineH, fnt.space);
        // Glyphs with identical ink share one slot in the strip; for example, codes 161 and 207
        // render the same character and so get the same source x. LinkedHashMap keeps slots in
        // first-seen order.
        Map<String, Integer> seen = new LinkedHashMap<>();
        int[] srcX = new int[glyphs.size()];
        for (int i = 0; i < glyphs.size(); i++) {
            if (bits.get(i) == null) continue;
            String key = key(bits.get(i), boxes.get(i));
            Integer at = seen.get(key);
            if (at == null) {
                seen.put(key, at = w);
                w += glyphs.get(i)[3];
                h = Math.max(h, glyphs.get(i)[4]);
            }
            srcX[i] = at;
        }
        // Ink pixels get index 1. Shared glyphs repaint the same pixels with identical bits.
        byte[] pix = new byte[w * h];
        for (int i = 0; i < glyphs.size(); i++) {
            int[] b = boxes.get(i);
            if (b == null) continue;
            for (int y = b[1]; y <= b[3]; y++) for (int x = b[0]; x <= b[2]; x++)
                if (bits.get(i)[y][x]) pix[(y - b[1]) * w + srcX[i] + x - b[0]] = 1;
        }
        int[][] g = new int[4 + glyphs.size()][];
        int[] heads = {fnt.lineH, fnt.base, fnt.space, 0};
        // Header glyph i records heads[i] as its height and i as its code, and points at the blank
        // column.
        for (int i = 0; i < 4; i++) g[i] = new int[] {0, 0, 0, 0, 1, heads[i], i, 0, fnt.space, 0};
        for (int i = 0; i < glyphs.size(); i++) {
            int[] q = glyphs.get(i);
            g[4 + i] = new int[] {q[1], q[2], srcX[i], 0, q[3], q[4], q[0], 0, q[5], 0};
        }
        // Index 0 is black and made transparent by tRNS; index 1 is the font colour, taken as
        // bytes from 0xRRGGBB.
        byte[] rgb = {0, 0, 0, (byte) (colour >> 16), (byte) (colour >> 8), (byte) colour};
        put(image, png(w, h, rgb, pix));
        pngSizes.put(image, new int[] {w, h, 2});
        // Both the image and the frame set are put here, so both ids must lie in declared banks
        // and must be unused.
        put(id, frameSet(image, g));
        fonts.put(id, fnt);
    }

    /**
     * One character per pixel of the ink box, with '/' ending each row. Equal keys therefore mean
     * the same box size and the same pixels.
     */
    static String key(boolean[][] p, int[] b) {
        StringBuilder s = new StringBuilder();
        for (int y = b[1]; y <= b[3]; y++) {
            for (int x = b[0]; x <= b[2]; x++) s.append(p[y][x] ? '#' : '.');
            s.append('/');
        }
        return s.toString();
    }

    // ---------------------------------------------------------------- animation sets

    static void varByte(DataOutputStream o, int v) throws IOException {
        // Values below 255 take one byte. Larger values take a 255 marker followed by a big-endian
        // short; for example, 300 becomes FF 01 2C.
        if (v < 255) o.write(v);
        else { o.write(255); o.writeShort(v); }
    }

    /**
     * Values in -127..127 take one byte. Anything else, including -128, takes the 0x80 marker
     * followed by a short, because 0x80 itself is the marker. For example, -1 becomes FF.
     */
    static void varSigned(DataOutputStream o, int v) throws IOException {
        if (v >= -127 && v <= 127) o.write(v);
        else { o.write(0x80); o.writeShort(v); }
    }

    /**
     * Animation set from "[N x] loops : frames * ms [= parts,parts,...] ...": frame k shows the k-th
     * parts (glyphs joined by '+'; the last one repeats), glyph 0 when none are given. Each distinct parts list is one
     * drawable frame, its parts at (0, 0).
     */
    static byte[] anim(String spec, String where) throws IOException {
        List<int[]> as = new ArrayList<>();   // {loops, frames, ms}
        List<String> shown = new ArrayList<>(), drawables = new ArrayList<>();  // parts of each frame; distinct parts
        // For example, "2x-1:3*100=0,1+2" means: repeat twice, loops -1, 3 frames, 100 ms each;
        // frame 0 shows glyph 0, and frames 1 and 2 show glyphs 1 and 2 together.
        Matcher m = Pattern.compile("(?:(\\d+)x)?(-?\\d+):(\\d+)\\*(\\d+)(?:=([+\\d,]+))?").matcher("");
        for (String t : spec.trim().split("\\s+")) {
            req(m.reset(t).matches(), where + ": bad animation '" + t + "'");
            int n = m.group(1) == null ? 1 : Integer.parseInt(m.group(1));
            int[] a = {Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4))};
            req(a[0] >= -1 && a[0] <= 31 && a[1] >= 1 && a[1] <= 1023 && a[2] >= 1 && a[2] <= 65535,
                where + ": loops -1..31, frames 1..1023, ms >= 1 in '" + t + "'");
            // With no parts lists, every frame shows glyph 0.
            String[] parts = (m.group(5) == null ? "0" : m.group(5)).split(",");
            req(parts.length <= a[1], where + ": more parts lists than frames in '" + t + "'");
            // A repeat count adds the same animation n times, and its frames are appended to shown
            // each time.
            for (int i = 0; i < n; i++) {
                as.add(a);
                // In the example above, the parts lists "0" and "1+2" give frames "0", "1+2",
                // "1+2", because the last list repeats.
                for (int k = 0; k < a[1]; k++) shown.add(parts[Math.min(k, parts.length - 1)]);
            }
        }
        // Drawables are kept in first-seen order, and frames refer to them by that index.
        for (String p : shown) if (!drawables.contains(p)) drawables.add(p);
        List<Integer> durations = new ArrayList<>();
        // Distinct durations in first-seen order; each frame stores an index into this list, and
        // the list is capped at 64.
        for (int[] a : as) if (!durations.contains(a[2])) durations.add(a[2]);
        req(durations.size() <= 64, where + ": more than 64 durations");
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bo);
        // Layout: a zero byte, the animation count, each animation's frame count, its loops, a
        // duration index per frame, a drawable index per frame, and two zero position bytes per
        // frame. Then come the drawable count, each drawable's part count, flag bytes, glyph ids,
        // two zero position bytes per part, one zero byte per drawable, the duration count, and
        // the durations.
        o.write(0);
        o.writeShort(as.size());
        int n = 0;
        for (int[] a : as) { varByte(o, a[1]); n += a[1]; }
        for (int[] a : as) varSigned(o, a[0]);
        for (int[] a : as) for (int k = 0; k < a[1]; k++) varByte(o, durations.indexOf(a[2]));
        for (String p : shown) varByte(o, drawables.indexOf(p));
        for (int k = 0; k < 2 * n; k++) o.write(0); // frame x 0, y 0
        List<Integer> glyphs = new ArrayList<>();
        o.writeShort(drawables.size());
        for (String p : drawables) {
            int before = glyphs.size();
            for (String q : p.split("\\+")) glyphs.add(Integer.parseInt(q));
            varByte(o, glyphs.size() - before);
        }
        // One flag byte covers up to four parts, rounded up; for example, 5 parts take 2 bytes.
        for (int k = 0; k < (glyphs.size() + 3) / 4; k++) o.write(0); // flip flags
        for (int q : glyphs) varByte(o, q);
        for (int k = 0; k < 2 * glyphs.size(); k++) o.write(0);      // part x 0, y 0
        for (int k = 0; k < drawables.size(); k++) o.write(0);       // no extra records
        o.writeShort(durations.size());
        // Durations of 255 ms or more use the 3-byte form; for example, 1000 becomes FF 03 E8.
        for (int d : durations) varByte(o, d);
        return bo.toByteArray();
    }

    // ---------------------------------------------------------------- strings, categories

    static String unescape(String s) {
        // "\n" becomes a newline; any other escaped character is kept as itself, so \" yields "
        // and \\ yields \.
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\') { c = s.charAt(++i); if (c == 'n') c = '\n'; }
            b.append(c);
        }
        return b.toString();
    }

    static byte[] strings(int id, String file) throws IOException {
        // Each line is N "text", with a quote or backslash inside the text escaped by a backslash.
        // N must count up from 0 without gaps.
        Pattern p = Pattern.compile("(\\d+) \"((?:[^\"\\\\]|\\\\.)*)\"");
        List<String> ss = new ArrayList<>();
        for (String l : lines(file, false)) {
            Matcher m = p.matcher(l);
            req(m.matches(), file + ": bad line: " + l);
            req(Integer.parseInt(m.group(1)) == ss.size(), file + ": expected id " + ss.size() + ": " + l);
            ss.add(unescape(m.group(2)));
        }
        // A table at slot 0 of its bank needs at least 182 strings; any other table needs at least
        // 10.
        int need = (id & 1023) == 0 ? 182 : 10;
        req(ss.size() >= need, file + ": " + ss.size() + " strings, need " + need);
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bo);
        // Each string is written as its UTF-8 byte length followed by its bytes, so an accented
        // letter counts as 2 bytes toward both its length and the 32767 total.
        o.writeShort(ss.size());
        int total = 0;
        for (String s : ss) {
            byte[] b = s.getBytes(StandardCharsets.UTF_8);
            o.writeShort(b.length);
            o.write(b);
            total += b.length;
        }
        req(total <= 32767, file + ": more than 32767 bytes of text");
        // Slot-0 tables are kept whole so checkWidths can measure their labels.
        if ((id & 1023) == 0) langStrings.put(id, ss.toArray(new String[0]));
        return bo.toByteArray();
    }

    static List<String> categoryNames(String file) throws IOException {
        List<String> names = new ArrayList<>();
        for (String l : lines(file, false)) {
            String[] t = l.split(" ", 2);
            // Lines are "N name", with N counting up from 0; a line without a name fails here.
            req(Integer.parseInt(t[0]) == names.size() && t.length == 2, file + ": expected " + names.size() + " <name>: " + l);
            for (char c : t[1].toCharArray())
                req((c >= 32 && c < 127) || (c >= 0xC0 && c <= 0xFF), file + ": '" + c + "' cannot be decoded by loadTextLines");
            names.add(t[1]);
        }
        return names;
    }

    static byte[] categories(String file) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // Names are written one per line with CRLF endings in UTF-8, so each character from 0xC0
        // up takes two bytes.
        for (String n : categoryNames(file)) o.write((n + "\r\n").getBytes(StandardCharsets.UTF_8));
        return o.toByteArray();
    }

    // ---------------------------------------------------------------- puzzles

    static final int[] FIRST = {1, 0, 0, 1}, CELLS = {12, 14, 14, 11};

    static byte[] puzzles(String file, String catFile) throws IOException {
        int cats = categoryNames(catFile).size();
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        List<Integer> games = new ArrayList<>();
        for (String l : lines(file, false)) {
            // Each "game" line opens a new game with a puzzle count of 0; the puzzle lines after
            // it belong to that game.
            if (l.startsWith("game")) { games.add(0); continue; }
            req(!games.isEmpty(), file + ": puzzle before the first 'game' line");
            String where = file + " game " + games.size() + ": " + l;
            // A limit of -1 keeps trailing empty fields, so an empty last row still counts toward
            // the 5 fields.
            String[] t = l.split("\\|", -1);
            req(t.length == 5, where + ": need <category> | 4 rows");
            int cat = Integer.parseInt(t[0].trim());
            req(cat < cats, where + ": category " + cat + " not in " + catFile);
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            line.write((cat + ";").getBytes(StandardCharsets.US_ASCII));
            int words = 0;
            StringBuilder letters = new StringBuilder();
            for (int r = 0; r < 4; r++) {
                String row = t[r + 1].trim();
                req(row.length() <= CELLS[r], where + ": row " + r + " longer than " + CELLS[r]);
                // Words are runs separated by spaces; an empty row adds none.
                if (!row.isEmpty()) words += row.split(" +").length;
                char[] cols = new char[14];
                Arrays.fill(cols, ' ');
                // Rows are centred in their cells. For example, "WHEEL" on row 1 starts at 0 + (14
                // - 5) / 2 = 4 and fills columns 4..8.
                int start = FIRST[r] + (CELLS[r] - row.length()) / 2;
                for (int i = 0; i < row.length(); i++) {
                    char c = row.charAt(i);
                    // '0' is the only digit allowed, because validatePuzzle reads 1..9 as blank
                    // runs, while 0 yields no blanks and is stored as a cell.
                    req((c >= 'A' && c <= 'Z') || "0&'-.,!?: ".indexOf(c) >= 0 || (c >= 0xC0 && c <= 0xDD && c != 0xD7),
                        where + ": character '" + c + "' not allowed on the board");
                    cols[start + i] = c;
                    if (c >= 'A' && c <= 'Z') letters.append(c);
                }
                if (r > 0) line.write(' ');
                // Each run of blank columns becomes one lower-case hex digit; other characters are
                // written as UTF-8. A run caps at 15, so 14 columns always fit in one digit. For
                // example, "WHEEL" on row 1 encodes as "4WHEEL5", and an empty row as "e".
                for (int c = 0; c < 14; ) {
                    if (cols[c] == ' ') {
                        int run = 0;
                        while (c < 14 && cols[c] == ' ' && run < 15) { run++; c++; }
                        line.write(Character.forDigit(run, 16));
                    } else {
                        line.write(String.valueOf(cols[c++]).getBytes(StandardCharsets.UTF_8));
                    }
                }
            }
            line.write('\n');
            byte[] b = line.toByteArray();
            // bonus is true when this is the sixth puzzle of the current game, since five have
            // already been counted.
            validatePuzzle(b, words, letters.toString(), where, games.get(games.size() - 1) == 5);
            o.write(b);
            games.set(games.size() - 1, games.get(games.size() - 1) + 1);
        }
        // Every game needs exactly 6 puzzles, and there must be at least 5 games.
        for (int i = 0; i < games.size(); i++) req(games.get(i) == 6, file + ": game " + (i + 1) + " has " + games.get(i) + " puzzles, need 6");
        req(games.size() >= 5, file + ": need at least 5 games");
        return o.toByteArray();
    }

    /** Runs WheelGame.readPuzzle's cell logic and buildGroups' word count on one encoded line. */
    static void validatePuzzle(byte[] data, int words, String letters, String where, boolean bonus) {
        char[] cells = new char[52];
        Arrays.fill(cells, '\uFFFF');           // "not written"
        // Cell starts at -1, so row 0's column c lands in cell c - 1 and column 0 is dropped. The
        // separator after row 0 steps back from 13 to 12, so row 1's column c is cell 12 + c and
        // overwrites row 0's column 13. Row 2's column c is cell 26 + c. After row 2, skip = 1
        // makes row 3's columns 0 and 1 share cell 40, so column c of row 3 is cell 39 + c for c
        // of 1 or more.
        int cell = -1, skip = 0, pos = 0;
        boolean inText = false;
        try {
            while (true) {
                int value = data[pos] & 255;
                // A board character from 0xC0 up is encoded in UTF-8 as 0xC3 followed by
                // 0x80..0xBF. The 0xC3 byte is skipped, and adding 64 to the next byte restores
                // the character; for example, 0x89 becomes 0xC9.
                if (value == 195) { pos++; continue; }
                char ch = value > 127 ? (char) (value + 64) : (char) value;
                if (ch == '\n') break;
                if (ch == ';') inText = true;
                else if (inText) {
                    if (ch != ' ' && cell < 52) {
                        // Digits 1..9 and a..f give blank runs of 1..15; '0' and every other
                        // character give 0 and are stored as a cell.
                        int blanks = ch >= '0' && ch <= '9' ? ch - 48 : ch >= 'a' && ch <= 'f' ? 10 + ch - 97 : 0;
                        if (blanks > 0) {
                            for (int i = 0; i < blanks; i++) {
                                if (cell >= 0 && cell < 52) cells[cell] = 0;
                                if (skip > 0) skip--; else cell++;
                            }
                        } else {
                            cells[cell] = ch;
                            if (skip > 0) skip--; else cell++;
                        }
                    } else {
                        if (cell == 13) cell--;
                        if (cell == 40) skip = 1;
                    }
                }
                pos++;
            }
        } catch (RuntimeException e) {
            throw new IllegalStateException(where + ": readPuzzle fails: " + e);
        }
        // Decoding must stop at the '\n', which has to be the final byte.
        req(pos == data.length - 1, where + ": line not fully read");
        // Every cell must be written, either as blank (0) or as a character; cell 51 is row 3's
        // column 12, which centring always leaves blank.
        for (int i = 0; i < 52; i++) req(cells[i] != '\uFFFF', where + ": cell " + i + " not written");
        req(cells[51] == 0, where + ": cell 51 must be blank");
        int groups = 0;
        boolean in = false;
        // Counts runs of non-blank cells that a blank ends. Cell 51 is blank, so the last run is
        // always counted.
        for (char c : cells) {
            if (c == 0) { if (in) groups++; in = false; } else in = true;
        }
        req(groups <= 12, where + ": " + groups + " words, at most 12");
        // Rows are adjacent in cell numbering; for example, letters in cells 25 and 26 (end of row
        // 1, start of row 2) merge into one group, giving fewer groups than words.
        req(groups == words, where + ": words touch across rows (" + groups + " groups for " + words + " words)");
        // Only A..Z count here, so a puzzle needs at least one plain letter that is not a vowel.
        req(letters.replaceAll("[AEIOU]", "").length() > 0, where + ": needs a consonant");
        if (bonus && letters.replaceAll("[RSTLNE]", "").isEmpty())
            System.err.println("PackResources: warning: bonus puzzle with only R S T L N E: " + where);
    }

    // ---------------------------------------------------------------- tables 1029 and 1030

    static byte[] table1029() throws IOException {
        // Sections come in fixed order, each after its keyword line: skin 5x3 shorts (30 bytes),
        // outfit 24x5 shorts (240), 35 colour ints (140), four wheels of 24 shorts plus 24 kind
        // bytes (288), 26 weights, two sets of 7 letters (14), 11 payout bytes and 55 hint bytes.
        // Together these make the required 804.
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bo);
        List<String> ls = lines("table1029.txt", true);
        String w = "table1029.txt: ";
        int i = 0;
        req(ls.get(i++).equals("skin"), w + "expected 'skin'");
        for (int r = 0; r < 5; r++) for (String v : row(ls.get(i++), 3)) o.writeShort(Integer.parseInt(v));
        req(ls.get(i++).equals("outfit"), w + "expected 'outfit'");
        for (int r = 0; r < 24; r++) for (String v : row(ls.get(i++), 5)) o.writeShort(Integer.parseInt(v));
        req(ls.get(i++).equals("colours"), w + "expected 'colours'");
        List<String> cs = new ArrayList<>();
        while (cs.size() < 35) cs.addAll(Arrays.asList(ls.get(i++).split("\\s+")));
        req(cs.size() == 35, w + "need 35 colours");
        for (String c : cs) o.writeInt(Integer.parseInt(c, 16));
        for (int t = 0; t < 4; t++) {
            req(ls.get(i++).equals("wheel " + t), w + "expected 'wheel " + t + "'");
            List<String> ws = new ArrayList<>();
            while (ws.size() < 24) ws.addAll(Arrays.asList(ls.get(i++).split("\\s+")));
            req(ws.size() == 24, w + "wheel " + t + ": need 24 wedges");
            byte[] kinds = new byte[24];
            for (int k = 0; k < 24; k++) {
                // For example, "500[3]" is value 500 with kind 3.
                Matcher m = Pattern.compile("(-?\\d+)\\[(\\d+)]").matcher(ws.get(k));
                req(m.matches(), w + "bad wedge " + ws.get(k));
                int v = Integer.parseInt(m.group(1)), kind = Integer.parseInt(m.group(2));
                req(kind <= 20 || (kind >= 28 && kind <= 34), w + "wedge kind must be 0..20 or 28..34");
                // A positive value may go up to 9999; a value that is not positive must be -1, -2,
                // or -2 - t, which is -3 on wheel 1 and -4 on wheel 2.
                req(v > 0 ? v <= 9999 : v == -1 || v == -2 || v == -2 - t, w + "wheel " + t + ": bad value " + v);
                // On wheels 0..2, wedges 6 and 20 need a value of at least 100; wheel 3 is exempt.
                req(k != 6 && k != 20 || t == 3 || v >= 100, w + "wheel " + t + ": token wedges 6 and 20 need a value >= 100");
                if (t == 3) req(v == -5, w + "wheel 3 holds only -5 envelopes");
                o.writeShort(v);
                kinds[k] = (byte) kind;
            }
            o.write(kinds);
        }
        req(ls.get(i++).equals("weights"), w + "expected 'weights'");
        String[] wt = row(ls.get(i++), 26);
        int[] weight = new int[26];
        int all = 0, cons = 0;
        for (int k = 0; k < 26; k++) {
            weight[k] = Integer.parseInt(wt[k]);
            req(weight[k] >= 1 && weight[k] <= 127, w + "weights must be 1..127");
            all += weight[k];
            // 'A' + k is an int code point, which indexOf matches as a character, so only the five
            // vowels are left out of cons.
            if ("AEIOU".indexOf('A' + k) < 0) cons += weight[k];
            o.write(weight[k]);
        }
        // The totals must be exact; the vowels therefore carry 423 - 314 = 109.
        req(all == 423 && cons == 314, w + "weights sum " + all + "/" + cons + ", need 423/314");
        int[] need = {228, 121};
        for (int s = 0; s < 2; s++) {
            String[] set = row(ls.get(i++), 8);
            req(set[0].equals(s == 0 ? "setA" : "setB"), w + "expected set" + (char) ('A' + s));
            int sum = 0;
            String used = "";
            for (int k = 1; k < 8; k++) {
                // Each letter is written as its offset from 'A' (0..25), and its weight counts
                // toward the set's sum.
                char c = set[k].charAt(0);
                req(used.indexOf(c) < 0, w + "letters of a set must differ");
                used += c;
                sum += weight[c - 'A'];
                o.write(c - 'A');
            }
            // setA's letters after the first must be R S T L N E in that order; setB has no such
            // rule.
            req(s == 1 || used.substring(1).equals("RSTLNE"), w + "setA[1..6] must be R S T L N E");
            req(sum == need[s], w + "set sum " + sum + ", need " + need[s]);
        }
        String[] pay = row(ls.get(i++), 12);
        req(pay[0].equals("payout"), w + "expected 'payout'");
        for (int k = 1; k < 12; k++) o.write(Integer.parseInt(pay[k]));
        req(ls.get(i++).equals("hints"), w + "expected 'hints'");
        // Hint row r holds r + 1 values, so the ten rows add 55 bytes.
        for (int r = 0; r < 10; r++) for (String v : row(ls.get(i++), r + 1)) o.write(Integer.parseInt(v));
        req(i == ls.size() && o.size() == 804, w + "layout must end after 'hints' at 804 bytes, got " + o.size());
        return bo.toByteArray();
    }

    /**
     * The line must hold exactly n whitespace-separated tokens, including any leading keyword.
     */
    static String[] row(String l, int n) {
        String[] t = l.trim().split("\\s+");
        req(t.length == n, "expected " + n + " values: " + l);
        return t;
    }

    /**
     * Filled by screens1030() and read by checkWidths, so the screens entry must be built before
     * main calls checkWidths.
     */
    static final List<Integer> menuLabels = new ArrayList<>(), titles = new ArrayList<>();

    static byte[] screens1030() throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        List<String> ls = lines("screens1030.txt", true);
        String w = "screens1030.txt: ";
        // Layout: the count byte 30, then 9 bytes for each screen row and 4 for each object row,
        // giving 1 + 270 + 132 = 403 bytes.
        req(ls.get(0).equals("screens 30"), w + "must start with 'screens 30'");
        o.write(30);
        int s = 0, ob = 0;
        for (String l : ls.subList(1, ls.size())) {
            String[] t = l.split("\\s+");
            boolean screen = t[0].equals("S");
            // Screen rows come first, numbered 0..29; object rows may follow only after all 30
            // screens and are numbered from 0.
            req(t.length == (screen ? 11 : 6) && Integer.parseInt(t[1]) == (screen ? s : ob) && (screen ? ob == 0 : s == 30),
                w + "rows S 0..29 (10 values) then objects O 0..32 (5 values): " + l);
            int[] v = new int[t.length - 2];
            for (int k = 0; k < v.length; k++) {
                // Integer.decode accepts decimal, 0x hex and negatives; write keeps the low byte,
                // so -1 and 255 both become FF.
                v[k] = Integer.decode(t[k + 2]);
                req(v[k] >= -128 && v[k] <= 255, w + "value out of byte range: " + l);
                o.write(v[k]);
            }
            if (screen) {
                // For screens after 0 with type 1, 2 or 4, v[2] and v[3] read as signed bytes must
                // be at most 0 or at least 34.
                boolean text = v[1] == 1 || v[1] == 2 || v[1] == 4;
                if (text && s > 0) for (int k = 2; k < 4; k++)
                    req((byte) v[k] <= 0 || (byte) v[k] >= 34, w + "text screen " + s + " uses string id 1..33 (shifted by loadScreenTable)");
                // Any positive v[0] is kept as a title string id.
                if (v[0] > 0) titles.add(v[0]);
                s++;
            } else {
                // Bit 0 of an object's v[3] marks v[0] as a menu label string id.
                if ((v[3] & 1) != 0) menuLabels.add(v[0]);
                ob++;
            }
        }
        req(s == 30 && ob == 33 && o.size() == 403, w + "need 30 rows and 33 objects (403 bytes), got " + o.size());
        return o.toByteArray();
    }

    /** Soft-key labels, titles and menu labels must fit where the code draws them. */
    static void checkWidths() {
        // A font that was not built comes back null, and fits() then skips every check for it.
        Fnt main = fonts.get(1032), small = fonts.get(1034), stats = fonts.get(3091);
        for (Map.Entry<Integer, String[]> e : langStrings.entrySet()) {
            String[] s = e.getValue();
            List<Integer> menu = new ArrayList<>(menuLabels);
            for (int id = 164; id <= 165; id++) menu.add(id);
            // The step jumps from 15 to 114, so the soft keys checked are 0..15 and 114..118, 21
            // in all.
            for (int id = 0; id < 119; id = id == 15 ? 114 : id + 1) fits(small, s[id], 60, e.getKey() + " soft key " + id);
            for (int id : titles) fits(main, s[id & 255], 108, e.getKey() + " title " + (id & 255));
            for (int id : menu) fits(main, s[id & 255], 100, e.getKey() + " menu label " + (id & 255));
            for (int id = 173; id <= 180; id++) fits(main, s[id], 62, e.getKey() + " editor label " + id);
            for (int id = 78; id <= 95; id++) fits(main, s[id], 104, e.getKey() + " statistics/results label " + id);
        }
        // Both category files are measured with font 3091 against 124 px; an IOException is
        // rethrown unchecked because checkWidths declares none.
        for (String f : new String[] {"categories.en.txt", "categories.es.txt"}) try {
            for (String n : categoryNames(f)) fits(stats, n, 124, f);
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
    }

    static void fits(Fnt f, String s, int max, String what) {
        if (f == null) return;
        // Width comes from Fnt.width, so characters the font lacks count as spaces.
        int w = f.width(s);
        req(w <= max, what + ": \"" + s + "\" is " + w + " px wide, max " + max);
    }
}
