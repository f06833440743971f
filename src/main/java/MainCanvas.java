/*
 * Runs a full-screen MIDP canvas game as a screen state machine. The thread started by startRunner
 * calls updateState, then repaint, once per frame. updateState reads key bits that the key
 * callbacks latch and pollKeys merges, and it moves between splash, menu, briefing, loading, play,
 * pause, result and score-entry screens. It also runs the step-wise loaders loadCommonStep and
 * loadLevelStep one slice per frame until loadStep reaches 100. paint draws whatever screenState
 * selects, using static state shared with Game, Actor, Snake and CircuitEnemy, and reads packed
 * resources through readValue, text tables split on '~' and '#', RMS records for scores and
 * progress, and one MIDI player per sound.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

/**
 * Runnable lets startRunner drive the frame loop on its own thread. The two listener interfaces
 * receive sound events: PlayerListener stops the finished MIDI player, and SoundListener only
 * updates the currentSound and soundStopped fields.
 */
public class MainCanvas extends Canvas implements Runnable,SoundListener,PlayerListener {
    /**
     * Set to 1 the first time the strings[58] banner is drawn, so its sound plays once; nothing in
     * this file sets it back to 0.
     */
    public static int hintShown = 0;
    /**
     * Credit groups for credits pages -3 to -1 of screen 7; each inner array is listed under one
     * heading string, and the paging code reads groups 0 through 6 by fixed index.
     */
    static final String[][] teamCredits = {
        {"Alex Brook"},
        {"Sam Fielding"},
        {"Dana Morrow"},
        {"Chris Vale"},
        {"Robin Hale"},
        {"Jamie Stone", ""},
        {"Taylor Reed", "Morgan Gray", "Casey Lane"}
    };
    static short[] audioBuffer = new short[38720];
    static Image backImage = null;
    /**
     * 34848 is 176 * 198, the pixel count of the play area, so pixelBuffer holds one 4444 ARGB
     * short per visible pixel for the tint pass in drawSprites.
     */
    static int bufferSize = 34848;
    static short[] pixelBuffer;
    /**
     * Offsets added to each halved colour channel by the tint pass: with red 8 and the others 0, a
     * nibble of 15 becomes 8 + 7 = 15 in red and 7 in green and blue, pulling the whole picture
     * toward red.
     */
    static short redShift;
    static short greenShift;
    static short blueShift;
    static boolean ready;
    /**
     * String indices of the main-menu labels. On confirm, updateState copies menuIndex straight
     * into screenState, so a position here doubles as the screen number it opens. Navigation skips
     * positions 5 and 6.
     */
    short[] menuItems = {
        11, 12, 13, 14, 15, 121, 122, 16, 17
    };
    /**
     * Credits for pages 0 to 4 of screen 7: page p draws groups 2p and 2p+1, each under heading
     * strings[group + 1].
     */
    String[][] staffNames = {
        {"Jordan West", "Riley North", "Avery Cole"},
        {"Quinn Marsh", "Drew Hart", "Parker Dean"},
        {"Blake Ford"},
        {"Emery Knox"},
        {"Rowan Pike"},
        {"Blake Ford", "Skyler Moss"},
        {"Reese Grant"},
        {"Cameron Wade"},
        {"Hayden Shaw"},
        {"Logan", "Finley Ross", "Sage Porter", "Kendall Price", "Harper Lowe"}
    };
    /**
     * Selects both the updateState branch and the paint branch. The constructor starts it at 30;
     * values in use are 0-1, 3-4, 7, 15-21 and 30-38.
     */
    static byte screenState;
    /**
     * Shared by several screens with different meanings: a frame countdown from 25 on screens
     * 30-32, the credits page from -5 to 4 on screen 7, the first visible briefing line on screens
     * 15 and 16, and a string index on screen 1.
     */
    static int scrollOffset;
    static Image logoImage;
    static Image smallFontImage;
    static Image largeFontImage;
    /**
     * Ten scores per level for every level of every world, in one flat array; a level's block
     * starts at 10 * (stageIndex + stage counts of all earlier worlds).
     */
    static int[] scores;
    /**
     * Three ASCII initials per score, parallel to scores with the same flat indexing.
     */
    static byte[][] scoreNames;
    static int menuIndex;
    static byte worldIndex;
    static byte stageIndex;
    /**
     * Row of the score just inserted (0 to 9), -1 when it did not make the table, and -2 when
     * screen 4 is only browsing tables.
     */
    static byte selectedRow;
    static int pageCount;
    /**
     * Initials edited on screen 19 as ASCII codes, starting at 'A' (65) each; the edits wrap
     * within 'A' to 'Z'.
     */
    static byte[] initials = {
        65, 65, 65
    };
    /**
     * Set by finishLevel; when true, loadLevelStep is told to resume and finishLevel keeps the map
     * tiles so the reload can skip them.
     */
    static boolean retrying;
    static boolean levelWon;
    /**
     * Wraps to 0 after 10000 frames. Its low bits drive blinking: (frameCounter & 4) toggles every
     * 4 frames and (frameCounter & 1) every frame.
     */
    static int frameCounter = 0;
    /**
     * Confirmation overlay flag used by the pause menu (20) and main menu (35); while set, those
     * screens accept only confirm, which closes it, or key code -6, which ends the run loop.
     */
    boolean showingDialog;
    /**
     * Off-screen 176x22 bar that drawBottomBar paints into; drawSprites blits it at row 198 while
     * view flag 7 is set.
     */
    static Image bottomBarImage;
    static Graphics bottomBarGraphics;
    static Graphics frameGraphics;
    static DirectGraphics directGraphics;
    static DirectGraphics directBuffer;
    /**
     * 16x16 scratch tile: drawTiles first copies the wanted tile out of spriteSheet into it, then
     * draws it with a DirectGraphics flip or rotate mask, because that call can only transform a
     * whole image.
     */
    static Image tileImage = null;
    static Graphics tileGraphics;
    /**
     * Baseline for the single centred label drawn over the logo on screens 0, 34 and 35.
     */
    public static int textY = 177;
    /**
     * Briefing lines per page: 9 lines at 13 px steps from y 30 fill rows 30 to 134.
     */
    public static int pageSize = 9;
    String[] copyrightLines = {
        "\u00a9 2004 Northwind Games ", "All Rights Reserved.", "Northwind Games and the Northwind", "logo are trademarks of", "Northwind Games in the US and/or", "other countries.", "Under license by", "Harbor Interactive.", "Rainbow Six is a trademark", "of Bluefield Studios", "Inc. in the US and/or other", "countries. Bluefield", "Studios Inc. is a", "Harbor Interactive", "company."
    };
    /**
     * Time of the previous paint, used only for the fps readout paint draws in the top-left
     * corner.
     */
    static long lastFrameTime;
    static int cameraX;
    static int cameraY;
    /**
     * Refreshed from Game.getViewFlags at each drawGame. Entries 0 and 1 are the camera position;
     * other indices switch individual overlays in drawSprites, and any value above 0 counts as on.
     */
    static int[] viewFlags;
    /**
     * Scratch for drawText's two passes: glyph codes for up to 39 characters, followed by a -1
     * terminator, which is why the array has 40 slots.
     */
    static short[] charIndices = new short[40];
    /**
     * Left edge of each glyph in the large font strip. The width of glyph c is offsets[c + 1] -
     * offsets[c]; for example, glyph 0 ('A') is 9 - 0 = 9 px wide. Codes reach 64, so index 65 is
     * the last one read.
     */
    static short[] largeFontOffsets = {
        0, 9, 16, 23, 30, 37, 43, 51, 58, 61, 
        66, 74, 81, 90, 97, 105, 112, 120, 127, 134, 
        141, 148, 157, 170, 177, 184, 191, 197, 200, 206, 
        212, 218, 224, 230, 236, 242, 248, 249, 250, 251, 
        252, 257, 258, 265, 273, 280, 287, 294, 301, 306, 
        314, 322, 323, 330, 339, 341, 350, 359, 366, 370, 
        373, 380, 382, 385, 388, 395
    };
    /**
     * Same layout for the small font strip: glyph 0 ('A') is 5 px wide and glyph 1 ('B') is 9 - 5
     * = 4 px.
     */
    static short[] smallFontOffsets = {
        0, 5, 9, 14, 19, 23, 27, 32, 37, 40, 
        44, 49, 53, 60, 65, 70, 74, 79, 84, 88, 
        93, 98, 105, 114, 119, 124, 130, 134, 136, 140, 
        144, 149, 153, 157, 161, 165, 169, 170, 171, 172, 
        174, 178, 179, 184, 189, 194, 199, 203, 207, 212, 
        217, 222, 223, 227, 232, 234, 239, 244, 249, 253, 
        255, 260, 262, 265, 268, 273
    };
    /**
     * Frames counted since the last once-a-second sample in tickFrameCounter. drawSprites also
     * uses its low bits to pace the trail lines and to grow the radar pulse within each second.
     */
    static int fpsCounter = 0;
    long lastFpsTime = System.currentTimeMillis();
    int fps = 0;
    long clockMark = 0L;
    long startMark = 0L;
    long totalMemoryKb = Runtime.getRuntime().totalMemory() / 1024L;
    static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    static Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    static Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
    static Font boldSmallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    static Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    /**
     * Size of every particle array. Snow animates all 120 entries; rain uses only the first
     * rainCount.
     */
    static int particleCount = 120;
    private int[] particleX = new int[particleCount];
    private int[] particleY = new int[particleCount];
    private int[] particleSpeed = new int[particleCount];
    private int[] particleDrift = new int[particleCount];
    private int[] particleAux = new int[particleCount];
    private byte[] particleType = new byte[particleCount];
    /**
     * Drift applied to snow when a wind period ends, either -1 or +1 for snow. Rain also assigns
     * it, but its movement code does not read it.
     */
    private int windDir;
    /**
     * Frames left in the current snow wind period; the reset draws windPeriod plus -7..7, so 13 to
     * 27 frames.
     */
    private int windTimer;
    private boolean snowInit = false;
    private boolean rainInit = false;
    /**
     * When false, snow and rain are still drawn but their positions, drift and wind timer stay
     * frozen.
     */
    static boolean animating = true;
    static int spawnDelay = 20;
    int scrollCounter = 0;
    int rainBaseSpeed = 5;
    int rainSpeedBase = 3;
    int windPeriod = 20;
    static int rainCount = 20;
    /**
     * Alternates between 2 and 5 on each drawSprites call, so each trail dash jumps between 40 and
     * 100 px along its line and appears to move.
     */
    byte trailPhase;
    /**
     * Lines of the multi-line text the current screen shows, made by splitString on '#'; the
     * briefing, ending, sound-choice and screen 1 pages all read it.
     */
    static String[] menuLines = null;
    int[][] tileTables = {
        {
            1, 256, 1024, 128, 1024, 1024, 128, 128
        }, {
            1, 2048, 2048, 1024, 4096, 128, 64, 4096
        }, {
            1, 64, 64, 256, 2048, 2048, 1024, 1024
        }, {
            1, 1, 1, 2, 2, 4, 8
        }
    };
    /**
     * Maps a message id (the index) to a string index, used by showMessage's slots. For example,
     * id 16 reads strings[messageStringIds[16]], which is strings[82].
     */
    short[] messageStringIds = {
        62, 63, 64, 65, 66, 67, 69, 70, 71, 73, 
        74, 75, 77, 78, 79, 80, 82, 81, 83, 84, 
        85, 87, 88, 89, 100, 105, 106, 116, 117
    };
    /**
     * Per-slot frame timers for five message slots: slot 4 is the centred banner, slots 0-3 are
     * the sliding text lines drawn in drawSprites.
     */
    static byte[] messageTimers = new byte[5];
    static short[] messageIds = new short[5];
    /**
     * One text colour per sliding message slot 0-3, read as colorPalette[slot].
     */
    static int[] colorPalette = {
        16711680, 16777215, 65280, 16776960
    };
    static boolean messagePending = false;
    /**
     * Progress saved by saveFlags: the furthest stage in the furthest world reached, which limits
     * stage choice on the briefing screen.
     */
    static byte maxLevel;
    static byte maxWorld;
    /**
     * Read from byte 2 of the FLAG record. When false, the main menu skips position 1 and screen 1
     * refuses to enter practice mode.
     */
    static boolean fullGame;
    /**
     * Index of the newest world the player may pick on screen 0. Practice mode sets it to the
     * world count so every world is reachable.
     */
    static byte unlockedCount;
    /**
     * Four-byte layout of FLAG record 1: maxLevel, maxWorld, fullGame as 0/1, musicOn as 0/1.
     */
    static byte[] flagBytes = new byte[4];
    /**
     * Tile column range last drawn into mapBuffer. drawMap compares it with the camera's range to
     * redraw only newly exposed columns, and the next three fields do the same for rows.
     */
    int cacheX0;
    int cacheX1;
    int cacheY0;
    int cacheY1;
    /**
     * Forces drawMap to repaint the whole visible tile range into mapBuffer on its next call;
     * updateState sets it after a level finishes loading.
     */
    static boolean needsRedraw;
    /**
     * Ring buffer of map tiles sized by loadLevelStep. Tile (tx, ty) lives at ((tx * tileSize) mod
     * bufferWidth, (ty * tileSize) mod bufferHeight), so scrolling only needs the exposed edge
     * redrawn.
     */
    static Image mapBuffer = null;
    static Graphics mapGraphics;
    /**
     * Set by hideNotify; while true the run loop only yields and neither updates nor paints.
     */
    boolean hidden = false;
    /**
     * Cleared by the exit confirmation on screens 20 and 35; run then leaves its loop and calls
     * shutdown.
     */
    private boolean running = true;
    long lastFrameMs;
    /**
     * Key bitmasks from mapKeyCode. The callbacks OR into pressedKeys and releasedKeys; pollKeys
     * folds them into heldKeys once per frame, and consumeKey reads and clears heldKeys.
     */
    static int heldKeys = 0;
    static int pressedKeys = 0;
    static int releasedKeys = 0;
    static int pendingKeys = 0;
    static byte spareByte = 0;
    boolean keyTyped = false;
    /**
     * Gates every playMidi call and is saved as byte 3 of the FLAG record. Menu clicks are silent
     * while it is false.
     */
    private static boolean musicOn = true;
    static byte totalLevels;
    /**
     * Per-world tables filled by loadConfig and indexed by worldIndex; the inner arrays of
     * stageIds, levelPages and resourcePaths are indexed by stage.
     */
    static short[] worldIds;
    static short[][] stageIds;
    /**
     * Absolute resource path of each level file, built by loadConfig by prefixing '/' to the
     * stored name.
     */
    static String[][] resourcePaths;
    static short[] worldTitleIds;
    static short[] worldBriefingIds;
    static short[][] levelPages;
    /**
     * First text table, split on '~'. Almost every screen fetches labels from it by fixed index.
     */
    static String[] strings;
    /**
     * Second text table, split on '~'. World titles, briefings (via worldBriefingIds) and
     * drawLabelAt labels all index into it.
     */
    static String[] worldTitles;
    /**
     * Defaults per actor type, used by readSprite: [0] flags, [1] animation set, [2] animation id,
     * [3..6] bounds, and [7..] the starting attrs.
     */
    public static short[][] protoTable;
    /**
     * Images indexed by Actor.imageIds[animSet]; loadCommonStep decodes one per call.
     */
    static Image[] sprites;
    static Image spriteSheet = null;
    /**
     * Map size in tiles; loadLevelStep copies it into Game.mapCols and Game.mapRows as well.
     */
    public static int mapCols;
    public static int mapRows;
    /**
     * Tile edge in pixels, fixed at 16 by loadCommonStep; tileShift is its log2 (4), so a right
     * shift by tileShift divides by 16.
     */
    public static int tileSize;
    public static int tileShift;
    public static int tilesPerRow;
    public static int bufferWidth;
    public static int bufferHeight;
    /**
     * Tile index per map cell, with -1 meaning empty. finishLevel keeps it for a retry so
     * loadLevelStep skips the tile bytes instead of reading them again.
     */
    public static byte[] mapTiles = null;
    /**
     * Resource stream kept open across loader calls: each loadCommonStep or loadLevelStep call
     * reads the next section from the point where the previous call stopped.
     */
    public static InputStream resStream = null;
    public static DataInputStream resData = null;
    public static byte[] tmpBytes = null;
    /**
     * Loader progress from 0 to 100, shown as a percentage and bar. Each loader uses its own
     * sub-ranges as steps, and callers reset it to 0 once it reads 100.
     */
    public static int loadStep = 0;
    public static int loadIndex = 0;
    static int loadCounter = 0;
    /**
     * World of the last level load; loadLevelStep sets loadFlag to 1 when the same world loads
     * again.
     */
    static int loadedWorld = -1;
    static byte loadFlag = 0;
    /**
     * Atlas of HUD pieces, loaded by loadUi(true). The sliders, gauges, icons, radar frame and
     * scope quarter are all cut from it by clip windows.
     */
    static Image interfaceImage;
    static Image backupImage = null;
    static Image scratchImage = null;
    static Graphics uiGraphics = null;
    static int soundIndex = -1;
    /**
     * Set to -1 by soundStateChanged on event 1; no other code in this file reads it.
     */
    static int currentSound = -1;
    static boolean soundStopped = false;
    /**
     * Master sound switch; at 0, playMidi returns without playing.
     */
    static byte soundEnabled = 1;
    private static byte[][] midiData;
    static int playingSound = -1;
    /**
     * Private and never assigned after its initialiser, so it stays -1: the menu-move sound on
     * screen 35 always plays and the tests against 11 never pass.
     */
    private static int dialogSlot = -1;
    static int soundCount = 0;
    /**
     * One realized MIDI Player per sound index 0-10, created by loadMidi. playingSound names the
     * one that may be running.
     */
    static Player[] players;
    /**
     * Four-byte scratch that readStreamInt and readStreamShort fill before decoding.
     */
    static byte[] intBuf = new byte[4];
    static boolean isNokia6600 = false;
    /**
     * Device code chosen by the constructor from the platform property prefix. Code 3 makes
     * drawText repeat each setClip with clipRect, and codes 3 and 4 also set isNokia6600.
     */
    static byte platform = 0;
    /**
     * Height of the lower panel drawBackdrop adds when its flag is true; otherwise a 5 px margin
     * is used.
     */
    static int scrollMax = 38;

