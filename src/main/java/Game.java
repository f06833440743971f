import java.util.Vector;

// The level's state and rules: starts a level, ticks its actors, moves the camera,
// finds paths and checks the mission.
public class Game {
    static Actor[] objects;
    static int[] stats = new int[11];
    static short scrollX;
    static short scrollY;
    static short maxScrollX;
    static short maxScrollY;
    static int cellSize = 16;
    static int cellShift = 4;
    static int mapCols;
    static int mapRows;
    static byte[] tileFlags;
    static short[][] zoneRects;
    static byte[] zoneDoorCounts;
    static byte[][] zoneDoors;
    static boolean[] doorLocked;
    static short[] doorX;
    static short[] doorY;
    static byte[] doorZoneA;
    static byte[] doorZoneB;
    static byte[] objectDoorIndex;
    static String[] levelTexts;
    static Actor[] commonActors;
    static Actor effectActor;
    static Actor overlayTemplate;
    static Actor effectSprite;
    static Actor crosshair;
    static Actor hudSprite;
    static byte iconSprite;
    static Actor[][] grid;
    static int[] rowStarts;
    static int[] colStarts;
    static Vector mainList = new Vector();
    static Vector sideList = new Vector();
    static Vector deadList = new Vector();
    static boolean needsRefresh;
    static boolean extendedMode;
    static boolean followCamera;
    static boolean practiceMode;
    static Actor focusActor;
    static Actor player;
    static int state;
    static int subState;
    static int countdown;
    static String[] messageLines;
    static int messageTimer;
    static short drawHead = -1;
    static short[] drawNext;
    static Actor[] drawList;
    static int occluderCount;
    static int[] occluderIds;
    static int[][] radarPoints = new int[64][3];
    static int radarCount;
    static short[] effectX = new short[8];
    static short[] effectY = new short[8];
    static int effectCount;
    static int iconBase;
    static int soundFlag;
    static short[] walkArea = new short[4];
    static int[] viewFlags = new int[19];

    static void startLevel(boolean resume) {
    }

    static void tick() {
    }

    static void cleanup() {
    }

    static void endLevel(Actor actor, int code) {
    }

    static void onLevelComplete() {
    }

    static void completeTask(int index) {
    }

    static void postDraw() {
    }

    static int[] getViewFlags() {
        return viewFlags;
    }

    static void setFlag(int value, int index) {
        viewFlags[index] = value;
    }

    static boolean isFlagSet(int index) {
        return false;
    }

    static void setCounter(byte slot, int frames) {
    }

    static void openMenu(byte kind, int choice) {
    }

    static void focusCamera(int x, int y, int speed, int unused) {
    }

    static void refreshView() {
    }

    static int probe(int x, int y, boolean inMap, int mask) {
        return 0;
    }

    static void markArea(int x0, int y0, int x1, int y1, int bit, boolean clear) {
    }

    static byte[] cellAt(int x, int y, int hintA, int hintB) {
        return new byte[] {-1, -1};
    }

    static byte findPath(Actor actor, int x, int y, int zoneA, int zoneB, boolean flag) {
        return -1;
    }

    static byte directionTo(int dx, int dy) {
        return 0;
    }

    static boolean canStep(int dir, int dx, int dy) {
        return false;
    }

    static boolean lineBlocked(int x0, int y0, int x1, int y1, int step, int mask, int[] out) {
        return false;
    }

    static void trackActor(Actor actor, int code) {
    }

    static void spawnEffect(int x, int y, int anim) {
    }

    static boolean isWalkable(short[] rect, int x, int y) {
        return true;
    }

    static boolean overlaps(short[] a, short[] b) {
        return false;
    }
}
