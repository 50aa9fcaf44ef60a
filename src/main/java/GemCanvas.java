/*
 * Runs a grid game on a MIDP canvas as one state machine keyed by gameState. The thread started in
 * the constructor calls updateState for logic and then flushFrame, whose synchronous repaint makes
 * render draw the same state into an offscreen image that paint copies to the screen. States hand
 * over through gameState and nextState: loading states fill a progress bar and enter nextState at
 * 100 percent, and states 19 and 20 close or open the screen with bars before switching. A level
 * is a set of board layouts read from a packed resource file, and the player hits cells until the
 * board equals a target layout, within a move count and a time limit. Progress, lives, high score
 * and used layouts are kept in one record of a record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * All state lives in static fields shared by the game thread and the UI thread. paint, reached
 * through flushFrame's serviceRepaints, runs while the game thread waits, so updateState and
 * render do not overlap for those repaints. Key callbacks only write lastKeyCode and
 * pressedAction.
 */
public final class GemCanvas extends Canvas implements Runnable {
    /**
     * Handles returned by SpriteCache, MenuRenderer and SoundManager when the loading states build
     * sheets, animation sets, fonts and clips. Later states pass them back to draw, play or
     * release the same asset, so each one should be used only between the state that loads it and
     * the state that releases it.
     */
    public static int fontSheetId;
    public static int menuSetId;
    public static int introSetId;
    public static int mainSetId;
    public static int textboxSetId;
    public static int hudSheetId;
    public static int cellSheetId;
    public static int hintSheetId;
    public static int hudFontSheetId;
    public static int groupIconSheetId;
    public static int moverSheetId;
    public static int panelSheetId;
    public static int storySheetId;
    public static int overlaySetId;
    public static int introSpriteId;
    public static int textboxId;
    public static int boardFrameId;
    public static int cellSetId;
    public static int hintSetId;
    public static int groupIconSetId;
    public static int moverSetId;
    public static int panelSetId;
    public static int storySetId;
    public static int storyAltSetId;
    public static int menuFontId;
    public static int menuFontAltId;
    public static int textFontId;
    public static int hudFontId;
    public static int soundClipId;
    public static int sfxOhNoId;
    public static int sfxSniffId;
    public static int sfxImSorryId;
    public static int sfxYeahId;
    public static int sfxYouMadeItId;
    public static int sfxUhId;
    public static int sfxMcId;
    public static int sfxScId;
    public static int sfxGoId;
    public static int sfxBarId;
    public static int creditsMusicId;
    /**
     * Kept so run() can ask the MIDlet to exit once the loop stops.
     */
    private static MainMIDlet midlet;
    /**
     * Screen size and centre, read in the constructor and again in sizeChanged. The offscreen
     * image takes the size known at the first paint.
     */
    private static int screenWidth;
    private static int screenHeight;
    private static int centerX;
    private static int centerY;
    /**
     * Fifteen frames per second gives frameDelayMs = 1000 / 15 = 66 by integer division, the
     * shortest time run() lets a frame take.
     */
    private static int frameRateFps = 15;
    private static int frameDelayMs = 1000 / frameRateFps;
    /**
     * frameStartMs marks when run() began the current frame. nowMs is the clock sample state 13
     * uses for the level timer.
     */
    private static long frameStartMs;
    private static long nowMs;
    /**
     * Level timer inputs. Time left is levelTimeMs minus (now - levelStartMs) plus pausedTimeMs,
     * and pausedTimeMs adds up each span from pauseStartMs to the close of the pause menu.
     * lastSecondMs limits timer redraws to one per second.
     */
    private static long levelStartMs;
    private static long pausedTimeMs;
    private static long pauseStartMs;
    private static long lastSecondMs;
    /**
     * gameState selects the case in both updateState and render. nextState is where a loading
     * state (once progressPercent reaches 100) or a bar transition (19 or 20) goes when it is
     * done.
     */
    public static int gameState = 0;
    public static int nextState = 0;
    /**
     * offscreenGraphics draws into offscreenImage, which paint copies to the screen. A state that
     * draws straight onto screenGraphics sets skipPaint, so paint skips that one copy and clears
     * the flag.
     */
    private static Graphics offscreenGraphics;
    private static boolean skipPaint;
    private static Image offscreenImage;
    private static Graphics screenGraphics;
    /**
     * Latched input. keyPressed stores the raw code and its game action, and the state that uses a
     * press sets both back to 0 so that one press acts once.
     */
    public static int pressedAction = 0;
    public static int lastKeyCode = 0;
    private static int frameCount = 0;
    /**
     * paused is set by hideNotify and cleared by showNotify. running turning false in state 12
     * ends run()'s loop, which then saves and exits.
     */
    private static boolean paused = false;
    private static boolean running = true;
    private static Thread gameThread;
    private static final Random random = new Random();
    /**
     * Counters shared by many states. subStep is the phase inside a state, stepCounter counts
     * frames or steps, blinkPhase toggles or counts blinks, and stateStartMs times a phase. Most
     * states set them back to 0 before handing over, because the next state starts its own phases
     * from 0.
     */
    private static int subStep;
    private static int stepCounter;
    private static int blinkPhase;
    private static long stateStartMs;
    /**
     * Shared loop indices and drawing coordinates. levelGroup, pickUnusedSubmine, drawTextList,
     * saveRecord and loadRecord all loop on scratchX, so a loop that counts with scratchX must not
     * call them. drawX also carries targetCount across loadLevel in state 35 and the slide
     * position in the credits.
     */
    private static int scratchX;
    private static int scratchY;
    private static int drawX;
    private static int drawY;
    private static int drawWidth;
    private static int drawHeight;
    /**
     * Vertical spacing between the icons of the gem column drawn by drawDirty. It is recomputed
     * each time that column is redrawn.
     */
    private static int hintBarStep;
    /**
     * Splash picture shown by state 2. It is set to null after 4.8 s so it can be collected.
     */
    private static Image splashImage;
    /**
     * Raw key codes treated as soft keys. Either one opens the pause menu during play and skips
     * the intro pages, and keyReleased leaves them latched.
     */
    public static int softKeyLeft = -6;
    public static int softKeyRight = -7;
    /**
     * Set when the last level group is won (state 41), so that state 36 loads the credits instead
     * of taking the usual way back.
     */
    private static boolean creditsPending;
    /**
     * Height of each of the eight transition bars. It is allocated when a transition starts and
     * dropped when it ends.
     */
    private static byte[] columnHeights;
    /**
     * Time in ms before the next transition bar starts growing. transitionColor is the bar colour,
     * 0 unless it is changed.
     */
    private static int transitionStepMs = 100;
    private static int transitionColor;
    /**
     * Scene that an opening transition (state 20) draws under its bars: an image at (bgX, bgY)
     * with activeSprites on top. Both are cleared when a transition ends.
     */
    private static Image levelBackground;
    private static short bgX;
    private static short bgY;
    private static Sprite[] activeSprites;
    /**
     * Asks state 15 to open the main menu with a transition over the overlay background. Sub-menus
     * clear it, so returning from them does not animate.
     */
    private static boolean transitionPending;
    /**
     * Result of the board just ended: 0 when solved, 1 when the moves ran out, 2 when the time ran
     * out.
     */
    private static int endResultKind;
    /**
     * Reused buffer for padNumber.
     */
    private static StringBuffer padBuffer = new StringBuffer();
    /**
     * Cursor cell. Row 0 is drawn at the bottom, so UP raises cursorRow.
     */
    private static byte cursorCol;
    private static byte cursorRow;
    /**
     * Set by drawBoard when any cell still has animation frames left. Play input, the end checks,
     * the mover and the row wipes all wait for it to be false.
     */
    private static boolean animating;
    // Frame sequences per gem type: [0] appear, [1] single hit, [2] double hit / break
    private static int[][][] spriteFrames = new int[][][]{{{2, 1}, new int[0], {1, 2, 3, 4}},
            {{2, 1}, {1, 2, 12, 11}, {1, 2, 3, 4}}, {{2, 1}, {1, 2, 12, 11}, {1, 2, 22, 21}},
            {{2, 1}, {1, 2, 12, 11}, {1, 2, 22, 21}}, {{2, 1}, {1, 2, 12, 11}, {1, 2, 22, 21}}};
    /**
     * Pixel size of one board cell and one hint cell, taken from the sheet sizes once the game
     * assets are loaded.
     */
    private static int cellWidth;
    private static int cellHeight;
    private static int hintCellWidth;
    private static int hintCellHeight;
    /**
     * The board is 10 rows of 8 columns. A cell holds -1 when empty or a gem value; drawBoard
     * skips values of 5 and over.
     */
    private static int boardCols = 8;
    private static int boardRows = 10;
    /**
     * Bottom-left corner of the board area. boardOriginY is the bottom edge, and each row up sits
     * cellHeight higher.
     */
    private static int boardOriginX;
    private static int boardOriginY;
    private static byte[][] boardCells = new byte[boardRows][boardCols];
    /**
     * Undo snapshots, 40 slots. Slot n holds the board as it was before hit n + 1.
     */
    private static byte[][][] boardHistory = new byte[40][boardRows][boardCols];
    /**
     * Pixel drop of a falling gem within its cell. fallSpeed adds 4 px per frame.
     */
    private static int[][] fallOffset = new int[boardRows][boardCols];
    private static int fallSpeed = 4;
    /**
     * Number of saved snapshots that undo can still go back through.
     */
    private static int historyDepth;
    /**
     * Per-cell animation codes. In cellAnim, 0 means hidden, 1 still, 20-29 single hit, 30-39
     * double hit, 40-49 break, 50-54 appear, 55-59 vanish and 60-69 falling. In hintAnim, 0 means
     * hidden, 1 still, 10-19 flash then stay, and 20-29 flash then clear. Within a range, the
     * offset from its start is the index into the matching spriteFrames list.
     */
    private static byte[][] cellAnim = new byte[boardRows][boardCols];
    private static byte[][] hintAnim = new byte[boardRows][boardCols];
    /**
     * revealMode picks how state 23 uncovers a board: 0 walks cell by cell, 1 goes row by row.
     * stateFresh marks the first frame of states 23 and 28.
     */
    private static int revealMode;
    private static boolean stateFresh;
    /**
     * Position and direction of the walk that reveals and wipes the board.
     */
    private static int walkRow;
    private static int walkCol;
    private static int walkDir;
    /**
     * Bottom-left corner of the hint panel, with the same bottom-up row order as the board.
     */
    private static int hintOriginX;
    private static int hintOriginY;
    /**
     * Target layout. isSolved compares the board against it, and drawHints shows it in the hint
     * panel.
     */
    private static int[][] solutionCells = new int[boardRows][boardCols];
    /**
     * Indices of layouts of the current level already solved, so pickUnusedSubmine skips them.
     * usedCount goes back to 0 when a new level is chosen.
     */
    private static short[] usedSubmines = new short[20];
    private static short usedCount;
    /**
     * 0 or 1, picking the left or right level reachable from the one just finished.
     */
    private static short levelChoiceOffset;
    /**
     * Blink toggle for the lives panel while a life is being taken away.
     */
    private static boolean blinkOn;
    /**
     * Voice clip chosen at the end of a board, 0 to 5. It also selects the badge drawn over the
     * board.
     */
    private static int endVoice = 0;
    /**
     * Level in the pyramid, from 0 to 25. It is shown as the letter 'A' + levelIndex.
     */
    private static int levelIndex;
    /**
     * Index of the current layout within the level, from 0 to submineCount - 1.
     */
    private static int submineChoice;
    /**
     * Per-layout data of the loaded level: time limit in ms, moves, and 80 start cells and 80
     * target cells each.
     */
    private static int[] levelTimes;
    private static byte[] levelMines;
    private static int submineCount;
    private static byte[][] levelBoardMap;
    private static byte[][] levelSolutionMap;
    /**
     * Tutorial script interpreter state. scriptPos is the next byte, scriptOp the current opcode,
     * scriptWaiting marks an opcode spanning frames, scriptInLoop marks a frame wait, and
     * scriptHasMore marks a batch.
     */
    private static boolean scriptInLoop;
    private static int scriptPos = 0;
    private static byte scriptOp;
    private static boolean scriptWaiting;
    private static boolean scriptHasMore;
    /**
     * Wrapped lines of each tutorial page, and the page shown in the text box.
     */
    private static String[][] tutorialPages;
    private static short tutorialPage;
    // Tutorial script: opcodes followed by their operands
    private static byte[] scriptData = new byte[]{10, 12, 1, 3, 12, 1, 3, 12, 1, 3, 12, 1, 20, 11, 10, 1, 15, 1, 3, 15,
            1, 3, 15, 1, 3, 13, 1, 3, 13, 1, 20, 11, 10, 1, 15, 5, 2, 1, 20, 11, 10, 1, 15, 0, 16, 0, 16, 2, 1, 5, -1,
            1, 5, 0, 16, 0, 16, 2, 1, 5, -1, 1, 5, 0, 16, 0, 16, 2, 1, 5, -1, 1, 5, 0, 16, 0, 16, 2, 1, 5, -1, 1, 5, 6,
            0, 8, 4, 1, 4, 8, 6, 2, 3, 8, 7, 3, 2, 8, 7, 5, 1, 8, 6, 6, 0, 4, 1, 4, -1, 11, 10, 1, 15, 5, 2, 12, 1, 3,
            14, 1, 3, 14, 1, 3, 5, 2, 12, 1, 3, 14, 1, 3, 5, 2, 12, 1, 3, 12, 1, 3, 5, 2, 15, 1, 3, 12, 1, 3, 5, 2, 1,
            15, 11, 6, 7, 0, 8, 5, 2, 4, 8, 5, 3, 4, 8, 5, 4, 4, 8, 6, 2, 4, 8, 6, 3, 4, 8, 6, 4, 4, 8, 7, 2, 4, 8, 7,
            3, 4, 8, 7, 4, 4, 9, 5, 2, 2, 9, 5, 3, 1, 9, 5, 4, 2, 9, 6, 2, 0, 9, 6, 3, 2, 9, 6, 4, 0, 9, 7, 2, 0, 9, 7,
            3, -1, 9, 7, 4, 0, 25, 1, 24, 24, 7, 4, 3, 6, -1, 10, 1, 15, 5, 2, 1, 8, 0, 16, 0, 16, 1, 17, 2, 6, 17, 3,
            5, 17, 4, 6, 17, 3, 7, 1, 5, -1, 1, 5, 0, 16, 0, 16, 1, 17, 2, 6, 17, 3, 5, 17, 4, 6, 17, 3, 7, 1, 5, -1,
            1, 5, 0, 16, 0, 16, 1, 17, 2, 6, 17, 3, 5, 17, 4, 6, 17, 3, 7, 1, 5, -1, 1, 5, 0, 16, 0, 16, 1, 17, 2, 6,
            17, 3, 5, 17, 4, 6, 17, 3, 7, 1, 5, -1, 1, 5, 14, 1, 3, 13, 1, 15, 5, 2, 1, 15, 12, 1, 3, 12, 1, 3, 5, 2,
            1, 15, 15, 1, 3, 15, 1, 3, 5, 2, 1, 15, 13, 1, 3, 13, 1, 3, 5, 2, 1, 15, 14, 1, 3, 14, 1, 3, 5, 2, 1, 15,
            11, 10, 1, 15, 12, 1, 3, 12, 1, 3, 5, 2, 1, 15, 11, 10, 1, 15, 0, 20, 2, 7, 3, 3, 1, 5, -1, 1, 5, 0, 20, 2,
            7, 3, 3, 1, 5, -1, 1, 5, 0, 20, 2, 7, 3, 3, 1, 5, -1, 1, 5, 0, 20, 2, 7, 3, 3, 1, 5, -1, 1, 5, 1, 15, 11,
            10, 1, 15, 0, 22, 1, 10, -1, 1, 10, 0, 22, 1, 10, -1, 1, 10, 0, 22, 1, 10, -1, 1, 15, 11, 10, 1, 15, 0,
            23, 1, 10, -1, 1, 10, 0, 23, 1, 10, -1, 1, 10, 0, 23, 1, 10, -1, 1, 15, 11, 10, 1, 15, 0, 26, 1, 10, -1,
            1, 10, 0, 26, 1, 10, -1, 1, 10, 0, 26, 1, 10, -1, 1, 15, 11, 10, 1, 100, 11, 1, 15};
    /**
     * saveExists means a record could be read and enables the continue entry. gameInProgress marks
     * a game already started. continuing keeps the saved target count at level start, and
     * tutorialMode routes the shared loading states to the tutorial.
     */
    private static boolean saveExists;
    private static boolean gameInProgress;
    private static boolean continuing;
    private static boolean tutorialMode;
    /**
     * Main menu position, taken from the overlay's first part rectangle. menuIndex and menuPage
     * are also reused as page and picture counters by the intro and the credits.
     */
    private static int menuX;
    private static int menuY;
    private static short menuIndex;
    private static short menuPage;
    // Intro pages: sprite count, wait mode, then sprite sequences
    private static short[][] introLayout = new short[][]{{1, 0, 15}, {1, 0, 16}, {2, 1, 1, 2}, {2, 0, 13, 4},
            {3, 0, 3, 12, 5}, {2, 1, 6, 7}, {1, 0, 8}, {1, 1, 9}, {2, 0, 14, 10}, {2, 0, 11, 18}};
    // Intro page sounds: count, then (sound, sprite, frame) triples
    private static byte[][] introSounds = new byte[][]{{0}, {1, 0, 0, 1}, {1, 0, 0, 1}, {1, 1, 1, 1},
            {1, 0, 0, 1}, {1, 2, 1, 1}, {0}, {0}, {1, 1, 1, 0}, {1, 0, 0, 0}};
    /**
     * Clips loaded in state 17. introSoundParams gives three load arguments per clip, read in
     * order.
     */
    private static String[] introSoundNames = new String[]{"il", "ie", "ih"};
    private static byte[] introSoundParams = new byte[]{1, 1, 1, 1, 1, 1, 1, 1, 1};
    /**
     * Per sound trigger: the sprite frame seen at the start of this frame, or -1 once a frame-0
     * trigger has played.
     */
    private static byte[] introFrameState = new byte[5];
    /**
     * Last intro clip played, stopped before the next one starts.
     */
    private static byte lastSound;
    // Menu layouts: text bank, title entry, item count, then items
    // (0x10000 = command item, 0x20000 = option list, 0x40000 = hidden option)
    public static int[][] menuRecipes = new int[][]{{1, -1, 4, 0, 3, 65540, 6, 65541, 7},
            {2, -1, 1, 131081, 7, 1, 3, 2, 4, 5, 6, 7, 11}, {2, -1, 5, 10, 9, 11, 9, 12},
            {0, 12, 3, 65549, 13, 131086, 2, 16, 17, 0, 65551, 14}, {2, 5, 2, 131080, 2, 15, 16, 2, 65550, -1},
            {2, 2, 1, 0}};
    /**
     * Option index of the main menu's current item, saved before a sub-menu and restored by state
     * 15.
     */
    private static byte savedMenuSelection;
    /**
     * Set once the managers have been set up on the first frame. render's state 0 waits for it.
     */
    public static boolean introDone;
    /**
     * Result of the last updateHighScore call. It picks between the high-score banner and going
     * straight on.
     */
    private static boolean newHighScore;
    /**
     * First level index of each pyramid row. Row g starts at triangularNumbers[g].
     */
    public static int[] triangularNumbers = new int[]{0, 1, 3, 6, 10, 15, 21};
    /**
     * Sparkle state. It stays inactive for moverDelayMs after moverTimerMs, then plays a few
     * frames at (moverX, moverY).
     */
    private static boolean moverActive = false;
    private static int moverX = 0;
    private static int moverY = 0;
    private static int moverFrame = 0;
    private static int moverTick = 0;
    private static long moverTimerMs = 0L;
    private static long moverDelayMs = 0L;
    /**
     * Running score, best score and lives. All three are saved and loaded with the record.
     */
    private static int currentScore;
    private static int highScore;
    private static int lives;
    /**
     * Dirty flags for the panel values. drawHud clears each one after repainting its field.
     */
    private static boolean redrawScore = true;
    private static boolean redrawLives = true;
    private static boolean redrawLevelName = true;
    /**
     * Cached background strips used to erase the old number before a new one is drawn.
     */
    private static Image scoreImage;
    private static Image livesImage;
    private static Image levelImage;
    /**
     * totalTimeLeftMs adds up the time left on solved boards. timeLeftMs counts down during play,
     * and levelTimeMs is the current layout's limit.
     */
    private static long totalTimeLeftMs;
    private static long timeLeftMs;
    private static long levelTimeMs;
    /**
     * targetCount is the number of layouts still to solve in this level. mineCount is the moves
     * left on the current board.
     */
    private static int targetCount;
    private static int mineCount;
    private static boolean redrawMines = true;
    private static boolean redrawTarget = true;
    private static boolean redrawTimer = true;
    /**
     * Background strips for the moves, targets and timer fields of panel part 0.
     */
    private static Image mineImage;
    private static Image targetImage;
    private static Image timerImage;
    /**
     * Dirty flags read by drawDirty. redrawAll sets them all.
     */
    private static boolean redrawBoard = true;
    private static boolean redrawHints = true;
    private static boolean redrawGroupIcon = true;
    private static boolean redrawHintBar = true;
    private static boolean redrawMenu = true;
    private static boolean redrawStatus = true;
    /**
     * Loading progress from 0 to 100. The loading states in render draw it and enter nextState at
     * 100.
     */
    public static byte progressPercent;
    /**
     * Scratch arrays filled by buildMenu, handed to MenuRenderer.setupMenu, then dropped by
     * releaseMenuData.
     */
    private static String menuTitle;
    private static String[] menuItems;
    private static byte[] menuItemKinds;
    private static String[][] menuOptions;
    private static byte[] menuOptionValues;
    private static byte[] menuItemCommands;
    /**
     * Fixed pool of 15 sprite slots used by every state. Empty slots are null.
     */
    private static int maxSprites = 15;
    private static Sprite[] sprites = new Sprite[maxSprites];
    private static int spriteCount = 0;
    /**
     * Packed resource file currently open: its path, entry count, offsets table and the bytes of
     * each entry loaded.
     */
    public static String resourcePath;
    public static int resourceCount;
    public static int[] resourceOffsets;
    public static byte[][] resourceData;

