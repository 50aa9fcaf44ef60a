/*
 * Starts the packaged game jar in MicroEmulator's headless host on a background thread, then
 * drives it only through key events and through reflection on static fields and methods loaded by
 * the MIDlet's own class loader. start must run before any other helper, because midlet is null
 * until it finds the new MIDlet, and every press, type, get, set and call goes through that
 * instance. The wait helpers poll game fields until a condition holds or a deadline passes. The
 * menu and play helpers chain key presses with these waits so that each key lands in the state it
 * expects. Solutions come from data/levels.txt, not from the game.
 */
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Runs the built jar in MicroEmulator's headless host, sends keys to the game's canvas and reads the
// game's static state through the MIDlet's own class loader.
public class GameDriver {
    /**
     * The negative values are game-action key codes handed straight to the display's keyPressed;
     * KEY_5 and STAR are plain character codes.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    public static final int KEY_5 = '5', STAR = '*';
    // main-menu options
    public static final int NEW_GAME = 0, CONTINUE = 1, HIGH_SCORE = 2, TUTORIAL = 3, OPTIONS = 4, HELP = 5, EXIT = 6;
    /**
     * The running MIDlet shared by every helper; start replaces it, so helpers act on the most
     * recently started instance.
     */
    private static MIDlet midlet;

