import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ProgressTest {
    private static final Class<?>[] INT = {int.class};

    // Ends the dialogue on screen with key presses until the state moves on.
    private static void readDialogue(int state) throws Exception {
        // At most 30 presses. They stop as soon as the state has moved on.
        for (int i = 0; i < 30 && GameDriver.state() == state; i++) {
            GameDriver.press(GameDriver.FIRE);
            Thread.sleep(300);
        }
    }

    // A level done: its story, then the map; down picks the second level offered, fire starts it.
    @Test
    public void levelDoneThenChooseNextOnTheMap() throws Exception {
        GameDriver.newGame("map");
        // With one target left, a single solved submine finishes the level.
        GameDriver.set("GemCanvas", "targetCount", 1);
        GameDriver.solve();
        GameDriver.waitState(32, 30000);
        readDialogue(32);
        GameDriver.waitUntil(() -> GameDriver.state() == 34 && GameDriver.getInt("GemCanvas", "subStep") == 1, 30000);
        // From level 0 the map offers levels 1 and 2. DOWN moves the offset to 1, which picks
        // level 2.
        GameDriver.press(GameDriver.DOWN);
        assertEquals(1, GameDriver.getInt("GemCanvas", "levelChoiceOffset"));
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitPlay();
        assertEquals(2, GameDriver.getInt("GemCanvas", "levelIndex"));
        assertEquals(2, GameDriver.getInt("GemCanvas", "targetCount"));
        GameDriver.solve();
        GameDriver.waitState(40, 10000);
    }

    // A saved game at level V: finishing it shows the new high score, then the credits, then the menu.
    @Test
    public void lastGroupLevelLeadsToCredits() throws Exception {
        GameDriver.toMainMenu("credits");
        // Exit saves level 21 with one target left. Continue loads that level, after which the map
        // offers no next level.
        GameDriver.set("GemCanvas", "levelIndex", 21);
        GameDriver.set("GemCanvas", "targetCount", 1);
        GameDriver.choose(GameDriver.EXIT);
        Thread.sleep(1000);
        GameDriver.start("credits", false);
        GameDriver.answerSound(true);
        GameDriver.choose(GameDriver.CONTINUE);
        GameDriver.waitPlay();
        assertEquals(21, GameDriver.getInt("GemCanvas", "levelIndex"));
        GameDriver.solve();
        GameDriver.waitState(49, 30000);
        GameDriver.waitState(45, 30000);
        assertTrue(GameDriver.getInt("GemCanvas", "creditsMusicId") >= 0);
        GameDriver.waitUntil(() -> GameDriver.getInt("GemCanvas", "menuPage") >= 2, 30000);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitMainMenu();
    }

    // Tutorial: the script runs through its pages; fire ends it and the menu returns.
    @Test
    public void tutorialRunsToTheMenu() throws Exception {
        GameDriver.toMainMenu("tutorial");
        GameDriver.choose(GameDriver.TUTORIAL);
        GameDriver.waitUntil(() -> GameDriver.state() == 42 && GameDriver.getInt("GemCanvas", "tutorialPage") >= 2,
                60000);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitMainMenu();
    }

    // The level pyramid: groups of 1 to 6 levels, then 5; the levels each one leads to.
    @Test
    public void levelGroupsAndMap() throws Exception {
        GameDriver.toMainMenu("groups");
        // Groups 0 to 5 hold 1 to 6 levels, which is levels 0 to 20. Group 6 holds levels 21 to
        // 25. For example, level 4 in group 2 leads to 7, and group 6 leads to 0.
        int[] groups = new int[26];
        int[] next = new int[26];
        for (int n = 0; n < 26; n++) {
            groups[n] = (Integer) GameDriver.call("GemCanvas", "levelGroup", INT, n);
            next[n] = (Integer) GameDriver.call("GemCanvas", "mapLevelIndex", INT, n);
        }
        assertEquals("[0, 1, 1, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 4, 5, 5, 5, 5, 5, 5, 6, 6, 6, 6, 6]",
                java.util.Arrays.toString(groups));
        assertEquals("[1, 3, 4, 6, 7, 8, 10, 11, 12, 13, 15, 16, 17, 18, 19, 21, 21, 22, 23, 24, 25, 0, 0, 0, 0, 0]",
                java.util.Arrays.toString(next));
        // An index past the last level gives group 0.
        assertEquals(0, GameDriver.call("GemCanvas", "levelGroup", INT, 26));
    }

    // The next submine is one not yet won.
    @Test
    public void nextSubmineIsNotYetWon() throws Exception {
        GameDriver.toMainMenu("submines");
        // Level 25 has 4 submines. With 0, 2 and 3 marked used, only 1 is left, and 20 picks check
        // that no used submine comes back.
        GameDriver.call("GemCanvas", "loadLevel", INT, 25);
        short[] used = (short[]) GameDriver.get("GemCanvas", "usedSubmines");
        used[0] = 0;
        used[1] = 2;
        used[2] = 3;
        // usedCount is a short, so a Short is passed.
        GameDriver.set("GemCanvas", "usedCount", (short) 3);
        for (int i = 0; i < 20; i++) {
            GameDriver.call("GemCanvas", "pickUnusedSubmine", new Class<?>[0]);
            assertEquals(1, GameDriver.getInt("GemCanvas", "submineChoice"));
        }
    }
}