    /**
     * Sets full-screen mode, records size and centre, seeds the random source from the clock and
     * starts the game thread at once. State 0 can therefore begin its setup before the first
     * paint.
     */
    public GemCanvas(MainMIDlet midlet) {
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        System.out.println("Screen_Size: " + screenWidth + "x" + screenHeight);
        GemCanvas.midlet = midlet;
        centerX = screenWidth / 2;
        centerY = screenHeight / 2;
        gameState = 0;
        random.setSeed(System.currentTimeMillis());
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Fixed-step loop. Each frame runs the logic, forces a synchronous repaint, then yields until
     * at least frameDelayMs has passed since the frame began. While paused it skips the work but
     * keeps looping. When running turns false, sounds are released, progress is saved and the
     * MIDlet is told to exit.
     */
    public final void run() {
        while (running) {
            if (!paused) {
                frameStartMs = System.currentTimeMillis();
                frameCount++;
                updateState();
                flushFrame();
                // Yields rather than sleeping, polling the clock until the 66 ms budget is used.
                do {
                    Thread.yield();
                } while (System.currentTimeMillis() - frameStartMs < frameDelayMs);
            }
        }
        SoundManager.releaseAll();
        saveRecord();
        midlet.exitApp();
    }

    /**
     * Creates the offscreen image on the first call, sized from the dimensions known then. render
     * then draws the current state into it, and the image is copied to the screen unless render
     * drew directly and set skipPaint.
     */
    public final void paint(Graphics g) {
        if (offscreenImage == null) {
            System.out.println("Create offscreen buffer: " + screenWidth + "," + screenHeight);
            offscreenImage = Image.createImage(screenWidth, screenHeight);
        }
        // screenGraphics is stored so that states drawing straight to the screen can use it during
        // render.
        offscreenGraphics = offscreenImage.getGraphics();
        screenGraphics = g;
        render();
        if (!skipPaint) {
            g.drawImage(offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            return;
        }
        skipPaint = false;
    }

    // Game logic per state; drawing is done in render()
    private void updateState() {
        switch (gameState) {
            // First frame only. Sets up the sprite caches, fonts and sound manager once; render
            // sees introDone and moves to loading state 1.
            case 0:
                if (!introDone) {
                    SpriteCache.initFrameTable(20);
                    SpriteCache.initSheets(20);
                    MenuRenderer.initFonts(8);
                    SoundManager.enabled = true;
                    SoundManager.init(8);
                    // Errors from setting the volume are swallowed so that start-up goes on.
                    try {
                        SoundManager.setVolume(soundClipId, 60);
                    } catch (Exception ex) {
                    }
                    introDone = true;
                }
                return;
            // Start-up load. Each progressPercent step is followed by flushFrame so the bar shows
            // it, and at 100 render enters nextState 2, the splash. It reads the saved record,
            // then from /c the string bank 1, main sheet and text font, font sheet with two fonts,
            // and intro sheet, then the splash image, and finally builds menu 0 for state 3.
            case 1:
                progressPercent = 20;
                flushFrame();
                // saveExists reflects whether a record could be read. When it could not,
                // loadRecord has already reset progress.
                saveExists = loadRecord();
                progressPercent = 40;
                flushFrame();
                loadResourceFile("/c", false);
                MenuRenderer.setStringTable(1, getEntry(6));
                mainSetId = SpriteCache.loadPixelSheet(new ByteArrayInputStream(getEntry(0)), false);
                progressPercent = 60;
                flushFrame();
                textFontId = MenuRenderer.loadFont(mainSetId, new ByteArrayInputStream(getEntry(1)), -1, -1);
                SpriteCache.clearFrameData(mainSetId);
                fontSheetId = SpriteCache.loadPixelSheet(new ByteArrayInputStream(getEntry(2)), false);
                progressPercent = 80;
                flushFrame();
                // Both fonts come from the same entry and sheet. The alternate one is loaded while
                // palette 1 is set, and state 17 sets palette 1 again before building its images
                // when they are missing.
                menuFontId = MenuRenderer.loadFont(fontSheetId, new ByteArrayInputStream(getEntry(4)), -1, -1);
                SpriteCache.setPalette(fontSheetId, 1);
                menuFontAltId = MenuRenderer.loadFont(fontSheetId, new ByteArrayInputStream(getEntry(4)), -1, -1);
                SpriteCache.setPalette(fontSheetId, 0);
                progressPercent = 90;
                flushFrame();
                introSetId = SpriteCache.loadPixelSheet(new ByteArrayInputStream(getEntry(5)), false);
                introSpriteId = SpriteCache.loadSheet(introSetId, true, false, new ByteArrayInputStream(getEntry(3)));
                MenuRenderer.loadGroup(introSpriteId);
                SpriteCache.clearFrameData(introSetId);
                unloadResources();
                progressPercent = 95;
                flushFrame();
                splashImage = SpriteCache.loadImage("lb.png");
                progressPercent = 99;
                flushFrame();
                MenuRenderer.currentFont = textFontId;
                MenuRenderer.lineSpacing = 0;
                MenuRenderer.fillColor = 0x3366;
                MenuRenderer.borderColor = 0x4477AA;
                MenuRenderer.titleColor = 0x2244;
                MenuRenderer.shadowColor = 0x3366;
                MenuRenderer.highlightColor = 0x225588;
                // buildMenu fills the scratch arrays, setupMenu takes them, then releaseMenuData
                // drops the references. Every menu below follows this order.
                buildMenu(0);
                MenuRenderer.setupMenu(0, centerX, centerY, screenWidth + 20, 0, true, 4, menuItems, menuOptions,
                        menuItemKinds, menuOptionValues, menuItemCommands, 16, null, menuTitle, true, true, false,
                        textFontId, textFontId, 1);
                releaseMenuData();
                progressPercent = 100;
                flushFrame();
                // Splash clock. render's loading case also refreshes stateStartMs each frame, so
                // timing effectively starts when loading ends.
                stateStartMs = System.currentTimeMillis();
                return;
            // Menu asset load from /m: overlay sheet and animation set, string bank 2 and the menu
            // music. Each entry is freed as soon as its sheet is built. It then adds the two
            // overlay sprites state 5 starts with and reads the menu position from the overlay's
            // first part rectangle.
            case 4: {
                progressPercent = 10;
                flushFrame();
                loadResourceFile("/m", false);
                progressPercent = 50;
                flushFrame();
                menuSetId = SpriteCache.loadPixelSheet(new ByteArrayInputStream(getEntry(0)), false);
                freeEntry(0);
                progressPercent = 60;
                flushFrame();
                overlaySetId = SpriteCache.loadSheet(menuSetId, true, false, new ByteArrayInputStream(getEntry(1)));
                freeEntry(1);
                SpriteCache.clearFrameData(menuSetId);
                progressPercent = 70;
                flushFrame();
                // Bank 2 is only loaded when absent. State 16 releases it when a game starts, so
                // the next visit loads it again.
                if (MenuRenderer.stringTables[2] == null) {
                    MenuRenderer.setStringTable(2, getEntry(2));
                }
                progressPercent = 90;
                flushFrame();
                soundClipId = SoundManager.load("t", (byte) 2, 20, 1, false);
                try {
                    SoundManager.setVolume(soundClipId, 60);
                } catch (Exception ex) {
                }
                progressPercent = 99;
                flushFrame();
                unloadResources();
                addSprite(sprites, new Sprite(0, overlaySetId, 1, 0, 0, 0));
                spriteCount++;
                addSprite(sprites, new Sprite(0, overlaySetId, 2, 0, 0, 0));
                spriteCount++;
                menuX = SpriteCache.partRects[overlaySetId][0][0];
                menuY = SpriteCache.partRects[overlaySetId][0][1];
                // Write the high score digits into the menu text bank
                int sc = highScore;
                // Four digits, most significant first, for scores 0 to 9999: a high score of 305
                // gives '0', '3', '0', '5'.
                MenuRenderer.stringTables[2][0] = (byte) ('0' + sc / 1000);
                sc %= 1000;
                MenuRenderer.stringTables[2][1] = (byte) ('0' + sc / 100);
                sc %= 100;
                MenuRenderer.stringTables[2][2] = (byte) ('0' + sc / 10);
                sc %= 10;
                MenuRenderer.stringTables[2][3] = (byte) ('0' + sc);
                progressPercent = 100;
                flushFrame();
                // With stepCounter 0, state 5 adds the next two overlay sprites once the first one
                // has finished.
                stepCounter = 0;
                return;
            }
            // Sets sound on (6) or off (7), then loads the menu assets and opens into the main
            // menu.
            case 6:
                transitionPending = true;
                SoundManager.enabled = true;
                gameState = 4;
                nextState = 15;
                return;
            case 7:
                transitionPending = true;
                SoundManager.enabled = false;
                gameState = 4;
                nextState = 15;
                return;
            // Sub-menu 2 over the main menu. finishSprites ends the overlay animations, the main
            // menu's current option index is saved for state 15 to restore, and state 21 runs the
            // sub-menu.
            case 9:
                finishSprites(sprites);
                savedMenuSelection = MenuRenderer.subItemIndices[MenuRenderer.selectedIndex];
                MenuRenderer.currentFont = menuFontId;
                MenuRenderer.lineSpacing = 0;
                MenuRenderer.borderColor = 0x4477AA;
                MenuRenderer.titleColor = 0x2244;
                MenuRenderer.shadowColor = 0x3366;
                buildMenu(2);
                MenuRenderer.setupMenu(2, centerX, centerY, screenWidth + 20, 0, true, 4, menuItems, menuOptions,
                        menuItemKinds, menuOptionValues, menuItemCommands, 16, null, menuTitle, true, true, false,
                        menuFontId, menuFontId, 1);
                releaseMenuData();
                gameState = 21;
                return;
            // Game asset load from /g, shared by normal play and the tutorial. Entry 12 is loaded
            // twice over the same pixel sheet, into storySetId and storyAltSetId, so the credits
            // can rebuild the second one after changing the sheet. The state is set directly to 35
            // (play) or 43 (tutorial) rather than through nextState.
            case 10:
            case 25:
                progressPercent = 10;
                flushFrame();
                loadResourceFile("/g", false);
                storySheetId = SpriteCache.loadPixelSheet(new ByteArrayInputStream(getEntry(11)), false);
                storySetId = SpriteCache.loadSheet(storySheetId, true, true, new ByteArrayInputStream(getEntry(12)));
                storyAltSetId = SpriteCache.loadSheet(storySheetId, true, true, new ByteArrayInputStream(getEntry(12)));
                freeEntry(11);
                freeEntry(12);
                progressPercent = 30;
                flushFrame();
                hudSheetId = SpriteCache.loadPixelSheet(new ByteArrayInputStream(getEntry(2)), false);
                boardFrameId = SpriteCache.loadSheet(hudSheetId, true, false, null);
                SpriteCache.readSheetStructure(boardFrameId, new ByteArrayInputStream(getEntry(3)));
                freeEntry(2);
                freeEntry(3);
                progressPercent = 40;
                flushFrame();
                MenuRenderer.setStringTable(0, getEntry(10));
                progressPercent = 50;
                flushFrame();
                cellSheetId = SpriteCache.loadPixelSheet(new ByteArrayInputStream(getEntry(0)), false);
                hintSheetId = SpriteCache.loadPixelSheet(new ByteArrayInputStream(getEntry(1)), false);
                cellSetId = SpriteCache.loadSheet(cellSheetId, true, false, null);
                hintSetId = SpriteCache.loadSheet(hintSheetId, true, false, null);
                freeEntry(0);
                freeEntry(1);
                progressPercent = 60;
                flushFrame();
                moverSheetId = SpriteCache.loadPixelSheet(new ByteArrayInputStream(getEntry(9)), false);
                moverSetId = SpriteCache.loadSheet(moverSheetId, true, false, null);
                freeEntry(9);
                panelSheetId = SpriteCache.loadPixelSheet(new ByteArrayInputStream(getEntry(7)), false);
                panelSetId = SpriteCache.loadSheet(panelSheetId, true, true, new ByteArrayInputStream(getEntry(8)));
                freeEntry(7);
                freeEntry(8);
                progressPercent = 70;
                flushFrame();
                groupIconSheetId = SpriteCache.loadPixelSheet(new ByteArrayInputStream(getEntry(6)), false);
                groupIconSetId = SpriteCache.loadSheet(groupIconSheetId, true, true, null);
                freeEntry(6);
                progressPercent = 75;
                flushFrame();
                hudFontSheetId = SpriteCache.loadPixelSheet(new ByteArrayInputStream(getEntry(4)), false);
                hudFontId = MenuRenderer.loadFont(hudFontSheetId, new ByteArrayInputStream(getEntry(5)), -1, -1);
                unloadResources();
                sfxMcId = SoundManager.load("mc", (byte) 1, 1, 1, false);
                sfxScId = SoundManager.load("sc", (byte) 1, 1, 1, false);
                progressPercent = 80;
                flushFrame();
                sfxUhId = SoundManager.load("uh", (byte) 0, 1, 1, false);
                sfxYeahId = SoundManager.load("yeah", (byte) 0, 1, 1, false);
                sfxYouMadeItId = SoundManager.load("youmadeit", (byte) 0, 1, 1, false);
                progressPercent = 85;
                flushFrame();
                sfxOhNoId = SoundManager.load("ohno", (byte) 0, 1, 1, false);
                sfxSniffId = SoundManager.load("sniff", (byte) 0, 1, 1, false);
                sfxImSorryId = SoundManager.load("imsorry", (byte) 0, 1, 1, false);
                progressPercent = 90;
                flushFrame();
                try {
                    SoundManager.setVolume(sfxOhNoId, 60);
                    SoundManager.setVolume(sfxSniffId, 60);
                    SoundManager.setVolume(sfxImSorryId, 60);
                    SoundManager.setVolume(sfxYeahId, 60);
                    SoundManager.setVolume(sfxYouMadeItId, 60);
                    SoundManager.setVolume(sfxUhId, 60);
                    SoundManager.setVolume(sfxMcId, 60);
                    SoundManager.setVolume(sfxScId, 60);
                } catch (Exception ex) {
                }
                progressPercent = 99;
                flushFrame();
                // Cell sizes come from the sheet sizes. The board and hint origins come from part
                // rectangles 4 and 5: left edge + 1, and bottom edge (y + height).
                cellWidth = SpriteCache.sheetWidth[cellSheetId];
                cellHeight = SpriteCache.sheetHeight[cellSheetId];
                hintCellWidth = SpriteCache.sheetWidth[hintSheetId];
                hintCellHeight = SpriteCache.sheetHeight[hintSheetId];
                boardOriginX = SpriteCache.partRects[boardFrameId][4][0] + 1;
                boardOriginY = SpriteCache.partRects[boardFrameId][4][1] + SpriteCache.partRects[boardFrameId][4][3];
                hintOriginX = SpriteCache.partRects[boardFrameId][5][0] + 1;
                hintOriginY = SpriteCache.partRects[boardFrameId][5][1] + SpriteCache.partRects[boardFrameId][5][3];
                progressPercent = 100;
                if (!tutorialMode) {
                    gameState = 35;
                    return;
                }
                gameState = 43;
                return;
            // Sound options sub-menu 4. Option 0 is preselected when sound is on, option 1 when it
            // is off.
            case 11:
                finishSprites(sprites);
                savedMenuSelection = MenuRenderer.subItemIndices[MenuRenderer.selectedIndex];
                MenuRenderer.currentFont = menuFontId;
                MenuRenderer.lineSpacing = 0;
                MenuRenderer.fillColor = 0x3366;
                MenuRenderer.borderColor = 0x4477AA;
                MenuRenderer.titleColor = 0x2244;
                MenuRenderer.shadowColor = 0x3366;
                MenuRenderer.highlightColor = 0x225588;
                buildMenu(4);
                menuOptionValues[0] = (byte) (SoundManager.enabled ? 0 : 1);
                MenuRenderer.setupMenu(4, centerX, centerY, screenWidth - screenWidth / 10, 0, true, 4, menuItems,
                        menuOptions, menuItemKinds, menuOptionValues, menuItemCommands, 6, null, menuTitle, true, true,
                        false, menuFontId, menuFontId, 1);
                releaseMenuData();
                gameState = 21;
                return;
            // Play. Time left is updated first, then the pause keys are handled. While cells
            // animate nothing else runs, and afterwards the end checks go in the order time,
            // solved, moves, so a hit that solves the board wins even when it used the last move.
            // Then at most one key is handled per frame.
            case 13:
                nowMs = System.currentTimeMillis();
                // With levelTimeMs 90000, 30000 ms since levelStartMs and 5000 ms paused, time
                // left is 90000 - 30000 + 5000 = 65000 ms.
                timeLeftMs = levelTimeMs - (nowMs - levelStartMs) + pausedTimeMs;
                if (nowMs - lastSecondMs >= 1000L) {
                    redrawTimer = true;
                    lastSecondMs = nowMs;
                }
                // Either soft key opens pause menu 3 with the current sound setting preselected.
                // The opening time goes into pauseStartMs, and state 47 adds the paused span when
                // the menu closes.
                if (lastKeyCode == softKeyLeft || lastKeyCode == softKeyRight) {
                    pressedAction = 0;
                    lastKeyCode = 0;
                    pauseStartMs = System.currentTimeMillis();
                    finishSprites(sprites);
                    MenuRenderer.currentFont = menuFontId;
                    MenuRenderer.lineSpacing = 0;
                    MenuRenderer.fillColor = 0x3366;
                    MenuRenderer.borderColor = 0x4477AA;
                    MenuRenderer.titleColor = 0x2244;
                    MenuRenderer.shadowColor = 0x3366;
                    MenuRenderer.highlightColor = 0x225588;
                    buildMenu(3);
                    menuOptionValues[1] = (byte) (SoundManager.enabled ? 0 : 1);
                    MenuRenderer.setupMenu(3, centerX, centerY, screenWidth - screenWidth / 10, 0, true, 4, menuItems,
                            menuOptions, menuItemKinds, menuOptionValues, menuItemCommands, 6, null, menuTitle, true,
                            true, false, menuFontId, menuFontId, 1);
                    releaseMenuData();
                    gameState = 47;
                    stateStartMs = System.currentTimeMillis();
                    return;
                }
                // Waiting for animations ensures a hit has changed the board before it is compared
                // and before another hit lands.
                if (animating) {
                    return;
                }
                if (timeLeftMs <= 0L) {
                    stateFresh = true;
                    endResultKind = 2;
                    stepCounter = 0;
                    gameState = 28;
                    return;
                }
                if (isSolved()) {
                    stateFresh = true;
                    endResultKind = 0;
                    stepCounter = 0;
                    gameState = 28;
                    return;
                }
                if (mineCount == 0) {
                    stateFresh = true;
                    endResultKind = 1;
                    stepCounter = 0;
                    gameState = 28;
                    return;
                }
                // The star key undoes the last hit.
                if (lastKeyCode == KEY_STAR) {
                    pressedAction = 0;
                    lastKeyCode = 0;
                    undoMove();
                    return;
                }
                // Fire or 5 hits the cursor cell unless it is empty. The board is saved for undo,
                // one move is used, the cell gets strength 2 and its four neighbours strength 1.
                // markCell only starts animations; drawBoard lowers the values when they end.
                if (pressedAction == FIRE || lastKeyCode == KEY_NUM5) {
                    if (boardCells[cursorRow][cursorCol] != -1) {
                        saveBoardState(historyDepth);
                        historyDepth++;
                        mineCount--;
                        redrawMines = true;
                        pressedAction = 0;
                        lastKeyCode = 0;
                        markCell(cursorCol, cursorRow, 2);
                        markCell(cursorCol + 1, cursorRow, 1);
                        markCell(cursorCol, cursorRow + 1, 1);
                        markCell(cursorCol, cursorRow - 1, 1);
                        markCell(cursorCol - 1, cursorRow, 1);
                    }
                    return;
                }
                // Cursor moves stop at the board edges. UP raises the row because row 0 is drawn
                // at the bottom.
                if (pressedAction == RIGHT && lastKeyCode != softKeyRight) {
                    pressedAction = 0;
                    lastKeyCode = 0;
                    if (cursorCol < boardCells[0].length - 1) {
                        cursorCol++;
                    }
                    return;
                }
                if (pressedAction == LEFT && lastKeyCode != softKeyLeft) {
                    pressedAction = 0;
                    lastKeyCode = 0;
                    if (cursorCol > 0) {
                        cursorCol--;
                    }
                    return;
                }
                if (pressedAction == UP) {
                    pressedAction = 0;
                    lastKeyCode = 0;
                    if (cursorRow < boardCells.length - 1) {
                        cursorRow++;
                    }
                    return;
                }
                if (pressedAction == DOWN) {
                    pressedAction = 0;
                    lastKeyCode = 0;
                    if (cursorRow > 0) {
                        cursorRow--;
                    }
                }
                return;
            // Main menu (menu 1) at the overlay's position. With transitionPending it opens with
            // bars over the overlay background and sprites; otherwise it goes straight to state 5.
            case 15:
                MenuRenderer.currentFont = textFontId;
                MenuRenderer.lineSpacing = MenuRenderer.lineHeights[MenuRenderer.currentFont];
                MenuRenderer.highlightColor = 0xCC2299;
                // Hide the "continue" option when there is no saved game
                if (!saveExists) {
                    // buildMenu turns an option value carrying 0x40000 into a null option, so
                    // setting or clearing the bit here decides whether that option is built.
                    menuRecipes[1][6] |= 0x40000;
                } else {
                    menuRecipes[1][6] &= ~0x40000;
                }
                buildMenu(1);
                MenuRenderer.setupMenu(1, menuX, menuY, screenWidth + 10, 0, false, 0, menuItems, menuOptions,
                        menuItemKinds, menuOptionValues, menuItemCommands, 8, null, menuTitle, false, false, false,
                        textFontId, textFontId, 1);
                releaseMenuData();
                // Restores the option index saved by the sub-menu states. State 16 resets the
                // saved value to 0.
                MenuRenderer.subItemIndices[MenuRenderer.selectedIndex] = savedMenuSelection;
                if (transitionPending) {
                    // The overlay's first frame image is drawn under the bars at its first part
                    // position plus its frame origin.
                    levelBackground = SpriteCache.frameImages[overlaySetId][0];
                    bgX = 0;
                    bgY = (short) (SpriteCache.partPositions[overlaySetId][0][0][1]
                            + SpriteCache.frameOrigins[overlaySetId][0][1]);
                    activeSprites = sprites;
                    gameState = 20;
                    nextState = 5;
                    return;
                }
                gameState = 5;
                return;
            // Leaving the main menu: the overlay sprites and music are dropped, then the path
            // branches. The tutorial loads the game assets and goes to 42. A new game loads the
            // intro assets (17) and plays the story pages (18). Continuing drops the menu strings
            // and loads the game assets (25), which go on to play.
            case 16:
                savedMenuSelection = 0;
                SpriteCache.releaseEntry(overlaySetId, false);
                SoundManager.release(soundClipId);
                clearSprites(sprites);
                if (tutorialMode) {
                    progressPercent = 0;
                    gameState = 10;
                    nextState = 42;
                    return;
                }
                if (!gameInProgress) {
                    MenuRenderer.releaseStringTable(2);
                    progressPercent = 0;
                    gameState = 17;
                    nextState = 18;
                    return;
                }
                MenuRenderer.releaseStringTable(2);
                progressPercent = 0;
                gameState = 25;
                return;
            // Intro asset load from /i. If the alternate font's images are missing (state 22
            // releases them), they are rebuilt with palette 1 set. Then it loads the text box
            // sheet and animation set, string bank 4 and the three intro clips.
            case 17: {
                if (SpriteCache.frameImages[MenuRenderer.fontSheets[menuFontAltId]][0] == null) {
                    SpriteCache.setPalette(fontSheetId, 1);
                    MenuRenderer.selectFont(menuFontAltId);
                    SpriteCache.setPalette(fontSheetId, 0);
                }
                progressPercent = 10;
                flushFrame();
                loadResourceFile("/i", false);
                progressPercent = 50;
                flushFrame();
                textboxSetId = SpriteCache.loadPixelSheet(new ByteArrayInputStream(getEntry(0)), false);
                freeEntry(0);
                progressPercent = 60;
                flushFrame();
                textboxId = SpriteCache.loadSheet(textboxSetId, true, true, new ByteArrayInputStream(getEntry(1)));
                freeEntry(1);
                progressPercent = 65;
                flushFrame();
                progressPercent = 70;
                flushFrame();
                MenuRenderer.setStringTable(4, getEntry(2));
                progressPercent = 75;
                flushFrame();
                unloadResources();
                MenuRenderer.currentFont = menuFontId;
                int paramIndex = 0;
                for (int i = 0; i < introSoundNames.length; i++) {
                    SoundManager.load(introSoundNames[i], introSoundParams[paramIndex++],
                            introSoundParams[paramIndex++], introSoundParams[paramIndex++], true);
                }
                progressPercent = 100;
                flushFrame();
                return;
            }
            // Releases everything the intro used, then loads the game assets through 25.
            case 22:
                SoundManager.releaseAll();
                SpriteCache.releaseEntry(textboxId, false);
                clearSprites(sprites);
                MenuRenderer.releaseStringTable(4);
                SpriteCache.clearFrameData(textboxSetId);
                MenuRenderer.releaseFont(menuFontAltId, true);
                progressPercent = 0;
                gameState = 25;
                return;
            case 23:
                // Reveal the board cell by cell before play starts
                switch (revealMode) {
                    // Serpentine walk: one cell per frame, rightwards and leftwards on alternate
                    // rows, skipping empty cells. Each visited cell gets appear code 50 and hint
                    // flash 10. The cell at the row end is always marked, then the walk turns and
                    // climbs one row; finishing moves to state 27.
                    case 0:
                        // The first frame only sets up the walk.
                        if (stateFresh) {
                            walkCol = 0;
                            walkRow = 0;
                            walkDir = 1;
                            stateFresh = false;
                            return;
                        }
                        if (walkDir == 1) {
                            while (boardCells[walkRow][walkCol] == -1 && walkCol < boardCols - 1) {
                                walkCol += walkDir;
                            }
                            if (walkCol == boardCols - 1) {
                                walkDir *= -1;
                                cellAnim[walkRow][walkCol] = 50;
                                hintAnim[walkRow][walkCol] = 10;
                                walkRow++;
                                if (walkRow >= boardRows) {
                                    break;
                                }
                                return;
                            }
                            cellAnim[walkRow][walkCol] = 50;
                            hintAnim[walkRow][walkCol] = 10;
                            walkCol += walkDir;
                            if (walkCol == boardCols - 1) {
                                walkDir *= -1;
                                cellAnim[walkRow][walkCol] = 50;
                                hintAnim[walkRow][walkCol] = 10;
                                walkRow++;
                                if (walkRow >= boardRows) {
                                    break;
                                }
                            }
                            return;
                        }
                        while (boardCells[walkRow][walkCol] == -1 && walkCol > 0) {
                            walkCol += walkDir;
                        }
                        if (walkCol == 0) {
                            walkDir *= -1;
                            cellAnim[walkRow][walkCol] = 50;
                            hintAnim[walkRow][walkCol] = 10;
                            walkRow++;
                            if (walkRow >= boardRows) {
                                break;
                            }
                            return;
                        }
                        cellAnim[walkRow][walkCol] = 50;
                        hintAnim[walkRow][walkCol] = 10;
                        walkCol += walkDir;
                        if (walkCol == 0) {
                            walkDir *= -1;
                            cellAnim[walkRow][walkCol] = 50;
                            hintAnim[walkRow][walkCol] = 10;
                            walkRow++;
                            if (walkRow >= boardRows) {
                                gameState = 27;
                                stateFresh = true;
                                return;
                            }
                        }
                        return;
                    // Row mode: one full row per frame from the bottom, then a wait for the
                    // animations before state 27.
                    case 1:
                        if (stateFresh) {
                            walkCol = 0;
                            walkRow = 0;
                            stateFresh = false;
                            return;
                        }
                        if (walkRow < boardRows) {
                            for (scratchX = 0; scratchX < boardCols; scratchX++) {
                                cellAnim[walkRow][scratchX] = 50;
                                hintAnim[walkRow][scratchX] = 10;
                            }
                            walkRow++;
                        }
                        if (!animating && walkRow == boardRows) {
                            break;
                        }
                        return;
                    default:
                        return;
                }
                gameState = 27;
                return;
            // End of a board. Frame 0 records a beaten high score, and frames up to 10 let the
            // result show. At frame 10 a voice is picked: a win uses up one target and gets 5 when
            // none remain or else 3 or 4, while a loss gets 0 to 2. Then rows are wiped top to
            // bottom, one per frame, with board code 55 and hint code 20. When all rows are gone
            // and still, a win goes to scoring (40) and a loss to the lives sequence (29).
            case 28:
                if (stepCounter == 0 && currentScore > highScore) {
                    highScore = currentScore;
                }
                if (stepCounter < 10) {
                    stepCounter++;
                }
                if (stepCounter == 10) {
                    if (stateFresh) {
                        int voice;
                        if (endResultKind == 0) {
                            targetCount--;
                            if (targetCount == 0) {
                                voice = 5;
                            } else {
                                voice = randomRange(3, 4);
                            }
                        } else {
                            voice = randomRange(0, 2);
                        }
                        endVoice = voice;
                        switch (endVoice) {
                            case 0:
                                SoundManager.play(sfxOhNoId);
                                break;
                            case 1:
                                SoundManager.play(sfxSniffId);
                                break;
                            case 2:
                                SoundManager.play(sfxImSorryId);
                                break;
                            case 3:
                                SoundManager.play(sfxYeahId);
                                break;
                            case 4:
                                SoundManager.play(sfxUhId);
                                break;
                            case 5:
                                SoundManager.play(sfxYouMadeItId);
                                break;
                            default:
                                break;
                        }
                        walkCol = 0;
                        walkRow = boardRows - 1;
                        stateFresh = false;
                        return;
                    }
                    if (walkRow < 0 && !animating) {
                        drawBoard();
                        drawHints();
                        stateFresh = true;
                        if (endResultKind == 0) {
                            stepCounter = 0;
                            // Time left is banked before state 40 drains timeLeftMs into the
                            // score.
                            totalTimeLeftMs += timeLeftMs;
                            gameState = 40;
                        } else if (endResultKind == 1 || endResultKind == 2) {
                            stepCounter = 0;
                            gameState = 29;
                        }
                    }
                    if (walkRow >= 0) {
                        animating = true;
                        for (scratchX = 0; scratchX < boardCols; scratchX++) {
                            cellAnim[walkRow][scratchX] = 55;
                            hintAnim[walkRow][scratchX] = 20;
                        }
                        walkRow--;
                        return;
                    }
                }
                return;
            // Story screen after a level group. It preloads the group's story sequence and sets
            // its text from bank 0, entry 18 + group, then opens into state 32, which plays the
            // text.
            case 31: {
                int group = levelGroup(levelIndex);
                SpriteCache.preloadSequence(storySetId, group);
                addSprite(sprites, new Sprite(0, storySetId, group, 0, 0, 0));
                MenuRenderer.currentFont = menuFontId;
                MenuRenderer.textAlign = 4;
                MenuRenderer.lineSpacing = MenuRenderer.lineHeights[MenuRenderer.currentFont];
                MenuRenderer.entryIndex = 0;
                MenuRenderer.startTime = 0;
                MenuRenderer.textSpeed = 2;
                MenuRenderer.setText(MenuRenderer.readStringEntry(0, 18 + levelGroup(levelIndex)));
                activeSprites = sprites;
                nextState = 32;
                gameState = 20;
                return;
            }
            // Builds the level-choice panel in the offscreen image: frame 18 tiled over the
            // screen, panel part 0 with the group icon, and wrapped entry 9 of bank 0. It then
            // adds the panel sprite and a marker sprite at part position 40 + levelIndex, and
            // opens into state 34.
            case 33: {
                skipPaint = true;
                offscreenGraphics.setColor(0);
                offscreenGraphics.fillRect(0, 0, screenWidth, screenHeight);
                SpriteCache.prepareSheet(panelSetId, true);
                drawWidth = SpriteCache.frameImages[boardFrameId][18].getWidth();
                int height = SpriteCache.frameImages[boardFrameId][18].getHeight();
                // One extra column and row of tiles cover the edges when the screen is not a
                // multiple of the tile size: a 240 px width and 32 px tiles give 240 / 32 + 1 = 8
                // columns.
                for (scratchX = 0; scratchX < screenWidth / drawWidth + 1; scratchX++) {
                    for (scratchY = 0; scratchY < screenHeight / height + 1; scratchY++) {
                        SpriteCache.drawFrame(boardFrameId, 18, scratchX * drawWidth, scratchY * height,
                                offscreenGraphics);
                    }
                }
                SpriteCache.drawPart(panelSetId, 0, 0, 0, offscreenGraphics);
                offscreenGraphics.setColor(-1);
                offscreenGraphics.drawRect(SpriteCache.partRects[panelSetId][0][0],
                        SpriteCache.partRects[panelSetId][0][1], SpriteCache.partRects[panelSetId][0][2],
                        SpriteCache.partRects[panelSetId][0][3]);
                SpriteCache.drawFrame(groupIconSetId, levelGroup(levelIndex) % 6,
                        SpriteCache.partRects[panelSetId][0][0] + 1, SpriteCache.partRects[panelSetId][0][1] + 1,
                        offscreenGraphics);
                MenuRenderer.currentFont = textFontId;
                String[][] blocks = MenuRenderer.wrapText(MenuRenderer.readStringEntry(0, 9),
                        SpriteCache.partRects[panelSetId][1][2]);
                drawX = SpriteCache.partRects[panelSetId][1][0];
                drawY = SpriteCache.partRects[panelSetId][1][1];
                for (int i = 0; i < blocks[0].length; i++) {
                    MenuRenderer.drawString(blocks[0][i], drawX, drawY, false, offscreenGraphics);
                    drawY += MenuRenderer.lineHeights[textFontId];
                }
                addSprite(sprites, new Sprite(0, panelSetId, 0, 0, 0, 0));
                drawX = SpriteCache.partPositions[panelSetId][0][40 + levelIndex][0];
                drawY = SpriteCache.partPositions[panelSetId][0][40 + levelIndex][1];
                addSprite(sprites, new Sprite(0, panelSetId, 1, drawX, drawY, 0));
                bgX = 0;
                bgY = 0;
                subStep = 0;
                gameState = 20;
                nextState = 34;
                return;
            }
            // Level start. A new game first deletes the save and resets progress. loadLevel
            // overwrites targetCount from the level file, so when continuing, the saved count is
            // kept in drawX across the call and put back. Then an unused layout is picked and
            // loaded, the undo stack restarts at the starting board, and the board opens into the
            // reveal (23).
            case 35: {
                if (!gameInProgress) {
                    deleteRecord();
                    resetProgress();
                }
                SpriteCache.loadFrame(groupIconSetId, levelGroup(levelIndex) % 6, false);
                clearBoard();
                clearHints();
                drawX = targetCount;
                loadLevel(levelIndex);
                if (gameInProgress && continuing) {
                    targetCount = drawX;
                    continuing = false;
                }
                pickUnusedSubmine();
                setLevel(submineChoice);
                historyDepth = 0;
                saveBoardState(0);
                // The cursor starts at column 2, row 5.
                cursorCol = 2;
                cursorRow = 5;
                moverActive = false;
                revealMode = randomRange(0, 1);
                stateFresh = true;
                redrawAll();
                gameState = 20;
                nextState = 23;
                flushFrame();
                if (!gameInProgress) {
                    gameInProgress = true;
                }
                return;
            }
            // Releases everything loaded for play. Next comes the credits when they are pending
            // after the last group, the menu load after the tutorial, or the closing sequence (37,
            // 38) otherwise.
            case 36:
                SoundManager.release(sfxOhNoId);
                SoundManager.release(sfxSniffId);
                SoundManager.release(sfxImSorryId);
                SoundManager.release(sfxYeahId);
                SoundManager.release(sfxYouMadeItId);
                SoundManager.release(sfxUhId);
                SoundManager.release(sfxMcId);
                SoundManager.release(sfxScId);
                SpriteCache.releaseEntry(cellSetId, false);
                SpriteCache.releaseEntry(hintSetId, false);
                SpriteCache.releaseEntry(boardFrameId, false);
                SpriteCache.releaseEntry(moverSetId, false);
                SpriteCache.releaseEntry(panelSetId, false);
                SpriteCache.releaseEntry(groupIconSetId, false);
                mineImage = null;
                targetImage = null;
                timerImage = null;
                scoreImage = null;
                livesImage = null;
                levelImage = null;
                MenuRenderer.releaseFont(hudFontId, false);
                SpriteCache.clearFrameData(cellSheetId);
                SpriteCache.clearFrameData(hintSheetId);
                SpriteCache.clearFrameData(hudSheetId);
                SpriteCache.clearFrameData(hudFontSheetId);
                SpriteCache.clearFrameData(groupIconSheetId);
                SpriteCache.clearFrameData(panelSheetId);
                SpriteCache.clearFrameData(moverSheetId);
                progressPercent = 0;
                transitionPending = true;
                if (creditsPending) {
                    saveExists = false;
                    progressPercent = 0;
                    gameState = 44;
                    nextState = 45;
                    creditsPending = false;
                    return;
                }
                if (tutorialMode) {
                    SpriteCache.clearFrameData(storySheetId);
                    SpriteCache.releaseEntry(storySetId, false);
                    SpriteCache.releaseEntry(storyAltSetId, false);
                    MenuRenderer.releaseStringTable(0);
                    gameState = 4;
                    nextState = 15;
                    return;
                }
                SpriteCache.clearFrameData(storySheetId);
                SpriteCache.releaseEntry(storySetId, false);
                SpriteCache.releaseEntry(storyAltSetId, false);
                nextState = 38;
                gameState = 37;
                return;
            // Closing-sequence load. /i is opened as an index only and just entries 0 and 1 are
            // read. It preloads two text box sequences and sets the text from bank 0 entry 3. Bank
            // 0 was loaded with the game assets and is still held here; state 38 releases it. The
            // two clips used by state 38 are loaded last.
            case 37:
                saveExists = false;
                progressPercent = 10;
                flushFrame();
                loadResourceFile("/i", true);
                loadEntry(0);
                progressPercent = 50;
                flushFrame();
                loadEntry(1);
                textboxSetId = SpriteCache.loadPixelSheet(new ByteArrayInputStream(getEntry(0)), false);
                freeEntry(0);
                progressPercent = 60;
                flushFrame();
                textboxId = SpriteCache.loadSheet(textboxSetId, true, true, new ByteArrayInputStream(getEntry(1)));
                freeEntry(1);
                progressPercent = 80;
                flushFrame();
                SpriteCache.preloadSequence(textboxId, 11);
                SpriteCache.preloadSequence(textboxId, 18);
                SpriteCache.clearFrameData(textboxSetId);
                progressPercent = 85;
                flushFrame();
                unloadResources();
                System.out.println("prep textbox gfx...");
                MenuRenderer.currentFont = menuFontId;
                MenuRenderer.textAlign = 4;
                MenuRenderer.lineSpacing = MenuRenderer.lineHeights[MenuRenderer.currentFont];
                MenuRenderer.entryIndex = 0;
                MenuRenderer.startTime = 0;
                MenuRenderer.textSpeed = 2;
                System.out.println("textbox gfx set...");
                MenuRenderer.setText(MenuRenderer.readStringEntry(0, 3));
                System.out.println("textbox text set...");
                addSprite(sprites, new Sprite(0, textboxId, 11, 0, 0, 0));
                sfxBarId = SoundManager.load("bar", (byte) 1, 1, 1, false);
                sfxGoId = SoundManager.load("go", (byte) 1, 1, 1, false);
                try {
                    SoundManager.setVolume(sfxGoId, 60);
                    SoundManager.setVolume(sfxBarId, 60);
                } catch (Exception ex) {
                }
                progressPercent = 85;
                flushFrame();
                progressPercent = 100;
                flushFrame();
                return;
            case 40:
                // Level won: count the remaining time into the score
                switch (subStep) {
                    case 0:
                        stateStartMs = System.currentTimeMillis();
                        subStep++;
                        return;
                    case 1:
                        if (System.currentTimeMillis() - stateStartMs > 1000L) {
                            redrawAll();
                            if (targetCount == 0) {
                                SoundManager.play(sfxMcId);
                            } else {
                                SoundManager.play(sfxScId);
                            }
                            subStep++;
                            return;
                        }
                        break;
                    // Each frame drains 5000 ms and adds 20 points. 23000 ms left takes five
                    // frames (23000, 18000, 13000, 8000, 3000) for 100 points, and the next frame
                    // sees a value at or below zero, clamps it to 0 and starts the one-second
                    // pause.
                    case 2:
                        if (timeLeftMs <= 0L) {
                            timeLeftMs = 0L;
                            stateStartMs = System.currentTimeMillis();
                            subStep++;
                        }
                        if (timeLeftMs > 0L) {
                            timeLeftMs -= 5000L;
                            currentScore += 20;
                        }
                        redrawScore = true;
                        drawHud();
                        redrawTimer = true;
                        drawStats();
                        return;
                    case 3:
                        if (System.currentTimeMillis() - stateStartMs > 1000L) {
                            subStep++;
                            return;
                        }
                        break;
                    // With no targets left, state 50 holds for 3.5 s before the story or the
                    // ending. Otherwise state 26 loads another layout of the same level.
                    case 4:
                        subStep = 0;
                        if (targetCount == 0) {
                            stateStartMs = System.currentTimeMillis();
                            gameState = 50;
                        } else {
                            gameState = 26;
                        }
                        break;
                    default:
                        break;
                }
                return;
            // Final group won. A beaten high score shows the banner (49); otherwise the screen
            // closes into state 36. The credits are marked as pending for state 36.
            case 41:
                updateHighScore();
                if (newHighScore) {
                    stateStartMs = System.currentTimeMillis();
                    gameState = 49;
                } else {
                    gameState = 19;
                    nextState = 36;
                }
                creditsPending = true;
                return;
            // Tutorial board: empty except one cell of value 4 at row 6, column 3, shown at once
            // with code 1. The cursor is at column 1, row 8, and the board opens into the script
            // (42).
            case 43:
                SpriteCache.loadFrame(groupIconSetId, levelGroup(levelIndex) % 6, false);
                clearBoard();
                clearHints();
                historyDepth = 0;
                saveBoardState(0);
                cursorCol = 2;
                cursorRow = 5;
                moverActive = false;
                redrawAll();
                gameState = 20;
                nextState = 42;
                boardCells[6][3] = 4;
                cellAnim[6][3] = 1;
                cursorCol = 1;
                cursorRow = 8;
                flushFrame();
                return;
            // Credits load: string bank 3 from /g by index, and music clip 'cr', or clip 't' when
            // that load returns a negative id. The first story sequence is preloaded, then
            // applyTint is called on the shared story sheet before the alternate set's sequence is
            // preloaded and palette 0 is restored.
            case 44:
                progressPercent = 10;
                flushFrame();
                loadResourceFile("/g", true);
                loadEntry(13);
                progressPercent = 50;
                flushFrame();
                MenuRenderer.setStringTable(3, getEntry(13));
                unloadResources();
                progressPercent = 70;
                flushFrame();
                creditsMusicId = SoundManager.load("cr", (byte) 2, 50, 1, false);
                if (creditsMusicId < 0) {
                    creditsMusicId = SoundManager.load("t", (byte) 2, 50, 1, false);
                }
                try {
                    SoundManager.setVolume(creditsMusicId, 60);
                } catch (Exception ex) {
                }
                menuIndex = 0;
                menuPage = 0;
                SpriteCache.preloadSequence(storySetId, menuIndex);
                sprites[0] = new Sprite(0, storySetId, menuIndex, 0, 0, 0);
                progressPercent = 99;
                flushFrame();
                subStep = 0;
                activeSprites = sprites;
                SpriteCache.applyTint(storySheetId, 100, true);
                SpriteCache.preloadSequence(storyAltSetId, menuIndex);
                SpriteCache.setPalette(storySheetId, 0);
                MenuRenderer.currentFont = menuFontId;
                nextState = 45;
                gameState = 20;
                progressPercent = 100;
                flushFrame();
                return;
            // Sub-menu 5 over the main menu, set up as in state 9.
            case 48:
                finishSprites(sprites);
                savedMenuSelection = MenuRenderer.subItemIndices[MenuRenderer.selectedIndex];
                MenuRenderer.currentFont = menuFontId;
                MenuRenderer.lineSpacing = 0;
                MenuRenderer.borderColor = 0x4477AA;
                MenuRenderer.titleColor = 0x2244;
                MenuRenderer.shadowColor = 0x3366;
                buildMenu(5);
                MenuRenderer.setupMenu(5, centerX, centerY, screenWidth + 20, 0, true, 4, menuItems, menuOptions,
                        menuItemKinds, menuOptionValues, menuItemCommands, 4, null, menuTitle, true, true, false,
                        menuFontId, menuFontId, 1);
                releaseMenuData();
                gameState = 21;
                return;
            // Holds 3.5 s after the last target of a level. Group 6, the last pyramid row, leads
            // to the ending (41); any other group leads to its story (31).
            case 50:
                if (System.currentTimeMillis() - stateStartMs > 3500L) {
                    if (levelGroup(levelIndex) == 6) {
                        gameState = 41;
                        return;
                    }
                    gameState = 19;
                    nextState = 31;
                }
                return;
            default:
                return;
        }
    }

    // Picks a random submine that has not been played yet
    private static void pickUnusedSubmine() {
        boolean searching = true;
        while (searching) {
            submineChoice = randomRange(0, submineCount - 1);
            boolean used = false;
            for (scratchX = 0; scratchX < usedCount; scratchX++) {
                if (submineChoice == usedSubmines[scratchX]) {
                    used = true;
                }
            }
            if (!used) {
                searching = false;
            }
        }
    }

    // Drawing per state
    private static void render() {
        switch (gameState) {
            // Black screen until updateState's first-frame setup is done, then loading state 1,
            // which leads to the splash (2).
            case 0:
                offscreenGraphics.setColor(0xFF000000);
                offscreenGraphics.fillRect(0, 0, screenWidth, screenHeight);
                if (introDone) {
                    gameState = 1;
                    nextState = 2;
                }
                return;
            // Shared loading screen. It draws the bar for progressPercent and, once that reaches
            // 100, resets it and enters nextState. stateStartMs is refreshed every frame, so the
            // next state's timer starts from the end of loading.
            case 1:
            case 4:
            case 10:
            case 17:
            case 25:
            case 37:
            case 44:
                stateStartMs = System.currentTimeMillis();
                drawProgressBar(offscreenGraphics, centerY, centerX);
                if (progressPercent >= 100) {
                    progressPercent = 0;
                    gameState = nextState;
                }
                return;
            // Black for the first second, then the picture is drawn and uncovered by the wipe.
            // After 4.8 s it is dropped and the first menu runs (3).
            case 2:
                offscreenGraphics.setColor(0xFF000000);
                offscreenGraphics.fillRect(0, 0, screenWidth, screenHeight);
                drawX = screenWidth / 2 - splashImage.getWidth() / 2 - 2;
                drawY = screenHeight / 2 - splashImage.getHeight() / 2 - 2;
                drawWidth = splashImage.getWidth() + 4;
                drawHeight = splashImage.getHeight() + 4;
                if (System.currentTimeMillis() - stateStartMs > 4800L) {
                    gameState = 3;
                    splashImage = null;
                    System.gc();
                    return;
                }
                if (System.currentTimeMillis() - stateStartMs > 1000L) {
                    offscreenGraphics.drawImage(splashImage, screenWidth / 2 - splashImage.getWidth() / 2,
                            screenHeight / 2 - splashImage.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
                    offscreenGraphics.setColor(0);
                    // Interlaced wipe that uncovers the splash image
                    int wipe = (int) ((System.currentTimeMillis() - stateStartMs - 1000L) * drawWidth / 1000L);
                    for (int y = 0; y < drawHeight; y += 2) {
                        offscreenGraphics.drawLine(drawX, drawY + y, drawX + drawWidth - wipe, drawY + y);
                    }
                    for (scratchX = 1; scratchX < drawHeight + 1; scratchX += 2) {
                        offscreenGraphics.drawLine(drawX + wipe, drawY + scratchX, drawX + drawWidth,
                                drawY + scratchX);
                    }
                }
                return;
            // First menu, built as menu 0 in state 1. The screen is cleared when drawMenu reports
            // true.
            case 3:
                MenuRenderer.handleInput();
                if (MenuRenderer.drawMenu(offscreenGraphics)) {
                    offscreenGraphics.setColor(0xFF000000);
                    offscreenGraphics.fillRect(0, 0, screenWidth, screenHeight);
                }
                return;
            // Main menu intro. Once the first overlay sprite has finished, two more are added and
            // all timers restarted. The first two then play over the overlay background until both
            // finish, which starts the menu music. After that the menu takes input and is redrawn
            // only when MenuRenderer asks or sprite 2 changes frame.
            case 5:
                if (sprites[0].finished && stepCounter == 0) {
                    addSprite(sprites, new Sprite(0, overlaySetId, 3, 0, 0, 0));
                    spriteCount++;
                    addSprite(sprites, new Sprite(0, overlaySetId, 4, 0, 0, 0));
                    spriteCount++;
                    restartSprites(sprites);
                    stepCounter++;
                    return;
                }
                if (stepCounter == 1) {
                    updateSprites(sprites);
                    SpriteCache.drawPart(overlaySetId, 0, 0, 0, offscreenGraphics);
                    sprites[0].paint(offscreenGraphics);
                    sprites[1].paint(offscreenGraphics);
                    if (sprites[0].finished && sprites[1].finished) {
                        SoundManager.play(soundClipId);
                        stepCounter++;
                    }
                    return;
                }
                if (stepCounter == 2) {
                    byte frameBefore = sprites[2].currentFrame;
                    updateSprites(sprites);
                    MenuRenderer.handleInput();
                    if (frameBefore != sprites[2].currentFrame) {
                        MenuRenderer.needsRedraw = true;
                    }
                    if (MenuRenderer.needsRedraw) {
                        SpriteCache.drawPart(overlaySetId, 0, 0, 0, offscreenGraphics);
                        MenuRenderer.drawMenu(offscreenGraphics);
                        drawSprites(sprites, offscreenGraphics);
                    }
                }
                return;
            // Closes the screen with bars, then state 16 leaves the main menu.
            case 8:
                nextState = 16;
                gameState = 19;
                return;
            // Stops run()'s loop, which then saves and exits.
            case 12:
                running = false;
                return;
            // Play drawing. drawDirty repaints only flagged parts and drawBoard redraws every cell
            // while advancing animations. The sparkle, cursor and panels are drawn on top.
            case 13:
                drawDirty();
                drawBoard();
                animateMover();
                drawCursor();
                drawHud();
                drawStats();
                return;
            // Closes into state 36 with the tutorial flag set, which leads back to the menu load.
            case 14:
                saveExists = true;
                tutorialMode = true;
                gameState = 19;
                nextState = 36;
                return;
            case 18:
                // Intro story pages
                if (lastKeyCode != softKeyRight && lastKeyCode != softKeyLeft) {
                    // Each page: introLayout[page] gives the sprite count, a wait mode and the
                    // sequence ids, and sprites go on layers 0 upward. Mode 0 plays the text at
                    // once, mode 1 only after every sprite has finished, and any other mode never.
                    // A page ends when MenuRenderer.playFrame returns true. After the last page,
                    // or on a soft key, the screen closes into state 22.
                    switch (subStep) {
                        case 0:
                            offscreenGraphics.setColor(0);
                            offscreenGraphics.fillRect(0, 0, screenWidth, screenHeight);
                            menuIndex = 0;
                            menuPage = 0;
                            subStep++;
                            MenuRenderer.textAlign = 4;
                            MenuRenderer.lineSpacing = MenuRenderer.lineHeights[MenuRenderer.currentFont];
                            MenuRenderer.entryIndex = 0;
                            MenuRenderer.startTime = 0;
                            MenuRenderer.textSpeed = 2;
                            break;
                        case 1:
                            SpriteCache.releaseEntry(textboxId, true);
                            clearSprites(sprites);
                            for (int i = 0; i < introLayout[menuIndex][0]; i++) {
                                SpriteCache.preloadSequence(textboxId, introLayout[menuIndex][2 + i]);
                                sprites[i] = new Sprite(0, textboxId, introLayout[menuIndex][2 + i], 0, 0, i);
                            }
                            MenuRenderer.currentFont = menuFontId;
                            MenuRenderer.setText(MenuRenderer.readStringEntry(4, menuIndex));
                            restartSprites(sprites);
                            for (scratchX = 0; scratchX < introFrameState.length; scratchX++) {
                                introFrameState[scratchX] = 0;
                            }
                            subStep++;
                            break;
                        // A trigger fires when its sprite has moved onto the trigger frame during
                        // this update, or once at the start when the trigger frame is 0. A fired
                        // frame-0 trigger is marked -1 so it does not fire again. The previous
                        // clip is stopped first.
                        case 2: {
                            for (int i = 0; i < introSounds[menuIndex][0]; i++) {
                                if (introFrameState[i] != -1) {
                                    introFrameState[i] = sprites[introSounds[menuIndex][1 + i * 3 + 1]].currentFrame;
                                }
                            }
                            boolean allDone = updateSprites(sprites);
                            for (int i = 0; i < introSounds[menuIndex][0]; i++) {
                                if (introFrameState[i] != -1
                                        && (introFrameState[i] != sprites[introSounds[menuIndex][1 + i * 3 + 1]].currentFrame
                                                && sprites[introSounds[menuIndex][1 + i * 3 + 1]].currentFrame == introSounds[menuIndex][1 + i * 3 + 2]
                                                || introFrameState[i] == 0 && introSounds[menuIndex][1 + i * 3 + 2] == 0)) {
                                    SoundManager.stop(lastSound);
                                    SoundManager.play(introSounds[menuIndex][1 + i * 3]);
                                    lastSound = introSounds[menuIndex][1 + i * 3];
                                    if (introFrameState[i] == 0 && introSounds[menuIndex][1 + i * 3 + 2] == 0) {
                                        introFrameState[i] = -1;
                                    }
                                }
                            }
                            drawSprites(sprites, offscreenGraphics);
                            if (introLayout[menuIndex][1] != 0 && (introLayout[menuIndex][1] != 1 || !allDone)) {
                                break;
                            }
                            MenuRenderer.update();
                            if (MenuRenderer.fullRedraw) {
                                offscreenGraphics.setColor(0);
                                offscreenGraphics.fillRect(0, 0, screenWidth, screenHeight);
                                drawSprites(sprites, offscreenGraphics);
                            }
                            if (MenuRenderer.playFrame(0, 0, offscreenGraphics)) {
                                subStep++;
                            }
                            break;
                        }
                        // Next page, or the end of the story after the last one.
                        case 3:
                            menuIndex++;
                            menuPage++;
                            if (menuIndex >= introLayout.length) {
                                subStep = 0;
                                nextState = 22;
                                gameState = 19;
                                break;
                            }
                            subStep = 1;
                            break;
                        default:
                            break;
                    }
                    MenuRenderer.drawText(MenuRenderer.readStringEntry(1, 2), screenWidth - 1,
                            screenHeight - MenuRenderer.fontCellSizes[MenuRenderer.currentFont][1], offscreenGraphics, 8,
                            -1);
                    return;
                }
                pressedAction = 0;
                lastKeyCode = 0;
                subStep = 0;
                nextState = 22;
                gameState = 19;
                return;
            case 19:
            case 20:
                // Screen transition with horizontal bars: 19 closes, 20 opens
                skipPaint = true;
                switch (subStep) {
                    case 0:
                        columnHeights = new byte[8];
                        subStep++;
                        stepCounter = 0;
                        return;
                    case 1:
                        // drawHeight is the band height, screenHeight / 8 rounded up: 220 px gives
                        // 27 * 8 = 216 < 220, so 28, while 208 px gives exactly 26.
                        drawHeight = screenHeight / 8 * 8 < screenHeight ? screenHeight / 8 + 1 : screenHeight / 8;
                        // Bars 0 to stepCounter grow by drawHeight / 8 each frame, up to the full
                        // band. Every transitionStepMs one more bar starts, so they fill in a
                        // staggered wave from the top. With a 26 px band each bar grows 3 px a
                        // frame and is full after 9 frames.
                        for (int i = 0; i <= stepCounter; i++) {
                            columnHeights[i] += drawHeight / 8;
                            if (columnHeights[i] >= drawHeight) {
                                columnHeights[i] = (byte) drawHeight;
                            }
                        }
                        if (System.currentTimeMillis() - stateStartMs >= transitionStepMs) {
                            stateStartMs = System.currentTimeMillis();
                            if (stepCounter < columnHeights.length - 1) {
                                stepCounter++;
                            }
                            if (columnHeights[columnHeights.length - 1] >= drawHeight) {
                                subStep++;
                                stepCounter = 0;
                            }
                        }
                        // When opening, the new scene is drawn into the offscreen image first, so
                        // the shrinking bars uncover it.
                        if (gameState == 20) {
                            if (levelBackground != null) {
                                if (screenHeight > levelBackground.getHeight()
                                        || screenWidth > levelBackground.getWidth()) {
                                    offscreenGraphics.setColor(0xFF000000);
                                    offscreenGraphics.fillRect(0, 0, screenWidth, screenHeight);
                                }
                                offscreenGraphics.drawImage(levelBackground, bgX, bgY, Graphics.TOP | Graphics.LEFT);
                            }
                            if (activeSprites != null) {
                                drawSprites(activeSprites, offscreenGraphics);
                            }
                        }
                        // Drawn straight on the screen. skipPaint stops paint from copying the
                        // offscreen image over the bars.
                        screenGraphics.drawImage(offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                        screenGraphics.setColor(transitionColor);
                        for (scratchX = 0; scratchX < 8; scratchX++) {
                            // Closing draws a bar of height h centred in its band. Opening draws
                            // the rest of the band, drawHeight - h, also centred, so the gap grows
                            // from the middle of each band.
                            if (gameState == 19) {
                                screenGraphics.fillRect(0,
                                        scratchX * drawHeight + drawHeight / 2 - columnHeights[scratchX] / 2,
                                        screenWidth, columnHeights[scratchX]);
                            } else {
                                screenGraphics.fillRect(0,
                                        scratchX * drawHeight + drawHeight / 2
                                                - (drawHeight / 2 - columnHeights[scratchX] / 2),
                                        screenWidth, drawHeight - columnHeights[scratchX]);
                            }
                        }
                        return;
                    // Finished. A closing transition leaves a black offscreen image, then all
                    // transition state is reset and nextState entered.
                    case 2:
                        if (gameState == 19) {
                            offscreenGraphics.setColor(0);
                            offscreenGraphics.fillRect(0, 0, screenWidth, screenHeight);
                        }
                        activeSprites = null;
                        subStep = 0;
                        stepCounter = 0;
                        columnHeights = null;
                        gameState = nextState;
                        bgX = 0;
                        bgY = 0;
                        levelBackground = null;
                        System.gc();
                        return;
                    default:
                        return;
                }
            // Runs sub-menus 2, 4 and 5. When one closes, the main menu is rebuilt without a
            // transition and the overlay timers are restarted.
            case 21:
                MenuRenderer.handleInput();
                if (MenuRenderer.drawMenu(offscreenGraphics)) {
                    transitionPending = false;
                    gameState = 15;
                    restartSprites(sprites);
                }
                return;
            // Reveal drawing: the cells and hints that state 23 has marked appear as their
            // animations advance.
            case 23:
                drawDirty();
                drawBoard();
                drawHints();
                drawHud();
                drawStats();
                return;
            // Next layout of the same level. Nine more frames let the animations run. At frame 10
            // a solved layout is recorded as used, while a lost one stays available. A new layout
            // is then chosen, loaded hidden (code 0) and revealed again in state 23.
            case 26:
                stepCounter++;
                if (stepCounter <= 9) {
                    drawDirty();
                    drawBoard();
                    drawHints();
                }
                if (stepCounter == 10) {
                    stepCounter = 0;
                    if (endResultKind == 0) {
                        usedSubmines[usedCount++] = (short) submineChoice;
                    }
                    pickUnusedSubmine();
                    clearBoard();
                    clearHints();
                    setLevel(submineChoice);
                    cursorCol = 2;
                    cursorRow = 5;
                    redrawAll();
                    revealMode = randomRange(0, 1);
                    gameState = 23;
                }
                return;
            case 27:
                // Blink the level name before play starts
                stepCounter++;
                if (stepCounter % 4 == 0) {
                    blinkPhase ^= 1;
                }
                // After 28 frames, seven toggles, the level timer starts from now with no paused
                // time, and play (13) begins.
                if (stepCounter >= 28) {
                    blinkPhase = 0;
                    stepCounter = 0;
                    stateFresh = true;
                    levelStartMs = System.currentTimeMillis();
                    pausedTimeMs = 0L;
                    pauseStartMs = 0L;
                    moverActive = false;
                    gameState = 13;
                } else if (blinkPhase == 0) {
                    redrawLevelName = true;
                    drawHud();
                } else {
                    drawX = SpriteCache.partRects[boardFrameId][1][0] + 1;
                    drawY = SpriteCache.frameOrigins[boardFrameId][3][1]
                            + SpriteCache.partPositions[boardFrameId][22][2][1]
                            + SpriteCache.frameImages[boardFrameId][3].getHeight() / 2;
                    drawY -= MenuRenderer.fontCellSizes[textFontId][1] / 2;
                    offscreenGraphics.drawImage(levelImage, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                }
                drawBoard();
                drawHints();
                return;
            case 28:
                drawDirty();
                drawBoard();
                drawHints();
                // The result badge appears once state 28 has chosen the voice at step 10.
                if (stepCounter == 10) {
                    drawBadge(endVoice);
                }
                return;
            case 29:
                // Level lost: take away a life
                switch (subStep) {
                    case 0:
                        stepCounter++;
                        drawBoard();
                        drawHints();
                        if (stepCounter > 8) {
                            stepCounter = 0;
                            subStep++;
                            return;
                        }
                        break;
                    case 1:
                        redrawAll();
                        subStep++;
                        return;
                    // Roughly 35 frames of blinking, switching every 4 frames between panel part
                    // 20 and the plain panel, with the lives count drawn on top each time.
                    case 2:
                        stepCounter++;
                        if (stepCounter % 4 == 0) {
                            blinkOn = !blinkOn;
                        }
                        if (stepCounter == 35) {
                            stepCounter = 0;
                            subStep++;
                        }
                        if (blinkOn) {
                            SpriteCache.drawPart(boardFrameId, 20, 0, 0, offscreenGraphics);
                        } else {
                            SpriteCache.drawPart(boardFrameId, 1, 0, 0, offscreenGraphics);
                        }
                        drawX = SpriteCache.partRects[boardFrameId][1][0] + 1;
                        drawY = SpriteCache.frameOrigins[boardFrameId][1][1]
                                + SpriteCache.partPositions[boardFrameId][22][1][1]
                                + SpriteCache.frameImages[boardFrameId][1].getHeight() / 2;
                        drawY -= MenuRenderer.fontCellSizes[hudFontId][1] / 2;
                        drawX += SpriteCache.frameImages[boardFrameId][1].getWidth()
                                + (SpriteCache.frameOrigins[boardFrameId][1][0]
                                        + SpriteCache.partPositions[boardFrameId][22][1][0]
                                        - SpriteCache.partRects[boardFrameId][1][0])
                                + 2;
                        MenuRenderer.currentFont = hudFontId;
                        MenuRenderer.drawString(Integer.toString(lives), drawX, drawY, false, offscreenGraphics);
                        redrawLives = false;
                        redrawScore = true;
                        redrawLevelName = true;
                        drawHud();
                        return;
                    // Five frames later one life is taken and shown. Six frames after that, any
                    // remaining lives retry another layout (26); otherwise the game ends with the
                    // high-score banner (49) or goes straight to state 36.
                    case 3:
                        stepCounter++;
                        if (stepCounter == 5) {
                            lives--;
                            redrawLives = true;
                            drawHud();
                            stepCounter = 0;
                            subStep++;
                            return;
                        }
                        break;
                    case 4:
                        stepCounter++;
                        if (stepCounter > 5) {
                            stepCounter = 0;
                            subStep = 0;
                            if (lives > 0) {
                                gameState = 26;
                            } else {
                                updateHighScore();
                                if (newHighScore) {
                                    System.out.println("NEW HIGHSCORE");
                                    gameState = 49;
                                    stateStartMs = System.currentTimeMillis();
                                } else {
                                    nextState = 36;
                                    gameState = 19;
                                }
                            }
                            blinkOn = false;
                        }
                        break;
                    default:
                        break;
                }
                return;
            // Plays the story text over the story sprite. When playFrame reports the end, the
            // story sequence is released and the screen closes into the level choice (33).
            case 32:
                offscreenGraphics.setColor(0);
                offscreenGraphics.fillRect(0, 0, screenWidth, screenHeight);
                MenuRenderer.update();
                drawSprites(sprites, offscreenGraphics);
                if (MenuRenderer.playFrame(0, 0, offscreenGraphics)) {
                    SpriteCache.releaseEntry(storySetId, true);
                    clearSprites(sprites);
                    gameState = 19;
                    nextState = 33;
                }
                return;
            case 34:
                // Choice of the next level
                if (subStep == 0) {
                    subStep++;
                    levelChoiceOffset = 0;
                    restartSprites(sprites);
                    return;
                }
                if (subStep == 1) {
                    // baseLevel is the left of the two levels reached from the one just finished,
                    // and levelChoiceOffset 1 picks the right one. Levels 15 and 20 lead to only
                    // one level, so DOWN is ignored there. Keys 8 and 2 are excluded, so only
                    // direction keys move the choice.
                    int baseLevel = mapLevelIndex(levelIndex);
                    if (pressedAction == DOWN && lastKeyCode != KEY_NUM8) {
                        pressedAction = 0;
                        lastKeyCode = 0;
                        if (levelIndex != 15 && levelIndex != 20) {
                            levelChoiceOffset = 1;
                        }
                    } else if (pressedAction == UP && lastKeyCode != KEY_NUM2) {
                        pressedAction = 0;
                        lastKeyCode = 0;
                        levelChoiceOffset = 0;
                    } else if (pressedAction == FIRE || lastKeyCode == KEY_NUM5) {
                        SoundManager.play(sfxScId);
                        pressedAction = 0;
                        lastKeyCode = 0;
                        levelIndex = baseLevel + levelChoiceOffset;
                        removeSprite(sprites, sprites[1]);
                        sprites[0].setSequence(1, 0, 0);
                        sprites[0].posX = SpriteCache.partPositions[panelSetId][0][40 + baseLevel + levelChoiceOffset][0];
                        sprites[0].posY = SpriteCache.partPositions[panelSetId][0][40 + baseLevel + levelChoiceOffset][1];
                        stateStartMs = System.currentTimeMillis();
                        subStep++;
                    }
                    // Copies the finished panel and draws the sprites straight on the screen, so
                    // the panel in the offscreen image stays unmarked. Sprite 0 follows the
                    // current choice.
                    skipPaint = true;
                    screenGraphics.drawImage(offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    updateSprites(sprites);
                    sprites[0].posX = SpriteCache.partPositions[panelSetId][0][40 + baseLevel + levelChoiceOffset][0];
                    sprites[0].posY = SpriteCache.partPositions[panelSetId][0][40 + baseLevel + levelChoiceOffset][1];
                    drawSprites(sprites, screenGraphics);
                    return;
                }
                // Holds 1.5 s on the confirmed choice.
                if (subStep == 2) {
                    skipPaint = true;
                    screenGraphics.drawImage(offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    updateSprites(sprites);
                    drawSprites(sprites, screenGraphics);
                    if (System.currentTimeMillis() - stateStartMs > 1500L) {
                        subStep++;
                    }
                    return;
                }
                // Releases the panel and empties the used-layout list for the new level, then
                // closes into its start (35).
                if (subStep == 3) {
                    skipPaint = true;
                    screenGraphics.drawImage(offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    drawSprites(sprites, screenGraphics);
                    subStep = 0;
                    stepCounter = 0;
                    historyDepth = 0;
                    SpriteCache.releaseEntry(groupIconSetId, true);
                    clearSprites(sprites);
                    SpriteCache.releaseEntry(panelSetId, true);
                    usedCount = 0;
                    gameState = 19;
                    nextState = 35;
                }
                return;
            // Closing sequence. The text set in state 37 plays, then sequence 17 of the text box
            // is added and played, with a clip when sprite 1 steps from frame 1 to 2. Then bank 0
            // entry 2 is drawn, with drawText's last argument rising by one every 400 ms. After
            // that, any key or blinkPhase passing 30 ends it: assets are released, the save
            // deleted, and the screen closes into the menu load (39, then 4).
            case 38:
                switch (subStep) {
                    case 0:
                        restartSprites(sprites);
                        subStep++;
                        return;
                    case 1:
                        MenuRenderer.update();
                        offscreenGraphics.setColor(0);
                        offscreenGraphics.fillRect(0, 0, screenWidth, screenHeight);
                        if (MenuRenderer.playFrame(0, 0, offscreenGraphics)) {
                            finishSprites(sprites);
                            addSprite(sprites, new Sprite(0, textboxId, 17, 0, 0, 0));
                            restartSprites(sprites);
                            subStep++;
                        }
                        drawSprites(sprites, offscreenGraphics);
                        return;
                    case 2: {
                        byte frameBefore = sprites[1].currentFrame;
                        if (updateSprites(sprites)) {
                            MenuRenderer.currentFont = textFontId;
                            stateStartMs = System.currentTimeMillis();
                            subStep++;
                        }
                        if (frameBefore == 1 && sprites[1].currentFrame == 2) {
                            SoundManager.play(sfxBarId);
                        }
                        offscreenGraphics.setColor(0);
                        offscreenGraphics.fillRect(0, 0, screenWidth, screenHeight);
                        drawSprites(sprites, offscreenGraphics);
                        offscreenGraphics.setColor(0);
                        // The band above the origin of text box frame 16 is blanked again after
                        // the sprites.
                        offscreenGraphics.fillRect(0, 0, screenWidth, SpriteCache.frameOrigins[textboxId][16][1] - 1);
                        return;
                    }
                    case 3:
                        MenuRenderer.currentFont = textFontId;
                        if (System.currentTimeMillis() - stateStartMs > 400L) {
                            blinkPhase++;
                            if (blinkPhase == 1) {
                                SoundManager.stop(sfxBarId);
                                SoundManager.play(sfxGoId);
                            }
                            stateStartMs = System.currentTimeMillis();
                        }
                        if (blinkPhase <= MenuRenderer.readStringEntry(0, 2).length()) {
                            drawX = SpriteCache.partRects[introSpriteId][0][0]
                                    + SpriteCache.partRects[introSpriteId][0][2] / 2;
                            drawY = SpriteCache.partRects[introSpriteId][0][1]
                                    + SpriteCache.partRects[introSpriteId][0][3] / 2;
                            MenuRenderer.drawText(MenuRenderer.readStringEntry(0, 2), drawX, drawY, offscreenGraphics,
                                    1, blinkPhase);
                        } else if (lastKeyCode != 0 || blinkPhase > 30) {
                            blinkPhase = 0;
                            stepCounter = 0;
                            subStep++;
                        }
                        drawSprites(sprites, offscreenGraphics);
                        return;
                    case 4:
                        SpriteCache.releaseEntry(textboxId, false);
                        clearSprites(sprites);
                        SoundManager.release(sfxGoId);
                        SoundManager.release(sfxBarId);
                        MenuRenderer.releaseStringTable(0);
                        transitionPending = true;
                        subStep = 0;
                        progressPercent = 0;
                        deleteRecord();
                        gameState = 19;
                        nextState = 39;
                        break;
                    default:
                        break;
                }
                return;
            // Loads the menu assets and opens the main menu.
            case 39:
                gameState = 4;
                nextState = 15;
                return;
            case 42: {
                // Tutorial: runs the script and shows the explanation pages
                drawX = screenWidth / 2;
                drawWidth = screenWidth;
                byte lineHeight = MenuRenderer.lineHeights[menuFontId];
                // Fire or 5 ends the tutorial at any point.
                if (lastKeyCode == KEY_NUM5 || pressedAction == FIRE) {
                    subStep = 2;
                }
                // Pages are bank 2 entries 17 to 28, each wrapped to the screen width minus 8. The
                // box is lineHeight * lines + 8 high and starts just below the screen.
                if (subStep == 0) {
                    tutorialPages = new String[12][];
                    MenuRenderer.currentFont = menuFontId;
                    for (int i = 0; i < 12; i++) {
                        tutorialPages[i] = MenuRenderer.wrapText(MenuRenderer.readStringEntry(2, 17 + i),
                                drawWidth - 8)[0];
                    }
                    tutorialPage = 0;
                    drawHeight = lineHeight * tutorialPages[tutorialPage].length + 8;
                    drawY = screenHeight + drawHeight / 2 + 1;
                    scriptPos = 0;
                    scriptWaiting = false;
                    subStep++;
                    return;
                }
                // One script step per frame. Board and panels are redrawn first except during a
                // frame wait (opcode 1), so outlines drawn before the wait stay visible through
                // it.
                if (subStep == 1) {
                    boolean stepDone = false;
                    skipPaint = true;
                    if (!scriptInLoop) {
                        drawDirty();
                        drawBoard();
                        drawHints();
                        drawCursor();
                        drawHud();
                        drawStats();
                    }
                    // Past the last opcode with nothing waiting, the tutorial ends.
                    if (scriptPos > scriptData.length - 1 && !scriptWaiting) {
                        subStep++;
                    } else {
                        boolean batch;
                        // Opcode 0 opens a batch. The opcodes after it run in the same frame,
                        // including the countdowns of 5, 10 and 11, until -1 or a frame wait (1)
                        // ends the frame. When that wait resumes scriptHasMore is false, so the
                        // opcodes after it run one per frame again.
                        if (!scriptWaiting) {
                            scriptOp = scriptData[scriptPos++];
                            batch = scriptOp == 0;
                        } else {
                            batch = false;
                        }
                        scriptHasMore = batch;
                        while (!stepDone) {
                            if (scriptHasMore && !scriptWaiting) {
                                scriptOp = scriptData[scriptPos++];
                            }
                            switch (scriptOp) {
                                case -1:
                                    stepDone = true;
                                    break;
                                case 0:
                                    stepDone = false;
                                    break;
                                case 1:
                                    // Wait a number of frames
                                    if (!scriptWaiting) {
                                        scriptWaiting = true;
                                        scriptInLoop = true;
                                        stepDone = true;
                                        stepCounter = scriptData[scriptPos++];
                                        break;
                                    }
                                    stepCounter--;
                                    if (stepCounter == 0) {
                                        scriptWaiting = false;
                                        scriptInLoop = false;
                                        scriptHasMore = false;
                                    }
                                    break;
                                // Opcode 4 sets the cursor from two operands: column, then row.
                                case 4:
                                    cursorCol = scriptData[scriptPos++];
                                    cursorRow = scriptData[scriptPos++];
                                    break;
                                case 5:
                                    // Hit the cell under the cursor
                                    if (!scriptWaiting) {
                                        scriptWaiting = true;
                                        markCell(cursorCol, cursorRow, scriptData[scriptPos++]);
                                        if (scriptData[scriptPos - 1] > 1) {
                                            markCell(cursorCol + 1, cursorRow, scriptData[scriptPos - 1] - 1);
                                            markCell(cursorCol - 1, cursorRow, scriptData[scriptPos - 1] - 1);
                                            markCell(cursorCol, cursorRow - 1, scriptData[scriptPos - 1] - 1);
                                            markCell(cursorCol, cursorRow + 1, scriptData[scriptPos - 1] - 1);
                                        }
                                        stepCounter = 4;
                                        break;
                                    }
                                    stepCounter--;
                                    if (stepCounter == 0) {
                                        scriptWaiting = false;
                                    }
                                    break;
                                // 6 empties the board and 7 empties the target layout, both with
                                // hidden codes.
                                case 6:
                                    clearBoard();
                                    break;
                                case 7:
                                    clearHints();
                                    redrawHints = true;
                                    break;
                                // Operands are row, column and value, shown with the appear
                                // animation.
                                case 8: {
                                    byte row = scriptData[scriptPos++];
                                    byte col = scriptData[scriptPos++];
                                    boardCells[row][col] = scriptData[scriptPos++];
                                    cellAnim[row][col] = 50;
                                    break;
                                }
                                // Operands are row, column and target value, flashed in the hint
                                // panel.
                                case 9: {
                                    byte row = scriptData[scriptPos++];
                                    byte col = scriptData[scriptPos++];
                                    solutionCells[row][col] = scriptData[scriptPos++];
                                    hintAnim[row][col] = 10;
                                    redrawHints = true;
                                    break;
                                }
                                case 10:
                                    // Slide the text box in
                                    if (!scriptWaiting) {
                                        scriptWaiting = true;
                                        drawY = screenHeight + drawHeight / 2 + 1;
                                        drawHeight = lineHeight * tutorialPages[tutorialPage].length + 8;
                                        break;
                                    }
                                    drawY -= 4;
                                    if (drawY <= screenHeight - drawHeight / 2) {
                                        drawY = screenHeight - drawHeight / 2;
                                        scriptWaiting = false;
                                    }
                                    break;
                                case 11:
                                    // Slide the text box out and move to the next page
                                    if (!scriptWaiting) {
                                        scriptWaiting = true;
                                        drawHeight = lineHeight * tutorialPages[tutorialPage].length + 8;
                                        break;
                                    }
                                    drawY += 4;
                                    if (drawY >= screenHeight + drawHeight / 2) {
                                        drawY = screenHeight + drawHeight / 2;
                                        scriptWaiting = false;
                                        tutorialPage++;
                                        if (tutorialPage > tutorialPages.length - 1) {
                                            tutorialPage = 0;
                                        }
                                    }
                                    break;
                                // Cursor steps: 12 right, 13 left, 14 up, 15 down, where up is
                                // toward higher rows.
                                case 12:
                                    cursorCol++;
                                    break;
                                case 13:
                                    cursorCol--;
                                    break;
                                case 14:
                                    cursorRow++;
                                    break;
                                case 15:
                                    cursorRow--;
                                    break;
                                // Outlines slot n of the gem column using drawDirty's centring. n
                                // = 0 is its top icon, value 4, and n = 4 its last, value 0. The
                                // column is flagged so a later redraw paints over the outline.
                                case 16: {
                                    short barX = SpriteCache.partRects[boardFrameId][3][0];
                                    int barTop = SpriteCache.partPositions[boardFrameId][3][0][1]
                                            + SpriteCache.frameOrigins[boardFrameId][8][1]
                                            + SpriteCache.frameImages[boardFrameId][8].getHeight();
                                    int barBottom = SpriteCache.partPositions[boardFrameId][3][1][1]
                                            + SpriteCache.frameOrigins[boardFrameId][8][1];
                                    int rowStep = SpriteCache.partPositions[boardFrameId][3][1][1]
                                            - SpriteCache.partPositions[boardFrameId][3][0][1];
                                    int rowY = barTop + (barBottom - barTop) / 2 - (cellHeight + 1) / 2 - rowStep
                                            + scriptData[scriptPos++] * rowStep;
                                    offscreenGraphics.setColor(0xFFFF0000);
                                    offscreenGraphics.drawRect(barX + (SpriteCache.partRects[boardFrameId][3][2] + 1) / 2
                                            - SpriteCache.frameImages[cellSetId][0].getWidth() / 2, rowY, cellWidth,
                                            cellHeight);
                                    redrawHintBar = true;
                                    break;
                                }
                                // Outlines the board cell at the given column and row, placed as
                                // drawCursor places the cursor.
                                case 17: {
                                    int x = boardOriginX + cellWidth * scriptData[scriptPos++];
                                    int y = boardOriginY - cellHeight - cellHeight * scriptData[scriptPos++];
                                    offscreenGraphics.setColor(0xFFFF0000);
                                    offscreenGraphics.drawRect(x - 1, y - 1, cellWidth + 1, cellHeight + 1);
                                    break;
                                }
                                // Outlines the hint cell at the given column and row. The box uses
                                // the board cell size.
                                case 18: {
                                    int x = hintOriginX + hintCellWidth * scriptData[scriptPos++];
                                    int y = hintOriginY - hintCellHeight - hintCellHeight * scriptData[scriptPos++];
                                    offscreenGraphics.setColor(0xFFFF0000);
                                    offscreenGraphics.drawRect(x - 1, y - 1, cellWidth + 1, cellHeight + 1);
                                    redrawHints = true;
                                    break;
                                }
                                // Rectangle at a hint cell with its width, height and colour taken
                                // as signed script bytes.
                                case 19: {
                                    int x = hintOriginX + hintCellWidth * scriptData[scriptPos++];
                                    int y = hintOriginY - hintCellHeight - hintCellHeight * scriptData[scriptPos++];
                                    byte width = scriptData[scriptPos++];
                                    byte height = scriptData[scriptPos++];
                                    offscreenGraphics.setColor(scriptData[scriptPos++]);
                                    offscreenGraphics.drawRect(x, y, width, height);
                                    break;
                                }
                                // Outlines a block of hint cells given column, row, width and
                                // height in cells. A width of 2 with 10 px hint cells spans 2 * 10
                                // + 1 = 21 px.
                                case 20: {
                                    int x = hintOriginX + hintCellWidth * scriptData[scriptPos++] - 1;
                                    int y = hintOriginY - hintCellHeight - hintCellHeight * scriptData[scriptPos++] - 1;
                                    int width = scriptData[scriptPos++] * hintCellWidth + 1;
                                    int height = scriptData[scriptPos++] * hintCellHeight + 1;
                                    offscreenGraphics.setColor(0xFFFF0000);
                                    offscreenGraphics.drawRect(x, y, width, height);
                                    redrawHints = true;
                                    break;
                                }
                                // 22, 23 and 26 blit the cached strip over the timer, moves or
                                // targets field, erasing any outline there, and flag the number
                                // for redraw.
                                case 22: {
                                    int x = SpriteCache.partRects[boardFrameId][0][0] + 1;
                                    int y = SpriteCache.frameOrigins[boardFrameId][6][1]
                                            + SpriteCache.partPositions[boardFrameId][23][2][1]
                                            + SpriteCache.frameImages[boardFrameId][6].getHeight() / 2
                                            - MenuRenderer.fontCellSizes[hudFontId][1] / 2;
                                    offscreenGraphics.drawImage(timerImage, x, y, Graphics.TOP | Graphics.LEFT);
                                    redrawTimer = true;
                                    break;
                                }
                                case 23: {
                                    int x = SpriteCache.partRects[boardFrameId][0][0] + 1;
                                    int y = SpriteCache.frameOrigins[boardFrameId][4][1]
                                            + SpriteCache.partPositions[boardFrameId][23][0][1]
                                            + SpriteCache.frameImages[boardFrameId][4].getHeight() / 2
                                            - MenuRenderer.fontCellSizes[hudFontId][1] / 2;
                                    offscreenGraphics.drawImage(mineImage, x, y, Graphics.TOP | Graphics.LEFT);
                                    redrawMines = true;
                                    break;
                                }
                                // 24 sets the moves, and 25 sets the time from minutes and
                                // seconds: 1 and 30 give 90000 ms.
                                case 24:
                                    mineCount = scriptData[scriptPos++];
                                    redrawMines = true;
                                    break;
                                case 25:
                                    timeLeftMs = scriptData[scriptPos++] * 60000;
                                    timeLeftMs += scriptData[scriptPos++] * 1000;
                                    redrawTimer = true;
                                    break;
                                case 26: {
                                    int x = SpriteCache.partRects[boardFrameId][0][0] + 1;
                                    int y = SpriteCache.frameOrigins[boardFrameId][5][1]
                                            + SpriteCache.partPositions[boardFrameId][23][1][1]
                                            + SpriteCache.frameImages[boardFrameId][5].getHeight() / 2
                                            - MenuRenderer.fontCellSizes[hudFontId][1] / 2;
                                    offscreenGraphics.drawImage(targetImage, x, y, Graphics.TOP | Graphics.LEFT);
                                    redrawTarget = true;
                                    break;
                                }
                                default:
                                    break;
                            }
                            // Outside a batch, each frame does one opcode or one step of a wait.
                            if (!scriptHasMore) {
                                stepDone = true;
                            }
                        }
                    }
                    // The frame is copied to the screen here and the text box drawn over it
                    // directly. Its text is left out while the box slides in or out.
                    screenGraphics.drawImage(offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    if (scriptWaiting && (scriptOp == 10 || scriptOp == 11)) {
                        drawTextList(tutorialPage, menuFontId, drawX, drawY, drawWidth, drawHeight, 4, 4, false,
                                screenGraphics);
                    } else {
                        drawTextList(tutorialPage, menuFontId, drawX, drawY, drawWidth, drawHeight, 4, 4, true,
                                screenGraphics);
                    }
                    return;
                }
                // Reached with subStep 2, when the script is over or fire was pressed. It clears
                // input and counters and closes into state 36.
                if (subStep != 2 && lastKeyCode == 0) {
                    return;
                }
                pressedAction = 0;
                lastKeyCode = 0;
                gameState = 19;
                nextState = 36;
                blinkPhase = 0;
                stepCounter = 0;
                subStep = 0;
                return;
            }
            case 45:
                // Credits
                if (lastKeyCode != KEY_NUM5 && pressedAction != FIRE) {
                    // Each text page is a pair of lines from bank 3 starting at menuPage. The
                    // first picture gets two pages and later ones three, counted by stepCounter,
                    // before the next story picture is loaded. Fire or 5 leaves at once.
                    String line1 = MenuRenderer.readStringEntry(3, menuPage);
                    String line2 = MenuRenderer.readStringEntry(3, menuPage + 1);
                    MenuRenderer.measureText(line1, false);
                    MenuRenderer.measureText(line2, false);
                    switch (subStep) {
                        case 0:
                            SoundManager.play(creditsMusicId);
                            menuIndex = 0;
                            menuPage = 0;
                            subStep += 2;
                            stepCounter = 2;
                            return;
                        // Next picture. The previous frame images of both sets are dropped and
                        // menuIndex wraps at the sequence count. Both the plain copy and the copy
                        // built after applyTint are prepared again.
                        case 1:
                            SpriteCache.frameImages[storySetId][menuIndex] = null;
                            SpriteCache.frameImages[storyAltSetId][menuIndex] = null;
                            System.gc();
                            menuIndex++;
                            if (menuIndex >= SpriteCache.seqLength[storySetId].length) {
                                menuIndex = 0;
                            }
                            SpriteCache.preloadSequence(storySetId, menuIndex);
                            SpriteCache.applyTint(storySheetId, 100, true);
                            SpriteCache.preloadSequence(storyAltSetId, menuIndex);
                            SpriteCache.setPalette(storySheetId, 0);
                            sprites[0].animId = (byte) storySetId;
                            sprites[0].setSequence(menuIndex, 0, 0);
                            restartSprites(sprites);
                            stateStartMs = System.currentTimeMillis();
                            subStep++;
                            stepCounter = 3;
                            return;
                        // The plain picture stays for one second, then the sprite switches to the
                        // alternate set.
                        case 2:
                            if (System.currentTimeMillis() - stateStartMs > 1000L) {
                                stateStartMs = System.currentTimeMillis();
                                subStep++;
                                sprites[0].animId = (byte) storyAltSetId;
                                blinkPhase = 0;
                            }
                            offscreenGraphics.setColor(0);
                            offscreenGraphics.fillRect(0, 0, screenWidth, screenHeight);
                            drawSprites(sprites, offscreenGraphics);
                            return;
                        // Two frames of white over the picture area.
                        case 3:
                            blinkPhase++;
                            if (blinkPhase < 3) {
                                offscreenGraphics.setColor(-1);
                                offscreenGraphics.fillRect(SpriteCache.frameOrigins[storySetId][0][0],
                                        SpriteCache.frameOrigins[storySetId][0][1],
                                        SpriteCache.frameImages[storySetId][0].getWidth(),
                                        SpriteCache.frameImages[storySetId][0].getHeight());
                                return;
                            }
                            subStep++;
                            blinkPhase = 0;
                            stateStartMs = System.currentTimeMillis();
                            return;
                        case 4:
                            if (System.currentTimeMillis() - stateStartMs > 1500L) {
                                stateStartMs = System.currentTimeMillis();
                                subStep++;
                                String first = MenuRenderer.readStringEntry(3, menuPage);
                                String second = MenuRenderer.readStringEntry(3, menuPage + 1);
                                drawX = -Math.max(MenuRenderer.measureText(first, false),
                                        MenuRenderer.measureText(second, false)) / 2;
                                int imageBottom = SpriteCache.frameOrigins[storySetId][0][1]
                                        + SpriteCache.frameImages[storySetId][0].getHeight();
                                drawY = imageBottom + (screenHeight - imageBottom) / 2
                                        - MenuRenderer.fontCellSizes[MenuRenderer.currentFont][1];
                            }
                            offscreenGraphics.setColor(0);
                            offscreenGraphics.fillRect(0, 0, screenWidth, screenHeight);
                            drawSprites(sprites, offscreenGraphics);
                            return;
                        // The lines slide 10 px a frame toward the centre until drawX reaches
                        // centerX. A 120 px line on a 240 px screen starts at -60 and takes (120 +
                        // 60) / 10 = 18 frames.
                        case 5:
                            offscreenGraphics.setColor(0);
                            offscreenGraphics.fillRect(0, 0, screenWidth, screenHeight);
                            drawSprites(sprites, offscreenGraphics);
                            MenuRenderer.drawText(line1, drawX, drawY, offscreenGraphics, 1, -1);
                            MenuRenderer.drawText(line2, screenWidth - drawX,
                                    drawY + MenuRenderer.lineHeights[MenuRenderer.currentFont], offscreenGraphics, 1,
                                    -1);
                            drawX += 10;
                            if (drawX >= centerX) {
                                subStep++;
                                stateStartMs = System.currentTimeMillis();
                                return;
                            }
                            break;
                        // Held 3 s, then menuPage moves to the next pair, stopping once it reaches
                        // 42. While pages remain for this picture subStep drops by 2 to 4 for new
                        // text; otherwise it drops by 5 to 1 for the next picture.
                        case 6:
                            offscreenGraphics.setColor(0);
                            offscreenGraphics.fillRect(0, 0, screenWidth, screenHeight);
                            drawSprites(sprites, offscreenGraphics);
                            MenuRenderer.drawText(line1, centerX, drawY, offscreenGraphics, 1, -1);
                            MenuRenderer.drawText(line2, centerX,
                                    drawY + MenuRenderer.lineHeights[MenuRenderer.currentFont], offscreenGraphics, 1,
                                    -1);
                            if (System.currentTimeMillis() - stateStartMs > 3000L) {
                                stateStartMs = System.currentTimeMillis();
                                menuPage += 2;
                                if (menuPage >= 42) {
                                    gameState = 46;
                                    return;
                                }
                                stepCounter--;
                                // Back to the next picture or to the next text page
                                subStep -= stepCounter <= 0 ? 5 : 2;
                            }
                            break;
                        default:
                            break;
                    }
                    return;
                }
                pressedAction = 0;
                lastKeyCode = 0;
                gameState = 46;
                return;
            // Credits cleanup, then the menu load through state 39.
            case 46:
                subStep = 0;
                menuIndex = 0;
                menuPage = 0;
                SoundManager.release(creditsMusicId);
                MenuRenderer.releaseStringTable(3);
                SpriteCache.clearFrameData(storySheetId);
                SpriteCache.releaseEntry(storySetId, false);
                SpriteCache.releaseEntry(storyAltSetId, false);
                clearSprites(sprites);
                gameState = 19;
                nextState = 39;
                return;
            // Pause menu. When it closes, the panels are repainted and the time spent in it is
            // added to pausedTimeMs, so the level timer leaves it out.
            case 47:
                MenuRenderer.handleInput();
                if (MenuRenderer.drawMenu(offscreenGraphics)) {
                    redrawAll();
                    pausedTimeMs += System.currentTimeMillis() - pauseStartMs;
                }
                return;
            // High-score banner for 3 s: a band a fifth of the screen high, centred, showing bank
            // 0 entry 11 followed by the score as four digits.
            case 49:
                offscreenGraphics.setColor(0xFF0000FF);
                offscreenGraphics.fillRect(0, centerY - screenHeight / 10, screenWidth, screenHeight / 5);
                offscreenGraphics.setColor(-1);
                offscreenGraphics.drawRect(0, centerY - screenHeight / 10, screenWidth - 1, screenHeight / 5);
                MenuRenderer.currentFont = menuFontId;
                MenuRenderer.drawText(MenuRenderer.readStringEntry(0, 11) + padNumber(highScore, 4), centerX,
                        centerY - MenuRenderer.lineHeights[MenuRenderer.currentFont] / 2, offscreenGraphics, 1, -1);
                if (System.currentTimeMillis() - stateStartMs > 3000L) {
                    nextState = 36;
                    gameState = 19;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Raises highScore when the current score beats it and records in newHighScore whether that
     * happened.
     */
    private static void updateHighScore() {
        if (currentScore > highScore) {
            highScore = currentScore;
            newHighScore = true;
        } else {
            newHighScore = false;
        }
    }

    /**
     * Fills a box of width by height centred on (x, y) and draws a white line across the whole
     * screen at its top edge. When drawText is set, it writes the lines of the page from the box's
     * top-left plus the padding, one font line apart.
     */
    private static void drawTextList(int page, int font, int x, int y, int width, int height, int padX, int padY,
            boolean drawText, Graphics graphics) {
        graphics.setColor(0xFF1144AA);
        graphics.fillRect(x - width / 2, y - height / 2, width, height);
        graphics.setColor(-1);
        graphics.drawLine(0, y - height / 2, screenWidth, y - height / 2);
        MenuRenderer.currentFont = font;
        if (drawText) {
            for (scratchX = 0; scratchX < tutorialPages[tutorialPage].length; scratchX++) {
                MenuRenderer.drawString(tutorialPages[page][scratchX], x - width / 2 + padX,
                        y - height / 2 + padY + scratchX * MenuRenderer.lineHeights[font], false, graphics);
            }
        }
    }

    /**
     * Inclusive range [lo, hi]. nextInt() >>> 1 clears the sign bit so the remainder is never
     * negative; randomRange(3, 4) returns 3 + n % 2.
     */
    private static int randomRange(int lo, int hi) {
        return (random.nextInt() >>> 1) % (hi + 1 - lo) + lo;
    }

    /**
     * Flags every part and repaints them at once, after menus, banners or layout changes have
     * covered the play screen.
     */
    private static void redrawAll() {
        redrawScore = true;
        redrawLives = true;
        redrawLevelName = true;
        redrawMines = true;
        redrawTarget = true;
        redrawTimer = true;
        redrawBoard = true;
        redrawHints = true;
        redrawGroupIcon = true;
        redrawHintBar = true;
        redrawMenu = true;
        redrawStatus = true;
        drawDirty();
        drawBoard();
        drawHints();
        drawHud();
        drawStats();
    }

    /**
     * Result badges are parts 14 to 19 of the frame set, one for each voice 0 to 5.
     */
    private static void drawBadge(int n) {
        SpriteCache.drawPart(boardFrameId, 14 + n, 0, 0, offscreenGraphics);
    }

    /**
     * Copies every cell value into history slot n, so later hits leave the snapshot unchanged.
     */
    private static void saveBoardState(int n) {
        for (int i = boardCells.length - 1; i >= 0; i--) {
            for (int j = 0; j < boardCells[i].length; j++) {
                boardHistory[n][i][j] = boardCells[i][j];
            }
        }
    }

    /**
     * Restores the snapshot taken before the last hit and gives the move back. Only cells that
     * differ are written and given appear code 50, so unchanged gems do not replay. State 13 calls
     * it only when nothing is animating. With no saved hit it does nothing.
     */
    private static void undoMove() {
        if (historyDepth > 0) {
            for (int i = boardCells.length - 1; i >= 0; i--) {
                for (int j = 0; j < boardCells[i].length; j++) {
                    if (boardHistory[historyDepth - 1][i][j] != boardCells[i][j]) {
                        boardCells[i][j] = boardHistory[historyDepth - 1][i][j];
                        cellAnim[i][j] = 50;
                    }
                }
            }
            historyDepth--;
            mineCount++;
            redrawMines = true;
        }
    }

    /**
     * True when every cell is empty; the sparkle uses it to stay away from an empty board.
     */
    private static boolean isBoardCleared() {
        for (int i = 0; i < boardCells.length; i++) {
            for (int j = 0; j < boardCells[i].length; j++) {
                if (boardCells[i][j] != -1) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * True when every cell, empty ones included, equals the target layout.
     */
    private static boolean isSolved() {
        for (int i = 0; i < boardCells.length; i++) {
            for (int j = 0; j < boardCells[i].length; j++) {
                if (boardCells[i][j] != solutionCells[i][j]) {
                    return false;
                }
            }
        }
        return true;
    }

    // Index of the level reached from the given one in the level pyramid
    private static int mapLevelIndex(int n) {
        // For rows below 5 the next level is at the same offset in the next row: level 4, offset 1
        // in row 2, gives 6 + 1 = 7, so the choice is 7 or 8. Row 5 has six levels over five, so
        // offset 0 maps to 21, offset 5 to 25, and offset 2 to 21 + 2 - 1 = 22.
        int result = 0;
        int group = levelGroup(n);
        int offset = n - triangularNumbers[group];
        if (group < 5) {
            result = triangularNumbers[group + 1] + offset;
        } else if (group == 5) {
            result = offset == 0 ? 21 : offset == 5 ? 25 : triangularNumbers[group + 1] + offset - 1;
        }
        return result;
    }

    /**
     * Maps a level to its pyramid row by counting levels row by row. Rows 0 to 5 hold row + 1
     * levels and row 6 holds 5, so levels 0, 1-2, 3-5, 6-9, 10-14, 15-20 and 21-25 give rows 0 to
     * 6. Indexes past 25 return 0.
     */
    private static int levelGroup(int n) {
        int count = 0;
        for (scratchX = 0; scratchX < 7; scratchX++) {
            if (scratchX < 6) {
                for (scratchY = 0; scratchY <= scratchX; scratchY++) {
                    if (n == count) {
                        return scratchX;
                    }
                    count++;
                }
            } else {
                for (scratchY = 0; scratchY <= scratchX - 2; scratchY++) {
                    if (n == count) {
                        return scratchX;
                    }
                    count++;
                }
            }
        }
        return 0;
    }

    /**
     * Starts a hit animation on one cell and ignores positions off the board. Strength 1 on a
     * value of at least 1 starts single-hit code 20, and strength 2 on a value of at least 2
     * starts double-hit code 30. A lower value gets break code 40 instead, so a value 1 hit with
     * strength 2 breaks. Other strengths do nothing.
     */
    private static void markCell(int col, int row, int strength) {
        if (col < 0 || col >= boardCols || row < 0 || row >= boardRows) {
            return;
        }
        switch (strength) {
            case 1: {
                if (boardCells[row][col] >= 1) {
                    cellAnim[row][col] = 20;
                    break;
                }
                cellAnim[row][col] = 40;
                break;
            }
            case 2: {
                if (boardCells[row][col] >= 2) {
                    cellAnim[row][col] = 30;
                    break;
                }
                cellAnim[row][col] = 40;
                break;
            }
        }
    }

    // Sparkle that appears now and then on an occupied column
    private static void animateMover() {
        if (!moverActive || isBoardCleared()) {
            // When idle, it waits moverDelayMs after the last sparkle and needs a still, non-empty
            // board. It then picks a column col of at least 1 whose bottom cell, or its left
            // neighbour's, is filled, counts how far up either stays filled, and chooses a row
            // from 1 to that height.
            if (System.currentTimeMillis() - moverTimerMs > moverDelayMs && !animating && !isBoardCleared()) {
                moverActive = true;
                int row = 0;
                int col = randomRange(1, boardCells[0].length - 1);
                while (boardCells[0][col] == -1 && boardCells[0][col - 1] == -1) {
                    col = randomRange(1, boardCells[0].length - 1);
                }
                for (; (boardCells[row][col] != -1 || boardCells[row][col - 1] != -1) && row < boardRows - 1; row++) {
                }
                int moverRow = randomRange(1, row);
                // x is the left edge of col, on the seam with col - 1. y is moverRow cells above
                // the board bottom.
                moverX = col * cellWidth + boardOriginX;
                moverY = boardOriginY - moverRow * cellHeight;
                moverFrame = 0;
                moverTick = 0;
            }
            return;
        }
        // An active sparkle shows frame 0 for two ticks, frame 1 for one and frame 2 for two, then
        // ends and schedules the next one 1 to 8 s later.
        if (moverTick >= 0 && moverTick < 2) {
            moverFrame = 0;
        }
        if (moverTick >= 2 && moverTick < 3) {
            moverFrame = 1;
        }
        if (moverTick >= 3 && moverTick < 5) {
            moverFrame = 2;
        }
        if (moverTick >= 5) {
            moverActive = false;
            moverTimerMs = System.currentTimeMillis();
            moverDelayMs = randomRange(1000, 8000);
        }
        SpriteCache.drawFrame(moverSetId, moverFrame, moverX - SpriteCache.frameImages[moverSetId][0].getWidth() / 2,
                moverY - SpriteCache.frameImages[moverSetId][0].getHeight() / 2, offscreenGraphics);
        moverTick++;
    }

    /**
     * Reads level n, entry n of /ld, loaded on its own from the index. Byte 0 is the target count;
     * then each layout has minutes, seconds, a moves byte, 80 target cells and 80 start cells, 163
     * bytes in all. An 816-byte entry holds (816 - 1) / 163 = 5 layouts. Bytes are signed, so -1
     * reads as an empty cell.
     */
    private static void loadLevel(int n) {
        System.out.println("loading: " + (char) ('A' + n) + ".bin");
        loadResourceFile("/ld", true);
        loadEntry(n);
        byte[] levelData = getEntry(n);
        int cells = boardCells[0].length * boardCells.length;
        submineCount = (levelData.length - 1) / (cells * 2 + 3);
        System.out.println("Number of Submines: " + submineCount);
        int slot = 0;
        int pos = 0;
        // With more than 8 layouts the stored target count is used as it is; otherwise it is
        // capped at 8.
        if (submineCount > 8) {
            pos++;
            targetCount = levelData[0];
        } else {
            targetCount = levelData[0] > 8 ? 8 : levelData[0];
            pos++;
        }
        levelTimes = new int[submineCount];
        levelMines = new byte[submineCount];
        levelBoardMap = new byte[submineCount][cells];
        levelSolutionMap = new byte[submineCount][cells];
        for (int i = 0; i < submineCount; i++) {
            // Bytes 1 and 30 give 60000 + 30000 = 90000 ms.
            levelTimes[slot] = levelData[pos] * 60000 + levelData[pos + 1] * 1000;
            pos += 2;
            levelMines[slot] = levelData[pos++];
            for (int j = 0; j < cells; j++) {
                levelSolutionMap[slot][j] = levelData[pos++];
            }
            for (int j = 0; j < cells; j++) {
                levelBoardMap[slot][j] = levelData[pos++];
            }
            slot++;
        }
        totalTimeLeftMs = 0L;
        unloadResources();
    }

    /**
     * Copies the given layout into boardCells and solutionCells, filling from the top row down and
     * left to right, so stored maps list rows as seen on screen. Animation codes are untouched, so
     * after clearBoard and clearHints the cells stay hidden until a reveal marks them. It also
     * sets the time limit, time left and moves, and empties the undo stack.
     */
    private static void setLevel(int level) {
        int pos = 0;
        for (int row = boardCells.length - 1; row >= 0; row--) {
            for (int col = 0; col < boardCells[row].length; col++) {
                boardCells[row][col] = levelBoardMap[level][pos];
                solutionCells[row][col] = levelSolutionMap[level][pos++];
            }
        }
        levelTimeMs = levelTimes[level];
        timeLeftMs = levelTimeMs;
        mineCount = levelMines[level];
        historyDepth = 0;
    }

    /**
     * Empties every cell and sets code 0; drawBoard then resets empty cells to code 1.
     */
    private static void clearBoard() {
        for (int i = 0; i < boardCells.length; i++) {
            for (int j = 0; j < boardCells[i].length; j++) {
                boardCells[i][j] = -1;
                cellAnim[i][j] = 0;
            }
        }
    }

    /**
     * Empties the target layout and hides every hint cell.
     */
    private static void clearHints() {
        for (int i = 0; i < solutionCells.length; i++) {
            for (int j = 0; j < solutionCells[i].length; j++) {
                solutionCells[i][j] = -1;
                hintAnim[i][j] = 0;
            }
        }
    }

    // Score, lives and level name panel
    private static void drawHud() {
        // On first use it cuts three strips of panel part 1 into small images, each one font cell
        // high at the height its field sits. It does this by drawing the part at a negative offset
        // into the image. A flagged field is redrawn by blitting its strip to erase the old value,
        // then drawing the new text right of its label: label width, plus the label's offset in
        // the panel, plus 2 px.
        MenuRenderer.currentFont = hudFontId;
        if (scoreImage == null) {
            scoreImage = Image.createImage(SpriteCache.partRects[boardFrameId][1][2] - 2,
                    MenuRenderer.fontCellSizes[hudFontId][1]);
            Graphics g = scoreImage.getGraphics();
            SpriteCache.drawPart(boardFrameId, 1, -SpriteCache.partRects[boardFrameId][1][0] - 1,
                    -(SpriteCache.frameOrigins[boardFrameId][0][1] + SpriteCache.partPositions[boardFrameId][22][0][1]
                            + SpriteCache.frameImages[boardFrameId][0].getHeight() / 2
                            - MenuRenderer.fontCellSizes[hudFontId][1] / 2),
                    g);
        }
        if (livesImage == null) {
            livesImage = Image.createImage(SpriteCache.partRects[boardFrameId][1][2] - 2,
                    MenuRenderer.fontCellSizes[hudFontId][1]);
            Graphics g = livesImage.getGraphics();
            SpriteCache.drawPart(boardFrameId, 1, -SpriteCache.partRects[boardFrameId][1][0] - 1,
                    -(SpriteCache.frameOrigins[boardFrameId][1][1] + SpriteCache.partPositions[boardFrameId][22][1][1]
                            + SpriteCache.frameImages[boardFrameId][1].getHeight() / 2
                            - MenuRenderer.fontCellSizes[hudFontId][1] / 2),
                    g);
        }
        if (levelImage == null) {
            levelImage = Image.createImage(SpriteCache.partRects[boardFrameId][1][2] - 2,
                    MenuRenderer.fontCellSizes[textFontId][1]);
            Graphics g = levelImage.getGraphics();
            SpriteCache.drawPart(boardFrameId, 1, -SpriteCache.partRects[boardFrameId][1][0] - 1,
                    -(SpriteCache.frameOrigins[boardFrameId][3][1] + SpriteCache.partPositions[boardFrameId][22][2][1]
                            + SpriteCache.frameImages[boardFrameId][3].getHeight() / 2
                            - MenuRenderer.fontCellSizes[textFontId][1] / 2),
                    g);
        }
        if (redrawLives) {
            int x = SpriteCache.partRects[boardFrameId][1][0] + 1;
            int y = SpriteCache.frameOrigins[boardFrameId][1][1] + SpriteCache.partPositions[boardFrameId][22][1][1]
                    + SpriteCache.frameImages[boardFrameId][1].getHeight() / 2
                    - MenuRenderer.fontCellSizes[hudFontId][1] / 2;
            offscreenGraphics.drawImage(livesImage, x, y, Graphics.TOP | Graphics.LEFT);
            int textX = x + (SpriteCache.frameImages[boardFrameId][1].getWidth()
                    + (SpriteCache.frameOrigins[boardFrameId][1][0] + SpriteCache.partPositions[boardFrameId][22][1][0]
                            - SpriteCache.partRects[boardFrameId][1][0])
                    + 2);
            MenuRenderer.drawString(Integer.toString(lives), textX, y, false, offscreenGraphics);
            redrawLives = false;
        }
        if (redrawScore) {
            int x = SpriteCache.partRects[boardFrameId][1][0] + 1;
            int y = SpriteCache.frameOrigins[boardFrameId][0][1] + SpriteCache.partPositions[boardFrameId][22][0][1]
                    + SpriteCache.frameImages[boardFrameId][0].getHeight() / 2
                    - MenuRenderer.fontCellSizes[hudFontId][1] / 2;
            offscreenGraphics.drawImage(scoreImage, x, y, Graphics.TOP | Graphics.LEFT);
            int textX = x + (SpriteCache.frameImages[boardFrameId][0].getWidth()
                    + (SpriteCache.frameOrigins[boardFrameId][0][0] + SpriteCache.partPositions[boardFrameId][22][0][0]
                            - SpriteCache.partRects[boardFrameId][1][0])
                    + 2);
            MenuRenderer.drawString(padNumber(currentScore, 4), textX, y, false, offscreenGraphics);
            redrawScore = false;
        }
        if (redrawLevelName) {
            int x = SpriteCache.partRects[boardFrameId][1][0] + 1;
            int y = SpriteCache.frameOrigins[boardFrameId][3][1] + SpriteCache.partPositions[boardFrameId][22][2][1]
                    + SpriteCache.frameImages[boardFrameId][3].getHeight() / 2
                    - MenuRenderer.fontCellSizes[textFontId][1] / 2;
            offscreenGraphics.drawImage(levelImage, x, y, Graphics.TOP | Graphics.LEFT);
            int textX = x + (SpriteCache.frameImages[boardFrameId][3].getWidth()
                    + (SpriteCache.frameOrigins[boardFrameId][3][0] + SpriteCache.partPositions[boardFrameId][22][2][0]
                            - SpriteCache.partRects[boardFrameId][1][0])
                    + 2);
            MenuRenderer.currentFont = textFontId;
            // A letter for the level and the layout number from 1 in two digits: levelIndex 2 with
            // submineChoice 0 gives C01.
            MenuRenderer.drawString((char) ('A' + levelIndex) + padNumber(submineChoice + 1, 2), textX, y, false,
                    offscreenGraphics);
            redrawLevelName = false;
        }
    }

    // Moves left, submines left and timer panel
    private static void drawStats() {
        // Same strip method as drawHud, over panel part 0, for the moves, targets and timer
        // fields.
        MenuRenderer.currentFont = hudFontId;
        if (mineImage == null) {
            mineImage = Image.createImage(SpriteCache.partRects[boardFrameId][0][2] - 2,
                    MenuRenderer.fontCellSizes[hudFontId][1]);
            Graphics g = mineImage.getGraphics();
            SpriteCache.drawPart(boardFrameId, 0, -SpriteCache.partRects[boardFrameId][0][0] - 1,
                    -(SpriteCache.frameOrigins[boardFrameId][4][1] + SpriteCache.partPositions[boardFrameId][23][0][1]
                            + SpriteCache.frameImages[boardFrameId][4].getHeight() / 2
                            - MenuRenderer.fontCellSizes[hudFontId][1] / 2),
                    g);
        }
        if (targetImage == null) {
            targetImage = Image.createImage(SpriteCache.partRects[boardFrameId][0][2] - 2,
                    MenuRenderer.fontCellSizes[hudFontId][1]);
            Graphics g = targetImage.getGraphics();
            SpriteCache.drawPart(boardFrameId, 0, -SpriteCache.partRects[boardFrameId][0][0] - 1,
                    -(SpriteCache.frameOrigins[boardFrameId][5][1] + SpriteCache.partPositions[boardFrameId][23][1][1]
                            + SpriteCache.frameImages[boardFrameId][5].getHeight() / 2
                            - MenuRenderer.fontCellSizes[hudFontId][1] / 2),
                    g);
        }
        if (timerImage == null) {
            timerImage = Image.createImage(SpriteCache.partRects[boardFrameId][0][2] - 2,
                    MenuRenderer.fontCellSizes[hudFontId][1]);
            Graphics g = timerImage.getGraphics();
            SpriteCache.drawPart(boardFrameId, 0, -SpriteCache.partRects[boardFrameId][0][0] - 1,
                    -(SpriteCache.frameOrigins[boardFrameId][6][1] + SpriteCache.partPositions[boardFrameId][23][2][1]
                            + SpriteCache.frameImages[boardFrameId][6].getHeight() / 2
                            - MenuRenderer.fontCellSizes[hudFontId][1] / 2),
                    g);
        }
        if (redrawMines) {
            int x = SpriteCache.partRects[boardFrameId][0][0] + 1;
            int y = SpriteCache.frameOrigins[boardFrameId][4][1] + SpriteCache.partPositions[boardFrameId][23][0][1]
                    + SpriteCache.frameImages[boardFrameId][4].getHeight() / 2
                    - MenuRenderer.fontCellSizes[hudFontId][1] / 2;
            offscreenGraphics.drawImage(mineImage, x, y, Graphics.TOP | Graphics.LEFT);
            int textX = x + (SpriteCache.frameImages[boardFrameId][4].getWidth()
                    + (SpriteCache.frameOrigins[boardFrameId][4][0] + SpriteCache.partPositions[boardFrameId][23][0][0]
                            - SpriteCache.partRects[boardFrameId][0][0])
                    + 2);
            MenuRenderer.drawString(Integer.toString(mineCount), textX, y, false, offscreenGraphics);
            redrawMines = false;
        }
        if (redrawTarget) {
            int x = SpriteCache.partRects[boardFrameId][0][0] + 1;
            int y = SpriteCache.frameOrigins[boardFrameId][5][1] + SpriteCache.partPositions[boardFrameId][23][1][1]
                    + SpriteCache.frameImages[boardFrameId][5].getHeight() / 2
                    - MenuRenderer.fontCellSizes[hudFontId][1] / 2;
            offscreenGraphics.drawImage(targetImage, x, y, Graphics.TOP | Graphics.LEFT);
            int textX = x + (SpriteCache.frameImages[boardFrameId][5].getWidth()
                    + (SpriteCache.frameOrigins[boardFrameId][5][0] + SpriteCache.partPositions[boardFrameId][23][1][0]
                            - SpriteCache.partRects[boardFrameId][0][0])
                    + 2);
            MenuRenderer.drawString(Integer.toString(targetCount), textX, y, false, offscreenGraphics);
            redrawTarget = false;
        }
        if (redrawTimer) {
            int x = SpriteCache.partRects[boardFrameId][0][0] + 1;
            int y = SpriteCache.frameOrigins[boardFrameId][6][1] + SpriteCache.partPositions[boardFrameId][23][2][1]
                    + SpriteCache.frameImages[boardFrameId][6].getHeight() / 2
                    - MenuRenderer.fontCellSizes[hudFontId][1] / 2;
            offscreenGraphics.drawImage(timerImage, x, y, Graphics.TOP | Graphics.LEFT);
            int textX = x + (SpriteCache.frameImages[boardFrameId][6].getWidth()
                    + (SpriteCache.frameOrigins[boardFrameId][6][0] + SpriteCache.partPositions[boardFrameId][23][2][0]
                            - SpriteCache.partRects[boardFrameId][0][0])
                    + 2);
            // Negative time shows as 0:00. 65400 ms gives 65400 / 60000 = 1 minute and 5400 / 1000
            // = 5 seconds, shown as 1:05.
            long shownMs = Math.max(0L, timeLeftMs);
            int minutes = (int) (shownMs / 60000L);
            int seconds = (int) (shownMs % 60000L) / 1000;
            MenuRenderer.drawString(Integer.toString(minutes) + ":" + padNumber(seconds, 2), textX, y, false,
                    offscreenGraphics);
            redrawTimer = false;
        }
    }

    /**
     * Writes the last digits decimal digits of value with leading zeros into the shared buffer: 42
     * with 4 digits gives 0042, and 12345 gives 2345. Values are taken as non-negative.
     */
    private static String padNumber(int value, int digits) {
        padBuffer.setLength(digits);
        for (int i = 0; i < digits; i++) {
            int digit = value % 10;
            padBuffer.setCharAt(digits - 1 - i, (char) ('0' + digit));
            value /= 10;
        }
        return padBuffer.toString();
    }

    /**
     * Repaints only the parts whose flag is set and clears each flag. After something covers a
     * part, callers set its flag or call redrawAll to get it back.
     */
    private static void drawDirty() {
        if (redrawBoard) {
            SpriteCache.drawPart(boardFrameId, 9, 0, 0, offscreenGraphics);
            redrawBoard = false;
        }
        if (redrawStatus) {
            redrawStatus = false;
        }
        if (redrawMenu) {
            redrawMenu = false;
        }
        if (redrawHints) {
            drawHints();
            redrawHints = false;
        }
        // The icon uses levelGroup % 6, so group 6 shows icon 0.
        if (redrawGroupIcon) {
            offscreenGraphics.setColor(0);
            offscreenGraphics.drawRect(SpriteCache.partRects[boardFrameId][2][0],
                    SpriteCache.partRects[boardFrameId][2][1], SpriteCache.partRects[boardFrameId][2][2],
                    SpriteCache.partRects[boardFrameId][2][3]);
            SpriteCache.drawFrame(groupIconSetId, levelGroup(levelIndex) % 6,
                    SpriteCache.partRects[boardFrameId][2][0] + 1, SpriteCache.partRects[boardFrameId][2][1] + 1,
                    offscreenGraphics);
            redrawGroupIcon = false;
        }
        // Gem column beside the hint panel: five icons, values 4 down to 1 and then 0, hintBarStep
        // apart and centred in the bar. Tutorial opcode 16 outlines the same slots.
        if (redrawHintBar) {
            short barX = SpriteCache.partRects[boardFrameId][3][0];
            offscreenGraphics.setColor(0xFF664422);
            offscreenGraphics.setColor(0xFF442200);
            SpriteCache.drawPart(boardFrameId, 11, 0, 0, offscreenGraphics);
            int barTop = SpriteCache.partPositions[boardFrameId][3][0][1] + SpriteCache.frameOrigins[boardFrameId][8][1]
                    + SpriteCache.frameImages[boardFrameId][8].getHeight();
            int barBottom = SpriteCache.partPositions[boardFrameId][3][1][1]
                    + SpriteCache.frameOrigins[boardFrameId][8][1];
            hintBarStep = SpriteCache.partPositions[boardFrameId][3][1][1]
                    - SpriteCache.partPositions[boardFrameId][3][0][1];
            int rowY = barTop + (barBottom - barTop) / 2 - (cellHeight + 1) / 2 - hintBarStep;
            for (int i = 0; i < 4; i++) {
                drawGem(5 - i - 1, 0, barX + (SpriteCache.partRects[boardFrameId][3][2] + 1) / 2
                        - SpriteCache.frameImages[cellSetId][0].getWidth() / 2, rowY);
                rowY += hintBarStep;
            }
            drawGem(0, 0, barX + (SpriteCache.partRects[boardFrameId][3][2] + 1) / 2
                    - SpriteCache.frameImages[cellSetId][0].getWidth() / 2, rowY);
            redrawHintBar = false;
        }
    }

    /**
     * Top-left corner of the cursor cell; row 0 sits one cellHeight above boardOriginY.
     */
    private static void drawCursor() {
        int x = cursorCol * cellWidth + boardOriginX;
        int y = boardOriginY - cellHeight - cursorRow * cellHeight;
        SpriteCache.drawSequenceFrame(boardFrameId, 0, 0, x, y, offscreenGraphics);
    }

    // Frames 10+ and 20+ draw the gem one or two types lower
    private static void drawGem(int gem, int frame, int x, int y) {
        // Frames 0 to 2 exist for all five values, five to a frame row, while frames 3 and 4 exist
        // for two values. Value 1 at frame 2 is 4 - 1 + 10 = 13, and value 0 at frame 4 is 1 - 0 +
        // 15 + 2 = 18. Frames of 5 and above are not drawn.
        if (frame >= 20) {
            frame -= 20;
            gem -= 2;
        } else if (frame >= 10) {
            frame -= 10;
            gem--;
        }
        int index;
        if (frame < 3) {
            index = 4 - gem + frame * 5;
        } else {
            if (frame >= 5) {
                return;
            }
            index = 1 - gem + 15 + (frame - 3) * 2;
        }
        SpriteCache.drawFrame(cellSetId, index, x, y, offscreenGraphics);
    }

    // Draws the board and advances the per-cell animations
    private static void drawBoard() {
        // Walks rows bottom to top, with y shrinking by cellHeight per row, and sets animating
        // whenever a cell still has frames left. Each code range steps one frame per call through
        // its spriteFrames list, then applies its effect on the last frame.
        animating = false;
        SpriteCache.drawPart(boardFrameId, 4, 0, 0, offscreenGraphics);
        int y = boardOriginY;
        for (int row = 0; row < boardCells.length; row++) {
            int x = boardOriginX;
            for (int col = 0; col < boardCells[row].length; col++) {
                byte cell = boardCells[row][col];
                byte anim = cellAnim[row][col];
                if (cell != -1 && cell < 5) {
                    // Code 1 is a still gem.
                    if (anim == 1) {
                        drawGem(cell, 0, x, y - cellHeight);
                    } else if (anim >= 30 && anim < 40) {
                        drawGem(cell, spriteFrames[cell][2][anim - 30], x, y - cellHeight);
                        if (anim - 30 < spriteFrames[cell][2].length - 1) {
                            animating = true;
                            cellAnim[row][col]++;
                        } else {
                            boardCells[row][col] -= 2;
                            cellAnim[row][col] = 1;
                        }
                    } else if (anim >= 20 && anim < 30) {
                        drawGem(cell, spriteFrames[cell][1][anim - 20], x, y - cellHeight);
                        if (anim - 20 < spriteFrames[cell][1].length - 1) {
                            animating = true;
                            cellAnim[row][col]++;
                        } else {
                            boardCells[row][col]--;
                            cellAnim[row][col] = 1;
                        }
                    } else if (anim >= 40 && anim < 50) {
                        drawGem(cell, spriteFrames[cell][2][anim - 40], x, y - cellHeight);
                        if (anim - 40 < spriteFrames[cell][2].length - 1) {
                            animating = true;
                            cellAnim[row][col]++;
                        } else if (row < boardRows - 1 && boardCells[row + 1][col] != -1) {
                            if (cellAnim[row + 1][col] == 1) {
                                cellAnim[row + 1][col] = 60;
                                fallOffset[row + 1][col] = 0;
                            }
                        } else {
                            boardCells[row][col] = -1;
                            cellAnim[row][col] = 1;
                        }
                    } else if (anim >= 50 && anim < 55) {
                        drawGem(cell, spriteFrames[cell][0][anim - 50], x, y - cellHeight);
                        if (anim - 50 < spriteFrames[cell][0].length - 1) {
                            animating = true;
                            cellAnim[row][col]++;
                        } else {
                            cellAnim[row][col] = 1;
                        }
                    } else if (anim >= 55 && anim < 60) {
                        drawGem(cell, spriteFrames[cell][0][spriteFrames[cell][0].length - 1 - (anim - 55)], x,
                                y - cellHeight);
                        if (anim - 55 < spriteFrames[cell][0].length - 1) {
                            animating = true;
                            cellAnim[row][col]++;
                        } else {
                            cellAnim[row][col] = 0;
                            boardCells[row][col] = -1;
                        }
                    } else if (anim >= 60 && anim < 70) {
                        // Falling gem
                        fallOffset[row][col] += fallSpeed;
                        // Once the offset covers a whole cell the gem moves down one row. If it is
                        // not at row 0 yet and the cell two rows below is empty, it keeps falling
                        // with the leftover offset. Otherwise it lands, and the first filled cell
                        // among the three above its old row starts falling, so a stack comes down
                        // one gem at a time.
                        if (fallOffset[row][col] >= cellHeight) {
                            if (row != 1 && boardCells[row - 2][col] == -1) {
                                animating = true;
                                drawGem(cell, 0, x, y - cellHeight + fallOffset[row][col]);
                                fallOffset[row][col] = fallOffset[row][col] % cellHeight;
                                boardCells[row - 1][col] = boardCells[row][col];
                                boardCells[row][col] = -1;
                                cellAnim[row - 1][col] = 60;
                                cellAnim[row][col] = 1;
                            } else {
                                drawGem(cell, 0, x, y);
                                fallOffset[row][col] = 0;
                                boardCells[row - 1][col] = boardCells[row][col];
                                boardCells[row][col] = -1;
                                cellAnim[row - 1][col] = 1;
                                cellAnim[row][col] = 1;
                                if (row < boardRows - 1 && boardCells[row + 1][col] != -1) {
                                    cellAnim[row + 1][col] = 60;
                                } else if (row < boardRows - 2 && boardCells[row + 2][col] != -1) {
                                    cellAnim[row + 2][col] = 60;
                                } else if (row < boardRows - 3 && boardCells[row + 3][col] != -1) {
                                    cellAnim[row + 3][col] = 60;
                                }
                            }
                        } else {
                            animating = true;
                            drawGem(cell, 0, x, y - cellHeight + fallOffset[row][col]);
                        }
                    }
                } else {
                    cellAnim[row][col] = 1;
                }
                x += cellWidth;
            }
            y -= cellHeight;
        }
    }

    /**
     * Hint frames are stored in reverse: value c uses frame 5 - c, so value 5 (frame 0) is the
     * overlay drawHints lays over a flashing cell.
     */
    private static void drawHintCell(int cell, int x, int y) {
        SpriteCache.drawFrame(hintSetId, 5 - cell, x, y, offscreenGraphics);
    }

    /**
     * Same bottom-up layout as drawBoard, over the hint panel (part 5). Code 1 draws the target
     * value. Codes 10-19 draw it under the overlay and then make it still, and 20-29 do the same
     * and then clear the target cell. Code 0 draws nothing.
     */
    private static void drawHints() {
        SpriteCache.drawPart(boardFrameId, 5, 0, 0, offscreenGraphics);
        int y = hintOriginY;
        for (int row = 0; row < solutionCells.length; row++) {
            int x = hintOriginX;
            for (int col = 0; col < solutionCells[row].length; col++) {
                int cell = solutionCells[row][col];
                byte anim = hintAnim[row][col];
                if (cell != -1 && cell < 5) {
                    if (anim == 1) {
                        drawHintCell(solutionCells[row][col], x, y - hintCellHeight);
                    } else if (anim >= 10 && anim < 20) {
                        drawHintCell(solutionCells[row][col], x, y - hintCellHeight);
                        drawHintCell(5, x, y - hintCellHeight);
                        if (anim - 10 < 0) {
                            hintAnim[row][col]++;
                        } else {
                            hintAnim[row][col] = 1;
                        }
                    } else if (anim >= 20 && anim < 30) {
                        drawHintCell(solutionCells[row][col], x, y - hintCellHeight);
                        drawHintCell(5, x, y - hintCellHeight);
                        if (anim - 10 < 0) {
                            hintAnim[row][col]++;
                        } else {
                            solutionCells[row][col] = -1;
                            hintAnim[row][col] = 1;
                        }
                    }
                } else {
                    hintAnim[row][col] = 1;
                }
                x += hintCellWidth;
            }
            y -= hintCellHeight;
        }
    }

    private static void drawProgressBar(Graphics graphics, int y, int width) {
        // A frame width + 4 px wide around a 4 px bar centred on centerX at height y. width *
        // percent * 1000 / 100000 columns are filled, every other one drawn, in red with green
        // rising from 0 toward 128: width 120 at 50 percent fills 60 columns. drawX, drawY,
        // drawWidth and drawHeight are left holding the bar's values.
        int filled = width * progressPercent * 1000 / 100000;
        graphics.setColor(-1);
        drawWidth = width + 4;
        drawHeight = 8;
        drawX = centerX - width / 2 - 2;
        drawY = y - drawHeight / 2 - 2;
        graphics.setColor(-1);
        graphics.drawRoundRect(drawX, drawY, drawWidth, drawHeight, 2, 2);
        drawWidth = filled;
        drawHeight = 4;
        drawX = centerX - width / 2;
        drawY = y - drawHeight / 2 - 2;
        for (int i = 0; i <= filled; i++) {
            if (i % 2 == 0) {
                graphics.setColor(255, i * 128 / width, 0);
                graphics.drawLine(drawX + i, drawY, drawX + i, drawY + drawHeight);
            }
        }
    }

    /**
     * Drops the scratch arrays after setupMenu has taken them; buildMenu makes new ones for the
     * next menu.
     */
    private static void releaseMenuData() {
        menuTitle = null;
        menuItems = null;
        menuItemKinds = null;
        menuOptions = null;
        menuOptionValues = null;
        menuItemCommands = null;
    }

    /**
     * Turns recipe n into the scratch arrays. A recipe is a string bank, a title entry (-1 for
     * none), an item count and then the items. A plain value is a label entry. With 0x10000 the
     * item is a command, followed by its command byte. With 0x20000 it is an option list: label,
     * option count, that many option entries (0x40000 giving a null option), then the command
     * byte. An item 0x10005, for example, reads label entry 5 and takes the next value as its
     * command.
     */
    private static void buildMenu(int n) {
        menuItems = new String[menuRecipes[n][2]];
        menuItemKinds = new byte[menuRecipes[n][2]];
        menuOptions = new String[menuRecipes[n][2]][];
        menuOptionValues = new byte[menuRecipes[n][2]];
        menuItemCommands = new byte[menuRecipes[n][2]];
        menuTitle = null;
        int pos = 3;
        if (menuRecipes[n][1] >= 0) {
            menuTitle = MenuRenderer.readStringEntry(menuRecipes[n][0], menuRecipes[n][1]);
        }
        for (int i = 0; i < menuRecipes[n][2]; i++) {
            int entry = menuRecipes[n][pos];
            if ((entry & 0x20000) != 0) {
                menuItems[i] = MenuRenderer.readStringEntry(menuRecipes[n][0], entry & ~0x20000);
                menuItemKinds[i] = 2;
                pos++;
                menuOptions[i] = new String[menuRecipes[n][pos]];
                menuOptionValues[i] = 0;
                pos++;
                for (int j = 0; j < menuOptions[i].length; j++) {
                    if ((menuRecipes[n][pos + j] & 0x40000) != 0) {
                        menuOptions[i][j] = null;
                    } else {
                        menuOptions[i][j] = MenuRenderer.readStringEntry(menuRecipes[n][0], menuRecipes[n][pos + j]);
                    }
                }
                pos += menuOptions[i].length;
                menuItemCommands[i] = (byte) menuRecipes[n][pos];
            } else if ((entry & 0x10000) != 0) {
                menuItems[i] = MenuRenderer.readStringEntry(menuRecipes[n][0], entry & ~0x10000);
                menuItemKinds[i] = 1;
                pos++;
                menuItemCommands[i] = (byte) menuRecipes[n][pos];
            } else {
                menuItems[i] = MenuRenderer.readStringEntry(menuRecipes[n][0], entry);
            }
            pos++;
        }
    }

    /**
     * Rewrites the save from scratch. The store is deleted first, so record 1 does not exist,
     * setRecord fails, and addRecord creates it as the store's first record. The record is 62
     * bytes: level, lives, high score, score and targets as ints, usedCount as a short, then all
     * 20 usedSubmines shorts. IO or record store errors return false, and an opened store is
     * closed in the finally block.
     */
    private static boolean saveRecord() {
        RecordStore recordStore = null;
        try {
            try {
                RecordStore.deleteRecordStore("GemZ");
            } catch (RecordStoreNotFoundException recordStoreNotFoundException) {
            }
            recordStore = RecordStore.openRecordStore("GemZ", true);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeInt(levelIndex);
            dataOutputStream.writeInt(lives);
            dataOutputStream.writeInt(highScore);
            dataOutputStream.writeInt(currentScore);
            dataOutputStream.writeInt(targetCount);
            dataOutputStream.writeShort(usedCount);
            for (scratchX = 0; scratchX < usedSubmines.length; scratchX++) {
                dataOutputStream.writeShort(usedSubmines[scratchX]);
            }
            dataOutputStream.flush();
            byte[] record = byteArrayOutputStream.toByteArray();
            try {
                recordStore.setRecord(1, record, 0, record.length);
            } catch (InvalidRecordIDException invalidRecordIDException) {
                recordStore.addRecord(record, 0, record.length);
            }
            dataOutputStream.close();
            byteArrayOutputStream.close();
            return true;
        } catch (IOException ioException) {
            return false;
        } catch (RecordStoreException recordStoreException) {
            return false;
        } finally {
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch (RecordStoreNotOpenException recordStoreNotOpenException) {
            } catch (RecordStoreException recordStoreException) {
            }
        }
    }

    /**
     * Reads the same layout back into the fields. Opening creates an empty store when none exists,
     * and getRecord(1) on it throws a RecordStoreException. That error, or a record too short to
     * read, resets progress and returns false.
     */
    private static boolean loadRecord() {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("GemZ", true);
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(recordStore.getRecord(1));
            DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            levelIndex = dataInputStream.readInt();
            lives = dataInputStream.readInt();
            highScore = dataInputStream.readInt();
            currentScore = dataInputStream.readInt();
            targetCount = dataInputStream.readInt();
            usedCount = dataInputStream.readShort();
            for (scratchX = 0; scratchX < usedSubmines.length; scratchX++) {
                usedSubmines[scratchX] = dataInputStream.readShort();
            }
            dataInputStream.close();
            byteArrayInputStream.close();
            return true;
        } catch (IOException ioException) {
            resetProgress();
            return false;
        } catch (RecordStoreException recordStoreException) {
            resetProgress();
            return false;
        } finally {
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch (RecordStoreNotOpenException recordStoreNotOpenException) {
            } catch (RecordStoreException recordStoreException) {
            }
        }
    }

    /**
     * Removes the whole store, ignoring a missing one, and clears saveExists so the continue
     * option is hidden the next time the main menu is built.
     */
    private static void deleteRecord() {
        try {
            RecordStore.deleteRecordStore("GemZ");
        } catch (RecordStoreNotFoundException recordStoreNotFoundException) {
        } catch (RecordStoreException recordStoreException) {
        }
        saveExists = false;
    }

    /**
     * New-game values: first level, 3 lives, score 0, no layouts used. highScore and targetCount
     * are left as they are.
     */
    private static void resetProgress() {
        levelIndex = 0;
        lives = 3;
        currentScore = 0;
        usedCount = 0;
    }

    /**
     * repaint followed by serviceRepaints makes the pending paint run before returning, so loading
     * code on the game thread can show each progress step while it works.
     */
    private void flushFrame() {
        repaint();
        serviceRepaints();
    }

    /**
     * Puts the sprite in the first empty slot and returns that index, or -1 when every slot is
     * taken.
     */
    private static int addSprite(Sprite[] spriteList, Sprite sprite) {
        int i = 0;
        while (spriteList[i] != null) {
            i++;
            if (i >= spriteList.length) {
                return -1;
            }
        }
        spriteList[i] = sprite;
        return i;
    }

    /**
     * Empties every slot, then asks for garbage collection.
     */
    private static void clearSprites(Sprite[] spriteList) {
        for (int i = 0; i < spriteList.length; i++) {
            spriteList[i] = null;
        }
        System.gc();
    }

    /**
     * Empties the slot holding this exact object, compared by identity, and returns its index, or
     * -1 when it is absent.
     */
    private static int removeSprite(Sprite[] spriteList, Sprite sprite) {
        int i = 0;
        while (spriteList[i] != sprite) {
            i++;
            if (i >= spriteList.length) {
                return -1;
            }
        }
        spriteList[i] = null;
        return i;
    }

    // Draws sprites ordered by layer
    private static void drawSprites(Sprite[] spriteList, Graphics graphics) {
        // Layers run from -4 to 4, lowest first and by slot within a layer. Sprites on any other
        // layer are not drawn.
        for (int layer = -4; layer <= 4; layer++) {
            for (int i = 0; i < spriteList.length; i++) {
                if (spriteList[i] != null && spriteList[i].layer == layer) {
                    spriteList[i].paint(graphics);
                }
            }
        }
    }

    /**
     * Advances every sprite and reports whether all of them have finished; an array with no
     * sprites counts as finished.
     */
    private static boolean updateSprites(Sprite[] spriteList) {
        boolean allFinished = true;
        for (int i = 0; i < spriteList.length; i++) {
            if (spriteList[i] != null) {
                spriteList[i].update();
                if (!spriteList[i].finished) {
                    allFinished = false;
                }
            }
        }
        return allFinished;
    }

    /**
     * Resets each sprite's timer so its animation starts again from now.
     */
    private static void restartSprites(Sprite[] spriteList) {
        for (int i = 0; i < spriteList.length; i++) {
            if (spriteList[i] != null) {
                spriteList[i].resetTimer();
            }
        }
    }

    /**
     * Calls finish on each sprite before a menu is built over them.
     */
    private static void finishSprites(Sprite[] spriteList) {
        for (int i = 0; i < spriteList.length; i++) {
            if (spriteList[i] != null) {
                spriteList[i].finish();
            }
        }
    }

    // Packed resource file: entry count, entry offsets, then entry data
    private static boolean loadResourceFile(String path, boolean indexOnly) {
        // Count is 2 bytes and each offset 4 bytes, little-endian. Entry i runs from offset i to
        // offset i + 1, so the last offset only marks the end and entries 0 to count - 2 are
        // usable. A full load reads entries back to back from the end of the table, while
        // indexOnly keeps just the table for loadEntry. Any exception, including a missing file,
        // returns false.
        unloadResources();
        resourcePath = path;
        try {
            InputStream inputStream = path.getClass().getResourceAsStream(path);
            resourceCount = inputStream.read() & 0xFF;
            resourceCount += (inputStream.read() & 0xFF) << 8;
            resourceOffsets = new int[resourceCount];
            for (int i = 0; i < resourceCount; i++) {
                resourceOffsets[i] = inputStream.read() & 0xFF;
                resourceOffsets[i] += (inputStream.read() & 0xFF) << 8;
                resourceOffsets[i] += (inputStream.read() & 0xFF) << 16;
                resourceOffsets[i] += (inputStream.read() & 0xFF) << 24;
            }
            resourceData = new byte[resourceCount][];
            if (!indexOnly) {
                for (int i = 0; i < resourceCount - 1; i++) {
                    // Zero-size entries are left null.
                    int size = resourceOffsets[i + 1] - resourceOffsets[i];
                    if (size > 0) {
                        resourceData[i] = new byte[size];
                        int total = 0;
                        int read;
                        do {
                            read = inputStream.read(resourceData[i], total, resourceData[i].length - total);
                            total += read;
                        } while (read != -1 && total < resourceData[i].length);
                    }
                }
            }
            inputStream.close();
            System.gc();
            return true;
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * Drops the open file's table and every loaded entry. The ids built from them are kept by the
     * managers.
     */
    private static void unloadResources() {
        resourcePath = null;
        resourceOffsets = null;
        resourceData = null;
        resourceCount = 0;
        System.gc();
    }

    /**
     * Drops one entry once its sheet or table has been built; out-of-range indexes are ignored.
     */
    private static void freeEntry(int index) {
        if (index >= 0 && index < resourceCount - 1 && resourceData != null) {
            resourceData[index] = null;
        }
    }

    /**
     * Reads one entry of an index-only file by reopening it and skipping the 2 + 4 * count header
     * bytes plus the entry's offset. With 15 offsets and offset 100 the entry starts at byte 162.
     * Entries already loaded or out of range are skipped, and errors leave the entry null.
     */
    private static void loadEntry(int index) {
        if (index >= 0 && index < resourceCount - 1 && resourceData != null && resourceData[index] == null) {
            try {
                InputStream inputStream = resourcePath.getClass().getResourceAsStream(resourcePath);
                int total = 0;
                inputStream.skip(resourceOffsets[index] + 4 * resourceCount + 2);
                int size = resourceOffsets[index + 1] - resourceOffsets[index];
                if (size > 0) {
                    resourceData[index] = new byte[size];
                    int read;
                    do {
                        read = inputStream.read(resourceData[index], total, resourceData[index].length - total);
                        total += read;
                    } while (read != -1 && total < resourceData[index].length);
                }
                inputStream.close();
                System.gc();
            } catch (Exception exception) {
            }
        }
    }

    /**
     * Returns null for a zero-size or out-of-range entry; otherwise whatever is loaded, which is
     * null when the entry was never read or has been freed.
     */
    private static byte[] getEntry(int index) {
        if (index >= 0 && index < resourceCount - 1) {
            int size = resourceOffsets[index + 1] - resourceOffsets[index];
            if (size == 0) {
                return null;
            }
            return resourceData[index];
        }
        return null;
    }

    /**
     * Menu callback, dispatching on MenuRenderer.kind. In menu 1, command 11 with state 128 starts
     * a new game, 129 continues the saved one, 131 starts the tutorial, 130, 132 and 133 open
     * menus 5, 4 and 2, and 134 quits. All three game paths go through state 8. In menus 3 and 4
     * the low 7 bits of state are the chosen option, and 0 turns sound on; menu 4 also starts or
     * stops the menu music.
     */
    public static void handleCommand(int command, int state) {
        switch (MenuRenderer.kind) {
            case 1:
                if (command == 11) {
                    if (state == 134) {
                        gameState = 12;
                    } else if (state == 133) {
                        gameState = 9;
                    } else if (state == 132) {
                        gameState = 11;
                    } else if (state == 131) {
                        gameInProgress = false;
                        tutorialMode = true;
                        gameState = 8;
                    } else if (state == 130) {
                        gameState = 48;
                    } else if (state == 129) {
                        continuing = true;
                        gameInProgress = true;
                        tutorialMode = false;
                        gameState = 8;
                    } else if (state == 128) {
                        gameInProgress = false;
                        tutorialMode = false;
                        gameState = 8;
                    }
                }
                return;
            case 3:
                if (command == 0) {
                    SoundManager.enabled = (state & 127) == 0;
                }
                return;
            case 4:
                if (command == 2) {
                    if ((state & 127) == 0) {
                        SoundManager.enabled = true;
                        SoundManager.play(soundClipId);
                        return;
                    }
                    SoundManager.enabled = false;
                    SoundManager.stop(soundClipId);
                }
                return;
            default:
                break;
        }
    }

    /**
     * Updates the cached size and centre. The offscreen image keeps the size it was created with.
     */
    public final void sizeChanged(int w, int h) {
        System.out.println("SizeChanged Event: " + w + "x" + h);
        screenWidth = getWidth();
        screenHeight = getHeight();
        centerX = screenWidth / 2;
        centerY = screenHeight / 2;
    }

    /**
     * Pauses run()'s loop and drops any latched key, and stops the menu music in the menu states.
     */
    public final void hideNotify() {
        pressedAction = 0;
        lastKeyCode = 0;
        paused = true;
        switch (gameState) {
            case 5:
            case 21:
                SoundManager.stop(soundClipId);
                break;
            default:
                break;
        }
    }

    /**
     * Resumes the loop, drops any latched key, and restarts the menu music in the menu states when
     * sound is enabled.
     */
    public final void showNotify() {
        pressedAction = 0;
        lastKeyCode = 0;
        paused = false;
        switch (gameState) {
            case 5:
            case 21:
                if (SoundManager.enabled) {
                    SoundManager.play(soundClipId);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Latches the raw code and its game action for the game thread.
     */
    public final void keyPressed(int keyCode) {
        lastKeyCode = keyCode;
        pressedAction = getGameAction(keyCode);
    }

    /**
     * Clears the latch on release, except for the soft keys, which stay set until a state reads
     * and clears them.
     */
    public final void keyReleased(int keyCode) {
        if (lastKeyCode != softKeyLeft && lastKeyCode != softKeyRight) {
            lastKeyCode = 0;
            pressedAction = 0;
        }
    }
}
