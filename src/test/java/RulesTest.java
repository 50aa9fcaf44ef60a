import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The rules that play rests on, through the game's own code during a game.
public class RulesTest {
    private static final Class<?>[] NONE = {};
    private static final Class<?>[] INT = {int.class};

    /**
     * Rows 0 to 3 of one column, bottom row first.
     */
    private static byte[] column(int col) throws Exception {
        byte[][] b = GameDriver.board();
        return new byte[]{b[0][col], b[1][col], b[2][col], b[3][col]};
    }

    // A hit takes 2 under the cursor and 1 from the neighbours; a broken gem lets the ones above fall;
    // * undoes the hit; a board equal to the goal wins even with no moves left.
    @Test
    public void hitFallUndoAndWin() throws Exception {
        GameDriver.newGame("rules");
        // This is the game's own array, not the board() copy, so the writes below reach the game.
        byte[][] cells = (byte[][]) GameDriver.get("GemCanvas", "boardCells");
        for (byte[] row : cells) {
            java.util.Arrays.fill(row, (byte) -1);
        }
        // Column 3 holds 1, 3, 2 from the bottom, and column 4 has 0 at the bottom.
        cells[0][3] = 1;
        cells[1][3] = 3;
        cells[2][3] = 2;
        cells[0][4] = 0;
        // Ten moves so the hit is not the last.
        GameDriver.set("GemCanvas", "mineCount", 10);
        // The 1 under the cursor loses 2 and breaks. The 3 above loses 1 and becomes 2, and the 0
        // beside breaks. The 2 and 2 then fall to rows 0 and 1.
        GameDriver.hit(3, 0);
        assertArrayEquals(new byte[]{2, 2, -1, -1}, column(3));
        assertArrayEquals(new byte[]{-1, -1, -1, -1}, column(4));
        GameDriver.press(GameDriver.STAR);
        GameDriver.waitUntil(() -> !(Boolean) GameDriver.get("GemCanvas", "animating"), 5000);
        assertArrayEquals(new byte[]{1, 3, 2, -1}, column(3));
        assertEquals(0, GameDriver.board()[0][4]);

        // The goal becomes the current board. With moves set to 0, the game must still end as a
        // win, kind 0, in state 28.
        int[][] goal = (int[][]) GameDriver.get("GemCanvas", "solutionCells");
        for (int r = 0; r < goal.length; r++) {
            for (int c = 0; c < goal[r].length; c++) {
                goal[r][c] = cells[r][c];
            }
        }
        GameDriver.set("GemCanvas", "mineCount", 0);
        GameDriver.waitState(28, 5000);
        assertEquals(0, GameDriver.getInt("GemCanvas", "endResultKind"));
    }

    // Levels load with their target count, submines and moves, maps top row first; the save record
    // is written and read back.
    @Test
    public void levelsAndSaveRecord() throws Exception {
        GameDriver.newGame("records");
        GameDriver.call("GemCanvas", "loadLevel", INT, 25);
        assertEquals(4, GameDriver.getInt("GemCanvas", "submineCount"));
        assertEquals(3, GameDriver.getInt("GemCanvas", "targetCount"));
        assertEquals(11, ((byte[]) GameDriver.get("GemCanvas", "levelMines"))[0]);
        GameDriver.call("GemCanvas", "setLevel", INT, 0);
        byte[][] board = GameDriver.board();
        // Column 0 has a gem in row 0 and none in row 9.
        assertTrue(board[0][0] != -1 && board[9][0] == -1);

        GameDriver.set("GemCanvas", "levelIndex", 7);
        GameDriver.set("GemCanvas", "lives", 2);
        GameDriver.set("GemCanvas", "currentScore", 345);
        GameDriver.set("GemCanvas", "targetCount", 1);
        GameDriver.set("GemCanvas", "usedCount", (short) 1);
        ((short[]) GameDriver.get("GemCanvas", "usedSubmines"))[0] = 2;
        // The record is saved, the fields are overwritten, and the record is loaded. Only a real
        // read brings back 7, 2, 345, 1 and 2.
        assertTrue((Boolean) GameDriver.call("GemCanvas", "saveRecord", NONE));
        GameDriver.set("GemCanvas", "levelIndex", 0);
        GameDriver.set("GemCanvas", "currentScore", 0);
        ((short[]) GameDriver.get("GemCanvas", "usedSubmines"))[0] = 0;
        assertTrue((Boolean) GameDriver.call("GemCanvas", "loadRecord", NONE));
        assertEquals(7, GameDriver.getInt("GemCanvas", "levelIndex"));
        assertEquals(2, GameDriver.getInt("GemCanvas", "lives"));
        assertEquals(345, GameDriver.getInt("GemCanvas", "currentScore"));
        assertEquals(1, GameDriver.getInt("GemCanvas", "targetCount"));
        assertEquals(2, ((short[]) GameDriver.get("GemCanvas", "usedSubmines"))[0]);
    }
}