    /**
     * The constructor sets up the canvas: it detects the platform, reads flags, fonts, config,
     * prototypes and MIDI, and leaves the machine on splash screen 30 with a 25-frame countdown.
     */
    public MainCanvas() {
        super();
        setFullScreenMode(true);
        backImage = Image.createImage(176, 198);
        pixelBuffer = new short[bufferSize];
        redShift = 8;
        greenShift = 0;
        blueShift = 0;
        ready = true;
        // Picks a platform code by the prefix of the microedition.platform system property; any
        // prefix not listed gives 0.
        String platformName = System.getProperty("microedition.platform");
        if (platformName.startsWith("Nokia3650")) {
            platform = 1;
        } else if (platformName.startsWith("NokiaN-Gage")) {
            platform = 2;
        } else if (platformName.startsWith("Nokia6600")) {
            MainCanvas.isNokia6600 = true;
            platform = 3;
        } else if (platformName.startsWith("Nokia3660")) {
            MainCanvas.isNokia6600 = true;
            platform = 4;
        } else {
            platform = 0;
        }
        screenState = 30;
        MainCanvas.scrollOffset = 25;
        // Flags load before the config so progress is known when the menus first appear; a missing
        // record gives zero progress and music on.
        loadFlags();
        // These resources load in order: font strips, config (which also loads scores, since that
        // needs the level total), prototypes, MIDI, then the logo. An exception skips the rest of
        // the block silently, leaving those fields null.
        try {
            MainCanvas.smallFontImage = Image.createImage("/zts.png");
            MainCanvas.largeFontImage = Image.createImage("/ztl.png");
            loadConfig();
            loadProto();
            loadMidi();
            if (platform != 0) {
            }
            MainCanvas.logoImage = Image.createImage("/logo.png");
        } catch (Exception e1) {}
        try {
            initExtras();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens pause screen 20 with the first item selected and the confirmation hidden. menuLines is
     * filled from the text chosen by attribute 10 of Game.mission.
     */
    public void showPauseMenu() {
        screenState = 20;
        menuIndex = 0;
        showingDialog = false;
        // The mission actor's attribute 10 indexes worldTitles directly, so that attribute must be
        // a valid text index.
        menuLines = splitString(worldTitles[Game.mission.attrs[10]], "#");
        Game.setFlag(0, 2);
    }

    /**
     * Ends the current level and chooses the next screen. On a win it shows results (18) or, after
     * the final stage outside practice, the ending (21). A loss with retry reloads the same level
     * (16). Otherwise it opens the briefing for the current world.
     */
    public static void finishLevel(boolean won, boolean retry) {
        MainCanvas.levelWon = won;
        MainCanvas.retrying = retry;
        try {
            // Game.cleanup runs before any stream or map reference is dropped, and any exception
            // in this method leaves screenState unchanged.
            Game.cleanup();
            if (!won && retry) {
                // loadLevelStep reads the level again from a new stream: no reset(), which a resource stream need not support
                resData = null;
            } else {
                // Dropping mapTiles makes the next loadLevelStep read the tile bytes again; on a
                // retry mapTiles is kept, so the loader skips that many bytes.
                mapTiles = null;
                tmpBytes = null;
                resStream = null;
                resData = null;
            }
            // With false, loadUi creates nothing, so the interface atlas loaded earlier stays in
            // place.
            loadUi(false);
            if (won) {
                Game.onLevelComplete();
                menuIndex = 0;
                // The ending screen shows only when the finished stage is the last stage of the
                // last world and the player is not in practice mode; every other win goes to
                // results.
                if (stageIndex == stageIds[worldIndex].length - 1 && worldIndex == worldIds.length - 1) {
                    if (!Game.practiceMode) {
                        screenState = 21;
                        menuLines = splitString(strings[98], "#");
                    } else {
                        screenState = 18;
                    }
                } else {
                    screenState = 18;
                }
            } else if (retry) {
                screenState = 16;
            } else {
                openLevelList();
            }
        } catch (Exception e1) {}
    }

    /**
     * Switches to briefing screen 15 at its first line, splitting the current world's briefing
     * text on '#'.
     */
    static void openLevelList() {
        screenState = 15;
        scrollOffset = 0;
        menuLines = splitString(worldTitles[worldBriefingIds[worldIndex]], "#");
    }

    /**
     * Runs one frame of input and logic for the current screen. Keys are polled first, then the
     * screen's branch consumes the key bits it understands. Any exception ends the frame's work
     * silently.
     */
    public void updateState() {
        // frameCounter only feeds blink phases, so wrapping at 10000 stays within int and loses
        // nothing visible.
        if (++frameCounter > 10000) {
            frameCounter = 0;
        }
        try {
            // pollKeys has to run before any consumeKey call, so this frame's presses and
            // sub-frame taps become visible in heldKeys.
            pollKeys();
            switch (screenState) {
                case 0: {
                    // 393728 is 262144 | 131072 | 512, the bits mapKeyCode gives key code -5, key
                    // code -7 and KEY_NUM5, so any of the three confirms. 65536 below is key code
                    // -6.
                    if (consumeKey(393728, true)) {
                        playMidi(7, 1, false);
                        stageIndex = 0;
                        openLevelList();
                        break;
                    }
                    if (consumeKey(65536, true)) {
                        screenState = 35;
                        break;
                    }
                    // 260 is 256 | 4 (KEY_NUM4 or key code -3) and 65 is 64 | 1 (KEY_NUM2 or key
                    // code -1); either key steps back one world.
                    if (consumeKey(260, true) || consumeKey(65, true)) {
                        byte previous = worldIndex;
                        if (--worldIndex < 0) {
                            // Stepping back from world 0 wraps to maxWorld while unlockedCount is
                            // below the last index, otherwise to the last world. For example, with
                            // four worlds and unlockedCount 1, maxWorld 1, stepping back from
                            // world 0 lands on world 1.
                            worldIndex = unlockedCount < worldTitleIds.length - 1 ? maxWorld : ((byte) (worldTitleIds.length - 1));
                        }
                        if (previous != worldIndex) {
                            playMidi(7, 1, false);
                        }
                        break;
                    }
                    // 1032 is 1024 | 8 (KEY_NUM6 or key code -4) and 4098 is 4096 | 2 (KEY_NUM8 or
                    // key code -2). Moving forward wraps to world 0 once the index reaches
                    // unlockedCount or the last world.
                    if (consumeKey(1032, true) || consumeKey(4098, true)) {
                        byte previous = worldIndex;
                        if (worldIndex != unlockedCount && worldIndex < worldTitleIds.length - 1) {
                            ++worldIndex;
                        } else {
                            worldIndex = 0;
                        }
                        if (previous != worldIndex) {
                            playMidi(7, 1, false);
                        }
                    }
                    break;
                }
                case 1: {
                    // Confirm only acts in the full game. It enters world select in practice mode
                    // with every world unlocked, and sets selectedRow to -2 so score tables are
                    // browsed rather than filled.
                    if (consumeKey(393728, true)) {
                        if (fullGame) {
                            screenState = 0;
                            Game.practiceMode = true;
                            unlockedCount = (byte) worldIds.length;
                            worldIndex = 0;
                            selectedRow = -2;
                        }
                        break;
                    }
                    if (consumeKey(65536, true)) {
                        screenState = 35;
                    }
                    break;
                }
                case 3:
                case 7: {
                    if (consumeKey(65536, true)) {
                        screenState = 35;
                    }
                    if (screenState == 7) {
                        // Credits pages run from -5 to 4: the down key moves up to page 4 and the
                        // up key back to page -5.
                        if (consumeKey(4098, true) & scrollOffset < 4) {
                            ++scrollOffset;
                            break;
                        }
                        if (consumeKey(65, true) && scrollOffset > -5) {
                            --scrollOffset;
                        }
                    }
                    break;
                }
                case 4: {
                    // Browse mode: the left and right keys walk through every stage of every world
                    // in order, wrapping from the last stage of the last world to world 0, stage 0
                    // and back.
                    if (selectedRow == -2) {
                        if (consumeKey(65536, true)) {
                            screenState = 35;
                            stageIndex = 0;
                        } else if (consumeKey(260, true)) {
                            playMidi(7, 1, false);
                            if (stageIndex > 0) {
                                --stageIndex;
                            } else if (worldIndex > 0) {
                                --worldIndex;
                                stageIndex = (byte) (stageIds[worldIndex].length - 1);
                            } else {
                                worldIndex = (byte) (worldIds.length - 1);
                                stageIndex = (byte) (stageIds[worldIndex].length - 1);
                            }
                        } else if (consumeKey(1032, true)) {
                            playMidi(7, 1, false);
                            if (stageIndex < stageIds[worldIndex].length - 1) {
                                ++stageIndex;
                            } else if (worldIndex < worldIds.length - 1) {
                                ++worldIndex;
                                stageIndex = 0;
                            } else {
                                worldIndex = 0;
                                stageIndex = 0;
                            }
                        }
                        break;
                    }
                    // A result arrives here with selectedRow -1 or a rank. Confirm advances to the
                    // next stage, rolling into the next world after its last stage, and sets
                    // selectedRow back to -2.
                    if (consumeKey(393728, true)) {
                        selectedRow = -2;
                        if (stageIndex < stageIds[worldIndex].length - 1) {
                            ++stageIndex;
                        } else {
                            ++worldIndex;
                            stageIndex = 0;
                        }
                        // Advancing past the last world ends the run: back to the main menu with
                        // world 0 and sound 0.
                        if (worldIndex >= worldIds.length) {
                            screenState = 35;
                            if (platform != 0) {
                            }
                            playMidi(0, 1, false);
                            worldIndex = 0;
                            break;
                        }
                        openLevelList();
                        if (!Game.practiceMode) {
                            // Progress only moves forward outside practice. Entering a new world
                            // records it and restarts maxLevel at 0, while a later stage in the
                            // current newest world raises maxLevel; the result is saved at once.
                            if (maxWorld < worldIndex) {
                                MainCanvas.maxWorld = worldIndex;
                                unlockedCount = maxWorld;
                                MainCanvas.maxLevel = 0;
                            } else if (maxWorld == worldIndex && maxLevel < stageIndex) {
                                MainCanvas.maxLevel = stageIndex;
                            }
                            saveFlags();
                        }
                    }
                    break;
                }
                case 15: {
                    // Confirm starts loading screen 16 for a fresh attempt, so retrying is cleared
                    // and loadLevelStep reads the level's tiles.
                    if (consumeKey(393728, true)) {
                        if (MainCanvas.dialogSlot >= 11) {
                        }
                        playMidi(7, 1, false);
                        screenState = 16;
                        scrollOffset = 0;
                        MainCanvas.retrying = false;
                        break;
                    }
                    if (consumeKey(65536, true)) {
                        screenState = 0;
                        break;
                    }
                    // Left and right choose the stage within the world. In the newest unlocked
                    // world only stages 0 to maxLevel are offered, in earlier worlds every stage;
                    // both directions wrap at the ends.
                    if (consumeKey(260, true)) {
                        byte b = stageIndex;
                        --stageIndex;
                        if (stageIndex < 0) {
                            if (worldIndex == unlockedCount) {
                                stageIndex = maxLevel;
                            } else {
                                stageIndex = (byte) (levelPages[worldIndex].length - 1);
                            }
                        }
                        if (b == stageIndex) break;
                        playMidi(7, 1, false);
                        break;
                    }
                    if (consumeKey(1032, true)) {
                        byte b = stageIndex;
                        if (worldIndex == unlockedCount) {
                            ++stageIndex;
                            if (stageIndex > maxLevel) {
                                stageIndex = 0;
                            }
                        } else {
                            ++stageIndex;
                            if (stageIndex > levelPages[worldIndex].length - 1) {
                                stageIndex = 0;
                            }
                        }
                        if (b == stageIndex) break;
                        playMidi(7, 1, false);
                        break;
                    }
                    // The up and down keys page the briefing by pageSize lines. For example, 20
                    // lines give pages at 0, 9 and 18, and 18 + 9 > 19 stops any further paging.
                    if (consumeKey(4098, true)) {
                        if (scrollOffset + pageSize <= menuLines.length - 1) {
                            scrollOffset += pageSize;
                        }
                        break;
                    }
                    if (consumeKey(65, true) && scrollOffset >= pageSize) {
                        scrollOffset -= pageSize;
                    }
                    break;
                }
                case 16: {
                    // One loader slice per frame, so the loading screen can redraw its bar between
                    // slices; loadStep 100 means the level is built and Game.startLevel has run.
                    loadLevelStep(worldIndex, stageIndex, MainCanvas.retrying);
                    if (loadStep != 100) break;
                    // loadStep is reset for the next loader. One Game.tick runs before the first
                    // frame is drawn, the map is marked for full redraw, and stale message slots
                    // are cleared.
                    loadStep = 0;
                    Game.tick();
                    needsRedraw = true;
                    messagePending = false;
                    for (int k = 0; k < 5; ++k) {
                        MainCanvas.messageTimers[k] = 0;
                    }
                    screenState = 17;
                    break;
                }
                case 17: {
                    // The game clock advances only while screen 17 is active, so pausing or any
                    // menu stops both logic and the once-a-second timers.
                    Game.tick();
                    tickFrameCounter();
                    // 131072 is key code -7 alone, which opens the pause menu during play.
                    if (!consumeKey(131072, true)) break;
                    showPauseMenu();
                    break;
                }
                case 18: {
                    if (consumeKey(393728, true)) {
                        // insertScore returns -1 when the score misses the table; entering
                        // initials is also skipped in practice mode.
                        selectedRow = insertScore(Game.stats[0], worldIndex, stageIndex);
                        menuIndex = 0;
                        if (selectedRow != -1 && !Game.practiceMode) {
                            screenState = 19;
                            break;
                        }
                        screenState = 4;
                        // The confirm bit is injected and updateState runs again at once, so
                        // screen 4's confirm branch advances to the next stage in this same frame,
                        // with selectedRow not -2.
                        MainCanvas.pressedKeys = 393728;
                        updateState();
                    }
                    break;
                }
                case 19: {
                    if (consumeKey(393728, true)) {
                        // Initials are written into the row insertScore opened and the whole score
                        // table is saved before returning to screen 4.
                        setScoreInitials(worldIndex, stageIndex, selectedRow, initials);
                        saveScores();
                        screenState = 4;
                        menuIndex = 0;
                        break;
                    }
                    if (consumeKey(260, true)) {
                        playMidi(7, 1, false);
                        if (menuIndex > 0) {
                            --menuIndex;
                        }
                        break;
                    }
                    if (consumeKey(1032, true)) {
                        playMidi(7, 1, false);
                        if (menuIndex < 2) {
                            ++menuIndex;
                        }
                        break;
                    }
                    if (consumeKey(65, true)) {
                        // initials hold ASCII codes. Stepping below 'A' wraps to 'Z' and above 'Z'
                        // to 'A', so only the 26 capitals can be chosen.
                        char ch = (char) (initials[menuIndex] - 1);
                        if (ch < 'A') {
                            ch = 'Z';
                        }
                        initials[menuIndex] = (byte) ch;
                        break;
                    }
                    if (!consumeKey(4098, true)) break;
                    char ch = (char) (initials[menuIndex] + 1);
                    if (ch > 'Z') {
                        ch = 'A';
                    }
                    initials[menuIndex] = (byte) ch;
                    break;
                }
                case 20: {
                    // With the confirmation shown, confirm only closes it and key code -6 ends the
                    // run loop; no other key acts.
                    if (showingDialog) {
                        if (consumeKey(393728, true)) {
                            showingDialog = false;
                            break;
                        }
                        if (consumeKey(65536, true)) {
                            running = false;
                        }
                        break;
                    }
                    if (consumeKey(393728, true)) {
                        // For the music item, musicOn is flipped around the click, so the click
                        // uses the setting being switched to: it sounds when turning music on and
                        // is silent when turning it off. The switch below then makes the flip
                        // permanent.
                        if (menuIndex != 3) {
                            playMidi(7, 1, false);
                        } else {
                            MainCanvas.musicOn = !musicOn;
                            playMidi(7, 1, false);
                            MainCanvas.musicOn = !musicOn;
                        }
                        // Pause items: 0 resumes play, 1 asks to restart (37), 2 asks to quit
                        // (38), 3 toggles and saves music, and 4 shows the exit confirmation.
                        switch (menuIndex) {
                            case 0: {
                                screenState = 17;
                                Game.setFlag(1, 7);
                                break;
                            }
                            case 1: {
                                screenState = 37;
                                break;
                            }
                            case 2: {
                                screenState = 38;
                                break;
                            }
                            case 3: {
                                MainCanvas.musicOn = !musicOn;
                                saveFlags();
                                break;
                            }
                            case 4: {
                                showingDialog = true;
                                break;
                            }
                        }
                    } else if (consumeKey(65536, true)) {
                        screenState = 17;
                        Game.setFlag(1, 7);
                    } else if (consumeKey(260, true) || consumeKey(65, true)) {
                        playMidi(6, 1, false);
                        --menuIndex;
                        if (menuIndex < 0) {
                            menuIndex = 4;
                        }
                    } else if (consumeKey(1032, true) || consumeKey(4098, true)) {
                        playMidi(6, 1, false);
                        ++menuIndex;
                        if (menuIndex > 4) {
                            menuIndex = 0;
                        }
                    }
                    // Clearing heldKeys drops any key bits not consumed this frame, so a stray key
                    // cannot act on the next screen.
                    MainCanvas.heldKeys = 0;
                    break;
                }
                case 21: {
                    if (!consumeKey(393728, true)) break;
                    screenState = 18;
                    break;
                }
                case 30: {
                    // Each splash frame decrements the countdown. Confirm skips ahead only while
                    // the counter is still above 0; at 0 the screen moves on without reading keys.
                    if (--scrollOffset > 0 && !consumeKey(393728, true)) break;
                    scrollOffset = 0;
                    // finishLevel is called for its cleanup; the screen it selects is overwritten
                    // just below.
                    finishLevel(false, false);
                    MainCanvas.scrollOffset = 25;
                    screenState = 31;
                    try {
                        MainCanvas.logoImage = Image.createImage("/splash.png");
                    } catch (Exception e1) {}
                    break;
                }
                case 31: {
                    if (--scrollOffset > 0 && !consumeKey(393728, true)) break;
                    MainCanvas.scrollOffset = 25;
                    screenState = 32;
                    break;
                }
                case 32: {
                    if (--scrollOffset > 0 && !consumeKey(393728, true)) break;
                    scrollOffset = 0;
                    menuLines = splitString(strings[133], "#");
                    screenState = 36;
                    break;
                }
                case 33: {
                    // The shared-resource loader runs one slice per frame; when done it plays
                    // sound 0 once and waits for a key on screen 34.
                    loadCommonStep();
                    if (loadStep != 100) break;
                    loadStep = 0;
                    playMidi(0, 1, true);
                    screenState = 34;
                    break;
                }
                case 34: {
                    // keyTyped is set by keyPressed even for keys mapKeyCode ignores, so any key
                    // leaves this screen.
                    if (!(consumeAnyKey() || keyTyped)) break;
                    showingDialog = false;
                    keyTyped = false;
                    menuIndex = 0;
                    screenState = 35;
                    MainCanvas.stopMidi();
                    break;
                }
                case 35: {
                    if (showingDialog) {
                        if (consumeKey(393728, true)) {
                            showingDialog = false;
                            break;
                        }
                        if (consumeKey(65536, true)) {
                            running = false;
                        }
                        break;
                    }
                    if (consumeKey(393728, true)) {
                        // The menu position becomes the screen number, and the branches below turn
                        // positions 2 and 8 into actions that stay on screen 35.
                        screenState = (byte) menuIndex;
                        if (screenState != 2) {
                            playMidi(7, 1, false);
                        } else {
                            // The same click trick as the pause menu: the click plays under the
                            // new music setting, then the toggle below is saved.
                            MainCanvas.musicOn = !musicOn;
                            playMidi(7, 1, false);
                            MainCanvas.musicOn = !musicOn;
                        }
                        if (screenState == 2) {
                            if (MainCanvas.dialogSlot >= 11 && musicOn) {
                            }
                            MainCanvas.musicOn = !musicOn;
                            saveFlags();
                            screenState = 35;
                        } else if (screenState == 8) {
                            showingDialog = true;
                            screenState = 35;
                        } else if (screenState == 4 || screenState == 0) {
                            MainCanvas.worldIndex = 0;
                            selectedRow = -2;
                            Game.practiceMode = false;
                            stageIndex = 0;
                            MainCanvas.unlockedCount = maxWorld;
                        } else if (screenState == 1) {
                            // Screen 1 shows strings[127] in the full game and strings[126]
                            // otherwise; scrollOffset carries the index.
                            if (fullGame) {
                                MainCanvas.scrollOffset = 127;
                            } else {
                                MainCanvas.scrollOffset = 126;
                            }
                            menuLines = splitString(strings[scrollOffset], "#");
                        } else if (screenState == 7) {
                            MainCanvas.scrollOffset = -5;
                        }
                    } else if (consumeKey(260, true) || consumeKey(65, true)) {
                        if (dialogSlot == -1) {
                            playMidi(6, 1, false);
                        }
                        --menuIndex;
                        // Moving up skips position 1 outside the full game and jumps from 6 to 4,
                        // passing over positions 5 and 6. For example, stepping up from 7 lands on
                        // 4.
                        if (menuIndex == 1 && !fullGame) {
                            --menuIndex;
                        }
                        if (menuIndex == 6) {
                            menuIndex = 4;
                        }
                        if (menuIndex < 0) {
                            menuIndex = menuItems.length - 1;
                        }
                    } else if (consumeKey(1032, true) || consumeKey(4098, true)) {
                        if (dialogSlot == -1) {
                            playMidi(6, 1, false);
                        }
                        ++menuIndex;
                        // Moving down mirrors this: position 1 is skipped outside the full game
                        // and 5 jumps to 7, so stepping down from 4 lands on 7.
                        if (menuIndex == 1 && !fullGame) {
                            ++menuIndex;
                        }
                        if (menuIndex == 5) {
                            menuIndex = 7;
                        }
                        if (menuIndex >= menuItems.length) {
                            menuIndex = 0;
                        }
                    }
                    MainCanvas.heldKeys = 0;
                    break;
                }
                case 36: {
                    // Both choices are tested in the same frame: confirm turns music on, key code
                    // -6 turns it off, and both start the shared loader on screen 33.
                    if (consumeKey(393728, true)) {
                        musicOn = true;
                        keyTyped = false;
                        screenState = 33;
                    }
                    if (!consumeKey(65536, true)) break;
                    musicOn = false;
                    keyTyped = false;
                    screenState = 33;
                    break;
                }
                case 37: {
                    if (consumeKey(393728, true)) {
                        // Restart ends the level through Game.endLevel, then finishLevel with
                        // retry reloads it on screen 16, keeping the map tiles.
                        Game.endLevel(null, 0);
                        finishLevel(false, true);
                        break;
                    }
                    if (!consumeKey(65536, true)) break;
                    screenState = 20;
                    break;
                }
                case 38: {
                    if (consumeKey(393728, true)) {
                        // Quitting ends the level and goes to the briefing through finishLevel,
                        // then straight on to the main menu at its first item.
                        Game.endLevel(null, 0);
                        finishLevel(false, false);
                        menuIndex = 0;
                        screenState = 35;
                    }
                    if (!consumeKey(65536, true)) break;
                    screenState = 20;
                }
            }
        } catch (Exception e1) {}
    }

    /**
     * Draws a panel of height h from three atlas rows, the image being drawn at x 0 so the atlas
     * column equals the screen column: a 3 px top cap, a 2 px band repeated (h - 6) / 2 times, and
     * a 3 px bottom cap. For example, h 22 gives 3 + 8 * 2 + 3 = 22.
     */
    public static void drawSlider(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, 3);
        g.drawImage(interfaceImage, 0, y, Graphics.TOP | Graphics.LEFT);
        int rowY = y + 3;
        // The minus binds before the shift, so this is (h - 6) >> 1; an odd h leaves the panel one
        // row short.
        int rows = h - 6 >> 1;
        for (int k = 0; k < rows; ++k) {
            g.setClip(x, rowY, w, 2);
            g.drawImage(interfaceImage, 0, rowY - 3, Graphics.TOP | Graphics.LEFT);
            rowY += 2;
        }
        g.setClip(x, rowY, w, 3);
        g.drawImage(interfaceImage, 0, rowY - 5, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Repaints part of the off-screen bottom bar. Mode 0 draws the whole slider with a down
     * chevron, modes 1 and 3 draw one gauge slot, and mode 2 draws one of two counters.
     * Game.setFlag(1, 7) is then called; index 7 is the view flag drawSprites checks before
     * blitting this bar.
     */
    public static void drawBottomBar(int mode, int extra, int value) {
        switch (mode) {
            case 0: {
                drawSlider(bottomBarGraphics, 34, 0, 142, 22);
                bottomBarGraphics.setClip(0, 0, 176, 22);
                bottomBarGraphics.setColor(16777215);
                drawChevronDown(bottomBarGraphics, 166, 16);
                break;
            }
            case 1: {
                // value packs two numbers: the high 16 bits are the gauge count and the low 16
                // bits its total. For example, (5 << 16) | 70 gives count 5 of 70. Slot extra sits
                // 23 px further right per step.
                drawHealthGauge(bottomBarGraphics, 91 + extra * 23, 2, value >> 16, value & 0xFFFF);
                break;
            }
            case 2: {
                if (extra == 2) {
                    drawSlider(bottomBarGraphics, 34, 0, 20, 22);
                    bottomBarGraphics.setClip(34, 5, 12, 13);
                    bottomBarGraphics.drawImage(interfaceImage, 34, -38, Graphics.TOP | Graphics.LEFT);
                    bottomBarGraphics.setClip(46, 13, 7, 5);
                    // The digit value picks a 7 px wide cell from the atlas strip: cell value sits
                    // 7 * value px further along, so its offset shifts the image left by that
                    // amount.
                    bottomBarGraphics.drawImage(interfaceImage, 46 - value * 7 - 34, 5, Graphics.TOP | Graphics.LEFT);
                    break;
                }
                drawSlider(bottomBarGraphics, 54, 0, 20, 22);
                bottomBarGraphics.setClip(54, 5, 10, 13);
                bottomBarGraphics.drawImage(interfaceImage, 42, -38, Graphics.TOP | Graphics.LEFT);
                bottomBarGraphics.setClip(66, 13, 7, 5);
                bottomBarGraphics.drawImage(interfaceImage, 66 - value * 7 - 70 - 34, 5, Graphics.TOP | Graphics.LEFT);
                break;
            }
            case 3: {
                int dx = 75 + extra * 23;
                bottomBarGraphics.setClip(dx, 1, 0xF, 0x12);
                // A slot whose count is 0 or less draws its icon from a fixed atlas position; a
                // live slot draws from a position that moves 15 px per slot index.
                if (value >> 16 <= 0) {
                    bottomBarGraphics.drawImage(interfaceImage, dx - 94, -12, Graphics.TOP | Graphics.LEFT);
                    drawHealthGauge(bottomBarGraphics, 91 + extra * 23, 2, value >> 16, value & 0xFFFF);
                    break;
                }
                bottomBarGraphics.drawImage(interfaceImage, dx - 34 - extra * 15, -12, Graphics.TOP | Graphics.LEFT);
                drawHealthGauge(bottomBarGraphics, 91 + extra * 23, 2, value >> 16, value & 0xFFFF);
                break;
            }
        }
        Game.setFlag(1, 7);
    }

    /**
     * Draws a 9 px wide, 3 px tall downward-pointing triangle of lines whose wide edge is at y,
     * with its tip 2 rows lower at x + 4.
     */
    public static void drawChevronDown(Graphics g, int x, int y) {
        int s = 2;
        g.drawLine(x + 2 * s, y + 2 * s / 2, x + 2 * s, y + 2 * s / 2);
        g.drawLine(x + 1 * s, y + 1 * s / 2, x + 3 * s, y + 1 * s / 2);
        g.drawLine(x, y, x + 4 * s, y);
    }

    /**
     * The upward counterpart of drawChevronDown: the tip is at y and the 9 px base two rows lower.
     */
    public static void drawChevronUp(Graphics g, int x, int y) {
        int s = 2;
        g.drawLine(x + 2 * s, y, x + 2 * s, y);
        g.drawLine(x + 1 * s, y + 1 * s / 2, x + 3 * s, y + 1 * s / 2);
        g.drawLine(x, y + 2 * s / 2, x + 4 * s, y + 2 * s / 2);
    }

    /**
     * Draws one frame for the current screen. Each case clears and draws its whole screen, mostly
     * through drawText and drawBackdrop; screens 17 and 20 draw the play view through drawGame.
     */
    public void paint(Graphics g) {
        long t = System.currentTimeMillis();
        long delta = t - lastFrameTime;
        // Frames per second from the time since the last paint: a delta of 80 ms gives 1000 / 81 =
        // 12. The +1 keeps a zero delta from dividing by zero.
        String msg = Long.toString(1000L / (delta + 1L));
        lastFrameTime = t;
        g.setColor(16777215);
        g.fillRect(0, 0, 50, 15);
        g.setColor(0);
        g.drawString(new StringBuffer().append("fps:").append(msg).toString(), 0, 0, 0);
        frameGraphics = g;
        // The DirectGraphics wrapper is taken from this frame's Graphics and kept static, because
        // drawRotatedRegion and the tint pass use it during the same paint.
        directGraphics = DirectUtils.getDirectGraphics(g);
        // Clears the band from row 220 to 248, below the 176x220 area the screens draw into.
        g.setClip(0, 0, 176, 250);
        g.setColor(0);
        g.fillRect(0, 220, 176, 28);
        switch (screenState) {
            case 0: {
                g.drawImage(logoImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                drawText(g, worldTitles[worldTitleIds[worldIndex]], 88, textY, Graphics.TOP | Graphics.HCENTER, (byte) 1, 0);
                // The arrow brackets appear only when more than one world can be chosen; frame bit
                // 0 widens them by 2 px on alternate frames so they pulse.
                if (maxWorld > 1 || unlockedCount > worldTitleIds.length) {
                    drawPanel(g, 88, 181, 150 + (frameCounter & 1) * 2, 16777215, 3);
                }
                drawSoftKeys(g, true, true, 0);
                break;
            }
            case 1: {
                drawBackdrop(g, strings[menuItems[1]], false);
                int yy = 50;
                for (int i = 0; i < menuLines.length; ++i) {
                    drawText(g, menuLines[i], 88, yy, Graphics.TOP | Graphics.HCENTER, (byte) 1, 0);
                    yy += 20;
                }
                if (fullGame) {
                    drawSoftKeys(g, true, true, 0);
                    break;
                }
                drawSoftKeys(g, true, false, 0);
                break;
            }
            case 3: {
                drawBackdrop(g, strings[39], false);
                drawText(g, strings[40], 88, 30, Graphics.TOP | Graphics.HCENTER, (byte) 0, 1);
                drawText(g, strings[41], 88, 42, Graphics.TOP | Graphics.HCENTER, (byte) 0, 0);
                drawText(g, strings[42], 88, 54, Graphics.TOP | Graphics.HCENTER, (byte) 0, 1);
                drawText(g, strings[43], 88, 66, Graphics.TOP | Graphics.HCENTER, (byte) 0, 0);
                drawText(g, strings[44], 88, 78, Graphics.TOP | Graphics.HCENTER, (byte) 0, 1);
                drawText(g, strings[45], 88, 90, Graphics.TOP | Graphics.HCENTER, (byte) 0, 0);
                drawText(g, strings[46], 88, 102, Graphics.TOP | Graphics.HCENTER, (byte) 0, 1);
                drawText(g, strings[47], 88, 114, Graphics.TOP | Graphics.HCENTER, (byte) 0, 0);
                drawText(g, strings[48], 88, 126, Graphics.TOP | Graphics.HCENTER, (byte) 0, 1);
                drawText(g, strings[49], 88, 138, Graphics.TOP | Graphics.HCENTER, (byte) 0, 0);
                drawText(g, strings[113], 88, 150, Graphics.TOP | Graphics.HCENTER, (byte) 0, 1);
                drawText(g, strings[114], 88, 162, Graphics.TOP | Graphics.HCENTER, (byte) 0, 0);
                drawText(g, strings[51], 8, 205, Graphics.TOP | Graphics.LEFT, (byte) 0, 1);
                break;
            }
            case 4: {
                drawBackdrop(g, strings[menuItems[4]], false);
                // Flattens world and stage into a level index the same way insertScore does, so
                // the ten rows shown match the ten entries that function fills.
                int flatIndex = stageIndex;
                for (int i = 0; i < worldIndex; ++i) {
                    flatIndex += stageIds[i].length;
                }
                int base = flatIndex * 10;
                int rowY = 40;
                for (int i = 0; i < 10; ++i) {
                    // The new entry's row is highlighted only while bit 2 of frameCounter is
                    // clear, so it blinks 4 frames on and 4 off.
                    int h = selectedRow == i && (frameCounter & 4) == 0 ? 1 : 0;
                    if (i > 8) {
                        // Only i 9 reaches this branch; it prints rank 10 as its tens and units
                        // digits, 10 / 10 = 1 and 10 % 10 = 0.
                        drawText(g, new StringBuffer().append((i + 1) / 10).append("").append((i + 1) % 10).toString(), 35, rowY, Graphics.TOP | Graphics.LEFT, (byte) 1, h);
                    } else {
                        drawText(g, new StringBuffer().append(i + 1).append("").toString(), 35, rowY, Graphics.TOP | Graphics.LEFT, (byte) 1, h);
                    }
                    drawText(g, new String(scoreNames[i + base]), 65, rowY, Graphics.TOP | Graphics.LEFT, (byte) 1, h);
                    drawText(g, new StringBuffer().append(scores[i + base]).append("").toString(), 145, rowY, Graphics.TOP | Graphics.RIGHT, (byte) 1, h);
                    rowY += 15;
                }
                if (selectedRow != -2) {
                    drawSoftKeys(g, false, true, 1);
                } else {
                    drawSoftKeys(g, true, false, 1);
                    drawPanel(g, 88, 25, 150, 16777215, 3);
                }
                drawText(g, new StringBuffer().append(worldTitles[worldTitleIds[worldIndex]]).append(": ").append(strings[26]).append(" ").append(stageIndex + 1).toString(), 88, 22, Graphics.TOP | Graphics.HCENTER, (byte) 0, 0);
                break;
            }
            case 7: {
                drawBackdrop(g, strings[menuItems[7]], false);
                g.setClip(0, 0, 176, 220);
                g.setFont(smallFont);
                // Pages -5 to -1 are fixed layouts built from strings and teamCredits. Pages 0 to
                // 4 come from staffNames in the final else branch.
                if (scrollOffset == -5) {
                    g.setColor(64767);
                    g.drawString(strings[124], 88, 40, Graphics.TOP | Graphics.HCENTER);
                    g.drawString(new StringBuffer().append(strings[119]).append(" ").append(CMIDlet.instance.getAppProperty("MIDlet-Version")).toString(), 88, 60, Graphics.TOP | Graphics.HCENTER);
                    g.drawString(strings[123], 88, 80, Graphics.TOP | Graphics.HCENTER);
                    g.drawString(strings[109], 88, 120, Graphics.TOP | Graphics.HCENTER);
                    g.drawString(strings[110], 88, 140, Graphics.TOP | Graphics.HCENTER);
                    g.drawString(strings[111], 88, 160, Graphics.TOP | Graphics.HCENTER);
                } else if (scrollOffset == -4) {
                    g.setColor(64767);
                    int yy = 50;
                    g.drawString(strings[129], 88, yy, Graphics.TOP | Graphics.HCENTER);
                    yy += 20;
                    g.drawString(strings[130], 88, yy, Graphics.TOP | Graphics.HCENTER);
                    yy += 6;
                } else if (scrollOffset == -3) {
                    int yy = 30;
                    g.setColor(64767);
                    g.drawString(strings[7], 88, yy, Graphics.TOP | Graphics.HCENTER);
                    g.setColor(16777215);
                    for (int i = 0; i < teamCredits[0].length; ++i) {
                        yy += 20;
                        g.drawString(teamCredits[0][i], 88, yy, Graphics.TOP | Graphics.HCENTER);
                    }
                    yy += 22;
                    g.setColor(64767);
                    g.drawString(strings[6], 88, yy, Graphics.TOP | Graphics.HCENTER);
                    g.setColor(16777215);
                    for (int i = 0; i < teamCredits[1].length; ++i) {
                        yy += 20;
                        g.drawString(teamCredits[1][i], 88, yy, Graphics.TOP | Graphics.HCENTER);
                    }
                    yy += 22;
                    g.setColor(64767);
                    g.drawString(strings[2], 88, yy, Graphics.TOP | Graphics.HCENTER);
                    g.setColor(16777215);
                    for (int i = 0; i < teamCredits[2].length; ++i) {
                        yy += 20;
                        g.drawString(teamCredits[2][i], 88, yy, Graphics.TOP | Graphics.HCENTER);
                    }
                } else if (scrollOffset == -2) {
                    int yy = 30;
                    g.setColor(64767);
                    g.drawString(strings[1], 88, yy, Graphics.TOP | Graphics.HCENTER);
                    g.setColor(16777215);
                    for (int i = 0; i < teamCredits[3].length; ++i) {
                        yy += 20;
                        g.drawString(teamCredits[3][i], 88, yy, Graphics.TOP | Graphics.HCENTER);
                    }
                    yy += 22;
                    g.setColor(64767);
                    g.drawString(strings[9], 88, yy, Graphics.TOP | Graphics.HCENTER);
                    g.setColor(16777215);
                    for (int i = 0; i < teamCredits[4].length; ++i) {
                        yy += 20;
                        g.drawString(teamCredits[4][i], 88, yy, Graphics.TOP | Graphics.HCENTER);
                    }
                    yy += 22;
                    g.setColor(64767);
                    g.drawString(strings[132], 88, yy, Graphics.TOP | Graphics.HCENTER);
                    g.setColor(16777215);
                    for (int i = 0; i < teamCredits[5].length; ++i) {
                        yy += 20;
                        g.drawString(teamCredits[5][i], 88, yy, Graphics.TOP | Graphics.HCENTER);
                    }
                } else if (scrollOffset == -1) {
                    int yy = 30;
                    g.setColor(64767);
                    g.drawString(strings[10], 88, yy, Graphics.TOP | Graphics.HCENTER);
                    g.setColor(16777215);
                    for (int i = 0; i < teamCredits[6].length; ++i) {
                        yy += 20;
                        g.drawString(teamCredits[6][i], 88, yy, Graphics.TOP | Graphics.HCENTER);
                    }
                } else {
                    if (scrollOffset == 0) {
                        g.setColor(64767);
                        g.drawString(strings[131], 88, 24, Graphics.TOP | Graphics.HCENTER);
                    }
                    // Page p lists groups 2p and 2p + 1, capped at 10 groups. Page 0 starts lower,
                    // at y 43, to leave room for its title.
                    int idx0 = scrollOffset * 2;
                    int idx1 = idx0 + 2;
                    if (idx1 > 10) {
                        idx1 = 10;
                    }
                    int sy = scrollOffset == 0 ? 43 : 30;
                    for (int i = idx0; i < idx1; ++i) {
                        g.setColor(64767);
                        g.drawString(strings[i + 1], 88, sy, Graphics.TOP | Graphics.HCENTER);
                        sy += 20;
                        g.setColor(16777215);
                        for (int j = 0; j < staffNames[i].length; ++j) {
                            g.drawString(staffNames[i][j], 88, sy, Graphics.TOP | Graphics.HCENTER);
                            sy += 18;
                        }
                        sy += 6;
                    }
                }
                System.out.println(scrollOffset);
                g.setClip(0, 0, 176, 220);
                g.setColor(16777215);
                // The up chevron shows on every page above -5 and the down chevron on every page
                // below 4, matching the limits updateState enforces.
                if (scrollOffset < 5 && scrollOffset > -5) {
                    drawChevronUp(g, 84, 17);
                }
                if (scrollOffset < 4) {
                    drawChevronDown(g, 84, 207);
                }
                drawSoftKeys(g, true, false, 1);
                break;
            }
            case 15: {
                drawBackdrop(g, worldTitles[worldTitleIds[worldIndex]], true);
                // Draws at most pageSize lines starting at scrollOffset, 13 px apart. The down
                // chevron shows only while lines remain past this page.
                int end = scrollOffset + pageSize;
                if (end > menuLines.length) {
                    end = menuLines.length;
                }
                for (int i = scrollOffset; i < end; ++i) {
                    drawText(g, menuLines[i], 15, 30 + (i - scrollOffset) * 13, Graphics.TOP | Graphics.LEFT, (byte) 0, 0);
                }
                g.setClip(0, 0, 176, 220);
                g.setColor(16777215);
                if (scrollOffset > 0) {
                    drawChevronUp(g, 84, 23);
                }
                if (end != menuLines.length) {
                    drawChevronDown(g, 84, 177);
                }
                System.out.println(strings[26]);
                drawText(g, new StringBuffer().append(strings[26]).append(" ").append(stageIndex + 1).toString(), 88, 194, Graphics.TOP | Graphics.HCENTER, (byte) 0, 0);
                // The stage-choice brackets show only when more than one stage can be picked:
                // maxLevel above 1 in the newest world, or any earlier world.
                if (maxLevel > 1 || worldIndex < unlockedCount) {
                    drawPanel(g, 88, 196, 80 + (frameCounter & 1) * 2, 16777215, 3);
                }
                drawText(g, strings[51], 8, 205, Graphics.TOP | Graphics.LEFT, (byte) 0, 1);
                drawText(g, strings[52], 168, 205, Graphics.TOP | Graphics.RIGHT, (byte) 0, 1);
                break;
            }
            case 16: {
                drawBackdrop(g, strings[27], true);
                // Every frame shows the first page of the briefing, re-split from the text.
                // scrollOffset is left at pageSize, which screen 15 later resets through
                // openLevelList.
                scrollOffset = pageSize;
                pageCount = levelPages[worldIndex].length;
                menuLines = splitString(worldTitles[worldBriefingIds[worldIndex]], "#");
                int end = scrollOffset;
                for (int i = end - pageSize; i < end && i < menuLines.length; ++i) {
                    drawText(g, menuLines[i], 15, 30 + (i - end + pageSize) * 13, Graphics.TOP | Graphics.LEFT, (byte) 0, 0);
                }
                g.setClip(0, 0, 176, 220);
                g.setColor(16777215);
                g.setFont(smallFont);
                g.setColor(6783386);
                g.drawRect(43, 194, 91, 14);
                // The bar fill is loadStep / 2, so 100% fills 50 px.
                g.fillRect(76, 199, loadStep / 2, 5);
                g.setFont(smallFont);
                g.drawString(new StringBuffer().append(loadStep).append("%").toString(), 50, 194, Graphics.TOP | Graphics.LEFT);
                break;
            }
            case 17: {
                drawGame(g);
                break;
            }
            case 18: {
                drawBackdrop(g, strings[29], false);
                drawText(g, strings[30], 22, 27, Graphics.TOP | Graphics.LEFT, (byte) 0, 1);
                drawText(g, strings[31], 22, 42, Graphics.TOP | Graphics.LEFT, (byte) 0, 1);
                drawText(g, strings[77], 22, 103, Graphics.TOP | Graphics.LEFT, (byte) 0, 1);
                drawText(g, strings[32], 22, 125, Graphics.TOP | Graphics.LEFT, (byte) 0, 1);
                drawText(g, new StringBuffer().append(strings[91]).append(": ").toString(), 22, 180, Graphics.TOP | Graphics.LEFT, (byte) 0, 1);
                drawText(g, strings[33], 25, 64, Graphics.TOP | Graphics.LEFT, (byte) 0, 2);
                drawText(g, strings[34], 25, 76, Graphics.TOP | Graphics.LEFT, (byte) 0, 2);
                drawText(g, strings[35], 25, 88, Graphics.TOP | Graphics.LEFT, (byte) 0, 2);
                drawText(g, strings[36], 25, 146, Graphics.TOP | Graphics.LEFT, (byte) 0, 2);
                drawText(g, strings[37], 25, 159, Graphics.TOP | Graphics.LEFT, (byte) 0, 2);
                drawText(g, formatTime(Game.stats[1]), 154, 27, Graphics.TOP | Graphics.RIGHT, (byte) 0, 2);
                drawText(g, new StringBuffer().append("").append(Game.stats[2]).toString(), 154, 42, Graphics.TOP | Graphics.RIGHT, (byte) 0, 2);
                drawText(g, new StringBuffer().append("").append(Game.stats[8]).toString(), 154, 103, Graphics.TOP | Graphics.RIGHT, (byte) 0, 2);
                drawText(g, new StringBuffer().append("").append(Game.stats[0]).toString(), 154, 180, Graphics.TOP | Graphics.RIGHT, (byte) 0, 2);
                // The first figure is stats[2] minus stats[3] and stats[4], which are shown on the
                // next two lines.
                drawText(g, new StringBuffer().append("").append(Game.stats[2] - Game.stats[3] - Game.stats[4]).toString(), 154, 64, Graphics.TOP | Graphics.RIGHT, (byte) 0, 2);
                drawText(g, new StringBuffer().append("").append(Game.stats[3]).toString(), 154, 76, Graphics.TOP | Graphics.RIGHT, (byte) 0, 2);
                drawText(g, new StringBuffer().append("").append(Game.stats[4]).toString(), 154, 88, Graphics.TOP | Graphics.RIGHT, (byte) 0, 2);
                drawText(g, new StringBuffer().append("").append(Game.stats[9]).toString(), 154, 146, Graphics.TOP | Graphics.RIGHT, (byte) 0, 2);
                drawText(g, new StringBuffer().append("").append(Game.stats[10]).toString(), 154, 159, Graphics.TOP | Graphics.RIGHT, (byte) 0, 2);
                g.setClip(0, 0, 176, 220);
                g.setColor(16777215);
                g.drawLine(22, 55, 155, 55);
                g.drawLine(22, 138, 155, 138);
                drawText(g, strings[52], 168, 205, Graphics.TOP | Graphics.RIGHT, (byte) 0, 1);
                break;
            }
            case 19: {
                drawBackdrop(g, strings[92], false);
                drawText(g, strings[93], 88, 40, Graphics.TOP | Graphics.HCENTER, (byte) 1, 0);
                // strings[94] may hold one '#'. The text before it goes on the first line and the
                // rest, followed by the rank, on a second line. A '#' at position 0 fails the > 0
                // test and prints on one line.
                if (strings[94].indexOf("#") > 0) {
                    drawText(g, strings[94].substring(0, strings[94].indexOf("#")), 88, 60, Graphics.TOP | Graphics.HCENTER, (byte) 1, 0);
                    drawText(g, new StringBuffer().append(strings[94].substring(strings[94].indexOf("#") + 1, strings[94].length())).append(" ").append(selectedRow + 1).toString(), 88, 75, Graphics.TOP | Graphics.HCENTER, (byte) 1, 0);
                } else {
                    drawText(g, new StringBuffer().append(strings[94]).append(" ").append(selectedRow + 1).toString(), 88, 60, Graphics.TOP | Graphics.HCENTER, (byte) 1, 0);
                }
                drawText(g, new StringBuffer().append(strings[95]).append(":").toString(), 88, 110, Graphics.TOP | Graphics.HCENTER, (byte) 1, 0);
                drawText(g, new StringBuffer().append(((char) initials[0])).append("").toString(), 78, 130, Graphics.TOP | Graphics.HCENTER, (byte) 1, 0);
                drawText(g, new StringBuffer().append(((char) initials[1])).append("").toString(), 88, 130, Graphics.TOP | Graphics.HCENTER, (byte) 1, 0);
                drawText(g, new StringBuffer().append(((char) initials[2])).append("").toString(), 98, 130, Graphics.TOP | Graphics.HCENTER, (byte) 1, 0);
                g.setClip(0, 0, 176, 220);
                g.setColor(16777215);
                // Letters are centred at x 78, 88 and 98, so an 8 px underline starting at 73 + 10
                // * menuIndex sits under the letter being edited.
                int x = 73 + menuIndex * 10;
                g.drawLine(x, 142, x + 8, 142);
                drawText(g, strings[52], 168, 205, Graphics.TOP | Graphics.RIGHT, (byte) 0, 1);
                break;
            }
            case 20: {
                drawGame(g);
                for (int i = 0; i < 5; ++i) {
                    String label = strings[i + 18];
                    // Item 3 carries an on or off suffix, strings[24] or strings[25], following
                    // musicOn.
                    if (i == 3) {
                        if (musicOn) {
                            label = new StringBuffer().append(label).append(": ").append(strings[24]).toString();
                        } else {
                            label = new StringBuffer().append(label).append(": ").append(strings[25]).toString();
                        }
                    }
                    drawText(g, label, 88, 79 + i * 15, Graphics.TOP | Graphics.HCENTER, (byte) 1, i == menuIndex ? 1 : 0);
                }
                if (showingDialog) {
                    drawGame(g);
                    g.setClip(0, 0, 176, 220);
                    g.setColor(0);
                    g.fillRect(0, 0, 176, 30);
                    g.fillRect(0, 180, 176, 40);
                    drawConfirmDialog(g);
                    drawText(g, strings[55], 8, 205, Graphics.TOP | Graphics.LEFT, (byte) 0, 1);
                    drawText(g, strings[56], 168, 205, Graphics.TOP | Graphics.RIGHT, (byte) 0, 1);
                } else {
                    drawHudBackground(g);
                    int yy = 220 + (44 - menuLines.length * 14 >> 1) - 40;
                    for (int i = 0; i < menuLines.length; ++i) {
                        yy += 14;
                    }
                }
                if (!showingDialog) {
                    drawText(g, strings[51], 8, 205, Graphics.TOP | Graphics.LEFT, (byte) 0, 0);
                    drawText(g, strings[52], 168, 205, Graphics.TOP | Graphics.RIGHT, (byte) 0, 0);
                    g.setClip(0, 0, 176, 220);
                    // The chevrons above and below the pause items shift 1 px on alternate frames
                    // to animate.
                    drawChevronUp(g, 84, 69 - (frameCounter & 1) * 1);
                    drawChevronDown(g, 84, 156 + (frameCounter & 1) * 1);
                }
                break;
            }
            case 21: {
                drawBackdrop(g, strings[97], false);
                if ((frameCounter & 4) == 0) {
                    drawText(g, strings[93], 88, 40, Graphics.TOP | Graphics.HCENTER, (byte) 1, 0);
                }
                for (int i = 0; i < menuLines.length; ++i) {
                    drawText(g, menuLines[i], 88, 80 + i * 15, Graphics.TOP | Graphics.HCENTER, (byte) 0, 0);
                }
                drawText(g, strings[52], 168, 205, Graphics.TOP | Graphics.RIGHT, (byte) 0, 1);
                break;
            }
            case 30: {
                drawFade(g, 0, false);
                g.drawImage(logoImage, 88, 110, Graphics.HCENTER | Graphics.VCENTER);
                break;
            }
            case 31: 
            case 32: {
                drawFade(g, 0, false);
                g.setColor(16777215);
                g.setFont(boldSmallFont);
                int yy = 20;
                int i0;
                int i1;
                if (screenState == 31) {
                    i0 = 0;
                    i1 = 7;
                } else {
                    i0 = 8;
                    i1 = 14;
                }
                for (int i = i0; i <= i1; ++i) {
                    g.drawString(copyrightLines[i], 88, yy, Graphics.TOP | Graphics.HCENTER);
                    yy += 20;
                }
                break;
            }
            case 33: {
                g.drawImage(logoImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.setColor(16711680);
                g.drawRect(16, 179, 144, 12);
                // Here the bar fill is loadStep pixels wide, so 100% fills 100 px of the 144 px
                // frame.
                g.fillRect(46, 183, loadStep, 5);
                g.setFont(smallFont);
                g.drawString(new StringBuffer().append(loadStep).append("%").toString(), 22, 178, Graphics.TOP | Graphics.LEFT);
                break;
            }
            case 34: {
                g.drawImage(logoImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                if ((frameCounter & 4) == 0) {
                    drawText(g, strings[23], 88, textY, Graphics.TOP | Graphics.HCENTER, (byte) 1, 0);
                }
                break;
            }
            case 35: {
                g.setClip(0, 0, 176, 250);
                g.setColor(0);
                g.fillRect(0, 220, 176, 28);
                g.drawImage(logoImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                // Shows only the label for the current menu position; position 2 adds an on or off
                // suffix from musicOn.
                String label = strings[menuItems[menuIndex]];
                if (menuIndex == 2) {
                    if (musicOn) {
                        label = new StringBuffer().append(label).append(": ").append(strings[24]).toString();
                    } else {
                        label = new StringBuffer().append(label).append(": ").append(strings[25]).toString();
                    }
                }
                drawText(g, label, 88, textY, Graphics.TOP | Graphics.HCENTER, (byte) 1, 0);
                drawPanel(g, 88, 181, 130 + (frameCounter & 1) * 2, 16777215, 3);
                if (showingDialog) {
                    drawConfirmDialog(g);
                    break;
                }
                drawSoftKeys(g, false, true, 0);
                break;
            }
            case 36: {
                drawSoundPage(g);
                break;
            }
            case 37: {
                drawRestartPage(g);
                break;
            }
            case 38: {
                drawQuitPage(g);
            }
        }
    }

    /**
     * Draws the play view in layers: the tile map, then actors in the order of Game's linked draw
     * list, then black occluder boxes, then the cursor and marker, then every overlay through
     * drawSprites, then Game.postDraw.
     */
    public void drawGame(Graphics g) {
        viewFlags = Game.getViewFlags();
        cameraX = viewFlags[0];
        cameraY = viewFlags[1];
        drawMap(g);
        // The draw order is an index list: drawHead starts it, drawNext[i] gives the next entry,
        // and a negative index ends it.
        for (short i = Game.drawHead; i >= 0; i = Game.drawNext[i]) {
            Game.drawList[i].paint(g);
        }
        g.setClip(0, 0, 176, 198);
        g.clipRect(0, 0, 176, 198);
        g.setColor(0);
        for (int i = 0; i < Game.occluderCount; ++i) {
            // Occluder bounds are world coordinates [left, top, right, bottom], both edges
            // included, so width and height add 1 after subtracting the camera.
            short[] rect = Game.objects[Game.occluderIds[i]].getBounds();
            g.fillRect(rect[0] - cameraX, rect[1] - cameraY, rect[2] - rect[0] + 1, rect[3] - rect[1] + 1);
        }
        if (Snake.active && screenState != 20) {
            if (Snake.marker != null) {
                drawObject(g, Snake.marker);
            }
            drawObject(g, Snake.cursor);
        }
        drawSprites(g);
        Game.postDraw();
        if (Game.state == 5 && Game.subState == 1) {
            drawHudBackground(g);
            drawText(g, strings[107], 88, 15, Graphics.TOP | Graphics.HCENTER, (byte) 0, 1);
        }
    }

    /**
     * Blacks out 40 px bands at the top and bottom of the 220 px screen and draws a dividing line
     * in each, so overlay text has a plain background.
     */
    void drawHudBackground(Graphics g) {
        g.setClip(0, 0, 176, 220);
        g.clipRect(0, 0, 176, 220);
        g.setColor(0);
        g.fillRect(0, 0, 176, 40);
        g.fillRect(0, 180, 176, 40);
        g.setColor(6783386);
        g.drawLine(0, 37, 176, 37);
        g.drawLine(0, 182, 176, 182);
    }

    /**
     * Formats seconds as two-digit minutes and seconds. For example, 125 gives "02:05" and 600
     * gives "10:00"; minutes of 100 or more simply grow wider.
     */
    String formatTime(int seconds) {
        String msg = "";
        int mins = seconds / 60;
        if (mins <= 9) {
            msg = new StringBuffer().append(msg).append("0").toString();
        }
        msg = new StringBuffer().append(msg).append(mins).append(":").toString();
        seconds %= 60;
        if (seconds <= 9) {
            msg = new StringBuffer().append(msg).append("0").toString();
        }
        msg = new StringBuffer().append(msg).append(seconds).toString();
        return msg;
    }

    /**
     * Draws arrow brackets either side of a span w wide centred on x: bit 0 of frame draws the
     * left arrow and bit 1 the right, each 3 px wide and 9 px tall, starting 4 px above y. For
     * example, x 88 and w 150 put them at 13 and 163.
     */
    void drawPanel(Graphics g, int x, int y, int w, int color, int frame) {
        g.setClip(0, 0, 176, 220);
        g.setColor(color);
        x -= w >> 1;
        int s = 2;
        y -= 4;
        if ((frame & 1) != 0) {
            g.drawLine(x, y + 2 * s, x, y + 2 * s);
            g.drawLine(x + 1, y + 1 * s, x + 1, y + 3 * s);
            g.drawLine(x + 2, y, x + 2, y + 4 * s);
        }
        if ((frame & 2) != 0) {
            x += w;
            g.drawLine(x + 2, y + 2 * s, x + 2, y + 2 * s);
            g.drawLine(x + 1, y + 1 * s, x + 1, y + 3 * s);
            g.drawLine(x, y, x, y + 4 * s);
        }
    }

    /**
     * Draws the left soft label strings[51] at x 8 and the right label strings[52] right-aligned
     * at 168, in colour row state.
     */
    void drawSoftKeys(Graphics g, boolean leftActive, boolean rightActive, int state) {
        if (leftActive) {
            drawText(g, strings[51], 8, 205, Graphics.TOP | Graphics.LEFT, (byte) 0, state);
        }
        if (rightActive) {
            drawText(g, strings[52], 168, 205, Graphics.TOP | Graphics.RIGHT, (byte) 0, state);
        }
    }

    /**
     * Draws text with the bitmap fonts. The low nibble of fontSize picks the small (0) or large
     * (1) strip; bit 16 fills a box behind the text and bit 32 outlines it. The first pass maps
     * characters to glyph codes and sums widths for the anchor, and the second blits each glyph
     * through a clip window.
     */
    static void drawText(Graphics g, String str, int x, int y, int anchor, byte fontSize, int state) {
        if (str == null) {
            return;
        }
        int textWidth = 0;
        byte flags = fontSize;
        byte fontType = (byte)(fontSize & 0xF);
        int i = 0;
        // Only the first 39 characters are handled, because charIndices needs one more slot for
        // the -1 terminator.
        for (; i < str.length() && i < 39; ++i) {
            char ch = str.charAt(i);
            int charCode;
            if (ch >= 'A' && ch <= 'Z') {
                charCode = ch - 'A';
            } else if (ch >= 'a' && ch <= 'z') {
                // Lower-case letters use the capital glyphs; the fonts have one letter case.
                charCode = ch - 'a';
            } else if (ch >= '0' && ch <= '9') {
                charCode = 26 + (ch - '0');
            } else {
                // Punctuation and accented letters are glyphs 36 onwards: '.' is 36, ',' 37, ':'
                // 38, '\'' 39, '?' 40, '!' 41, and so on by the offsets below.
                charCode = 36;
                switch (ch) {
                    case '!': {
                        charCode += 5;
                        break;
                    }
                    case '\'': {
                        charCode += 3;
                        break;
                    }
                    case ',': {
                        ++charCode;
                        break;
                    }
                    case '-': {
                        charCode += 23;
                        break;
                    }
                    case '.': {
                        break;
                    }
                    case '/': {
                        charCode += 22;
                        break;
                    }
                    case ':': {
                        charCode += 2;
                        break;
                    }
                    case '?': {
                        charCode += 4;
                        break;
                    }
                    case '\u00a1': {
                        charCode += 15;
                        break;
                    }
                    case '\u00bf': {
                        charCode += 12;
                        break;
                    }
                    case '\u00c0':
                    case '\u00e0': {
                        charCode += 20;
                        break;
                    }
                    case '\u00c1':
                    case '\u00e1': {
                        charCode += 17;
                        break;
                    }
                    case '\u00c4':
                    case '\u00e4': {
                        charCode += 19;
                        break;
                    }
                    case '\u00c8':
                    case '\u00e8': {
                        charCode += 11;
                        break;
                    }
                    case '\u00c9':
                    case '\u00e9': {
                        charCode += 10;
                        break;
                    }
                    case '\u00cd':
                    case '\u00ed': {
                        charCode += 18;
                        break;
                    }
                    case '\u00d1':
                    case '\u00f1': {
                        charCode += 9;
                        break;
                    }
                    case '\u00d3':
                    case '\u00f3': {
                        charCode += 13;
                        break;
                    }
                    case '\u00d4':
                    case '\u00f4': {
                        charCode += 14;
                        System.out.println("reach here");
                        break;
                    }
                    case '\u00d6':
                    case '\u00f6': {
                        charCode += 7;
                        break;
                    }
                    case '\u00d9':
                    case '\u00f9': {
                        charCode += 28;
                        break;
                    }
                    case '\u00da':
                    case '\u00fa': {
                        charCode += 21;
                        break;
                    }
                    case '\u00db':
                    case '\u00fb': {
                        charCode += 8;
                        break;
                    }
                    case '\u00dc':
                    case '\u00fc': {
                        charCode += 6;
                        break;
                    }
                    case '\u00df': {
                        charCode += 16;
                        break;
                    }
                    case '\u00e7': {
                        charCode += 24;
                        break;
                    }
                    case '\u00ee': {
                        charCode += 27;
                        break;
                    }
                    case '\u00ef': {
                        charCode += 26;
                        break;
                    }
                    default: {
                        // Any other character, the space included, becomes code 50, which has no
                        // glyph lookup and only advances 4 px in the small font or 9 px in the
                        // large.
                        charCode = 50;
                    }
                }
            }
            MainCanvas.charIndices[i] = (short) charCode;
            charCode &= 0xFF;
            if (fontType == 0) {
                if (charCode != 50) {
                    textWidth += MainCanvas.smallFontOffsets[charCode + 1] - MainCanvas.smallFontOffsets[charCode];
                } else {
                    textWidth += 4;
                }
            } else if (fontType == 1) {
                if (charCode != 50) {
                    textWidth += MainCanvas.largeFontOffsets[charCode + 1] - MainCanvas.largeFontOffsets[charCode];
                } else {
                    textWidth += 9;
                }
            }
            // Each glyph is followed by 1 px of spacing. For example, "AB" in the small font
            // measures 5 + 1 + 4 + 1 = 11 px, so a centred draw at x 88 starts at 83.
            textWidth++;
        }
        MainCanvas.charIndices[i] = -1;
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= textWidth >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= textWidth;
        }
        // The background box is also clipped to the 198 px play area, so labels drawn near the
        // bottom of the play view do not spill onto the bar.
        if ((flags & 16) != 0) {
            g.setColor(6711005);
            g.setClip(x - 2, y - 1, textWidth + 4, 9);
            // Platform 3 also narrows the clip with clipRect after setClip; other platforms rely
            // on setClip alone.
            if (platform == 3) {
                g.clipRect(x - 2, y - 1, textWidth + 4, 9);
            }
            g.clipRect(0, 0, 176, 198);
            g.fillRect(x - 2, y - 1, textWidth + 4, 9);
        } else if ((flags & 32) != 0) {
            if (state == 0) {
                g.setColor(16777215);
            } else {
                g.setColor(64767);
            }
            g.setClip(x - 2, y - 2, textWidth + 3, 11);
            if (platform == 3) {
                g.clipRect(x - 2, y - 2, textWidth + 3, 11);
            }
            g.drawRect(x - 2, y - 2, textWidth + 2, 10);
        }
        i = 0;
        // The font strips stack one row per colour state. Drawing the image state * 7 (small) or
        // state * 10 (large) px higher brings that row into the glyph's clip window.
        if (state == 0) {
            g.setColor(16777215);
        } else if (state == 1) {
            g.setColor(64767);
        } else {
            g.setColor(11908533);
        }
        // The second pass walks charIndices to the terminator. It reuses textWidth for the current
        // glyph's width and advances x by that width plus 1, the same amounts the first pass
        // summed.
        while (MainCanvas.charIndices[i] != -1) {
            int charCode = MainCanvas.charIndices[i] & 0xFF;
            if (fontType == 0) {
                if (charCode != 50) {
                    textWidth = MainCanvas.smallFontOffsets[charCode + 1] - MainCanvas.smallFontOffsets[charCode];
                    short srcX = MainCanvas.smallFontOffsets[charCode];
                    g.setClip(x, y, textWidth, 7);
                    if (platform == 3) {
                        g.clipRect(x, y, textWidth, 7);
                    }
                    if ((flags & 16) != 0) {
                        g.clipRect(0, 0, 176, 198);
                    }
                    g.drawImage(MainCanvas.smallFontImage, x - srcX, y - state * 7, Graphics.TOP | Graphics.LEFT);
                } else {
                    textWidth = 4;
                }
            } else if (fontType == 1) {
                if (charCode != 50) {
                    textWidth = MainCanvas.largeFontOffsets[charCode + 1] - MainCanvas.largeFontOffsets[charCode];
                    short srcX = MainCanvas.largeFontOffsets[charCode];
                    g.setClip(x, y, textWidth, 10);
                    if (platform == 3) {
                        g.clipRect(x, y, textWidth, 10);
                    }
                    g.drawImage(MainCanvas.largeFontImage, x - srcX, y - state * 10, Graphics.TOP | Graphics.LEFT);
                } else {
                    textWidth = 9;
                }
            }
            x += textWidth + 1;
            ++i;
        }
    }

    /**
     * Fills the full 220 px screen, or only the 198 px play area when flag is true, with color.
     */
    void drawFade(Graphics g, int color, boolean flag) {
        g.setColor(color);
        if (flag) {
            g.setClip(0, 0, 176, 198);
            g.fillRect(0, 0, 176, 198);
        } else {
            g.setClip(0, 0, 176, 220);
            g.fillRect(0, 0, 176, 220);
        }
    }

    /**
     * Draws a 30 px black band at y 80 with lines and the centred prompt strings[54], with
     * strings[55] on the left soft position and strings[56] on the right.
     */
    void drawConfirmDialog(Graphics g) {
        g.setClip(0, 80, 176, 30);
        g.setColor(0);
        g.fillRect(0, 80, 176, 30);
        g.setColor(6783386);
        g.drawLine(0, 82, 176, 82);
        g.drawLine(0, 106, 176, 106);
        g.setColor(16777215);
        g.setFont(smallFont);
        drawText(g, strings[54], 88, 90, Graphics.TOP | Graphics.HCENTER, (byte) 1, 0);
        drawText(g, strings[55], 8, 205, Graphics.TOP | Graphics.LEFT, (byte) 0, 1);
        drawText(g, strings[56], 168, 205, Graphics.TOP | Graphics.RIGHT, (byte) 0, 1);
    }

    /**
     * Shows the first one or two menuLines centred on black. Unlike the dialog, strings[55] goes
     * at the right and strings[56] at the left.
     */
    void drawSoundPage(Graphics g) {
        g.setClip(0, 0, 176, 220);
        g.setColor(0);
        g.fillRect(0, 0, 176, 220);
        g.setColor(16777215);
        g.setFont(smallFont);
        drawText(g, menuLines[0], 88, 90, Graphics.TOP | Graphics.HCENTER, (byte) 1, 0);
        if (menuLines.length == 2) {
            drawText(g, menuLines[1], 88, 115, Graphics.TOP | Graphics.HCENTER, (byte) 1, 0);
        }
        drawText(g, strings[55], 168, 205, Graphics.TOP | Graphics.RIGHT, (byte) 0, 1);
        drawText(g, strings[56], 8, 205, Graphics.TOP | Graphics.LEFT, (byte) 0, 1);
    }

    void drawRestartPage(Graphics g) {
        g.setClip(0, 0, 176, 220);
        g.setColor(0);
        g.fillRect(0, 0, 176, 220);
        g.setColor(16777215);
        g.setFont(smallFont);
        drawText(g, strings[134], 88, 90, Graphics.TOP | Graphics.HCENTER, (byte) 1, 0);
        drawText(g, strings[55], 168, 205, Graphics.TOP | Graphics.RIGHT, (byte) 0, 1);
        drawText(g, strings[56], 8, 205, Graphics.TOP | Graphics.LEFT, (byte) 0, 1);
    }

    void drawQuitPage(Graphics g) {
        g.setClip(0, 0, 176, 220);
        g.setColor(0);
        g.fillRect(0, 0, 176, 220);
        g.setColor(16777215);
        g.setFont(smallFont);
        drawText(g, strings[135], 88, 90, Graphics.TOP | Graphics.HCENTER, (byte) 1, 0);
        drawText(g, strings[55], 168, 205, Graphics.TOP | Graphics.RIGHT, (byte) 0, 1);
        drawText(g, strings[56], 8, 205, Graphics.TOP | Graphics.LEFT, (byte) 0, 1);
    }

    /**
     * Green fill amount px wide inside a grey 4 px tall frame total px wide; the frame's drawRect
     * spans total + 1 pixels.
     */
    static void drawHealthBar(Graphics g, int x, int y, int total, int amount) {
        g.setClip(0, 0, 176, 198);
        g.setColor(65280);
        g.fillRect(x, y, amount, 4);
        g.setColor(8947848);
        g.drawRect(x, y, total, 4);
    }

    /**
     * Draws a vertical gauge: a frame from one of two atlas cells depending on whether count is
     * empty, then a 3 px wide fill rising from the bottom. The fill is count / (total / 14),
     * rounded up. For example, total 70 and count 33 give a cell of 5 and (33 + 4) / 5 = 7 px
     * filled.
     */
    static void drawHealthGauge(Graphics g, int x, int y, int count, int total) {
        g.setClip(x, y, 5, 17);
        if (count <= 0) {
            g.drawImage(interfaceImage, x - 22, y - 43, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawImage(interfaceImage, x - 27, y - 43, Graphics.TOP | Graphics.LEFT);
        }
        int cell = total / 14;
        int filled = (count + cell - 1) / cell;
        ++x;
        y += 16 - filled;
        g.setClip(x, y, 3, filled);
        g.drawImage(interfaceImage, x - 32, y - 44, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Counts frames and, once more than a second has passed, takes an fps sample. While Game.state
     * is 0 or below it adds a second to stats[1] and runs down Game.countdown; when the countdown
     * reaches 0 it calls Game.setFlag(0, 17) and Game.endLevel(Snake.head, -1).
     */
    void tickFrameCounter() {
        ++fpsCounter;
        if (System.currentTimeMillis() - lastFpsTime > 1000L) {
            fps = fpsCounter;
            fpsCounter = 0;
            lastFpsTime = System.currentTimeMillis();
            if (Game.state <= 0) {
                Game.stats[1]++;
                if (Game.countdown > 0 && --Game.countdown == 0) {
                    Game.setFlag(0, 17);
                    Game.endLevel(Snake.head, -1);
                }
            }
        }
    }

    /**
     * Snow particles keep world coordinates but wrap into the 176x198 window at the current
     * scroll, so flakes leaving one edge reappear at the opposite edge as the camera moves.
     */
    private void drawSnow(Graphics g) {
        Random rnd = new Random();
        if (!snowInit) {
            for (int i = 0; i < particleCount; ++i) {
                // nextInt() % 100 ranges from -99 to 99, so starting positions can lie up to one
                // screen before the scroll point. For example, -50 gives -88 + scrollX, which the
                // first wrap moves to about 88 + scrollX.
                particleX[i] = rnd.nextInt() % 100 * 176 / 100 + Game.scrollX;
                particleY[i] = rnd.nextInt() % 100 * 198 / 100 + Game.scrollY;
                particleDrift[i] = rnd.nextInt() % 2;
                particleType[i] = (byte) (rnd.nextInt() % 2);
            }
            snowInit = true;
        }
        g.setColor(255, 255, 255);
        if (animating) {
            if (windTimer > 1) {
                --windTimer;
            } else {
                // nextInt() % 2 is -1, 0 or 1, and the loop rejects 0, so the wind blows -1 or +1
                // for 13 to 27 frames.
                windTimer = windPeriod + rnd.nextInt() % 8;
                windDir = rnd.nextInt() % 2;
                while (windDir == 0) {
                    windDir = rnd.nextInt() % 2;
                }
            }
        }
        for (int i = 0; i < particleCount; ++i) {
            if (animating) {
                particleX[i] += particleDrift[i];
                particleY[i]++;
                particleX[i] = (particleX[i] - Game.scrollX + 176) % 176 + Game.scrollX;
                particleY[i] = (particleY[i] - Game.scrollY + 198) % 198 + Game.scrollY;
                // This is true only on the frame the timer has just counted down to 1. Then about
                // 3 in 19 flakes take a random -1 or +1 drift (remainders -9 to -7) and the rest
                // follow the current windDir.
                if (windTimer <= 1) {
                    if (rnd.nextInt() % 10 < -6) {
                        particleDrift[i] = rnd.nextInt() % 2;
                        while (particleDrift[i] == 0) {
                            particleDrift[i] = rnd.nextInt() % 2;
                        }
                    } else {
                        particleDrift[i] = windDir;
                    }
                }
            }
            // A flake with a non-zero type (-1 or 1) is a single pixel; a zero type draws a 2x2
            // square.
            if (particleType[i] != 0) {
                g.drawLine(particleX[i] - Game.scrollX, particleY[i] - Game.scrollY, particleX[i] - Game.scrollX, particleY[i] - Game.scrollY);
            } else {
                g.drawRect(particleX[i] - Game.scrollX, particleY[i] - Game.scrollY, 1, 1);
            }
        }
    }

    /**
     * Rain falls diagonally in the same wrapped 176x198 window. The first rainCount drops start in
     * 8 px columns from x 0 and at random heights, and each frame moves them down and to the left.
     */
    private void drawRain(Graphics g) {
        Random rnd = new Random();
        if (!rainInit) {
            for (int i = 0; i < rainCount; ++i) {
                particleX[i] = i * 8;
                particleY[i] = rnd.nextInt() % 100 * 198 / 100 + Game.scrollY;
                particleSpeed[i] = rainBaseSpeed + rnd.nextInt() % 6;
                particleDrift[i] = Math.abs(rainSpeedBase + rnd.nextInt() % 5);
                // nextInt() % 6 gives -5 to 5. About 1 in 11 drops get type 0: a slow, short
                // streak moving 5 down and 3 left. The rest move 7 down and 5 left as a 7x13 px
                // line.
                particleType[i] = (byte) (rnd.nextInt() % 6);
            }
            rainInit = true;
        }
        g.setColor(167, 167, 167);
        if (animating && windTimer <= 1) {
            windTimer = windPeriod + rnd.nextInt() % 80;
            windDir = Math.abs(rnd.nextInt() % 5);
        }
        for (int i = 0; i < rainCount; ++i) {
            if (animating) {
                if (particleType[i] == 0) {
                    particleY[i] += 5;
                    particleX[i] -= 3;
                } else {
                    particleY[i] += 7;
                    particleX[i] -= 5;
                }
                particleY[i] = (particleY[i] - Game.scrollY + 198) % 198 + Game.scrollY;
                particleX[i] = (particleX[i] - Game.scrollX + 176) % 176 + Game.scrollX;
                int change = rnd.nextInt() % 10;
                if (change > 8) {
                    particleDrift[i]++;
                }
                if (change < 2) {
                    particleDrift[i]--;
                }
                if (particleDrift[i] < 0) {
                    particleDrift[i] = 0;
                }
                if (particleDrift[i] > 5) {
                    particleDrift[i] = 4;
                }
            }
            if (particleType[i] == 0) {
                g.drawLine(particleX[i] - Game.scrollX, particleY[i] - Game.scrollY, particleX[i] - Game.scrollX - 1, particleY[i] - Game.scrollY + 1);
            } else {
                g.drawLine(particleX[i] - Game.scrollX, particleY[i] - Game.scrollY, particleX[i] - Game.scrollX - 7, particleY[i] - Game.scrollY + 13);
            }
        }
    }

    /**
     * Draws every overlay above the map and actors, each gated by its view flag: effects, weather,
     * aim circles, trail lines, scope mask, alarm, counters, hostage bars, grab bar, timer, door
     * menu, tint, message banner and lines, bottom bar, radar, white flash, banner and hud text.
     * Later blocks paint over earlier ones.
     */
    public void drawSprites(Graphics g) {
        if (viewFlags[14] > 0) {
            // One shared effect actor is drawn at every stored effect position and stepped once
            // per frame, so all effects animate in step. When its animation ends, the list is
            // emptied and view flag 14 is cleared through Game.setFlag(0, 14).
            for (int k = 0; k < Game.effectCount; ++k) {
                Game.effectActor.posX = Game.effectX[k];
                Game.effectActor.posY = Game.effectY[k];
                drawObject(g, Game.effectActor);
            }
            Game.effectActor.stepAnimation();
            if (Game.effectActor.animDone) {
                Game.effectCount = 0;
                Game.effectActor.setAnimation((byte) 0);
                Game.setFlag(0, 14);
            }
        }
        int weather = viewFlags[13];
        // Weather is drawn only when Game.probe at Snake.head's position with argument 55 returns
        // 1.
        if (weather > 0 && Game.probe(Snake.head.posX, Snake.head.posY, true, 55) == 1) {
            g.setClip(0, 0, 176, 198);
            g.clipRect(0, 0, 176, 198);
            if (weather == 1) {
                drawSnow(g);
            } else if (weather == 2) {
                drawRain(g);
            }
        }
        g.setClip(0, 0, 176, 198);
        g.clipRect(0, 0, 176, 198);
        for (int e = 0; e < CircuitEnemy.aimCount; ++e) {
            short r = CircuitEnemy.aimRadii[e];
            if (r <= 0) continue;
            int left = CircuitEnemy.aimXs[e] - cameraX - r;
            int top = CircuitEnemy.aimYs[e] - cameraY - r;
            // A radius above 12 draws a green circle with a cross spanning the full diameter.
            // Smaller radii draw a red circle with a fixed 24 px cross, so a shrinking aim keeps a
            // readable cross.
            if (r > 12) {
                g.setColor(65280);
                g.drawArc(left, top, r + r, r + r, 0, 360);
                g.drawLine(left, top + r, left + r + r, top + r);
                g.drawLine(left + r, top, left + r, top + r + r);
                continue;
            }
            g.setColor(16711680);
            g.drawArc(left, top, r + r, r + r, 0, 360);
            int h = 12;
            int crossX = CircuitEnemy.aimXs[e] - cameraX - h;
            int crossY = CircuitEnemy.aimYs[e] - cameraY - h;
            g.drawLine(crossX, crossY + h, crossX + h + h, crossY + h);
            g.drawLine(crossX + h, crossY, crossX + h, crossY + h + h);
        }
        g.setClip(0, 0, 176, 198);
        g.clipRect(0, 0, 176, 198);
        g.setColor(11193548);
        if (trailPhase == 2) {
            trailPhase = 5;
        } else {
            trailPhase = 2;
        }
        for (Snake seg = Snake.head; seg != null; seg = seg.next) {
            // A segment draws its dash only when its timer is 16, a target exists, and its index
            // equals fpsCounter & 3, so segments with different indices take turns across frames.
            if (seg.timer != 16 || (fpsCounter & 3) != seg.index || Snake.target == null) continue;
            int dx = Snake.target.posX - seg.posX;
            int dy = Snake.target.posY - seg.posY;
            int adx = Math.abs(dx);
            int ady = Math.abs(dy);
            int m = Math.min(adx, ady);
            // approximate distance without a square root
            int length = adx + ady - (m >> 1) - (m >> 2) + (m >> 4);
            // For example, dx 30 and dy 40 give m 30 and 70 - 15 - 7 + 1 = 49, against a true 50.
            // A zero length means the segment is on its target and is skipped, so the divisions
            // below never divide by zero.
            if (length == 0) continue;
            int sx = dx * 20;
            int sy = dy * 20;
            // The dash starts trailPhase * 20 px along the line to the target and is about 20 px
            // long. It is raised 35 px above the segment's position and shifted into screen space.
            int x1 = seg.posX + sx * trailPhase / length - cameraX;
            int x2 = x1 + sx / length;
            int y1 = seg.posY + sy * trailPhase / length - cameraY - 35;
            g.drawLine(x1, y1, x2, y1 + sy / length);
        }
        // Four copies of the 52x52 quarter at atlas (124, 13), unflipped, mirrored, turned 180 and
        // turned 270, form a ring centred on the cursor. The four black rectangles then cover
        // everything outside the 104x104 square.
        if (viewFlags[6] > 0 && Game.state <= 0) {
            g.setClip(0, 0, 176, 198);
            g.clipRect(0, 0, 176, 198);
            g.setColor(0);
            int w = 52;
            int h = 52;
            int px = Snake.cursor.posX - cameraX + 1;
            int py = Snake.cursor.posY - cameraY;
            drawRotatedRegion(g, directGraphics, interfaceImage, 124, 13, w, h, Sprite.TRANS_NONE, px - w, py - h, Graphics.TOP | Graphics.LEFT);
            drawRotatedRegion(g, directGraphics, interfaceImage, 124, 13, w, h, Sprite.TRANS_MIRROR, px, py - h, Graphics.TOP | Graphics.LEFT);
            drawRotatedRegion(g, directGraphics, interfaceImage, 124, 13, w, h, Sprite.TRANS_ROT180, px, py, Graphics.TOP | Graphics.LEFT);
            drawRotatedRegion(g, directGraphics, interfaceImage, 124, 13, w, h, Sprite.TRANS_ROT270, px - w, py, Graphics.TOP | Graphics.LEFT);
            g.fillRect(0, 0, 176, py - h);
            g.fillRect(0, py - h, px - w, h << 1);
            g.fillRect(px + w, py - h, 176 - px - w, h << 1);
            g.fillRect(0, py + h, 176, 198 - py - h);
        }
        // While alarmProgress is 0 or more, the alarm sprite is posed and a 25 px bar shrinks as
        // progress rises: progress 30 gives 25 * 30 / 60 = 12 px. It is reset to noAlarm
        // afterwards, so CircuitEnemy has to set it again each frame for the meter to stay.
        if (viewFlags[8] > 0 && viewFlags[5] <= 0 && viewFlags[16] <= 0 && screenState != 20) {
            if (CircuitEnemy.alarmProgress >= 0) {
                CircuitEnemy.poseActor(Game.hudSprite, 0, CircuitEnemy.alarmProgress, cameraX - 10, 4 + cameraY);
                if (Snake.segmentCount > 0) {
                    Game.hudSprite.paint(g);
                }
                drawHealthBar(g, 12, 16, 25, 25 * (60 - CircuitEnemy.alarmProgress) / 60);
            } else if (CircuitEnemy.alarmProgress == CircuitEnemy.alarmRaised && (frameCounter & 4) == 0) {
                g.setClip(0, 0, 176, 198);
                g.clipRect(0, 0, 176, 198);
                g.setColor(16711680);
                g.drawString(strings[102], 6, 4, Graphics.TOP | Graphics.LEFT);
            }
            CircuitEnemy.alarmProgress = CircuitEnemy.noAlarm;
        }
        if (viewFlags[18] > 0) {
            // One remaining uses a fixed singular phrase; any other count, including 0, appends
            // strings[101].
            if (Actor.enemiesLeft == 1) {
                drawText(g, new StringBuffer().append(Actor.enemiesLeft).append(" sniper remaining").toString(), 88, 4, Graphics.TOP | Graphics.HCENTER, (byte) 0, 1);
            } else {
                drawText(g, new StringBuffer().append(Actor.enemiesLeft).append(" ").append(strings[101]).toString(), 88, 4, Graphics.TOP | Graphics.HCENTER, (byte) 0, 1);
            }
        }
        int size;
        if (viewFlags[9] > 0 && (size = Actor.waitingList.size()) > 0) {
            // One slot per waiting actor, from x 151 leftwards in 25 px steps. Each slot's green
            // bar is 24 * attrs[8] / 100 px high, so 50 gives 12 px rising from y 26.
            int slotX = 151;
            for (int h = 0; h < size; ++h) {
                g.setClip(slotX, 2, 14, 6);
                g.clipRect(slotX, 2, 14, 6);
                g.drawImage(interfaceImage, slotX - 109, -11, Graphics.TOP | Graphics.LEFT);
                g.setClip(slotX, 10, 14, 17);
                g.clipRect(slotX, 10, 14, 17);
                g.drawImage(interfaceImage, slotX - 109, -9, Graphics.TOP | Graphics.LEFT);
                Actor hostage = (Actor) Actor.waitingList.elementAt(h);
                g.setClip(0, 0, 176, 198);
                g.clipRect(0, 0, 176, 198);
                g.setColor(65280);
                int hp = 24 * hostage.attrs[8] / 100;
                g.fillRect(slotX + 16, 26 - hp, 4, hp);
                g.setColor(8947848);
                g.drawRect(slotX + 16, 2, 4, 24);
                slotX -= 25;
            }
        }
        if (viewFlags[10] > 0) {
            // With no grab target left, view flag 10 is cleared through Game.setFlag(0, 10);
            // otherwise a 40 px bar above the target shows attackTimer out of attackFrames.
            if (Snake.grabTarget == null) {
                Game.setFlag(0, 10);
            } else {
                drawHealthBar(g, Snake.grabTarget.posX - cameraX - 20, Snake.grabTarget.posY - cameraY - 35, 40, 40 * Snake.attackTimer / Snake.attackFrames);
            }
        }
        if (viewFlags[17] > 0) {
            drawText(g, formatTime(Game.countdown), 78, 10, Graphics.TOP | Graphics.LEFT, (byte) 1, 0);
        }
        if (viewFlags[12] > 0 && screenState != 20) {
            // Places the door menu at the centre of the 176x198 view, scroll plus 88 and 99,
            // before drawing it as an actor.
            Game.doorMenu.posX = (short) (Game.scrollX + 88);
            Game.doorMenu.posY = (short) (Game.scrollY + 99);
            drawObject(g, Game.doorMenu);
        }
        if (viewFlags[3] > 0) {
            g.setClip(0, 0, 176, 198);
            g.clipRect(0, 0, 176, 198);
            // Reads the play area as 4444 ARGB shorts, halves each colour nibble and adds the
            // per-channel shift, then writes it back. The 0xFFF mask drops alpha, and drawPixels
            // is told to ignore it.
            directGraphics.getPixels(pixelBuffer, 0, 176, 0, 0, 176, 198, DirectGraphics.TYPE_USHORT_4444_ARGB);
            for (int j = 0; j < bufferSize; ++j) {
                short r = (short) (redShift + ((0xF & pixelBuffer[j] >> 8) >> 1));
                short gg = (short) (greenShift + ((0xF & pixelBuffer[j] >> 4) >> 1));
                short b = (short) (blueShift + ((0xF & pixelBuffer[j]) >> 1));
                pixelBuffer[j] = (short) (0xFFF & (r << 8 | gg << 4 | b));
            }
            directGraphics.drawPixels(pixelBuffer, false, 0, 176, 0, 0, 176, 198, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
        }
        if (viewFlags[4] > 0 && screenState != 20) {
            String msg;
            g.setClip(0, 0, 176, 198);
            g.clipRect(0, 0, 176, 198);
            drawSlider(g, 0, 89, 176, 20);
            // Ids 16 and 17 are counters: the live count from Actor.hostagesLeft or
            // Actor.bombsLeft is prefixed, with a plural string for counts above 1 and a singular
            // one otherwise.
            if (messageIds[4] == 16) {
                int count = Actor.hostagesLeft;
                msg = new StringBuffer().append(count).append(" ").toString();
                if (count > 1) {
                    msg = new StringBuffer().append(msg).append(strings[messageStringIds[16]]).toString();
                } else {
                    msg = new StringBuffer().append(msg).append(strings[messageStringIds[26]]).toString();
                }
            } else if (messageIds[4] == 17) {
                int count = Actor.bombsLeft;
                msg = new StringBuffer().append(count).append(" ").toString();
                if (count > 1) {
                    msg = new StringBuffer().append(msg).append(strings[messageStringIds[17]]).toString();
                } else {
                    msg = new StringBuffer().append(msg).append(strings[messageStringIds[25]]).toString();
                }
            } else {
                msg = strings[messageStringIds[messageIds[4]]];
            }
            drawText(g, msg, 88, 94, Graphics.TOP | Graphics.HCENTER, (byte) 1, 0);
            int srcX;
            int srcY;
            int iconW;
            int iconH;
            // Each message id picks an icon rectangle in the atlas, drawn at x 148. Ids 13, 17 and
            // 27 use the 30 px tall icon, placed 7 px higher at y 62 so it still fits the slider.
            switch (messageIds[4]) {
                case 12:
                case 16:
                case 28: {
                    srcX = 73;
                    srcY = 31;
                    iconW = 25;
                    iconH = 23;
                    break;
                }
                case 13:
                case 17:
                case 27: {
                    srcX = 35;
                    srcY = 31;
                    iconW = 15;
                    iconH = 30;
                    break;
                }
                case 14: {
                    srcX = 98;
                    srcY = 36;
                    iconW = 26;
                    iconH = 23;
                    break;
                }
                case 15: {
                    srcX = 50;
                    srcY = 31;
                    iconW = 23;
                    iconH = 30;
                    break;
                }
                case 18: {
                    srcX = 49;
                    srcY = 13;
                    iconW = 15;
                    iconH = 18;
                    break;
                }
                case 19: {
                    srcX = 64;
                    srcY = 13;
                    iconW = 15;
                    iconH = 18;
                    break;
                }
                default: {
                    srcX = 79;
                    srcY = 13;
                    iconW = 15;
                    iconH = 18;
                }
            }
            if (messageIds[4] != 17 && messageIds[4] != 13 && messageIds[4] != 27) {
                g.setClip(148, 69, iconW, iconH);
                g.drawImage(interfaceImage, 148 - srcX, 69 - srcY, Graphics.TOP | Graphics.LEFT);
            } else {
                g.setClip(148, 62, iconW, iconH);
                g.drawImage(interfaceImage, 148 - srcX, 62 - srcY, Graphics.TOP | Graphics.LEFT);
            }
        }
        if (MainCanvas.messagePending) {
            g.setClip(0, 0, 176, 198);
            int lineY = 30;
            MainCanvas.messagePending = false;
            // Each active line slot counts down one frame per call but shows only once its timer
            // is below 25, so the extra passed to showMessage delays it. It then slides right 2 px
            // per frame for four frames. For example, extra 10 sets 35, and the text first appears
            // 11 frames later at offset 2.
            for (int k = 0; k < 5; ++k) {
                if (MainCanvas.messageTimers[k] > 0 && k != 4) {
                    int lineX = 10;
                    // messagePending stays true only while some line slot 0-3 still has time left;
                    // lines stack 16 px apart with no gaps for idle slots.
                    MainCanvas.messagePending = true;
                    if (--MainCanvas.messageTimers[k] < 25) {
                        int blend = 25 - MainCanvas.messageTimers[k];
                        if (blend > 4) {
                            blend = 4;
                        }
                        g.setColor(MainCanvas.colorPalette[k]);
                        g.setFont(boldFont);
                        g.drawString(strings[messageStringIds[messageIds[k]]], lineX + (blend << 1), lineY, Graphics.TOP | Graphics.LEFT);
                    }
                    lineY += 16;
                }
            }
        }
        if (viewFlags[7] > 0) {
            g.setClip(0, 198, 176, 22);
            g.drawImage(bottomBarImage, 0, 198, Graphics.TOP | Graphics.LEFT);
        }
        if (viewFlags[11] > 0) {
            g.setClip(0, 188, 34, 35);
            g.clipRect(0, 188, 34, 35);
            g.setColor(0);
            g.fillRect(2, 189, 23, 29);
            g.fillRect(22, 192, 9, 25);
            int[] pts = new int[20];
            byte count = 0;
            for (int i = 0; i < Game.radarCount; ++i) {
                // Radar points are placed relative to the view centre (88, 99) and scaled down by
                // tileShift, so one radar pixel is one tile, around (17, 203). For example, a
                // point 64 px right of centre lands at (64 >> 4) + 17 = 21.
                int cx = (Game.radarPoints[i][0] - cameraX - 88 >> tileShift) + 17;
                int cy = (Game.radarPoints[i][1] - cameraY - 99 >> tileShift) + 220 - 17;
                // Points inside the upper-right cut-out are skipped: x above 23 with y above 192,
                // or x above 27 with y above 193.
                if ((cx <= 23 || cy >= 193) && (cx <= 27 || cy >= 194)) {
                    // The low byte of the third value selects the marker: 0 draws a green dot, 1 a
                    // yellow dot, 2 a red heading line, and 3 the heading line plus a pulsing
                    // circle. The high bits index Actor's direction step tables for the heading.
                    switch (Game.radarPoints[i][2] & 0xFF) {
                        case 0: {
                            g.setColor(65280);
                            g.fillRect(cx, cy, 3, 3);
                            continue;
                        }
                        case 1: {
                            g.setColor(16776960);
                            g.fillRect(cx, cy, 3, 3);
                            continue;
                        }
                        case 2: {
                            break;
                        }
                        case 3: {
                            pts[count << 1] = cx;
                            pts[(count << 1) + 1] = cy;
                            ++count;
                            break;
                        }
                        default: {
                            continue;
                        }
                    }
                    g.setColor(16711680);
                    int r = Game.radarPoints[i][2] >> 8;
                    int va = Actor.dirStepX[r] << 1;
                    int vb = Actor.dirStepY[r] << 1;
                    g.drawLine(cx, cy, cx + va, cy + vb);
                    int half = vb >> 1;
                    int perp = -(va >> 1);
                    // The cross bar is the heading vector halved and turned a quarter, so it sits
                    // across the heading line.
                    g.drawLine(cx + half, cy + perp, cx - half, cy - perp);
                }
            }
            if (count > 0) {
                g.setClip(2, 191, 25, 29);
                g.clipRect(2, 191, 25, 29);
                g.setColor(16711680);
                Game.setFlag(1, 7);
                for (int i = 0; i < count; ++i) {
                    // The shift binds after the addition, so the diameter is ((fpsCounter / 2) +
                    // 1) * 2. It grows over each second and drops back when fpsCounter resets; for
                    // example, fpsCounter 6 gives 8.
                    int radius = fpsCounter / 2 + 1 << 1;
                    int idx = i << 1;
                    int radius2 = radius >> 1;
                    g.drawArc(pts[idx] - radius2, pts[idx + 1] - radius2, radius, radius, 0, 360);
                }
            }
            g.setClip(0, 186, 34, 35);
            g.clipRect(0, 186, 34, 35);
            // The radar frame from the atlas is drawn last, over the dots, so points near the edge
            // are cut by its outline.
            g.drawImage(interfaceImage, 0, 178, Graphics.TOP | Graphics.LEFT);
        }
        if (viewFlags[2] > 0) {
            drawFade(g, 16777215, false);
        }
        if (viewFlags[15] > 0 && screenState != 20) {
            String msg;
            int yy;
            int height;
            // Banner value 1 is one line (strings[59]) in an 18 px slider at y 89. Any other value
            // shows strings[58] plus strings[60] in a 36 px slider at y 79 with the hud bands and
            // soft labels.
            if (viewFlags[15] == 1) {
                msg = strings[59];
                yy = 89;
                height = 18;
            } else {
                msg = strings[58];
                yy = 79;
                height = 36;
            }
            if (Game.messageTimer <= 0) {
                drawSlider(g, 0, yy, 176, height);
                drawText(g, msg, 88, yy + 4, Graphics.TOP | Graphics.HCENTER, (byte) 1, 0);
                if (msg == strings[58] && hintShown == 0) {
                    playMidi(2, 1, false);
                    hintShown = 1;
                }
                if (yy < 89) {
                    drawText(g, strings[60], 88, yy + 22, Graphics.TOP | Graphics.HCENTER, (byte) 1, 0);
                    drawHudBackground(g);
                    drawText(g, strings[55], 168, 205, Graphics.TOP | Graphics.RIGHT, (byte) 0, 1);
                    drawText(g, strings[56], 5, 205, Graphics.TOP | Graphics.LEFT, (byte) 0, 1);
                }
            } else if (Game.messageTimer < 20) {
                g.setClip(0, 0, 176, 220);
                // While Game.messageTimer counts down from 19, stripes wipe in 15 px per step from
                // both sides and the text drops from the top. For example, y 89 and timer 10 give
                // 89 - 10 * 89 / 20 = 45.
                int dx = (20 - Game.messageTimer) * 15;
                for (int k = 0; k < height; k += 2) {
                    g.setColor(55, 52, 73);
                    g.drawLine(0, yy + k, dx + k, yy + k);
                    g.setColor(31, 31, 54);
                    g.drawLine(176 - dx - 18 + k, yy + k + 1, 176, yy + k + 1);
                }
                drawText(g, msg, 88, yy - Game.messageTimer * yy / 20, Graphics.TOP | Graphics.HCENTER, (byte) 1, 0);
            }
        }
        if (viewFlags[5] > 0 || viewFlags[16] > 0 || showingDialog) {
            drawHudBackground(g);
            if (Game.messageLines != null) {
                // Centres the lines in the bottom band: 220 + (44 - 14n) / 2 - 40, so two lines
                // start at 188 and the second at 202.
                int yy = 220 + (44 - Game.messageLines.length * 14 >> 1) - 40;
                for (int i = 0; i < Game.messageLines.length; ++i) {
                    drawText(g, Game.messageLines[i], 88, yy, Graphics.TOP | Graphics.HCENTER, (byte) 0, 1);
                    yy += 14;
                }
            }
            drawText(g, strings[107], 88, 15, Graphics.TOP | Graphics.HCENTER, (byte) 0, 1);
        }
    }

    /**
     * Queues a message. Slot 4 is the centred banner: it is refused while its flag and timer are
     * both live, and otherwise turns on view flag 4, sets counter 2 to 25 frames and plays a
     * click. Slots 0-3 are refused while busy. The timer is 25 + extra, so extra frames pass
     * before the line shows.
     */
    public static void showMessage(short id, byte slot, int extra) {
        if (slot == 4) {
            viewFlags = Game.getViewFlags();
            if (viewFlags[4] > 0 && MainCanvas.messageTimers[slot] > 0) {
                return;
            }
            Game.setFlag(1, 4);
            Game.setCounter((byte) 2, 25);
            try {
                playMidi(7, 1, false);
            } catch (Exception e) {}
        } else {
            if (messagePending && messageTimers[slot] > 0) {
                return;
            }
            messagePending = true;
        }
        MainCanvas.messageTimers[slot] = (byte) (25 + extra);
        MainCanvas.messageIds[slot] = id;
    }

    /**
     * Scores are stored as RMS record 1 of store SCORE, four little-endian bytes each, and names
     * as record 2, three bytes each. If either is missing or too short for count entries, every
     * entry starts at 1000 with initials "AAA".
     */
    void loadScores(int count) {
        byte[] s = readRecord("SCORE", 1);
        byte[] n = readRecord("SCORE", 2);
        scores = new int[count];
        scoreNames = new byte[count][3];
        int sIdx = 0;
        int nIdx = 0;
        boolean resetScores = s == null || n == null || s.length < count * 4 || n.length < count * 3;
        for (int i = 0; i < scores.length; ++i) {
            if (resetScores) {
                scores[i] = 1000;
                scoreNames[i][2] = 65;
                scoreNames[i][1] = 65;
                scoreNames[i][0] = 65;
                continue;
            }
            scores[i] = readIntLE(s, sIdx);
            sIdx += 4;
            System.arraycopy(n, nIdx, scoreNames[i], 0, 3);
            nIdx += 3;
        }
    }

    /**
     * Writes scores and names back in the layout loadScores reads. It does nothing unless both
     * arrays exist with equal lengths.
     */
    void saveScores() {
        if (scores == null || scoreNames == null || scores.length != scoreNames.length) {
            return;
        }
        byte[] s = new byte[scores.length * 4];
        byte[] n = new byte[scoreNames.length * 3];
        for (int i = 0; i < scores.length; ++i) {
            int idx = i << 2;
            s[idx] = (byte) (scores[i] & 0xFF);
            s[idx + 1] = (byte) ((scores[i] & 0xFF00) >> 8);
            s[idx + 2] = (byte) ((scores[i] & 0xFF0000) >> 16);
            // The arithmetic shift fills with copies of the sign bit, but the byte cast keeps only
            // the low 8 bits, which are the score's top byte either way.
            s[idx + 3] = (byte) ((scores[i] & 0xFF000000) >> 24);
            System.arraycopy(scoreNames[i], 0, n, i * 3, 3);
        }
        writeRecord("SCORE", 1, s, 0, s.length);
        writeRecord("SCORE", 2, n, 0, n.length);
    }

    /**
     * Inserts a score into its level's sorted top ten and returns its row, or -1 if it is too low.
     * Walking up from row 9, each entry not above the new score moves down one row, names
     * included. Ties rank the new score above older equal ones.
     */
    byte insertScore(int score, int world, int level) {
        for (byte w = 0; w < world; ++w) {
            level += stageIds[w].length;
        }
        int base = level * 10;
        byte pos;
        for (pos = 9; pos > -1; --pos) {
            if (scores[base + pos] > score) {
                break;
            }
            if (pos > 0) {
                scores[base + pos] = scores[base + pos - 1];
                System.arraycopy(scoreNames[base + pos - 1], 0, scoreNames[base + pos], 0, 3);
            }
        }
        // Example with a block of 5000, 4000, 3000, 2000, ...: a new 2500 stops at row 2 (3000 >
        // 2500) and is written at row 3. A score at or above row 0 ends the loop at -1 and is
        // written at row 0; one below row 9 stops at 9 and returns -1.
        if (pos == 9) {
            pos = -1;
        } else if (pos < 9) {
            // Only the score is written. The new row still holds the name copied down from the row
            // above, or row 0's old name, until setScoreInitials replaces it.
            scores[base + ++pos] = score;
        }
        return pos;
    }

    /**
     * Copies three initials into the given row of the level's block, using the same flat index as
     * insertScore. The row must be one insertScore returned.
     */
    void setScoreInitials(int world, int level, int row, byte[] name) {
        for (int w = 0; w < world; ++w) {
            level += stageIds[w].length;
        }
        System.arraycopy(name, 0, scoreNames[level * 10 + row], 0, 3);
    }

    /**
     * Reads FLAG record 1: byte 0 is maxLevel, byte 1 maxWorld and byte 2 fullGame. Byte 3 is not
     * read here, so musicOn keeps its current value whenever a record exists.
     */
    static void loadFlags() {
        byte[] data = readRecord("FLAG", 1);
        if (data == null) {
            maxLevel = 0;
            maxWorld = 0;
            fullGame = false;
            musicOn = true;
        } else {
            maxLevel = data[0];
            maxWorld = data[1];
            fullGame = data[2] > 0;
        }
    }

    static void saveFlags() {
        MainCanvas.flagBytes[0] = maxLevel;
        MainCanvas.flagBytes[1] = maxWorld;
        MainCanvas.flagBytes[2] = (byte) (fullGame ? 1 : 0);
        MainCanvas.flagBytes[3] = (byte) (musicOn ? 1 : 0);
        writeRecord("FLAG", 1, MainCanvas.flagBytes, 0, 4);
    }

    /**
     * Writes one record into a named RMS store, creating the store and appending empty records
     * until slot exists. RMS numbers records from 1, so on a new store, slot 2 adds records 1 and
     * 2 first. Any failure is silently dropped.
     */
    static void writeRecord(String name, int slot, byte[] value, int offset, int length) {
        if (name == null || slot <= 0) {
            return;
        }
        try {
            RecordStore rs = RecordStore.openRecordStore(name, true);
            if (rs.getNumRecords() < slot) {
                while (rs.addRecord(null, 0, 0) < slot) {}
            }
            rs.setRecord(slot, value, offset, length);
            rs.closeRecordStore();
            rs = null;
        } catch (Exception e) {}
    }

    /**
     * Returns the record's bytes, or null if the name or slot is invalid, the store does not
     * exist, or reading fails. Checking the store list first avoids creating an empty store just
     * to find nothing.
     */
    static byte[] readRecord(String name, int slot) {
        int k;
        if (name == null || slot <= 0) {
            return null;
        }
        String[] recordNames = RecordStore.listRecordStores();
        boolean exists = false;
        if (recordNames != null) {
            for (k = 0; k < recordNames.length; ++k) {
                if (recordNames[k].compareTo(name) != 0) continue;
                exists = true;
                break;
            }
        }
        if (!exists) {
            return null;
        }
        byte[] data = null;
        try {
            RecordStore rs = RecordStore.openRecordStore(name, false);
            data = rs.getRecord(slot);
            rs.closeRecordStore();
            rs = null;
        } catch (Exception e) {}
        return data;
    }

    /**
     * Draws one source rectangle of an image with a flip or turn by drawing the whole transformed
     * image, offset so that rectangle lands at dstX, dstY. The caller's clip cuts away everything
     * else. It draws through the static directGraphics taken in paint, so it must run during
     * paint.
     */
    static void drawRotatedRegion(Graphics g, DirectGraphics dg, Image image, int srcX, int srcY, int width, int height, int transform, int dstX, int dstY, int anchor) {
        int rotX = 0;
        int rotY = 0;
        int flags = 0;
        int imageW = image.getWidth();
        int imageH = image.getHeight();
        switch (transform) {
            case Sprite.TRANS_NONE: {
                // Untransformed, the image is shifted by the source offset: source (124, 13) drawn
                // at (10, 20) puts the image at (-114, 7).
                rotX = dstX - srcX;
                rotY = dstY - srcY;
                flags = 0;
                break;
            }
            case Sprite.TRANS_MIRROR_ROT180: {
                rotX = dstX - srcX;
                rotY = dstY + srcY + height - imageH;
                flags = DirectGraphics.FLIP_VERTICAL;
                break;
            }
            case Sprite.TRANS_MIRROR: {
                // A horizontal flip moves source column srcX to imageW - srcX - width, so the
                // offset adds srcX + width - imageW.
                rotX = dstX + srcX + width - imageW;
                rotY = dstY - srcY;
                flags = DirectGraphics.FLIP_HORIZONTAL;
                break;
            }
            case Sprite.TRANS_ROT180: {
                rotX = dstX + srcX + width - imageW;
                rotY = dstY + srcY + height - imageH;
                flags = DirectGraphics.ROTATE_180;
                break;
            }
            case Sprite.TRANS_ROT270: {
                // Sprite's TRANS_ROT270 is a clockwise turn of 270 degrees, the same as
                // DirectGraphics' ROTATE_90, which turns counter-clockwise. The turn swaps the
                // source axes in the offsets.
                rotX = dstX - srcY;
                rotY = dstY + srcX + width - imageW;
                flags = DirectGraphics.ROTATE_90;
                break;
            }
        }
        directGraphics.drawImage(image, rotX, rotY, anchor, flags);
    }

    /**
     * Draws an actor's current frame as pieces. Each 4-byte piece names a clip rectangle of four
     * unsigned bytes in the set's rect table, flip bits, and signed x and y offsets. Actor flag
     * bits 1 and 2 mirror the whole frame by negating the offsets and toggling the piece's flip
     * bits.
     */
    public static void drawObject(Graphics g, Actor actor) {
        int baseX = actor.posX - cameraX;
        int baseY = actor.posY - cameraY;
        byte[] pieces = Actor.framePieces[actor.animSet][actor.frame];
        byte[] rects = Actor.clipRects[actor.animSet];
        Image sprite = sprites[Actor.imageIds[actor.animSet]];
        int spriteW = sprite.getWidth();
        int spriteH = sprite.getHeight();
        for (int p = 0; p < pieces.length; p += 4) {
            int rect = (pieces[p] & 0xFF) << 2;
            int flip = pieces[p + 1] & 0xFF;
            int clipX = rects[rect] & 0xFF;
            int clipY = rects[rect + 1] & 0xFF;
            int clipW = rects[rect + 2] & 0xFF;
            int clipH = rects[rect + 3] & 0xFF;
            int drawX;
            int drawY;
            if ((actor.flags & 1) != 0) {
                drawX = baseX - pieces[p + 2];
                flip ^= 1;
            } else {
                drawX = baseX + pieces[p + 2];
            }
            if ((actor.flags & 2) != 0) {
                drawY = baseY - pieces[p + 3];
                flip ^= 2;
            } else {
                drawY = baseY + pieces[p + 3];
            }
            int dw;
            int dh;
            // Flip bit 4 marks a quarter-turned piece, whose on-screen width and height are the
            // source height and width. The corner adjustments move a flipped piece so it still
            // grows from its anchor.
            if ((flip & 4) != 0) {
                if ((flip & 1) == 0) {
                    drawX -= clipH;
                }
                if ((flip & 2) != 0) {
                    drawY -= clipW;
                }
                dw = clipH;
                dh = clipW;
            } else {
                if ((flip & 1) != 0) {
                    drawX -= clipW;
                }
                if ((flip & 2) != 0) {
                    drawY -= clipH;
                }
                dw = clipW;
                dh = clipH;
            }
            int transform;
            // Flip values map to transforms: 1 mirrors, 2 flips vertically (Sprite's
            // MIRROR_ROT180), 3 turns 180, and 5 or 6 turn 270. Every other value, including 4 and
            // 7, draws untransformed.
            switch (flip) {
                case 1: {
                    transform = Sprite.TRANS_MIRROR;
                    break;
                }
                case 2: {
                    transform = Sprite.TRANS_MIRROR_ROT180;
                    break;
                }
                case 3: {
                    transform = Sprite.TRANS_ROT180;
                    break;
                }
                case 5:
                case 6: {
                    transform = Sprite.TRANS_ROT270;
                    break;
                }
                default: {
                    transform = Sprite.TRANS_NONE;
                }
            }
            // The source rectangle is trimmed to the image, pieces that end up empty or fully
            // outside the 176x198 view are skipped, and the height is cut at row 198.
            if (clipX + clipW > spriteW) {
                clipW = spriteW - clipX;
            }
            if (clipY + clipH > spriteH) {
                clipH = spriteH - clipY;
            }
            if (clipW <= 0 || clipH <= 0) continue;
            if (drawY + dh < 0 || drawY >= 198 || drawX + dw < 0 || drawX >= 176) continue;
            if (drawY + dh > 198) {
                dh = 198 - drawY;
            }
            g.setClip(drawX, drawY, dw, dh);
            g.clipRect(drawX, drawY, dw, dh);
            drawRotatedRegion(g, directGraphics, sprite, clipX, clipY, clipW, clipH, transform, drawX, drawY, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws the visible tile range through the mapBuffer ring. Either a full redraw is done, or
     * only the tile columns and rows newly exposed since the cached range are painted. Then up to
     * four pieces of the buffer are copied, depending on whether the view crosses its right or
     * bottom wrap edge.
     */
    void drawMap(Graphics g) {
        int startTileX = cameraX / tileSize;
        // With 16 px tiles the inclusive ranges are 12 + 1 = 13 columns (208 px) and 13 + 1 = 14
        // rows (224 px), exactly the buffer size loadLevelStep chooses, so every visible tile has
        // a buffer cell.
        int endTileX = startTileX + 176 / tileSize + 1;
        int startTileY = cameraY / tileSize;
        int endTileY = startTileY + 198 / tileSize + 1;
        if (needsRedraw) {
            needsRedraw = false;
            drawTiles(mapGraphics, startTileX, startTileY, endTileX, endTileY);
            cacheX0 = startTileX;
            cacheY0 = startTileY;
            cacheX1 = endTileX;
            cacheY1 = endTileY;
        }
        if (cacheX0 != startTileX) {
            int x0;
            int x1;
            // Scrolling right paints from one past the old last column to the new last; scrolling
            // left paints from the new first column to one before the old first. A one-tile step
            // repaints one column.
            if (cacheX0 < startTileX) {
                x0 = cacheX1 + 1;
                x1 = endTileX;
            } else {
                x0 = startTileX;
                x1 = cacheX0 - 1;
            }
            drawTiles(mapGraphics, x0, startTileY, x1, endTileY);
            cacheX0 = startTileX;
            cacheX1 = endTileX;
        }
        if (cacheY0 != startTileY) {
            int y0;
            int y1;
            if (cacheY0 < startTileY) {
                y0 = cacheY1 + 1;
                y1 = endTileY;
            } else {
                y0 = startTileY;
                y1 = cacheY0 - 1;
            }
            drawTiles(mapGraphics, startTileX, y0, endTileX, y1);
            cacheY0 = startTileY;
            cacheY1 = endTileY;
        }
        int mapX = cameraX % bufferWidth;
        int mapY = cameraY % bufferHeight;
        int sepX = (cameraX + 176) % bufferWidth;
        int sepY = (cameraY + 198) % bufferHeight;
        // The view wraps in x when its right edge maps to a lower buffer column than its left. For
        // example, cameraX 200 with bufferWidth 208 gives mapX 200 and sepX 168, so 8 px come from
        // the right end of the buffer and 168 px from its start.
        if (sepX > mapX) {
            if (sepY > mapY) {
                drawMapRegion(g, mapX, mapY, 176, 198, 0, 0);
            } else {
                drawMapRegion(g, mapX, mapY, 176, 198 - sepY, 0, 0);
                drawMapRegion(g, mapX, 0, 176, sepY, 0, 198 - sepY);
            }
        } else if (sepY > mapY) {
            drawMapRegion(g, mapX, mapY, 176 - sepX, 198, 0, 0);
            drawMapRegion(g, 0, mapY, sepX, 198, 176 - sepX, 0);
        } else {
            drawMapRegion(g, mapX, mapY, 176 - sepX, 198 - sepY, 0, 0);
            drawMapRegion(g, mapX, 0, 176 - sepX, sepY, 0, 198 - sepY);
            drawMapRegion(g, 0, mapY, sepX, 198 - sepY, 176 - sepX, 0);
            drawMapRegion(g, 0, 0, sepX, sepY, 176 - sepX, 198 - sepY);
        }
    }

    /**
     * Paints tiles x0..x1 by y0..y1, both inclusive, into the ring buffer at their wrapped
     * positions. Cells off the map or holding -1 are filled black. g must be mapGraphics, because
     * the clip set on g is what bounds directBuffer's draw of the scratch tile.
     */
    void drawTiles(Graphics g, int x0, int y0, int x1, int y1) {
        int startX = x0 * tileSize % bufferWidth;
        int y = y0 * tileSize % bufferHeight;
        byte[] ft = Game.tileFlags;
        for (int ty = y0; ty <= y1; ++ty) {
            int ox = startX;
            for (int tx = x0; tx <= x1; ++tx) {
                int i;
                if (tx >= 0 && tx < mapCols && ty >= 0 && ty < mapRows) {
                    i = ty * mapCols + tx;
                } else {
                    i = -1;
                }
                g.setClip(ox, y, tileSize, tileSize);
                byte tile;
                if (i >= 0 && (tile = mapTiles[i]) != -1) {
                    byte flags = ft[i];
                    // The tile byte is unsigned. For example, tile 21 with 8 tiles per row is
                    // taken from row 2, column 5 of the sheet, at (80, 32).
                    int f = tile & 0xFF;
                    int srcY = f / tilesPerRow * tileSize;
                    int srcX = f % tilesPerRow * tileSize;
                    int mask = 0;
                    // Per-cell flag bit 64 mirrors the tile, bit 128 flips it vertically, and both
                    // together give a 180-degree turn.
                    if ((flags & 64) != 0) {
                        if ((flags & 128) != 0) {
                            mask |= DirectGraphics.ROTATE_180;
                        } else {
                            mask |= DirectGraphics.FLIP_HORIZONTAL;
                        }
                    } else if ((flags & 128) != 0) {
                        mask |= DirectGraphics.FLIP_VERTICAL;
                    }
                    g.setClip(ox, y, tileSize, tileSize);
                    g.clipRect(ox, y, tileSize, tileSize);
                    tileGraphics.drawImage(spriteSheet, -srcX, -srcY, Graphics.TOP | Graphics.LEFT);
                    directBuffer.drawImage(tileImage, ox, y, Graphics.TOP | Graphics.LEFT, mask);
                } else {
                    g.setColor(0);
                    g.fillRect(ox, y, tileSize, tileSize);
                }
                ox += tileSize;
                if (ox >= bufferWidth) {
                    ox -= bufferWidth;
                }
            }
            y += tileSize;
            if (y >= bufferHeight) {
                y -= bufferHeight;
            }
        }
    }

    /**
     * Copies a width x height region from buffer point (srcX, srcY) to screen point (dstX, dstY)
     * by drawing the whole buffer offset under a clip.
     */
    void drawMapRegion(Graphics g, int srcX, int srcY, int width, int height, int dstX, int dstY) {
        g.setClip(dstX, dstY, width, height);
        g.clipRect(dstX, dstY, width, height);
        g.drawImage(mapBuffer, dstX - srcX, dstY - srcY, Graphics.LEFT | Graphics.TOP);
    }

    @Override
    protected void hideNotify() {
        hidden = true;
        // Losing the display during play drops straight into the pause menu, so play does not
        // continue unseen once shown again.
        if (screenState == 17) {
            showPauseMenu();
        }
    }

    @Override
    protected void showNotify() {
        hidden = false;
    }

    /**
     * Makes this canvas current on the MIDlet's display and starts the frame thread running run.
     */
    void startRunner() {
        Display.getDisplay(CMIDlet.instance).setCurrent(this);
        new Thread(this).start();
    }

    /**
     * Saves scores and flags before asking the MIDlet to destroy itself; run calls this once its
     * loop ends.
     */
    void shutdown() {
        saveScores();
        saveFlags();
        CMIDlet.instance.destroyApp(true);
    }

    @Override
    public void run() {
        try {
            while (running) {
                // While hidden the loop spins with Thread.yield, without updating or painting,
                // until showNotify clears the flag or running goes false.
                if (hidden) {
                    Thread.yield();
                } else {
                    updateState();
                    // serviceRepaints waits for paint to finish, so logic and drawing never
                    // overlap. The sleep pads each frame to 80 ms, at most about 12 frames per
                    // second.
                    repaint();
                    serviceRepaints();
                    long elapsed = System.currentTimeMillis() - lastFrameMs;
                    if (elapsed < 80L) {
                        Thread.sleep(80L - elapsed);
                    }
                    lastFrameMs = System.currentTimeMillis();
                }
            }
            shutdown();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Key callbacks only OR bits into the pending masks. They are synchronized with pollKeys so a
     * press cannot fall between pollKeys reading and clearing them.
     */
    @Override
    protected synchronized void keyPressed(int keyCode) {
        MainCanvas.pressedKeys |= mapKeyCode(keyCode);
        keyTyped = true;
    }

    @Override
    protected synchronized void keyRepeated(int keyCode) {
        // Repeat events set the bit again, so a key held down re-fires actions that consumeKey
        // cleared.
        MainCanvas.pressedKeys |= mapKeyCode(keyCode);
    }

    @Override
    protected synchronized void keyReleased(int keyCode) {
        MainCanvas.releasedKeys |= mapKeyCode(keyCode);
    }

    /**
     * Merges this frame's presses into heldKeys and removes released keys. A key pressed and
     * released within one frame is in both masks; it is kept for this frame through mask, and then
     * removed next frame because releasedKeys keeps it. A tap shorter than a frame is therefore
     * seen exactly once.
     */
    synchronized void pollKeys() {
        int mask = MainCanvas.pressedKeys & MainCanvas.releasedKeys;
        MainCanvas.heldKeys |= MainCanvas.pressedKeys | MainCanvas.pendingKeys;
        MainCanvas.heldKeys &= ~MainCanvas.releasedKeys;
        MainCanvas.heldKeys |= mask;
        MainCanvas.pressedKeys = 0;
        MainCanvas.releasedKeys = mask;
    }

    /**
     * Tests whether any bit of mask is held. With clear set it removes every bit of the mask, so
     * one physical press triggers one action even when several aliases share the mask.
     */
    public static boolean consumeKey(int mask, boolean clear) {
        boolean match = (MainCanvas.heldKeys & mask) != 0;
        if (match && clear) {
            heldKeys &= ~mask;
        }
        return match;
    }

    public static boolean consumeAnyKey() {
        if (MainCanvas.heldKeys != 0) {
            MainCanvas.heldKeys = 0;
            return true;
        }
        return false;
    }

    /**
     * One bit per key: digits 0-9 give 16 to 8192 (5 gives 512), star 16384, pound 32768, and key
     * codes -1 to -4 give 1, 2, 4 and 8, -5 gives 262144, -6 gives 65536 and -7 gives 131072. Any
     * other code gives 0.
     */
    int mapKeyCode(int code) {
        switch (code) {
            case KEY_NUM5: {
                return 512;
            }
            case KEY_NUM4: {
                return 256;
            }
            case KEY_NUM3: {
                return 128;
            }
            case KEY_NUM9: {
                return 8192;
            }
            case KEY_NUM8: {
                return 4096;
            }
            case KEY_NUM7: {
                return 2048;
            }
            case KEY_NUM6: {
                return 1024;
            }
            case KEY_NUM2: {
                return 64;
            }
            case KEY_NUM1: {
                return 32;
            }
            case KEY_NUM0: {
                return 16;
            }
            case KEY_POUND: {
                return 32768;
            }
            case KEY_STAR: {
                return 16384;
            }
            case -6: {
                return 65536;
            }
            case -7: {
                return 131072;
            }
            case -1: {
                return 1;
            }
            case -2: {
                return 2;
            }
            case -3: {
                return 4;
            }
            case -4: {
                return 8;
            }
            case -5: {
                return 262144;
            }
        }
        return 0;
    }

    /**
     * Little-endian 32-bit read, the byte order saveScores writes.
     */
    static int readIntLE(byte[] buffer, int offset) {
        return (buffer[offset + 3] & 0xFF) << 24 | (buffer[offset + 2] & 0xFF) << 16 | (buffer[offset + 1] & 0xFF) << 8 | buffer[offset] & 0xFF;
    }

    /**
     * Reads one value of the given type: 0 a signed byte, 1 an unsigned big-endian 16-bit value (0
     * to 65535), 2 a big-endian int, and 3 an unsigned byte. Unknown types fall back to type 1.
     * Callers cast type-1 values to short to get signed numbers back.
     */
    public static int readValue(DataInputStream dis, int type) throws Exception {
        if (type == 0) {
            return dis.readByte();
        }
        if (type == 1) {
            return readStreamShort(dis);
        }
        if (type == 2) {
            return readStreamInt(dis);
        }
        if (type == 3) {
            return dis.readUnsignedByte();
        }
        return readStreamShort(dis);
    }

    /**
     * Reads a length of the given type followed by that many bytes.
     */
    public static byte[] readBytesValue(DataInputStream dis, int type) throws Exception {
        return readByteArray(dis, readValue(dis, type));
    }

    public static byte[] readByteArray(DataInputStream dis, int size) throws Exception {
        byte[] copy = new byte[size];
        readInto(dis, copy, 0, size);
        return copy;
    }

    /**
     * Drops the first two bytes of the payload and decodes the rest with the platform's default
     * encoding.
     */
    public static String readString(DataInputStream dis, int type) throws Exception {
        byte[] raw = readBytesValue(dis, type);
        return new String(raw, 2, raw.length - 2);
    }

    /**
     * Splits on delim but keeps only text that ends with a delimiter: "a#b#" gives ["a", "b"],
     * "a#b" gives ["a"], and text without any delimiter gives an empty array. Stored texts must
     * therefore end with a delimiter. The first pass counts pieces so the array can be sized
     * exactly.
     */
    static String[] splitString(String text, String delim) {
        if (text == null || delim == null) {
            return null;
        }
        int count = 0;
        int pos = 0;
        int len = text.length();
        int dlen = delim.length();
        while (pos < len) {
            pos = text.indexOf(delim, pos);
            if (pos == -1) break;
            ++count;
            pos += dlen;
        }
        String[] result = new String[count];
        int start = 0;
        pos = 0;
        int idx = 0;
        while (pos < len) {
            pos = text.indexOf(delim, pos);
            if (pos == -1) break;
            result[idx] = text.substring(start, pos);
            start = pos += dlen;
            ++idx;
        }
        return result;
    }

    public void loadConfig() throws Exception {
        // String.class only supplies the resource loader here; the path is absolute.
        InputStream is = "/config".getClass().getResourceAsStream("/config");
        DataInputStream dis = new DataInputStream(is);
        // Layout: an ignored short, the world count, then per world its id, title index, briefing
        // index and level count, then per level a stage id, page count and file name. All are
        // type-1 values.
        readValue(dis, 1);
        int nWorlds = readValue(dis, 1);
        worldIds = new short[nWorlds];
        worldTitleIds = new short[nWorlds];
        worldBriefingIds = new short[nWorlds];
        stageIds = new short[nWorlds][];
        levelPages = new short[nWorlds][];
        resourcePaths = new String[nWorlds][];
        totalLevels = 0;
        for (int i = 0; i < nWorlds; ++i) {
            System.gc();
            worldIds[i] = (short) readValue(dis, 1);
            worldTitleIds[i] = (short) readValue(dis, 1);
            worldBriefingIds[i] = (short) readValue(dis, 1);
            int nLevels = readValue(dis, 1);
            MainCanvas.totalLevels += nLevels;
            stageIds[i] = new short[nLevels];
            levelPages[i] = new short[nLevels];
            resourcePaths[i] = new String[nLevels];
            for (int j = 0; j < nLevels; ++j) {
                stageIds[i][j] = (short) readValue(dis, 1);
                levelPages[i][j] = (short) readValue(dis, 1);
                resourcePaths[i][j] = new StringBuffer().append("/").append(readString(dis, 1)).toString();
            }
        }
        // Scores load here because their size, ten per level, is known only after totalLevels has
        // been summed.
        loadScores(totalLevels * 10);
        readValue(dis, 1);
        byte[] buf1 = readBytesValue(dis, 1);
        int len1 = buf1.length;
        readValue(dis, 1);
        byte[] buf2 = readBytesValue(dis, 1);
        dis.close();
        // Each byte is widened to a char with values 0 to 255, so the two text blocks are read as
        // single-byte text. They are joined in one buffer, then cut back apart at len1 and split
        // on '~'.
        char[] combined = new char[len1 + buf2.length];
        for (int i = 0; i < combined.length; ++i) {
            if (i < len1) {
                combined[i] = (char) (buf1[i] & 0xFF);
                continue;
            }
            combined[i] = (char) (buf2[i - len1] & 0xFF);
        }
        buf1 = null;
        buf2 = null;
        strings = splitString(new String(combined, 0, len1), "~");
        worldTitles = splitString(new String(combined, len1, combined.length - len1), "~");
        combined = null;
        System.gc();
    }

    /**
     * Reads the prototype table: a signed-byte count, then for each type a signed-byte length and
     * that many type-1 shorts, so there are at most 127 types of at most 127 values.
     */
    public static void loadProto() throws Exception {
        InputStream is = "/proto".getClass().getResourceAsStream("/proto");
        DataInputStream dis = new DataInputStream(is);
        int count = readValue(dis, 0);
        protoTable = new short[count][];
        for (int i = 0; i < count; ++i) {
            int len = readValue(dis, 0);
            protoTable[i] = new short[len];
            for (int j = 0; j < len; ++j) {
                protoTable[i][j] = (short)readValue(dis, 1);
            }
        }
        dis.close();
    }

    /**
     * Loads shared actors, animation tables and sprite images, one slice per call. loadStep jumps
     * through sub-ranges so screen 33 shows steady progress: 0 reads the actors, 10 allocates
     * tables, 12-39 reads one animation set per call, 40 allocates images, 41-68 advances only,
     * 69-98 decodes one image per call, and 99 closes the stream and sets 100.
     */
    public static void loadCommonStep() throws Exception {
        if (loadStep < 10) {
            resStream = "/common".getClass().getResourceAsStream("/common");
            resData = new DataInputStream(resStream);
            Game.commonActors = new Actor[4];
            int nSprites = readValue(resData, 1);
            for (int i = 0; i < nSprites; ++i) {
                int size = readValue(resData, 0);
                Actor actor = readSprite(-1, resData, size);
                short type = actor.kind;
                // Common actors are routed by kind into fixed Game and Snake fields. Kind 15 fills
                // one of four commonActors slots named by its attribute 1, and slot values of 4 or
                // more are dropped.
                if (type == 14) Game.effectActor = actor;
                else if (type == 16) Snake.cursor = actor;
                else if (type == 17) Game.overlayTemplate = actor;
                else if (type == 19) Game.doorMenu = actor;
                else if (type == 18) Game.hudSprite = actor;
                else if (type == 20) Game.armourOverlay = actor;
                else if (type == 21) Game.deathAnimSet = actor.animSet;
                else if (type == 15) {
                    short slot = actor.attrs[1];
                    if (slot < 4) {
                        Game.commonActors[slot] = actor;
                    }
                }
            } 
            loadStep = 10;
        } else if (loadStep < 12) {
            int nSets = readValue(resData, 1);
            Actor.imageIds = new int[nSets];
            Actor.clipRects = new byte[nSets][];
            Actor.framePieces = new byte[nSets][][];
            Actor.frameTable = new byte[nSets][][];
            loadStep = 12;
            loadIndex = 0;
        } else if (loadStep < 40) {
            readValue(resData, 1);
            Actor.imageIds[loadIndex] = readValue(resData, 1);
            int nParts = readValue(resData, 0);
            Actor.clipRects[loadIndex] = readByteArray(resData, nParts * 4);
            int nPieces = readValue(resData, 0);
            Actor.framePieces[loadIndex] = new byte[nPieces][];
            for (int i = 0; i < nPieces; ++i) {
                int logical = readValue(resData, 0);
                Actor.framePieces[loadIndex][i] = readByteArray(resData, logical * 4);
            }
            int nFrames = readValue(resData, 0);
            Actor.frameTable[loadIndex] = new byte[nFrames][];
            for (int i = 0; i < nFrames; ++i) {
                Actor.frameTable[loadIndex][i] = readBytesValue(resData, 0);
            }
            loadIndex++;
            // Progress runs 12 + 28 * done / total, so the last set lands exactly on 40. For
            // example, 7 sets give 16 after the first. loadIndex is reset for the next phase.
            loadStep = 12 + 28 * loadIndex / Actor.imageIds.length;
            if (loadIndex == Actor.imageIds.length) loadIndex = 0;
        } else if (loadStep < 41) {
            sprites = new Image[readValue(resData, 1)];
            tileSize = 16;
            if (tileImage == null) {
                tileImage = Image.createImage(tileSize, tileSize);
                tileGraphics = tileImage.getGraphics();
            }
            loadStep = 41;
        } else if (loadStep < 69) {
            if (platform != 0) {}
            loadIndex++;
            // Ten calls with no reads move the bar from 41 to 41 + 28 * 10 / 10 = 69.
            loadStep = 41 + 28 * loadIndex / 10;
            if (loadIndex == 10) loadIndex = 0;
        } else if (loadStep < 99) {
            byte[] buf = readBytesValue(resData, 2);
            sprites[loadIndex] = Image.createImage(buf, 0, buf.length);
            loadIndex++;
            // Each call decodes one length-prefixed image (type-2 length), and progress reaches 69
            // + 30 = 99 with the last image.
            loadStep = 69 + 30 * loadIndex / sprites.length;
            if (loadIndex == sprites.length) loadIndex = 0;
        } else {
            loadStep = 100;
            resData.close();
            resStream = null;
            resData = null;
        }
    }

    /**
     * Builds a level from its resource, one slice per call, driven by loadStep. Steps 1-7 only
     * wait, then come the stream, the sprite sheet, the map header and ring buffer, the tiles and
     * flags, then objects, zones and doors, then texts. The final call closes the stream, loads UI
     * images and starts the level with resume. The stream is read in one order, so the steps
     * cannot be reordered.
     */
    public static void loadLevelStep(int world, int level, boolean resume) throws Exception {
        int k = world == 0 ? level : (4 + (world - 1) * 3 + level);
        if (loadStep < 1) {
            // loadFlag records whether this load repeats the previously loaded world.
            if (loadedWorld == world) loadFlag = 1;
            else loadFlag = 0;
            loadedWorld = world;
            loadStep = 1;
        } else if (loadStep < 8) {
            loadStep++;
        } else if (loadStep < 10) {
            System.gc();
            resStream = resourcePaths[world][level].getClass().getResourceAsStream(resourcePaths[world][level]);
            System.out.println(resourcePaths[world][level]);
            resData = new DataInputStream(resStream);
            loadStep = 10;
        } else if (loadStep < 15) {
            System.gc();
            // A flag byte of 1 means the sprite sheet bytes are embedded here. Otherwise a name
            // follows, and the sheet is read as a length-prefixed blob from that separate
            // resource.
            boolean flag = readValue(resData, 0) == 1;
            if (flag) {
                byte[] b = readBytesValue(resData, 2);
                spriteSheet = Image.createImage(b, 0, b.length);
            } else {
                String path = new StringBuffer().append("/").append(readString(resData, 1)).toString();
                InputStream stream = path.getClass().getResourceAsStream(path);
                byte[] b = readBytesValue(new DataInputStream(stream), 2);
                stream = null;
                path = null;
                spriteSheet = Image.createImage(b, 0, b.length);
            }
            loadStep = 15;
        } else if (loadStep < 22) {
            mapCols = readValue(resData, 1);
            mapRows = readValue(resData, 1);
            readValue(resData, 1);
            readValue(resData, 1);
            tileShift = 0;
            // tileShift becomes log2(tileSize), 4 for 16 px tiles; tileSize must be a power of two
            // or this loop never ends.
            for (int size = 1; size != tileSize; size <<= 1) {
                tileShift++;
            }
            // The buffer is the screen plus two tiles, rounded down to whole tiles: (176 + 32) &
            // ~15 = 208 and (198 + 32) & ~15 = 224. This matches the tile ranges drawMap keeps
            // cached.
            bufferWidth = (176 + tileSize * 2) & ~(tileSize - 1);
            bufferHeight = (198 + tileSize * 2) & ~(tileSize - 1);
            if (mapBuffer == null) {
                mapBuffer = Image.createImage(bufferWidth, bufferHeight);
                mapGraphics = mapBuffer.getGraphics();
                directBuffer = DirectUtils.getDirectGraphics(mapGraphics);
            }
            tilesPerRow = spriteSheet.getWidth() >> tileShift;
            // The largest scroll keeps the view inside the map: the map width in pixels minus the
            // 176 px view.
            Game.maxScrollX = (short) ((mapCols << tileShift) - 176);
            Game.maxScrollY = (short) ((mapRows << tileShift) - 198);
            Game.mapCols = mapCols;
            Game.mapRows = mapRows;
            Game.cellSize = MainCanvas.tileSize;
            Game.cellShift = MainCanvas.tileShift;
            loadStep = 22;
        } else if (loadStep < 30) {
            int mapSize = mapCols * mapRows;
            // A retry keeps the tiles from the earlier load, so only their bytes are skipped to
            // stay in step with the stream.
            if (mapTiles == null) {
                mapTiles = readByteArray(resData, mapSize);
            } else {
                resData.skip(mapSize);
            }
            // Flag mode 1 stores one flag per tile index, expanded here to one per cell, with
            // empty cells getting 7. Otherwise one flag per cell is stored directly.
            if (readValue(resData, 0) == 1) {
                Game.tileFlags = new byte[mapSize];
                byte[] ft = readBytesValue(resData, 1);
                for (int i = 0; i < mapTiles.length; ++i) {
                    if (mapTiles[i] == -1) Game.tileFlags[i] = 7;
                    else Game.tileFlags[i] = ft[mapTiles[i] & 0xFF];
                }
                ft = null;
            } else {
                Game.tileFlags = readByteArray(resData, mapSize);
            }
            loadStep = 30;
        } else if (loadStep < 41) {
            int nObjects = readValue(resData, 1);
            Game.objects = new Actor[nObjects];
            int nZones = readValue(resData, 1);
            int nDoors = readValue(resData, 1);
            readValue(resData, 1);
            int nIndices = readValue(resData, 1);
            Game.zoneRects = new short[nZones][4];
            Game.zoneDoorCounts = new byte[nZones];
            Game.zoneDoors = new byte[nZones][];
            Game.doorLocked = new boolean[nDoors];
            Game.doorX = new short[nDoors];
            Game.doorY = new short[nDoors];
            Game.doorZoneA = new byte[nDoors];
            Game.doorZoneB = new byte[nDoors];
            Game.objectDoorIndex = new byte[nIndices + 1];
            byte zone = 0;
            byte door = 0;
            for (int i = 0; i < nObjects; ++i) {
                int kind = readValue(resData, 0);
                // Negative kinds are not actors: -128 is a zone record (door count and rectangle)
                // and any other negative value is a door, locked when it is -127. Their objects
                // entries stay null.
                if (kind < 0) {
                    if (kind == -128) {
                        int doorCount = readValue(resData, 0);
                        Game.zoneDoors[zone] = new byte[doorCount];
                        Game.zoneRects[zone][0] = (short) readValue(resData, 1);
                        Game.zoneRects[zone][1] = (short) readValue(resData, 1);
                        Game.zoneRects[zone][2] = (short) readValue(resData, 1);
                        Game.zoneRects[zone][3] = (short) readValue(resData, 1);
                        zone++;
                    } else {
                        Game.doorX[door] = (short) readValue(resData, 1);
                        Game.doorY[door] = (short) readValue(resData, 1);
                        Game.doorZoneA[door] = (byte) readValue(resData, 0);
                        Game.doorZoneB[door] = (byte) readValue(resData, 0);
                        if (kind == -127) Game.doorLocked[door] = true;
                        Game.objectDoorIndex[i] = door;
                        door++;
                    }
                    Game.objects[i] = null;
                } else {
                    Game.objects[i] = readSprite(i, resData, kind);
                }
            }
            // Each door is listed in both zones it joins. The door counts in the zone records must
            // equal the number of doors naming each zone, or these writes run past the arrays.
            for (byte d = 0; d < nDoors; d++) {
                byte za = Game.doorZoneA[d];
                Game.zoneDoors[za][Game.zoneDoorCounts[za]] = d;
                Game.zoneDoorCounts[za]++;
                byte zb = Game.doorZoneB[d];
                Game.zoneDoors[zb][Game.zoneDoorCounts[zb]] = d;
                Game.zoneDoorCounts[zb]++;
            }
            loadStep = 41;
        } else if (loadStep < 46) {
            int size = readValue(resData, 1);
            Game.levelTexts = new String[size];
            for (int i = 0; i < size; ++i) {
                Game.levelTexts[i] = readString(resData, 1);
            }
            // The texts are read to keep the stream in position, and the array is cleared right
            // after.
            loadStep = 46;
            Game.levelTexts = null;
        } else if (loadStep < 55) {
            loadStep = 55;
        } else if (loadStep < 58) {
            loadStep = 58;
        } else if (loadStep < 63) {
            loadStep = 63;
        } else if (loadStep < 99) {
            loadStep = 99;
        } else {
            // Loading ends by closing the stream, making sure the interface atlas and bottom bar
            // exist, then starting the level; only after that is 100 reported.
            resData.close();
            loadUi(true);
            Game.startLevel(resume);
            loadStep = 100;
        }
    }

    /**
     * Builds one actor from a record of size bytes. A type byte and a header byte s come first.
     * Bit 7 of s adds an explicit flags short, bit 6 an animation id, and bit 5 four bounds
     * shorts; otherwise these come from the type's prototype row. The position follows, and any
     * remaining bytes are 2-byte attribute overrides.
     */
    public static Actor readSprite(int index, DataInputStream dis, int size) throws Exception {
        int type = readValue(dis, 0);
        int s = readValue(dis, 0);
        size -= 2;
        short d;
        if ((s & ~0x7F) != 0) {
            d = (short) readValue(dis, 1);
            size -= 2;
        } else d = protoTable[type][0];
        Actor actor;
        // Flag bit 0x1000 makes a Snake and bit 0x100 a CircuitEnemy; if both are set, Snake wins.
        if ((d & 0x1000) != 0) actor = new Snake();
        else if ((d & 0x100) != 0) actor = new CircuitEnemy();
        else actor = new Actor();
        actor.ownerIndex = (short) index;
        actor.flags = d;
        actor.animSet = (byte) protoTable[type][1];
        if ((s & 0x40) != 0) {
            actor.animId = (byte) readValue(dis, 0);
            size--;
        } else actor.animId = (byte) protoTable[type][2];
        actor.bounds = new short[4];
        if ((s & 0x20) != 0) {
            actor.bounds[0] = (short) readValue(dis, 1);
            actor.bounds[1] = (short) readValue(dis, 1);
            actor.bounds[2] = (short) readValue(dis, 1);
            actor.bounds[3] = (short) readValue(dis, 1);
            size -= 8;
        } else {
            actor.bounds[0] = protoTable[type][3];
            actor.bounds[1] = protoTable[type][4];
            actor.bounds[2] = protoTable[type][5];
            actor.bounds[3] = protoTable[type][6];
        }
        actor.posX = (short) readValue(dis, 1);
        actor.posY = (short) readValue(dis, 1);
        size -= 4;
        int n = protoTable[type].length - 7;
        actor.attrs = new short[n];
        System.arraycopy(protoTable[type], 7, actor.attrs, 0, n);
        // Whatever remains after the fixed fields is counted in shorts. For example, size 8 with s
        // 0 leaves 8 - 2 - 4 = 2 bytes, one override.
        int overrides = size >> 1;
        for (int i = 0; i < overrides; ++i) {
            // bits 11-14 select the parameter, bits 0-10 hold the value, bit 15 negates it
            short v = (short) readValue(dis, 1);
            // Example: 0x1805 sets attrs[3] to 5, and 0x9805 sets attrs[3] to -5. The selector
            // must stay below the attrs length copied from the prototype.
            int k = (v & 0x7800) >> 11;
            actor.attrs[k] = (short) (v & 0x7FF);
            if ((v & ~0x7FFF) != 0) actor.attrs[k] = (short) -actor.attrs[k];
        }
        // kind is taken from attrs[0] after the overrides, so a record can change its kind.
        actor.kind = actor.attrs[0];
        return actor;
    }

    /**
     * With true, loads the interface atlas and creates the 176x22 bottom bar, once only. False
     * does nothing, and load errors are swallowed.
     */
    public static void loadUi(boolean flag) {
        try {
            if (flag && interfaceImage == null) {
                interfaceImage = Image.createImage("/interface.png");
                bottomBarImage = Image.createImage(176, 22);
                bottomBarGraphics = bottomBarImage.getGraphics();
            }
        } catch (Exception e) {}
    }

    @Override
    public synchronized void soundStateChanged(Sound s, int event) {
        // Raw event 0 sets soundStopped and event 1 clears currentSound and soundStopped; this
        // class plays sound through Player, so these values come only from the older Sound API.
        if (event == 0) soundStopped = true;
        else if (event == 1) {
            currentSound = -1;
            soundStopped = false;
        }
    }

    /**
     * Creates and realizes one MIDI player per resource m0 to m10 and registers this canvas for
     * its events. Realizing here keeps the start-up cost out of the first playMidi call.
     */
    void loadMidi() {
        try {
            midiData = new byte[11][];
            soundCount = 11;
            players = new Player[soundCount];
            for (int i = 0; i < soundCount; ++i) {
                midiData[i] = readResource(new StringBuffer().append("m").append(i).toString());
                ByteArrayInputStream bais = new ByteArrayInputStream(midiData[i]);
                players[i] = Manager.createPlayer(bais, "audio/midi");
                players[i].realize();
                players[i].addPlayerListener(this);
            }
            playingSound = -1;
        } catch (Exception e) {
            System.out.println("soundLoad");
            e.printStackTrace();
        }
    }

    /**
     * Copies a resource into a byte array one byte at a time until read returns -1; on any failure
     * the trace is printed and null is returned.
     */
    public byte[] readResource(String name) {
        byte[] b = null;
        try {
            InputStream is = getClass().getResourceAsStream(name);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int i;
            for (i = is.read() ; i >= 0 ; i = is.read()) {
                baos.write(i);
            }
            is.close();
            b = baos.toByteArray();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return b;
    }

    /**
     * Plays one sound at a time: it returns at once when sound is disabled, music is off or the
     * index is out of range, and otherwise stops the previous player first. loop goes to
     * setLoopCount, where 1 plays once.
     */
    public static void playMidi(int index, int loop, boolean flag) {
        if (soundEnabled == 0 || !musicOn || index <= -1 || index >= soundCount) {
            return;
        }
        stopMidi();
        playingSound = index;
        players[playingSound].setLoopCount(loop);
        try {
            players[playingSound].start();
            System.out.println(new StringBuffer().append("s4 ").append(playingSound).toString());
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("playSoundMidi(").append(playingSound)
                .append(") exception: ").append(e.toString()).toString());
        }
    }

    /**
     * Stopping a started player returns it to PREFETCHED, so the deallocate that follows frees its
     * resources. The index is then cleared so a second call does nothing.
     */
    public static void stopMidi() {
        if (playingSound < 0 || playingSound >= soundCount) {
            return;
        }
        if (players[playingSound].getState() == Player.STARTED) {
            try {
                players[playingSound].stop();
            } catch (Exception e) {
                System.out.println(new StringBuffer().append("stopSoundMidi(").append(playingSound).append(") exception: ").append(e.toString()).toString());
            }
        }
        if (players[playingSound].getState() == Player.PREFETCHED) {
            players[playingSound].deallocate();
        }
        playingSound = -1;
    }

    /**
     * Fills length bytes one read at a time and returns length, or -1 if reading throws.
     */
    static int readInto(InputStream is, byte[] dst, int offset, int length) {
        try {
            for (int i = 0; i < length; ++i) {
                dst[offset + i] = (byte) is.read();
            }
            return length;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Decodes a 4- or 2-byte integer in either byte order. Any other size returns the single
     * signed byte at offset.
     */
    static int readInt(byte[] value, int offset, int size, boolean big_endian) {
        if (size == 4) {
            if (big_endian) {
                return (value[offset] & 0xFF) << 24 | (value[offset + 1] & 0xFF) << 16 | (value[offset + 2] & 0xFF) << 8 | value[offset + 3] & 0xFF;
            }
            return (value[offset + 3] & 0xFF) << 24 | (value[offset + 2] & 0xFF) << 16 | (value[offset + 1] & 0xFF) << 8 | value[offset] & 0xFF;
        }
        if (size == 2) {
            if (big_endian) {
                return (value[offset] & 0xFF) << 8 | value[offset + 1] & 0xFF;
            }
            return (value[offset + 1] & 0xFF) << 8 | value[offset] & 0xFF;
        }
        return value[offset];
    }

    /**
     * Builds an unsigned big-endian 16-bit value from two signed bytes, adding 256 back for each
     * byte read as negative. For example, 0x01, 0xFF give 256 - 1 + 256 = 511 = 0x01FF.
     */
    static final int readShortBE(byte[] data, int offset) {
        int h = data[offset++];
        if (h < 0) {
            h += 256;
        }
        h = (h << 8) + data[offset];
        if (data[offset] < 0) {
            h += 256;
        }
        return h;
    }

    /**
     * Reads four bytes into the shared intBuf and decodes them big-endian; an exception returns
     * -1.
     */
    static int readStreamInt(InputStream is) {
        try {
            for (int i = 0; i < 4; ++i) {
                intBuf[i] = (byte) is.read();
            }
            return readInt(intBuf, 0, 4, true);
        } catch (Exception e) {
            return -1;
        }
    }

    static int readStreamShort(InputStream is) {
        try {
            for (int i = 0; i < 2; ++i) {
                intBuf[i] = (byte) is.read();
            }
            return readShortBE(intBuf, 0);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Mode 0 draws the worldTitles text at a world position, moved into view by the camera, with
     * the boxed small font (flag 16). Any other mode draws a red circle of diameter index at x, y
     * without camera adjustment.
     */
    public static void drawLabelAt(Graphics g, int x, int y, int index, int mode) {
        if (mode == 0) {
            drawText(g, worldTitles[index], x - cameraX, y - cameraY, Graphics.TOP | Graphics.HCENTER, (byte) 16, 0);
        } else {
            g.setClip(0, 0, 176, 198);
            g.setColor(16711680);
            g.drawArc(x, y, index, index, 0, 360);
        }
    }

    /**
     * Draws the striped menu backdrop: a framed main panel, a lower panel scrollMax px high when
     * flag is set, and a 100 px title box centred at x 88 holding title in the small font.
     */
    public void drawBackdrop(Graphics g, String title, boolean flag) {
        int h = 5;
        if (flag) {
            // The main panel ends h px above the bottom, so the lower panel fits inside that
            // space; without flag only a 5 px margin remains.
            h = scrollMax;
        }
        g.setClip(0, 0, 176, 220);
        g.setColor(743021);
        g.fillRect(0, 0, 176, 220);
        g.setColor(15954);
        for (int y = 0; y < 220; y += 2) {
            g.drawLine(0, y, 176, y);
        }
        g.setColor(31, 32, 54);
        g.fillRect(5, 8, 166, 220 - h - 8);
        g.setColor(88, 89, 115);
        g.drawRect(5, 8, 166, 220 - h - 8);
        for (int y = 9; y < 220 - h - 1; y += 2) {
            g.drawLine(6, y, 170, y);
        }
        g.setColor(0);
        g.drawRect(6, 9, 164, 220 - h - 10);
        if (flag) {
            g.setColor(31, 32, 54);
            g.fillRect(5, 220 - h + 5, 166, h - 10);
            g.setColor(88, 89, 115);
            g.drawRect(5, 220 - h + 5, 166, h - 10);
            for (int y = 220 - h + 6; y <= 215; y += 2) {
                g.drawLine(6, y, 170, y);
            }
            g.setColor(0);
            g.drawRect(6, 220 - h + 6, 164, h - 12);
        }
        // 94 is even, so the box width is 100 and spans x 38 to 138.
        int pw = 94;
        if (pw % 2 != 0) pw += 7;
        else pw += 6;
        int half = pw / 2;
        g.setColor(31, 32, 54);
        g.fillRect(88 - half, 3, pw, 13);
        g.setColor(88, 89, 115);
        for (int y = 4; y < 15; y += 2) {
            g.drawLine(88 - half, y, 88 + half, y);
        }
        g.drawRect(88 - half - 1, 2, pw + 2, 14);
        g.setColor(0);
        g.drawRect(88 - half, 3, pw, 12);
        g.setColor(16777215);
        if (title != null) {
            g.setClip(0, 0, 176, 220);
            g.setColor(16777215);
            g.setFont(smallFont);
            drawText(g, title, 88, 6, Graphics.TOP | Graphics.HCENTER, (byte) 0, 0);
        }
    }

    @Override
    public void playerUpdate(Player pl, String property, Object event) {
        // When a player reaches its end, stopMidi releases it, so a finished sound does not hold
        // resources while the next one starts.
        if (property == PlayerListener.END_OF_MEDIA) {
            stopMidi();
        }
    }

    /**
     * Called last by the constructor, outside the resource try block; any exception it throws is
     * printed and construction continues.
     */
    private void initExtras() throws Exception {

    }
}