    // Starts the game with its record store under target/home/<home>; a later call restarts it.
    public static void start(String home, boolean fresh) throws Exception {
        File dir = new File("target/home/" + home);
        if (fresh) {
            delete(dir);
        }
        // Setting user.home before the host starts puts the file record store under the chosen
        // directory; with fresh false the directory is kept, so a later start reads what an
        // earlier run saved.
        System.setProperty("user.home", dir.getAbsolutePath());
        // The previous MIDlet is remembered so the loop below does not take it for the new one
        // while the new host is still starting.
        MIDlet old = midlet;
        // The host runs on its own thread so this method can go on to poll for the MIDlet it
        // creates.
        new Thread(() -> Headless.main(new String[]{"--rms", "file", new File("target/gemz.jar").getAbsolutePath()})).start();
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            // Polling every 100 ms for up to 30 s, only a MainMIDlet instance different from the
            // old one is accepted.
            if (m != null && m != old && m.getClass().getName().equals("MainMIDlet")) {
                midlet = m;
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("the MIDlet did not start");
    }

    // Starts the game afresh, answers the sound question and waits for the main menu.
    public static void toMainMenu(String home) throws Exception {
        start(home, true);
        answerSound(true);
    }

    public static void answerSound(boolean yes) throws Exception {
        // The sound question is the menu in state 3; yes is the item selected at first, so
        // answering no needs one DOWN before FIRE.
        waitMenu(3);
        if (!yes) {
            press(DOWN);
        }
        press(FIRE);
        waitMainMenu();
    }

    public static void waitMainMenu() throws Exception {
        // The main menu counts as ready when the state is 5 and stepCounter has reached 2; the
        // short sleep after that lets it settle before the first key.
        waitUntil(() -> state() == 5 && getInt("GemCanvas", "stepCounter") == 2, 30000);
        Thread.sleep(200);
    }

    // Waits for a menu in the given state to finish its opening animation.
    public static void waitMenu(int state) throws Exception {
        waitUntil(() -> state() == state && !(Boolean) get("MenuRenderer", "animated"), 30000);
        Thread.sleep(200);
    }

    // The main-menu option shown now.
    public static int option() throws Exception {
        // subItemIndices maps the selected position to an option constant, so the result compares
        // directly with NEW_GAME to EXIT; for example, if position 0 holds 2, the result is
        // HIGH_SCORE.
        return ((byte[]) get("MenuRenderer", "subItemIndices"))[(Byte) get("MenuRenderer", "selectedIndex")];
    }

    public static void choose(int option) throws Exception {
        // There are at most seven RIGHT presses, one per option, so an option that is not offered
        // (Continue without a save) ends the loop instead of cycling forever, and the check below
        // then fails.
        for (int i = 0; i < 7 && option() != option; i++) {
            press(RIGHT);
        }
        if (option() != option) {
            throw new AssertionError("option " + option + " is not offered");
        }
        press(FIRE);
    }

    // New game from a fresh start: the intro is skipped with the right soft key, then level A starts.
    public static void newGame(String home) throws Exception {
        toMainMenu(home);
        choose(NEW_GAME);
        waitState(18, 30000);
        Thread.sleep(500);
        press(SOFT_RIGHT);
        waitPlay();
    }

    public static void waitPlay() throws Exception {
        // Play is state 13 with no animation running; the long timeout covers level loading.
        waitUntil(() -> state() == 13 && !(Boolean) get("GemCanvas", "animating"), 60000);
    }

    // Moves the cursor with the arrow keys and hits the gem under it.
    public static void hit(int col, int row) throws Exception {
        // Each press re-reads the cursor, so the loops end once it reaches the cell; the column is
        // set first, then the row, and UP raises the row index while DOWN lowers it.
        while (getInt("GemCanvas", "cursorCol") != col) {
            press(getInt("GemCanvas", "cursorCol") < col ? RIGHT : LEFT);
        }
        while (getInt("GemCanvas", "cursorRow") != row) {
            press(getInt("GemCanvas", "cursorRow") < row ? UP : DOWN);
        }
        press(FIRE);
        // The pause lets the hit begin its animation, so the wait below does not return on the
        // idle state before the hit has started.
        Thread.sleep(100);
        waitUntil(() -> !(Boolean) get("GemCanvas", "animating"), 10000);
    }

    // The solving hits of a submine as data/levels.txt gives them: {col, row} pairs.
    public static int[][] solution(int level, int submine) throws Exception {
        // l and m count the level and mine headers seen so far, starting at -1 so the first header
        // becomes 0; a hits line therefore belongs to the latest level and mine. For example, the
        // hits line after the second mine of the first level answers solution(0, 1), and "hits 3,0
        // 4,1" gives {{3,0},{4,1}}.
        int l = -1, m = -1;
        for (String line : java.nio.file.Files.readAllLines(new File("data/levels.txt").toPath())) {
            if (line.startsWith("level")) {
                l++;
                m = -1;
            } else if (line.startsWith("mine")) {
                m++;
            } else if (line.startsWith("hits") && l == level && m == submine) {
                String[] w = line.trim().split("\\s+");
                int[][] hits = new int[w.length - 1][];
                for (int k = 1; k < w.length; k++) {
                    String[] at = w[k].split(",");
                    hits[k - 1] = new int[]{Integer.parseInt(at[0]), Integer.parseInt(at[1])};
                }
                return hits;
            }
        }
        throw new AssertionError("no submine " + submine + " in level " + level);
    }

    // Plays the current submine to its goal.
    public static void solve() throws Exception {
        // The level and submine are read from the game, so this solves whichever submine the game
        // picked.
        for (int[] h : solution(getInt("GemCanvas", "levelIndex"), getInt("GemCanvas", "submineChoice"))) {
            hit(h[0], h[1]);
        }
    }

    public static byte[][] board() throws Exception {
        // Each row is cloned so that later moves do not change the snapshot, which lets tests
        // compare boards from before and after.
        byte[][] b = (byte[][]) get("GemCanvas", "boardCells");
        byte[][] copy = new byte[b.length][];
        for (int i = 0; i < b.length; i++) {
            copy[i] = b[i].clone();
        }
        return copy;
    }

    public static void press(int key) throws Exception {
        // Keys go to the current MIDlet's display; the 150 ms after the press and after the
        // release give the game thread time to see each event.
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        display.keyPressed(key);
        Thread.sleep(150);
        display.keyReleased(key);
        Thread.sleep(150);
    }

    public static int state() throws Exception {
        return getInt("GemCanvas", "gameState");
    }

    public static void waitState(int state, long ms) throws Exception {
        waitUntil(() -> state() == state, ms);
    }

    /**
     * A condition that may throw, so lambdas can read game fields by reflection.
     */
    public interface Condition {
        boolean holds() throws Exception;
    }

    public static void waitUntil(Condition c, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // The condition is tested before any sleep, so one that already holds returns at once; on
        // timeout the error names the current state.
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out in state " + state());
            }
            Thread.sleep(50);
        }
    }

    public static Class<?> type(String name) throws Exception {
        // Game classes come from the jar, so they load through the MIDlet's class loader; the test
        // classpath would not yield the running game's classes.
        return midlet.getClass().getClassLoader().loadClass(name);
    }

    private static Field field(String cls, String name) throws Exception {
        // getDeclaredField finds only fields declared in that class itself, private ones included,
        // which setAccessible then opens.
        Field f = type(cls).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    public static Object get(String cls, String name) throws Exception {
        // The null receiver restricts get and set to static fields.
        return field(cls, name).get(null);
    }

    public static int getInt(String cls, String name) throws Exception {
        // Going through Number reads byte, short and int fields alike.
        return ((Number) get(cls, name)).intValue();
    }

    public static void set(String cls, String name, Object value) throws Exception {
        field(cls, name).set(null, value);
    }

    // Calls a static method of the game; the argument types are given first.
    public static Object call(String cls, String name, Class<?>[] types, Object... args) throws Exception {
        Method m = type(cls).getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    /**
     * Children are deleted first because File.delete does not remove a non-empty directory; for a
     * missing path listFiles returns null and the failed delete is ignored.
     */
    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        f.delete();
    }
}
