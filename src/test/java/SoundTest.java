import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class SoundTest {
    /**
     * Parameter types of SoundManager.load, in the order the arguments are passed below.
     */
    private static final Class<?>[] LOAD = {String.class, byte.class, int.class, int.class, boolean.class};
    private static final Class<?>[] INT = {int.class};

    @BeforeClass
    public static void startGame() throws Exception {
        GameDriver.toMainMenu("sound");
    }

    private static int load(String clip, int level) throws Exception {
        // Only the clip name and the level vary; the level is the fourth argument.
        return (Integer) GameDriver.call("SoundManager", "load", LOAD, clip, (byte) 1, 1, level, false);
    }

    private static boolean play(int clip) throws Exception {
        return (Boolean) GameDriver.call("SoundManager", "play", INT, clip);
    }

    // A missing clip, and an AMR clip that the host cannot play, load as -1 and stay silent.
    // (A missing MIDI clip is not caught here: without a sound device MicroEmulator's MIDI player
    // opens nothing and throws nothing.)
    @Test
    public void missingOrUnplayableClipIsSilent() throws Exception {
        assertEquals(-1, GameDriver.call("SoundManager", "load", LOAD, "nosuch", (byte) 0, 1, 1, false));
        assertEquals(-1, GameDriver.call("SoundManager", "load", LOAD, "uh", (byte) 0, 1, 1, false));
        assertFalse(play(-1));
        // The -1 handle must pass through stop and release without throwing.
        GameDriver.call("SoundManager", "stop", INT, -1);
        GameDriver.call("SoundManager", "release", INT, -1);
    }

    // A clip of a higher level cuts off a lower one that plays; a lower one does not cut off a higher one.
    @Test
    public void higherLevelCutsOffLower() throws Exception {
        // Silences whatever clip is current, so a higher-level clip left from earlier cannot block
        // the low one.
        GameDriver.call("SoundManager", "stop", INT, GameDriver.getInt("SoundManager", "current"));
        int low = load("sc", 1);
        int high = load("mc", 2);
        assertTrue(play(low));
        assertTrue(play(high));
        // Fails because the higher clip is still playing.
        assertFalse(play(low));
    }
}
