import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;

// The loaders the menus rest on, run on the built data in the emulator.
public class LoadersTest {
    private static final Class<?>[] INT = {int.class};

    @BeforeClass
    public static void startGame() throws Exception {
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
        assertEquals(8, GameDriver.getInt("GemCanvas", "resourceCount"));
        byte[] texts = entry(6);
        assertNull(entry(7));
        assertTrue(load("/c", true));
        GameDriver.call("GemCanvas", "loadEntry", INT, 6);
        assertArrayEquals(texts, entry(6));
        assertFalse(load("/missing", false));
        assertNull(entry(0));
    }

    // Sheets: the dialogue box decodes with its size, and its structure gives the text area and the bank header.
    @Test
    public void sheets() throws Exception {
        load("/c", false);
        Class<?>[] sheetArgs = {InputStream.class, boolean.class};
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
        byte[] bad = entry(5).clone();
        bad[0]++;
        assertEquals(-1, GameDriver.call("SpriteCache", "loadPixelSheet", sheetArgs, new ByteArrayInputStream(bad), false));
    }

    // Fonts: digits, capitals and small letters are runs; other characters are searched; a space has no glyph.
    @Test
    public void fonts() throws Exception {
        int font = GameDriver.getInt("GemCanvas", "textFontId");
        Class<?>[] args = {char.class, int.class};
        assertEquals(3, GameDriver.call("MenuRenderer", "glyphIndex", args, '3', font));
        assertEquals(12, GameDriver.call("MenuRenderer", "glyphIndex", args, 'C', font));
        assertEquals(61, GameDriver.call("MenuRenderer", "glyphIndex", args, 'z', font));
        assertEquals(64, GameDriver.call("MenuRenderer", "glyphIndex", args, ':', font));
        assertEquals(-1, GameDriver.call("MenuRenderer", "glyphIndex", args, ' ', font));
        assertEquals(-1, GameDriver.call("MenuRenderer", "glyphIndex", args, '~', font));
    }

    // Strings: the last entry, an empty entry, the version mark, two-byte UTF-8, and no overwrite of a slot.
    @Test
    public void strings() throws Exception {
        assertEquals("No", text(1, 5));
        assertEquals("", text(2, 9));
        assertEquals("GemZ version 1.0.0", text(2, 10));
        byte[] table = "Grüße\0Ende\0".getBytes(StandardCharsets.UTF_8);
        Class<?>[] args = {int.class, byte[].class};
        assertTrue((Boolean) GameDriver.call("MenuRenderer", "setFontData", args, 5, table));
        assertFalse((Boolean) GameDriver.call("MenuRenderer", "setFontData", args, 5, new byte[]{'x', 0}));
        assertEquals("Grüße", text(5, 0));
        assertEquals("Ende", text(5, 1));
    }
}
