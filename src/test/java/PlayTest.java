import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest {
    // New game: intro, level A, a submine played to its goal counts as won and the next one follows.
    @Test
    public void winSubmineOfLevelA() throws Exception {
        GameDriver.newGame("win");
        assertEquals(0, GameDriver.getInt("GemCanvas", "levelIndex"));
        // Level A needs 2 submines. One win leaves 1, adds score, and picks a different submine.
        assertEquals(2, GameDriver.getInt("GemCanvas", "targetCount"));
        int first = GameDriver.getInt("GemCanvas", "submineChoice");
        GameDriver.solve();
        GameDriver.waitState(40, 10000);
        GameDriver.waitPlay();
        assertEquals(1, GameDriver.getInt("GemCanvas", "targetCount"));
        assertTrue(GameDriver.getInt("GemCanvas", "currentScore") > 0);
        assertNotEquals(first, GameDriver.getInt("GemCanvas", "submineChoice"));
    }

    // Play: the cursor stays on the board, fire hits (a move goes), * undoes the hit.
    @Test
    public void cursorHitAndUndo() throws Exception {
        GameDriver.newGame("hit");
        // Four LEFT and six DOWN are more than enough to reach the corner. Presses past the edge
        // leave the cursor at 0, 0.
        for (int i = 0; i < 4; i++) {
            GameDriver.press(GameDriver.LEFT);
            GameDriver.press(GameDriver.DOWN);
        }
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.DOWN);
        assertEquals(0, GameDriver.getInt("GemCanvas", "cursorCol"));
        assertEquals(0, GameDriver.getInt("GemCanvas", "cursorRow"));
        byte[][] before = GameDriver.board();
        // mineCount is the number of moves left. A hit costs one and the undo gives it back.
        int moves = GameDriver.getInt("GemCanvas", "mineCount");
        GameDriver.hit(0, 0);
        assertEquals(moves - 1, GameDriver.getInt("GemCanvas", "mineCount"));
        assertFalse(java.util.Arrays.deepEquals(before, GameDriver.board()));
        GameDriver.press(GameDriver.STAR);
        GameDriver.waitUntil(() -> !(Boolean) GameDriver.get("GemCanvas", "animating"), 5000);
        assertArrayEquals(before, GameDriver.board());
        assertEquals(moves, GameDriver.getInt("GemCanvas", "mineCount"));
    }

    // Losing by moves and by time takes a life each; at no lives the game-over scene returns to the menu,
    // and the best score stays the high score after a new game.
    @Test
    public void loseToGameOver() throws Exception {
        GameDriver.newGame("lose");
        // the game-over text with a paragraph break: its empty line types out like the others
        byte[][] texts = (byte[][]) GameDriver.get("MenuRenderer", "stringTables");
        // The replaced array goes into the game's own table, so the scene types the changed text.
        texts[0] = new String(texts[0], "UTF-8").replace("silent. ", "silent.\n\n").getBytes("UTF-8");
        // Every move is spent on the leftmost gem in row 0. -1 marks an empty cell, and the scan
        // runs off the board if row 0 is empty.
        for (int moves = GameDriver.getInt("GemCanvas", "mineCount"); moves > 0; moves--) {
            int col = 0;
            while (GameDriver.board()[0][col] == -1) {
                col++;
            }
            GameDriver.hit(col, 0);
        }
        GameDriver.waitState(29, 10000);
        GameDriver.waitPlay();
        // Running out of moves takes one of the three lives.
        assertEquals(2, GameDriver.getInt("GemCanvas", "lives"));
        // Moving the start 600000 ms (ten minutes) back makes the level's time run out at once.
        GameDriver.set("GemCanvas", "levelStartMs", System.currentTimeMillis() - 600000);
        GameDriver.waitState(29, 10000);
        GameDriver.waitPlay();
        assertEquals(1, GameDriver.getInt("GemCanvas", "lives"));
        // The score is set before the last life goes, so it becomes the high score.
        GameDriver.set("GemCanvas", "currentScore", 120);
        GameDriver.set("GemCanvas", "levelStartMs", System.currentTimeMillis() - 600000);
        GameDriver.waitState(38, 30000);
        GameDriver.waitUntil(() -> GameDriver.getInt("MenuRenderer", "state") >= 3, 30000);
        // At most 20 presses, 300 ms apart, to get through the typed text.
        for (int i = 0; i < 20 && GameDriver.getInt("GemCanvas", "subStep") < 2; i++) {
            GameDriver.press(GameDriver.FIRE);
            Thread.sleep(300);
        }
        GameDriver.waitUntil(() -> GameDriver.getInt("GemCanvas", "subStep") == 3
                && GameDriver.getInt("GemCanvas", "blinkPhase") > 9, 30000);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitMainMenu();
        assertEquals(120, GameDriver.getInt("GemCanvas", "highScore"));
        GameDriver.choose(GameDriver.NEW_GAME);
        GameDriver.waitState(18, 30000);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitPlay();
        assertEquals(120, GameDriver.getInt("GemCanvas", "highScore"));
    }
}
