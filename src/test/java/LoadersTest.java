import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

// The loaders the menus rest on, run on the built data in the emulator.
public class LoadersTest {
    private static final Class<?>[] INT = {int.class};

    @BeforeClass
    public static void startGame() throws Exception {
        // All tests share this one running game. The tests change its state and can run in any
        // order.
        GameDriver.toMainMenu("loaders");
    }

    private static boolean load(String path, boolean indexOnly) throws Exception {
        return (Boolean) GameDriver.call("GemCanvas", "loadResourceFile", new Class<?>[]{String.class, boolean.class},
                path, indexOnly);
    }

    private static byte[] entry(int i) throws Exception {
        return (byte[]) GameDriver.call("GemCanvas", "getEntry", INT, i);
    }

    private static String text(int slot, int i) throws Exception {
        return (String) GameDriver.call("MenuRenderer", "readStringEntry", new Class<?>[]{int.class, int.class}, slot, i);
    }

    // Packs: the full read and the read of one entry agree; the end offset is no entry; a missing pack fails.
    @Test
    public void packs() throws Exception {
        assertTrue(load("/c", false));
        // The count is 8, but only entries 0 to 6 hold data. Index 7 is the end offset.
        assertEquals(8, GameDriver.getInt("GemCanvas", "resourceCount"));
        byte[] texts = entry(6);
        assertNull(entry(7));
        // The index-only read leaves entries unread. loadEntry must then give the same bytes as
        // the full read did.
        assertTrue(load("/c", true));
        GameDriver.call("GemCanvas", "loadEntry", INT, 6);
        assertArrayEquals(texts, entry(6));
        // A failed load returns false and leaves no entries, not even entry 0.
        assertFalse(load("/missing", false));
        assertNull(entry(0));
    }

    // Sheets: the dialogue box decodes with its size, and its structure gives the text area and the bank header;
    // a part showing a mirrored frame loads the frame it mirrors.
    @Test
    public void sheets() throws Exception {
        // packs ends with a failed load and no pack loaded, so /c is loaded again here.
        load("/c", false);
        Class<?>[] sheetArgs = {InputStream.class, boolean.class};
        // The pixel sheet comes first. loadSheet takes its id to build the structure sheet on it.
        int pixels = (Integer) GameDriver.call("SpriteCache", "loadPixelSheet", sheetArgs,
                new ByteArrayInputStream(entry(5)), false);
        int set = (Integer) GameDriver.call("SpriteCache", "loadSheet",
                new Class<?>[]{int.class, boolean.class, boolean.class, InputStream.class}, pixels, true, false,
                new ByteArrayInputStream(entry(3)));
        Object box = ((Object[][]) GameDriver.get("SpriteCache", "frameImages"))[set][0];
        assertNotNull(box);
        assertEquals(168, box.getClass().getMethod("getWidth").invoke(box));
        assertArrayEquals(new short[]{10, 152, 156, 60}, ((short[][][]) GameDriver.get("SpriteCache", "partRects"))[set][0]);
        assertEquals(1, ((short[][]) GameDriver.get("SpriteCache", "seqOrigins"))[set][0]);
        assertEquals(9, ((byte[][]) GameDriver.get("SpriteCache", "seqLength"))[set].length);

        // 2 x 1 sheet: frame 0 red|blue, frame 1 frame 0 mirrored; the only part shows frame 1
        byte[] mirror = {0x4A, 0x4B, 2, 0, 3, 0, 2, 0, 1, 0, 1, 0, 0, 0, 10, 0, 5, 0, 3, 0, -1, -1, 0,
                0, 0, 0, -1, 0, 0, 0, 0, -1, 1, 8, 0, 1, 2, -126, 0, 0};
        byte[] part = {1, 0, 0, 0, 1, 1, 0, 0};
        int mirrorSet = (Integer) GameDriver.call("SpriteCache", "loadSheet",
                new Class<?>[]{int.class, boolean.class, boolean.class, InputStream.class},
                GameDriver.call("SpriteCache", "loadPixelSheet", sheetArgs, new ByteArrayInputStream(mirror), false),
                false, false, new ByteArrayInputStream(part));
        // Frame 0 is red then blue. Its mirror, the frame the part shows, reads back blue then red
        // as ARGB.
        Image shown = Image.createImage(2, 1);
        GameDriver.call("SpriteCache", "drawPart", new Class<?>[]{int.class, int.class, int.class, int.class,
                Graphics.class}, mirrorSet, 0, 0, 0, shown.getGraphics());
        int[] rgb = new int[2];
        shown.getRGB(rgb, 0, 2, 0, 0, 2, 1);
        assertArrayEquals(new int[]{0xFF0000FF, 0xFFFF0000}, rgb);
        // The copy keeps the change out of the array getEntry returned. Changing the first byte is
        // enough for loadPixelSheet to refuse the sheet with -1.
        byte[] bad = entry(5).clone();
        bad[0]++;
        assertEquals(-1, GameDriver.call("SpriteCache", "loadPixelSheet", sheetArgs, new ByteArrayInputStream(bad), false));
    }

    // Fonts: digits, capitals and small letters are runs; other characters are searched; a space has no glyph.
    @Test
    public void fonts() throws Exception {
        int font = GameDriver.getInt("GemCanvas", "textFontId");
        Class<?>[] args = {char.class, int.class};
        // Runs: '0'..'9' are glyphs 0..9, so 'A' is 10 and 'C' is 12. 'a' is 36, so 'z' is 61.
        // Characters after the runs, such as ':' at 64, are found by search.
        assertEquals(3, GameDriver.call("MenuRenderer", "glyphIndex", args, '3', font));
        assertEquals(12, GameDriver.call("MenuRenderer", "glyphIndex", args, 'C', font));
        assertEquals(61, GameDriver.call("MenuRenderer", "glyphIndex", args, 'z', font));
        assertEquals(64, GameDriver.call("MenuRenderer", "glyphIndex", args, ':', font));
        // A space and a character missing from the font both give -1.
        assertEquals(-1, GameDriver.call("MenuRenderer", "glyphIndex", args, ' ', font));
        assertEquals(-1, GameDriver.call("MenuRenderer", "glyphIndex", args, '~', font));
    }

    // Strings: the last entry, an empty entry, the version mark, two- and three-byte UTF-8, and no overwrite of a slot.
    @Test
    public void strings() throws Exception {
        // Entry 5 is the last of slot 1. Entry 9 of slot 2 is empty, and entry 10 holds the
        // version mark.
        assertEquals("No", text(1, 5));
        assertEquals("", text(2, 9));
        assertEquals("GemZ version 1.0.0", text(2, 10));
        // NUL-terminated UTF-8. ü and ß take two bytes and € takes three.
        byte[] table = "Grüße\0Ende\0für 5 €\0".getBytes(StandardCharsets.UTF_8);
        Class<?>[] args = {int.class, byte[].class};
        assertTrue((Boolean) GameDriver.call("MenuRenderer", "setStringTable", args, 5, table));
        // A second table for a slot is refused, and the first table stays in place.
        assertFalse((Boolean) GameDriver.call("MenuRenderer", "setStringTable", args, 5, new byte[]{'x', 0}));
        assertEquals("Grüße", text(5, 0));
        assertEquals("Ende", text(5, 1));
        assertEquals("für 5 €", text(5, 2));
    }
}
