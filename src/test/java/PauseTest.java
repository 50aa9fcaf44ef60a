/*
 * Plays one submine so that the score has moved, then checks the pause menu (state 47): Resume,
 * Sound and Quit. It then checks that Continue restores the same level, score, lives and target
 * count, both straight after Quit and after Exit and a restart on the same home.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {
    /**
     * Level, score, lives and target count form the progress that a save must restore exactly.
     */
    private static int[] progress() throws Exception {
        return new int[]{GameDriver.getInt("GemCanvas", "levelIndex"), GameDriver.getInt("GemCanvas", "currentScore"),
                GameDriver.getInt("GemCanvas", "lives"), GameDriver.getInt("GemCanvas", "targetCount")};
    }

    // Pause: Resume does not count the time paused, Sound switches, Quit saves; Continue resumes,
    // also after Exit and a fresh start.
    @Test
    public void pauseResumeQuitAndContinue() throws Exception {
        GameDriver.newGame("pause");
        GameDriver.solve();
        GameDriver.waitState(40, 10000);
        GameDriver.waitPlay();
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.waitMenu(47);
        assertEquals("Paused", GameDriver.get("MenuRenderer", "titleText"));
        // The game stays paused for 1.5 s, so pausedTimeMs must have counted at least that after
        // Resume.
        Thread.sleep(1500);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitState(13, 5000);
        assertTrue(GameDriver.getInt("GemCanvas", "pausedTimeMs") >= 1500);

        // The right soft key opens the same pause menu as the left one.
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitMenu(47);
        // DOWN selects Sound; RIGHT turns it off and LEFT turns it back on.
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.RIGHT);
        assertFalse((Boolean) GameDriver.get("SoundManager", "enabled"));
        GameDriver.press(GameDriver.LEFT);
        assertTrue((Boolean) GameDriver.get("SoundManager", "enabled"));
        int[] saved = progress();
        // A second DOWN reaches Quit, which saves and returns to the main menu.
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitMainMenu();

        GameDriver.choose(GameDriver.CONTINUE);
        GameDriver.waitPlay();
        assertEquals(java.util.Arrays.toString(saved), java.util.Arrays.toString(progress()));
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.waitMenu(47);
        // UP then FIRE here also leads back to the main menu, leaving the same progress saved for
        // the restart below.
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitMainMenu();
        GameDriver.choose(GameDriver.EXIT);
        Thread.sleep(1000);

        // fresh is false, so the record store written before Exit is read again.
        GameDriver.start("pause", false);
        GameDriver.answerSound(true);
        GameDriver.choose(GameDriver.CONTINUE);
        GameDriver.waitPlay();
        assertEquals(java.util.Arrays.toString(saved), java.util.Arrays.toString(progress()));
    }
}
