import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class SoundTest {
    private static final Class<?>[] LOAD = {String.class, byte.class, int.class, int.class, boolean.class};
    private static final Class<?>[] INT = {int.class};

    // A missing clip, and an AMR clip that the host cannot play, load as -1 and stay silent.
    // (A missing MIDI clip is not caught here: without a sound device MicroEmulator's MIDI player
    // opens nothing and throws nothing.)
    @Test
    public void missingOrUnplayableClipIsSilent() throws Exception {
        GameDriver.toMainMenu("sound");
        assertEquals(-1, GameDriver.call("SoundManager", "load", LOAD, "nosuch", (byte) 0, 1, 1, false));
        assertEquals(-1, GameDriver.call("SoundManager", "load", LOAD, "uh", (byte) 0, 1, 1, false));
        assertFalse((Boolean) GameDriver.call("SoundManager", "play", INT, -1));
        GameDriver.call("SoundManager", "stop", INT, -1);
        GameDriver.call("SoundManager", "release", INT, -1);
    }
}
