// Writes the game's data files from the readable inputs in data/: the packs /c /m /g /i /ld,
// lb.png and the sound clips. Art is a placeholder of flat colours; font glyphs are rasterised
// from DejaVu Sans. Formats: see the loaders in SpriteCache, MenuRenderer and GemCanvas.
// Run: java tools/GenData.java data target/classes
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

public class GenData {
    /**
     * Input and output directories, set once by main and then used by text(), write() and the two
     * line readers to resolve every file name, so they must be assigned before any writer runs.
     */
    static File in, out;
    /**
     * The typeface is loaded from this fixed absolute path on every font() call, so all three font
     * tables fail with an exception if the file is absent.
     */
    static final String FONT = "/usr/share/fonts/truetype/dejavu/DejaVuSans-Bold.ttf";
    /**
     * Glyph frame i is CHARS.charAt(i), and the same string is written into the font table, so
     * reordering it changes both together; its 84 characters fit the single count byte, and all of
     * them must be ASCII because they are encoded as US_ASCII.
     */
    static final String CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz.,:;!?'\"-+*/()&%#=<>@_";

    public static void main(String[] args) throws Exception {
        in = new File(args[0]);
        out = new File(args[1]);
        // Only the output directory itself is created; write() places every file directly inside
        // it.
        out.mkdirs();
        writeC();
        writeM();
        writeI();
        writeG();
        writeLevels();
        writeSplash();
        writeSounds();
    }

    // ---- containers ----

