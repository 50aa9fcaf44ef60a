/*
 * Drives the main menu and the Options, Help and High score screens of the running game through
 * GameDriver, each test starting from its own fresh home directory. Two tests exit and then start
 * the game again on the same directory to check what the record store keeps: a saved game that
 * enables Continue, and the high score.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class MenuTest {
    /**
     * Presses the key seven times and records the option shown after each press.
     */
    private static int[] cycle(int key) throws Exception {
        int[] shown = new int[7];
        for (int i = 0; i < shown.length; i++) {
            GameDriver.press(key);
            shown[i] = GameDriver.option();
        }
        return shown;
    }

    // Left and right cycle the options; Continue shows only once Exit has saved a game.
    @Test
    public void optionsCycleAndExitSavesForContinue() throws Exception {
        GameDriver.toMainMenu("menu");
        // Without a save, Continue (1) is skipped: from New game, RIGHT shows 2 through 6, wraps
        // to 0 and then 2 again, and LEFT walks the same ring backwards.
        assertArrayEquals(new int[]{2, 3, 4, 5, 6, 0, 2}, cycle(GameDriver.RIGHT));
        assertArrayEquals(new int[]{0, 6, 5, 4, 3, 2, 0}, cycle(GameDriver.LEFT));
        GameDriver.choose(GameDriver.EXIT);
        // Waiting for the game thread to end makes sure Exit has finished saving before the
        // restart on the same home.
        GameDriver.waitUntil(() -> !((Thread) GameDriver.get("GemCanvas", "gameThread")).isAlive(), 10000);

        GameDriver.start("menu", false);
        GameDriver.answerSound(true);
        assertTrue((Boolean) GameDriver.get("GemCanvas", "saveExists"));
        // With a save, 1 now sits between 0 and 2, so seven presses from New game come back to 0.
        assertArrayEquals(new int[]{1, 2, 3, 4, 5, 6, 0}, cycle(GameDriver.RIGHT));
    }

    // Options: left/right switch the sound, fire keeps the option shown, Back returns to Options.
    @Test
    public void optionsSwitchSound() throws Exception {
        GameDriver.toMainMenu("options");
        GameDriver.choose(GameDriver.OPTIONS);
        // Options, Help and High score all open the menu in state 21.
        GameDriver.waitMenu(21);
        assertEquals("Options", GameDriver.get("MenuRenderer", "titleText"));
        // RIGHT turns the sound off and LEFT turns it on; FIRE between them must not change it.
        GameDriver.press(GameDriver.RIGHT);
        assertFalse((Boolean) GameDriver.get("SoundManager", "enabled"));
        GameDriver.press(GameDriver.FIRE);
        assertFalse((Boolean) GameDriver.get("SoundManager", "enabled"));
        GameDriver.press(GameDriver.LEFT);
        assertTrue((Boolean) GameDriver.get("SoundManager", "enabled"));
        GameDriver.press(GameDriver.FIRE);
        assertTrue((Boolean) GameDriver.get("SoundManager", "enabled"));
        // DOWN then FIRE picks Back, and the main menu returns with Options still selected.
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitMainMenu();
        assertEquals(GameDriver.OPTIONS, GameDriver.option());
    }

    // Help shows its text with the version from the manifest; a key returns to the menu.
    @Test
    public void helpShowsVersion() throws Exception {
        GameDriver.toMainMenu("help");
        GameDriver.choose(GameDriver.HELP);
        GameDriver.waitMenu(21);
        String[] lines = (String[]) GameDriver.get("MenuRenderer", "itemLabels");
        assertTrue(Arrays.toString(lines), Arrays.asList(lines).contains("GemZ version 1.0.0"));
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitMainMenu();
        assertEquals(GameDriver.HELP, GameDriver.option());
    }

    // High score: the score saved at exit shows as four digits after the next start.
    @Test
    public void highScoreShowsSavedScore() throws Exception {
        GameDriver.toMainMenu("score");
        // The high score is written directly so that Exit saves it; 470 must come back padded to
        // the four digits 0470.
        GameDriver.set("GemCanvas", "highScore", 470);
        GameDriver.choose(GameDriver.EXIT);
        Thread.sleep(1000);
        GameDriver.start("score", false);
        GameDriver.answerSound(true);
        GameDriver.choose(GameDriver.HIGH_SCORE);
        GameDriver.waitMenu(21);
        assertEquals("High score", GameDriver.get("MenuRenderer", "titleText"));
        assertEquals("0470", ((String[]) GameDriver.get("MenuRenderer", "itemLabels"))[0]);
    }
}