    // Packed resource file: u16 LE entry count + 1, u32 LE offsets (last one is the end), then the entries.
    static void pack(String name, byte[]... entries) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // One more offset than entries: with entries of 3 and 5 bytes, n is 3, the header is 03 00
        // and the offsets are 0, 3 and 8, measured from the first entry byte rather than from the
        // file start.
        int n = entries.length + 1;
        // The count is little-endian in two bytes, so at most 65534 entries fit.
        b.write(n & 255);
        b.write(n >> 8);
        int off = 0;
        for (int i = 0; i < n; i++) {
            for (int k = 0; k < 4; k++) {
                b.write(off >> (8 * k) & 255);
            }
            // The offset is not advanced after the final slot, so the last slot holds the total
            // data length, which marks where the last entry ends.
            if (i < entries.length) {
                off += entries[i].length;
            }
        }
        for (byte[] e : entries) {
            b.write(e);
        }
        write(name, b.toByteArray());
    }

    static void write(String name, byte[] data) throws IOException {
        // The file is created or overwritten in the output directory.
        try (FileOutputStream f = new FileOutputStream(new File(out, name))) {
            f.write(data);
        }
    }

    // String table: one string a line of a UTF-8 text file ("\n" written as a backslash and n), each ended by 0.
    static byte[] text(String file) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (String line : Files.readAllLines(new File(in, file).toPath(), StandardCharsets.UTF_8)) {
            // Only the two-character sequence backslash-n becomes a newline. Lines come from
            // readAllLines, so the file's own line breaks never reach the output, and each string
            // is followed by a single 0 byte.
            b.write(line.replace("\\n", "\n").getBytes(StandardCharsets.UTF_8));
            b.write(0);
        }
        return b.toByteArray();
    }

    // ---- pixel sheet: one palette, packed 8-bit frames with own size and offset (16-bit fields) ----

    static class Sheet {
        int width, height;
        List<Integer> palette = new ArrayList<>();
        List<byte[]> rows = new ArrayList<>();
        List<byte[]> frames = new ArrayList<>();

        /**
         * Palette index 0 is reserved, so the colours given here become indexes 1, 2 and so on,
         * which are the fill and border numbers passed to box().
         */
        Sheet(int width, int height, int... colours) {
            this.width = width;
            this.height = height;
            palette.add(0xFF00FF); // index 0: transparent
            for (int c : colours) {
                palette.add(c);
            }
        }

        // A palette row that replaces colour index with rgb.
        void row(int index, int rgb) {
            // Each row is six bytes: two zero bytes, the palette index as one byte, then red,
            // green and blue.
            rows.add(new byte[]{0, 0, (byte) index, (byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
        }

        /**
         * The header is a marker byte, then width, height and the x and y offset as big-endian
         * 16-bit values (negative offsets become two's complement), then two bytes, then one
         * palette index a pixel in row order. pixels must hold w*h bytes; this is not checked. The
         * returned index is what Structure parts refer to.
         */
        int frame(int ox, int oy, int w, int h, byte[] pixels) throws IOException {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(b);
            d.writeByte(0x31);
            d.writeShort(w);
            d.writeShort(h);
            d.writeShort(ox);
            d.writeShort(oy);
            d.writeByte(8);
            d.writeByte(0);
            d.write(pixels);
            frames.add(b.toByteArray());
            return frames.size() - 1;
        }

        // A flat box of colour fill with a one-pixel border of colour border (0 = none).
        int box(int ox, int oy, int w, int h, int fill, int border) throws IOException {
            // For box(0, 0, 3, 3, 1, 2) the eight edge pixels get index 2 and the centre gets 1.
            byte[] p = new byte[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    boolean edge = x == 0 || y == 0 || x == w - 1 || y == h - 1;
                    // With border 0 the whole box is filled, and with fill 0 and a nonzero border
                    // only a transparent-centred outline is drawn, as the hint flash and the HUD
                    // cursor use.
                    p[y * w + x] = (byte) (edge && border != 0 ? border : fill);
                }
            }
            return frame(ox, oy, w, h, p);
        }

        byte[] bytes() throws IOException {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(b);
            d.writeByte('J');
            d.writeByte('K');
            d.writeByte(2);
            // The entry count covers every frame and every palette row, plus one for the palette
            // block written below.
            d.writeShort(frames.size() + rows.size() + 1);
            d.writeShort(width);
            d.writeShort(height);
            d.writeShort(rows.size() + 1);
            d.writeByte(0x04);
            d.writeByte(0);
            // This length field is derived from the palette size, so adding colours to the
            // constructor changes it automatically.
            d.writeShort(3 * palette.size() + 1);
            for (byte[] r : rows) {
                d.writeShort(r.length);
            }
            for (byte[] f : frames) {
                d.writeShort(f.length);
            }
            d.writeByte(0);
            d.writeShort(0); // alpha of palette index 0
            d.writeByte(0);
            // Colours are written as three bytes each, with index 0 (the transparent colour)
            // first, in constructor order.
            for (int c : palette) {
                d.writeByte(c >> 16);
                d.writeByte(c >> 8);
                d.writeByte(c);
            }
            for (byte[] r : rows) {
                d.write(r);
            }
            for (byte[] f : frames) {
                d.write(f);
            }
            return b.toByteArray();
        }
    }

    // ---- sheet structure: parts (frames placed at 16-bit positions) and sequences ----

    static class Structure {
        List<byte[]> parts = new ArrayList<>();
        List<byte[]> sequences = new ArrayList<>();

        // rect is {left, top, width, height} or null; subs are (frame, x, y) triples.
        void part(int[] rect, int... subs) throws IOException {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(b);
            // The first byte tells the reader whether a four-value rectangle follows; the second
            // byte is the number of frame triples.
            d.writeByte(rect != null ? 0xC8 : 0x08);
            d.writeByte(subs.length / 3);
            if (rect != null) {
                for (int v : rect) {
                    d.writeShort(v);
                }
            }
            for (int i = 0; i < subs.length; i += 3) {
                // The frame index is a single byte, so only frames 0 to 255 can be referenced;
                // positions are signed 16-bit values.
                d.writeByte(subs[i]);
                d.writeShort(subs[i + 1]);
                d.writeShort(subs[i + 2]);
            }
            parts.add(b.toByteArray());
        }

        // steps are (part, duration) pairs, or (part, duration, dx, dy) quads when deltas is set.
        void sequence(int flags, int[] origin, boolean deltas, int... steps) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            // Bit 0x80 of the flag byte marks that a two-value origin follows, so the caller's
            // flags must leave that bit clear.
            b.write(flags | (origin != null ? 0x80 : 0));
            if (origin != null) {
                for (int v : origin) {
                    b.write(v >> 8);
                    b.write(v);
                }
            }
            int size = deltas ? 4 : 2;
            // The high bit of the count byte marks four-byte steps, so a sequence must have fewer
            // than 128 steps.
            b.write(steps.length / size | (deltas ? 0x80 : 0));
            for (int step : steps) {
                // Every step value is cut to one byte. For example, (1, 16, -120, 0) is written as
                // 01 10 88 00, so durations and deltas must fit in a signed or unsigned byte.
                b.write(step);
            }
            sequences.add(b.toByteArray());
        }

        byte[] bytes() throws IOException {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            // The part count and the sequence count are single bytes, followed by a zero byte;
            // parts and sequences are then written in the order they were added.
            b.write(parts.size());
            b.write(sequences.size());
            b.write(0);
            for (byte[] p : parts) {
                b.write(p);
            }
            for (byte[] s : sequences) {
                b.write(s);
            }
            return b.toByteArray();
        }
    }

    // ---- fonts: glyph i is frame i; returns {pixel sheet, font data} ----

    static Sheet fontSheet;

    /**
     * font() replaces the shared fontSheet on every call, so callers must call fontSheet.bytes()
     * for one font before building the next font.
     */
    static byte[] font(float size, String chars, int rgb) throws Exception {
        Font f = Font.createFont(Font.TRUETYPE_FONT, new File(FONT)).deriveFont(size);
        // A 1x1 image is used only to obtain font metrics for measuring glyphs before any glyph
        // image exists.
        Graphics2D probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        FontMetrics m = probe.getFontMetrics(f);
        // Every glyph frame has the same height, ascent plus descent; only the width varies from
        // glyph to glyph.
        int h = m.getAscent() + m.getDescent();
        // The sheet's nominal width is taken from 'W', and its single colour becomes palette index
        // 1.
        fontSheet = new Sheet(m.charWidth('W'), h, rgb);
        for (char c : chars.toCharArray()) {
            int w = m.charWidth(c);
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = img.createGraphics();
            g.setFont(f);
            // Drawing at y = ascent puts the baseline at the same row in every glyph, so glyphs
            // line up when they are placed at equal y.
            g.drawString(String.valueOf(c), 0, m.getAscent());
            byte[] p = new byte[w * h];
            for (int i = 0; i < p.length; i++) {
                // Antialiased pixels with alpha above 127 become index 1, and all others become
                // transparent index 0, so each glyph has two colours.
                p[i] = (byte) ((img.getRGB(i % w, i / w) >>> 24) > 127 ? 1 : 0);
            }
            fontSheet.frame(0, 0, w, h, p);
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // The font table is a zero byte, the glyph count, the advance width of a space, the line
        // height (glyph height plus one), and then the characters in frame order.
        b.write(0);
        b.write(chars.length());
        b.write(m.charWidth(' '));
        b.write(h + 1);
        b.write(chars.getBytes(StandardCharsets.US_ASCII));
        return b.toByteArray();
    }

    // ---- /c: fonts, dialogue box, start texts ----

    static void writeC() throws Exception {
        // Each font's sheet is captured right after its font() call, because the second call
        // replaces fontSheet.
        byte[] textFont = font(11f, CHARS, 0xFFFFFF);
        byte[] textSheet = fontSheet.bytes();
        byte[] menuFont = font(10f, CHARS, 0xFFFFFF);
        // The extra palette row is added only to the menu sheet. It is added after the second
        // font() call and before that sheet's bytes() is called, so the text sheet has no rows.
        fontSheet.row(1, 0xFFD040); // palette row 1: the highlighted menu font
        byte[] menuSheet = fontSheet.bytes();
        // Dialogue box bank: seq 0 is the header (one entry of one frame triple), then in/talk/out,
        // the "more" and "end" markers, one spare, box open and box close.
        Sheet box = new Sheet(176, 220, 0x102050, 0xFFFFFF, 0xFFD040);
        // Frame 0 is the panel, filled with index 1 and bordered with index 2; frame 1 is a 6x6
        // marker in index 3.
        box.box(0, 0, 168, 68, 1, 2);
        box.box(0, 0, 6, 6, 3, 0);
        Structure s = new Structure();
        // Part 0 places the panel at (4, 148) inside a clip rectangle of 156x60 at (10, 152); part
        // 1 is the marker at (164, 208); part 2 is empty.
        s.part(new int[]{10, 152, 156, 60}, 0, 4, 148);
        s.part(null, 1, 164, 208);
        s.part(null);
        // The header sequence carries an origin of (1, 0) and no steps.
        s.sequence(1, new int[]{1, 0}, false);
        s.sequence(0, null, false);
        s.sequence(0, null, false);
        s.sequence(0, null, false);
        // Alternating part 1 with the empty part 2 makes the marker blink; the second marker
        // sequence blinks at half that rate, with 16-tick steps.
        s.sequence(0x08, null, false, 1, 8, 2, 8);
        s.sequence(0x08, null, false, 1, 16, 2, 16);
        s.sequence(0, null, false);
        s.sequence(0, null, false);
        s.sequence(0, null, false);
        // Entry positions in the pack follow this argument order, so reordering the arguments
        // moves every later entry.
        pack("c", textSheet, textFont, menuSheet, s.bytes(), menuFont, box.bytes(), text("text1.txt"));
    }

    // ---- /m: title screen ----

    static void writeM() throws Exception {
        Sheet t = new Sheet(176, 220, 0x301848, 0xE0B030, 0xD02040, 0xFFFFFF, 0x3070E0);
        // Frames 0 to 4 are the full-screen background, a banner, two 24x24 boxes and a 6x6 dot,
        // in palette indexes 1 to 5.
        t.box(0, 0, 176, 220, 1, 0);
        t.box(0, 0, 140, 36, 2, 4);
        t.box(0, 0, 24, 24, 3, 4);
        t.box(0, 0, 6, 6, 4, 0);
        t.box(0, 0, 24, 24, 5, 4);
        Structure s = new Structure();
        // Part 0 draws the background at (0, 0) and has a rectangle of zero size at (88, 160).
        s.part(new int[]{88, 160, 0, 0}, 0, 0, 0);
        s.part(null, 1, 18, 40);
        s.part(null, 2, 76, 96);
        s.part(null, 3, 104, 92);
        s.part(null, 4, 40, 104);
        s.part(null);
        s.sequence(0, null, false);
        // Each step moves the banner by its delta, 120 left and then 120 back, so the total offset
        // returns to zero after one cycle; the next sequence does the same vertically by 90.
        s.sequence(0x04, null, true, 1, 16, -120, 0, 1, 16, 120, 0);
        s.sequence(0x04, null, true, 2, 16, 0, -90, 2, 16, 0, 90);
        // Part 3 alternates with the empty part 5 every 8 ticks, so that box blinks.
        s.sequence(0x08, null, false, 3, 8, 5, 8);
        s.sequence(0, null, false, 4, 16);
        pack("m", t.bytes(), s.bytes(), text("text2.txt"));
    }

    // ---- /i: intro and game-over cut scenes ----

    static void writeI() throws Exception {
        int[] colours = {0xC04040, 0x40A040, 0x4060C0, 0xC0A030, 0x9040B0, 0x30A0A0, 0xE07020, 0x808080};
        Sheet t = new Sheet(176, 220, colours);
        Structure s = new Structure();
        // 17 frames laid out on a grid of five columns. For k = 7 the frame sits at x = 8 + 2*32 =
        // 72, y = 12 + 1*32 = 44, coloured with index 1 + 7%8 = 8. Part k shows frame k at (0, 0).
        for (int k = 0; k < 17; k++) {
            // frame 16's y offset is the height of the black band over the game-over scene
            t.box(8 + k % 5 * 32, k == 16 ? 30 : 12 + k / 5 * 32, 28, 40, 1 + k % colours.length, 0);
            s.part(null, k, 0, 0);
        }
        s.sequence(0, null, false);
        // Sequences 1 to 18 follow the empty sequence 0. Most of them shake one part 20 left and
        // back; 11, 17 and 18 instead step through parts 10 to 12 for 24 ticks each.
        for (int q = 1; q <= 18; q++) {
            if (q == 11) {
                s.sequence(0, null, false, 10, 24, 11, 24);
            } else if (q == 17) {
                s.sequence(0, null, false, 10, 24, 11, 24, 12, 24);
            } else if (q == 18) {
                s.sequence(0, null, false, 12, 24);
            } else {
                s.sequence(0x04, null, true, (q - 1) % 17, 16, -20, 0, (q - 1) % 17, 16, 20, 0);
            }
        }
        pack("i", t.bytes(), s.bytes(), text("text4.txt"));
    }

    // ---- /g: board, HUD, level map, story pictures, texts ----

    static final int[] GEM = {0xD83030, 0xF09020, 0xE0D030, 0x40B050, 0x4070E0};

    /**
     * Every Sheet and Structure here is one pack entry, and the numbered comments give each one's
     * position in the pack call at the end.
     */
    static void writeG() throws Exception {
        // 0: gem cells, strength 4..0 at rest, then two hit phases, then the break phases of 1 and 0
        Sheet cell = new Sheet(13, 13, GEM[0], GEM[1], GEM[2], GEM[3], GEM[4], 0xFFFFFF, 0x202020);
        // The frame index is phase*5 + (4 - g). For example, phase 1 with g = 4 is frame 5, an
        // 11x11 box at offset (1, 1) in index 5; each phase shrinks the box by one pixel per side.
        for (int phase = 0; phase < 3; phase++) {
            for (int g = 4; g >= 0; g--) {
                cell.box(phase, phase, 13 - 2 * phase, 13 - 2 * phase, 1 + g, 7);
            }
        }
        for (int k = 0; k < 4; k++) {
            // The break frames 15 to 18 are white squares: k = 0 and 1 give 7x7 at (3, 3), and k =
            // 2 and 3 give 3x3 at (5, 5).
            cell.box(3 + k / 2 * 2, 3 + k / 2 * 2, 7 - k / 2 * 4, 7 - k / 2 * 4, 6, 0);
        }
        // 1: hint cells, frame 0 the flash, frames 1-5 strength 4..0
        Sheet hint = new Sheet(7, 7, GEM[0], GEM[1], GEM[2], GEM[3], GEM[4], 0xFFFFFF);
        // The flash frame has fill index 0, so it is a white outline with a transparent centre.
        hint.box(0, 0, 7, 7, 0, 6);
        for (int g = 4; g >= 0; g--) {
            // Strength g becomes frame 5 - g with colour index 1 + g, so frame 1 is strength 4.
            hint.box(0, 0, 7, 7, 1 + g, 0);
        }
        // 2/3: board and HUD
        Sheet hud = new Sheet(176, 220, 0xF0D040, 0xE04040, 0x40C0E0, 0xF09030, 0x50C060, 0xFFFFFF, 0x283040,
                0x909090, 0x000000, 0x182858, 0x404858, 0x902030, 0x7030A0, 0x30A050, 0x208080, 0xC0A020);
        // HUD frames, numbered by creation order, are: 0 to 8 the small items, 9 to 14 the badges,
        // 15 and 16 the panels, 17 the cursor outline, 18 the tile, and 19 to 22 the bordered
        // boxes that the parts refer to.
        hud.box(0, 0, 10, 10, 1, 0);
        hud.box(0, 0, 10, 10, 2, 0);
        hud.box(0, 0, 4, 4, 8, 0);
        hud.box(0, 0, 10, 10, 3, 0);
        hud.box(0, 0, 8, 8, 4, 0);
        hud.box(0, 0, 8, 8, 5, 0);
        hud.box(0, 0, 8, 8, 6, 0);
        hud.box(0, 0, 176, 220, 7, 0);
        hud.box(0, 0, 62, 2, 8, 0);
        // Badge k uses the palette index badge[k], so the first badge is red (index 2) and the
        // rest use indexes 12 to 16.
        int[] badge = {2, 12, 13, 14, 15, 16};
        for (int k = 0; k < 6; k++) {
            hud.box(0, 0, 80, 24, badge[k], 6);
        }
        hud.box(0, 0, 104, 130, 9, 0);
        hud.box(0, 0, 56, 70, 11, 0);
        hud.box(0, 0, 13, 13, 0, 6);
        hud.box(0, 0, 16, 16, 10, 11);
        hud.box(0, 0, 62, 42, 11, 8);
        hud.box(0, 0, 110, 40, 11, 8);
        hud.box(0, 0, 110, 40, 12, 8);
        hud.box(0, 0, 62, 65, 11, 8);
        // Both arrays are (frame, x, y) triples: top places frames 0 to 2 at x 2, 15, 28, and
        // stats places frames 4 to 6 down a column 13 pixels apart.
        int[] top = {0, 2, 2, 1, 2, 15, 3, 2, 28};
        int[] stats = {4, 114, 114, 5, 114, 127, 6, 114, 140};
        Structure b = new Structure();
        // cat puts the panel frame's triple ahead of the shared triples, so the same triples
        // appear both with a panel (parts 0, 1 and 20) and without one (parts 22 and 23).
        b.part(new int[]{112, 112, 62, 42}, cat(new int[]{19, 112, 112}, stats));
        b.part(new int[]{0, 0, 110, 40}, cat(new int[]{20, 0, 0}, top));
        b.part(new int[]{140, 4, 25, 25});
        b.part(new int[]{112, 155, 62, 65}, 8, 112, 168, 8, 112, 181);
        b.part(new int[]{2, 42, 105, 131}, 15, 3, 43);
        b.part(new int[]{112, 40, 57, 70}, 16, 113, 40);
        b.part(null);
        b.part(null);
        b.part(null);
        b.part(null, 7, 0, 0);
        b.part(null);
        b.part(null, 22, 112, 155);
        b.part(null, 17, 0, 0);
        b.part(null);
        // The badges become parts 14 to 19, all at (15, 96), with badge k at part 14 + k.
        for (int k = 0; k < 6; k++) {
            b.part(null, 9 + k, 15, 96);
        }
        b.part(null, cat(new int[]{21, 0, 0}, top));
        b.part(null);
        b.part(null, top);
        b.part(null, stats);
        // The one sequence shows part 12, the cursor outline at (0, 0), for 16 ticks.
        b.sequence(0, null, false, 12, 16);
        // 4/5: HUD digits
        byte[] hudFont = font(9f, "0123456789:", 0xFFFFFF);
        byte[] hudSheet = fontSheet.bytes();
        // 6: group icons
        Sheet icons = new Sheet(24, 24, 0xD83030, 0xF09020, 0xE0D030, 0x40B050, 0x4070E0, 0xA040C0, 0xFFFFFF);
        for (int k = 0; k < 6; k++) {
            icons.box(0, 0, 24, 24, 1 + k, 7);
        }
        // 7/8: level map; sub-parts 40-65 of part 0 are the nodes of levels A-Z
        Sheet map = new Sheet(176, 220, 0x203050, 0xE0E0E0, 0xFFD040, 0xFF4040);
        map.box(0, 0, 176, 172, 1, 2);
        // Negative offsets centre frames 1, 2 and 4 on their placement point, so node coordinates
        // name centres; frame 3 is a single transparent pixel.
        map.box(-4, -4, 8, 8, 2, 0);
        map.box(-7, -7, 14, 14, 0, 3);
        map.box(0, 0, 1, 1, 0, 0);
        map.box(-5, -5, 10, 10, 4, 2);
        // 66 triples hold the sub-parts of map part 0: triple 0 is the background at (0, 48),
        // triples 1 to 39 are the invisible pixel at (0, 0), and triples 40 to 65 are the level
        // nodes.
        int[] nodes = new int[66 * 3];
        nodes[1] = 0;
        nodes[2] = 48;
        for (int k = 1; k < 40; k++) {
            nodes[3 * k] = 3;
        }
        for (int n = 0; n < 26; n++) {
            // Inverting the triangular numbers puts levels 0 to 20 into groups 0 to 5 of sizes 1
            // to 6; levels 21 to 25 form group 6 with five nodes. For n = 5, (sqrt(41) - 1)/2 is
            // about 2.70, so the group is 2, its first level is 3 and its count is 3.
            int group = n < 21 ? (int) ((Math.sqrt(8 * n + 1) - 1) / 2) : 6;
            int first = group * (group + 1) / 2;
            int count = group < 6 ? group + 1 : 5;
            nodes[3 * (40 + n)] = 1;
            // Nodes are centred about x = 88, 22 pixels apart, with rows 24 pixels apart. For n =
            // 5: x = 88 + (4 - 2)*11 = 110 and y = 62 + 48 = 110; for n = 21: x = 44 and y = 206.
            nodes[3 * (40 + n) + 1] = 88 + (2 * (n - first) - (count - 1)) * 11;
            nodes[3 * (40 + n) + 2] = 62 + group * 24;
        }
        Structure p = new Structure();
        p.part(new int[]{4, 4, 25, 25}, nodes);
        p.part(new int[]{34, 6, 138, 40});
        p.part(null, 2, 0, 0);
        p.part(null);
        p.part(null, 4, 0, 0);
        // Part 2, the ring, alternates with the invisible part 3 every 8 ticks.
        p.sequence(0x08, null, false, 2, 8, 3, 8);
        p.sequence(0, null, false, 4, 16);
        // 9: sparkle
        Sheet spark = new Sheet(7, 7, 0xFFFFFF, 0xFFF080);
        // Three sparkle frames of growing then shrinking size, all centred in a 7x7 cell by their
        // offsets.
        spark.box(1, 1, 5, 5, 2, 1);
        spark.box(0, 0, 7, 7, 0, 1);
        spark.box(2, 2, 3, 3, 1, 0);
        // 11/12: story pictures; frame 0 (the picture frame) is in every sequence
        Sheet story = new Sheet(176, 220, 0x605040, 0xD83030, 0xF09020, 0xE0D030, 0x40B050, 0x4070E0, 0xA040C0);
        story.box(8, 16, 160, 100, 1, 0);
        Structure st = new Structure();
        for (int k = 0; k < 6; k++) {
            story.box(28 + k * 20, 36 + k * 8, 40, 40, 2 + k, 0);
            // Each part places frame 0 and then picture 1 + k, both at (0, 0); the frames' own
            // offsets place each picture 20 pixels right and 8 down from the previous one.
            st.part(null, 0, 0, 0, 1 + k, 0, 0);
        }
        for (int k = 0; k < 6; k++) {
            st.sequence(0, null, false, k, 16);
        }
        pack("g", cell.bytes(), hint.bytes(), hud.bytes(), b.bytes(), hudSheet, hudFont, icons.bytes(), map.bytes(),
                p.bytes(), spark.bytes(), text("text0.txt"), story.bytes(), st.bytes(), text("text3.txt"));
    }

    /**
     * Returns a new array with a's values followed by b's; neither input is changed.
     */
    static int[] cat(int[] a, int[] b) {
        int[] r = new int[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    // ---- /ld: 26 levels from data/levels.txt ----
    // "level T" starts a level with target count T; "mine M:SS MOVES" a submine, followed by its board
    // (10 rows of 8 cells, top row first, '.' empty, 0-4 gem strength) and "hits C,R ..." (column, row
    // from the bottom). The goal is the board after those hits: a hit takes 2 from the gem under the
    // cursor and 1 from each of its four neighbours; a gem that would drop below 0 breaks, and the gems
    // above it fall.

    static void writeLevels() throws IOException {
        List<ByteArrayOutputStream> levels = new ArrayList<>();
        List<String> lines = Files.readAllLines(new File(in, "levels.txt").toPath());
        // level and board carry state across lines: a "mine" line writes into the last "level",
        // and a "hits" line uses the last "mine" board. Out of order, either is still null and an
        // exception is thrown.
        ByteArrayOutputStream level = null;
        int[][] board = null;
        for (int i = 0; i < lines.size(); i++) {
            // A blank line splits into a single empty word, which matches no keyword and is
            // skipped.
            String[] w = lines.get(i).trim().split("\\s+");
            if (w[0].equals("level")) {
                level = new ByteArrayOutputStream();
                levels.add(level);
                // The target count is one byte, so values above 255 wrap around.
                level.write(Integer.parseInt(w[1]));
            } else if (w[0].equals("mine")) {
                String[] time = w[1].split(":");
                // The time is written as a minutes byte and a seconds byte, followed by the move
                // count.
                level.write(Integer.parseInt(time[0]));
                level.write(Integer.parseInt(time[1]));
                level.write(Integer.parseInt(w[2]));
                // The board is stored with row 0 at the bottom: text row r becomes board row 9 -
                // r, and empty cells become -1. The next ten lines are consumed here, so i skips
                // past them.
                board = new int[10][8];
                for (int r = 0; r < 10; r++) {
                    String row = lines.get(++i).trim();
                    for (int c = 0; c < 8; c++) {
                        board[9 - r][c] = row.charAt(c) == '.' ? -1 : row.charAt(c) - '0';
                    }
                }
            } else if (w[0].equals("hits")) {
                // The goal is worked out on a row-by-row copy so the starting board stays intact
                // for writing.
                int[][] goal = new int[10][];
                for (int r = 0; r < 10; r++) {
                    goal[r] = board[r].clone();
                }
                for (int k = 1; k < w.length; k++) {
                    String[] at = w[k].split(",");
                    hit(goal, Integer.parseInt(at[0]), Integer.parseInt(at[1]));
                }
                // Each submine record is 3 bytes followed by the 80-byte goal and then the 80-byte
                // start board.
                writeMap(level, goal);
                writeMap(level, board);
            }
        }
        pack("ld", levels.stream().map(ByteArrayOutputStream::toByteArray).toArray(byte[][]::new));
    }

    /**
     * A hit changes the board in place, and all five changes count as one blow before any gem
     * falls. For example, a strength-1 gem under the cursor breaks, while a strength-2 gem there
     * drops to 0 and stays.
     */
    static void hit(int[][] b, int col, int row) {
        // Broken gems are only marked here, so gems that break in the same hit are removed
        // together during the collapse.
        int[][] broken = new int[10][8];
        take(b, broken, col, row, 2);
        take(b, broken, col + 1, row, 1);
        take(b, broken, col - 1, row, 1);
        take(b, broken, col, row + 1, 1);
        take(b, broken, col, row - 1, 1);
        for (int c = 0; c < 8; c++) {
            int to = 0;
            for (int r = 0; r < 10; r++) {
                // Each column is packed downward: surviving gems keep their order and move to the
                // lowest free rows, and the remaining rows become empty (-1).
                if (b[r][c] != -1 && broken[r][c] == 0) {
                    b[to++][c] = b[r][c];
                }
            }
            while (to < 10) {
                b[to++][c] = -1;
            }
        }
    }

    static void take(int[][] b, int[][] broken, int col, int row, int n) {
        // Hits off the board or on empty cells do nothing, so edge hits touch fewer than five
        // cells.
        if (col >= 0 && col < 8 && row >= 0 && row < 10 && b[row][col] != -1) {
            if (b[row][col] >= n) {
                b[row][col] -= n;
            } else {
                // A gem too weak for the hit keeps its value but is marked, and the collapse in
                // hit() drops it.
                broken[row][col] = 1;
            }
        }
    }

    /**
     * Rows are written top row first, the same order as the text file. An empty cell's -1 is
     * written as byte 255.
     */
    static void writeMap(ByteArrayOutputStream level, int[][] map) {
        for (int r = 9; r >= 0; r--) {
            for (int c = 0; c < 8; c++) {
                level.write(map[r][c]);
            }
        }
    }

    // ---- splash and sound clips ----

    static void writeSplash() throws IOException {
        // The splash is a 120x80 blue image with a gold rectangle inset 10 pixels on each side.
        BufferedImage img = new BufferedImage(120, 80, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new java.awt.Color(0x3070E0));
        g.fillRect(0, 0, 120, 80);
        g.setColor(new java.awt.Color(0xE0B030));
        g.fillRect(10, 10, 100, 60);
        ImageIO.write(img, "png", new File(out, "lb.png"));
    }

    // data/sounds.txt: "name note note ..." per MIDI clip, "name" alone for an AMR clip.
    static void writeSounds() throws IOException {
        for (String line : Files.readAllLines(new File(in, "sounds.txt").toPath())) {
            String[] w = line.trim().split("\\s+");
            // A line with only a name produces a fixed seven-byte AMR file.
            if (w.length == 1) {
                // AMR header and one frame of no data
                write(w[0] + ".amr", new byte[]{'#', '!', 'A', 'M', 'R', '\n', 0x7C});
                continue;
            }
            ByteArrayOutputStream t = new ByteArrayOutputStream();
            for (int k = 1; k < w.length; k++) {
                int note = Integer.parseInt(w[k]);
                // For each note: delta 0, note-on on channel 0 at velocity 100, then delta 48
                // ticks, half of the 96 per quarter note, and a note-off. The notes are played one
                // after another.
                t.write(new byte[]{0, (byte) 0x90, (byte) note, 100, 48, (byte) 0x80, (byte) note, 0});
            }
            // The end-of-track meta event closes the track at delta 0.
            t.write(new byte[]{0, (byte) 0xFF, 0x2F, 0});
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(b);
            d.writeBytes("MThd");
            d.writeInt(6);
            // The header declares format 0 with one track and 96 ticks per quarter note; the fixed
            // header length is 6.
            d.writeShort(0);
            d.writeShort(1);
            d.writeShort(96);
            d.writeBytes("MTrk");
            // The track length is the exact byte count of the events gathered above, including the
            // end-of-track event.
            d.writeInt(t.size());
            d.write(t.toByteArray());
            write(w[0] + ".mid", b.toByteArray());
        }
    }
}
