/*
 * Holds one level's state in static fields and runs it frame by frame. startLevel clears lists and
 * counters through cleanup, sizes a grid of 128-px cells whose actors are chained by nextLink,
 * updates every object and snaps the camera onto the team's head. Each tick then runs the team and
 * the main list, drops removed actors, checks the side and dead lists, resolves a pending grenade,
 * builds the draw order and checks the goal. From state 2 on, tick hands over to tickEnd. Tile
 * flags, zone rectangles and doors answer the path and sight queries; viewFlags and counters hold
 * what getViewFlags hands out.
 */
import java.util.Vector;

// The level's state and rules: starts a level, ticks its actors, moves the camera,
// finds paths through the zones and checks the mission.
public class Game {
    static Actor[] objects;
    /**
     * Slot 0 is the score built by onLevelComplete, slot 9 the bombs taken out and slot 10 the
     * completed tasks.
     */
    static int[] stats = new int[11];
    static short scrollX;
    static short scrollY;
    static short maxScrollX;
    static short maxScrollY;
    static int cellSize = 16;
    /**
     * Must stay log2 of cellSize: probe and markArea turn pixels into tiles with this shift alone.
     */
    static int cellShift = 4;
    static int mapCols;
    static int mapRows;
    /**
     * One byte of bits per tile, row-major, mapCols tiles to a row.
     */
    static byte[] tileFlags;
    /**
     * Each zone is {x0, y0, x1, y1}, corners included, as inRect reads it.
     */
    static short[][] zoneRects;
    static byte[] zoneDoorCounts;
    /**
     * Only the first zoneDoorCounts[z] door indices of zone z are read.
     */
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
    static Actor armourOverlay;
    static Actor doorMenu;
    static Actor hudSprite;
    static byte deathAnimSet;
    /**
     * Cells of 128 px; each cell heads a chain of actors linked by nextLink.
     */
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
    static Actor explodingActor;
    static Actor mission;
    static int state;
    static int subState;
    static int countdown;
    static String[] messageLines;
    static int messageTimer;
    /**
     * Head index into drawList, with drawNext giving each entry's successor; -1 ends the chain.
     */
    static short drawHead = -1;
    static short[] drawNext = new short[128];
    static Actor[] drawList = new Actor[128];
    static int occluderCount;
    static int[] occluderIds = new int[16];
    static int[][] radarPoints = new int[64][3];
    static int radarCount;
    static short[] effectX = new short[8];
    static short[] effectY = new short[8];
    static int effectCount;
    static int iconBase;
    static int soundFlag;
    static int debugFlags;
    static short[] viewRect = new short[4];
    static int[] viewFlags = new int[19];
    // frames left before flags 2 (white flash), 3 (red tint) and 4 (message slider) clear
    static int[] counters = new int[3];
    /**
     * counters[i] clears viewFlags[counterFlags[i]] when it runs out in postDraw.
     */
    static final byte[] counterFlags = {2, 3, 4};
    /**
     * Shared result of zonesAt, overwritten on every call, so callers read it before calling
     * again.
     */
    static byte[] zones = new byte[2];
    /**
     * Snapshot of the snake chain for one tick; members past the eighth are not ticked.
     */
    static Snake[] team = new Snake[8];
    static Actor menuTarget;
    static int tasksLeft;
    static int bombCount;

    static void startLevel(boolean resume) {
        cleanup();
        // a retry (resume) keeps the mission's time; kills and objectives count afresh
        for (int i = resume ? 2 : 0; i < stats.length; i++)
            stats[i] = 0;
        // Grid cells per side, rounded up: 20 rows of 16-px tiles are 320 px, and (320 + 127) >> 7
        // gives 3 cells.
        int rows = ((mapRows << cellShift) + 127) >> 7;
        int cols = ((mapCols << cellShift) + 127) >> 7;
        grid = new Actor[rows][cols];
        rowStarts = new int[rows];
        colStarts = new int[cols];
        for (int r = 0; r < rows; r++)
            rowStarts[r] = r << 7;
        for (int c = 0; c < cols; c++)
            colStarts[c] = c << 7;
        Actor.enemiesLeft = Actor.hostagesLeft = Actor.bombsLeft = Actor.joinedCount = 0;
        Actor.waitingList.removeAllElements();
        Actor.activeList.removeAllElements();
        Snake.needsReset = true;
        tasksLeft = 0;
        // Counters were zeroed above, so bombCount can only read Actor.bombsLeft once this loop
        // over every object has finished.
        for (int i = 0; i < objects.length; i++) {
            Actor a = objects[i];
            if (a == null)
                continue;
            if (a.kind == 4)
                mission = a;
            else if (a.kind == 24)
                tasksLeft++;
            a.update();
        }
        bombCount = Actor.bombsLeft;
        // The objects must include a kind-4 actor, since mission is read here.
        countdown = mission.attrs[1];
        viewFlags[7] = 1;
        viewFlags[11] = 1;
        viewFlags[9] = Actor.waitingList.size() > 0 ? 1 : 0;
        viewFlags[13] = mission.attrs[2];
        viewFlags[17] = countdown > 0 ? 1 : 0;
        followCamera = true;
        focusCamera(Snake.head.posX, Snake.head.posY, 1, 0);
    }

    static void cleanup() {
        mainList.removeAllElements();
        sideList.removeAllElements();
        deadList.removeAllElements();
        explodingActor = null;
        menuTarget = null;
        state = 0;
        messageTimer = 0;
        needsRefresh = false;
        drawHead = -1;
        occluderCount = 0;
        radarCount = 0;
        effectCount = 0;
        CircuitEnemy.aimCount = 0;
        for (int i = 0; i < viewFlags.length; i++)
            viewFlags[i] = 0;
        for (int i = 0; i < counters.length; i++)
            counters[i] = 0;
    }

    static void tick() {
        // States 2 (won), 3 (lost) and 4 are all handled by tickEnd.
        if (state >= 2) {
            tickEnd();
            return;
        }
        iconBase++;
        radarCount = 0;
        CircuitEnemy.aimCount = 0;
        if (state == 1)
            readMenu();
        if (Snake.state != 1)
            Snake.actionType = (byte) commonActors[0].attrs[3];
        // The members are listed before any ticks, so this frame ticks the ones found at its
        // start.
        int n = 0;
        for (Snake s = Snake.head; s != null && n < team.length; s = s.next)
            team[n++] = s;
        for (int i = 0; i < n; i++)
            team[i].tick();
        // A copy is walked because actor ticks and the removals below change mainList.
        Actor[] list = new Actor[mainList.size()];
        mainList.copyInto(list);
        viewFlags[8] = 0;
        for (int i = 0; i < list.length; i++) {
            Actor a = list[i];
            // The head was already ticked as team[0].
            if (a != Snake.head)
                a.tick();
            if (a.kind == 1 && a.isReady() && (a.attrs[15] == -126 || a.attrs[15] == -127))
                viewFlags[8] = 1;
        }
        for (int i = 0; i < list.length; i++) {
            // A negative flags value marks an actor for removal; it is unlinked only after every
            // tick has run on the copy.
            if (list[i].flags < 0) {
                list[i].removeFromList();
                list[i].unlinkFromGrid();
            }
        }
        list = new Actor[sideList.size()];
        sideList.copyInto(list);
        // A side actor gets event 2 once a living member stands in its bounds.
        for (int i = 0; i < list.length; i++)
            if (teamInside(list[i].getBounds(), n))
                list[i].handleEvent(2, list[i].ownerIndex, list[i].ownerIndex);
        list = new Actor[deadList.size()];
        deadList.copyInto(list);
        occluderCount = 0;
        // A dead actor leaves the list when a living member stands inside it; the rest supply up
        // to 16 occluder ids.
        for (int i = 0; i < list.length; i++) {
            if (teamInside(list[i].getBounds(), n))
                deadList.removeElement(list[i]);
            else if (occluderCount < occluderIds.length)
                occluderIds[occluderCount++] = list[i].ownerIndex;
        }
        if (explodingActor != null)
            explode();
        for (int i = 0; i < Actor.waitingList.size(); i++)
            trackActor((Actor) Actor.waitingList.elementAt(i), 1);
        Snake.target = actorAt(Snake.cursor.posX, Snake.cursor.posY);
        buildDrawList();
        // Once flag 3 is up, the red tint clears three postDraw calls later.
        if (viewFlags[3] > 0 && counters[1] == 0)
            counters[1] = 3;
        checkMission();
    }

    static boolean teamInside(short[] rect, int n) {
        for (int i = 0; i < n; i++)
            if (team[i].health > 0 && inRect(rect, team[i].posX, team[i].posY))
                return true;
        return false;
    }

    // The grenade in explodingActor hits what stands in its radius, but not its thrower's side.
    static void explode() {
        Actor g = explodingActor;
        explodingActor = null;
        // attrs[1] == 3 selects the heavy hit of 1024; any other grenade hits for 356.
        int hit = g.attrs[1] == 3 ? 1024 : 356;
        for (int r = 0; r < grid.length; r++) {
            for (int c = 0; c < grid[r].length; c++) {
                Actor next;
                // next is read before takeHit, so the walk carries on from the saved link whatever
                // takeHit does to a's chain.
                for (Actor a = grid[r][c]; a != null; a = next) {
                    next = a.nextLink;
                    if (a != g && a.kind != g.attrs[6] && g.isNear(a.posX, a.posY, 48))
                        a.takeHit(g, hit);
                }
            }
        }
    }

    // The ready actor whose bounds hold the point (the team itself excluded).
    static Actor actorAt(int x, int y) {
        // The 3 × 3 cells around the point are searched, since bounds can reach past an actor's
        // own cell; the first match in row-then-column order wins.
        for (int r = (y >> 7) - 1; r <= (y >> 7) + 1; r++) {
            for (int c = (x >> 7) - 1; c <= (x >> 7) + 1; c++) {
                if (r < 0 || c < 0 || r >= grid.length || c >= grid[r].length)
                    continue;
                for (Actor a = grid[r][c]; a != null; a = a.nextLink)
                    if (a.kind != 0 && a.isReady() && inRect(a.getBounds(), x, y))
                        return a;
            }
        }
        return null;
    }

    // The actors of the grid cells in view, linked by posY; flat ones (flag 64) first.
    static void buildDrawList() {
        drawHead = -1;
        short n = 0;
        // One cell of margin on each side; 176 × 198 is the view size kept in viewRect.
        for (int r = Math.max(0, (scrollY >> 7) - 1); r < grid.length && r <= (scrollY + 198 >> 7) + 1; r++) {
            for (int c = Math.max(0, (scrollX >> 7) - 1); c < grid[r].length && c <= (scrollX + 176 >> 7) + 1; c++) {
                for (Actor a = grid[r][c]; a != null && n < drawList.length; a = a.nextLink) {
                    drawList[n] = a;
                    int key = drawKey(a);
                    short prev = -1;
                    short cur = drawHead;
                    // Stops only at a greater key, so equal keys keep their insertion order: with
                    // keys 10 and 30 listed, a 20 goes between them.
                    while (cur >= 0 && drawKey(drawList[cur]) <= key) {
                        prev = cur;
                        cur = drawNext[cur];
                    }
                    drawNext[n] = cur;
                    if (prev < 0)
                        drawHead = n;
                    else
                        drawNext[prev] = n;
                    n++;
                }
            }
        }
    }

    static int drawKey(Actor a) {
        // Subtracting 65536 puts every flag-64 actor ahead of all others, as posY fits in a short.
        return (a.flags & 64) != 0 ? a.posY - 65536 : a.posY;
    }

    static void checkMission() {
        // The level is lost once no segments remain or the mission's attrs[6] turns non-negative.
        if (Snake.segmentCount <= 0 || mission.attrs[6] >= 0) {
            endLevel(null, -1);
            return;
        }
        // The goal is rechecked only when something has set needsRefresh.
        if (!needsRefresh)
            return;
        needsRefresh = false;
        int goal = mission.attrs[3];
        // Goal bits: 1 enemies, 2 hostages, 4 bombs, 8 tasks; clear bits are ignored, so goal 5
        // needs enemies and bombs at zero and goal 0 wins at the first refresh.
        if (((goal & 1) == 0 || Actor.enemiesLeft <= 0) && ((goal & 2) == 0 || Actor.hostagesLeft <= 0)
                && ((goal & 4) == 0 || Actor.bombsLeft <= 0) && ((goal & 8) == 0 || tasksLeft <= 0)) {
            state = 2;
            showEnd(1);
        }
    }

    static void showEnd(int message) {
        viewFlags[15] = message;
        viewFlags[12] = 0;
        // tickEnd counts this down: 20 frames before a lost level takes keys, 50 before a won one
        // moves on.
        messageTimer = 20;
        Snake.active = false;
    }

    // After the mission: won moves on to the results, lost waits for retry or quit.
    static void tickEnd() {
        if (messageTimer > -30)
            messageTimer--;
        // Setting state 4 makes finishLevel run once.
        if (state == 2 && messageTimer <= -30) {
            state = 4;
            MainCanvas.finishLevel(true, false);
        } else if (state == 3 && messageTimer <= 0) {
            // One key set calls finishLevel(false, true), the back key finishLevel(false, false).
            if (MainCanvas.consumeKey(393728, true))
                MainCanvas.finishLevel(false, true);
            else if (MainCanvas.consumeKey(65536, true))
                MainCanvas.finishLevel(false, false);
        }
    }

    static void endLevel(Actor actor, int code) {
        if (code < 0) {
            state = 3;
            showEnd(2);
        } else {
            state = 4;
        }
    }

    static void onLevelComplete() {
        stats[9] = bombCount - Actor.bombsLeft;
        int bonus = 600 - stats[1];
        // Example: stats[2] 3, stats[3] + stats[4] 2, stats[8..10] summing 1, one member lost and
        // stats[1] 500 give 1000 + 300 + 100 + 300 − 200 + 100 = 1600; the bonus is 0 once
        // stats[1] reaches 600.
        stats[0] = 1000 + 100 * stats[2] + 50 * (stats[3] + stats[4]) + 300 * (stats[8] + stats[9] + stats[10])
                - 200 * (Snake.nextIndex - Snake.segmentCount) + (bonus > 0 ? bonus : 0);
    }

    static void completeTask(int index) {
        tasksLeft--;
        stats[10]++;
    }

    static void postDraw() {
        for (int i = 0; i < counters.length; i++)
            if (counters[i] > 0 && --counters[i] == 0)
                viewFlags[counterFlags[i]] = 0;
    }

    static int[] getViewFlags() {
        // Scroll is copied in just before the shared array is handed out.
        viewFlags[0] = scrollX;
        viewFlags[1] = scrollY;
        return viewFlags;
    }

    static void setFlag(int value, int index) {
        viewFlags[index] = value;
    }

    static void setCounter(byte slot, int frames) {
        counters[slot] = frames;
    }

    static boolean isFlagSet(int index) {
        return (debugFlags & 1 << index) != 0;
    }

    // The door menu: fire opens, the frag or flash keys open with a grenade, back closes it.
    static void openMenu(byte kind, int choice) {
        // State 1 makes tick call readMenu each frame.
        state = kind;
        menuTarget = Snake.target;
        Snake.active = false;
    }

    static void readMenu() {
        int type = 0;
        // consumeKey runs before the count test, so a frag key with no frags left is still
        // consumed and the other keys are tried.
        if (MainCanvas.consumeKey(8320, true) && Snake.fragCount > 0)
            type = 67 | 8;
        else if (MainCanvas.consumeKey(2080, true) && Snake.flashCount > 0)
            type = 67 | 4;
        else if (MainCanvas.consumeKey(262656, true))
            type = 67;
        else if (!MainCanvas.consumeKey(65536, true))
            return;
        state = 0;
        setFlag(0, 12);
        Snake.active = true;
        if (type > 0)
            Snake.launch(type, menuTarget, Snake.cursor.posX, Snake.cursor.posY);
    }

    // Eases the camera toward centring (x, y); speed 1 snaps.
    static void focusCamera(int x, int y, int speed, int unused) {
        // 88 and 99 are half the view; speed divides the remaining distance, so scrollX 0, x 200,
        // speed 4 moves by (200 − 88) / 4 = 28.
        scrollX += (x - 88 - scrollX) / speed;
        scrollY += (y - 99 - scrollY) / speed;
        refreshView();
    }

    static void refreshView() {
        // Clamped to the map, then viewRect gets the inclusive 176 × 198 view.
        scrollX = (short) Math.max(0, Math.min(scrollX, maxScrollX));
        scrollY = (short) Math.max(0, Math.min(scrollY, maxScrollY));
        viewRect[0] = scrollX;
        viewRect[1] = scrollY;
        viewRect[2] = (short) (scrollX + 175);
        viewRect[3] = (short) (scrollY + 197);
    }

    static int probe(int x, int y, boolean pixels, int mask) {
        // Off-map points return 7 whatever the mask, so lineBlocked treats them as blocked.
        if (x < 0 || y < 0 || x >> cellShift >= mapCols || y >> cellShift >= mapRows)
            return 7;
        return tileFlags[(y >> cellShift) * mapCols + (x >> cellShift)] & mask;
    }

    static void markArea(int x0, int y0, int x1, int y1, int bit, boolean clear) {
        // Pixel corners, both included, become tile ranges clipped to the map.
        for (int cy = Math.max(0, y0 >> cellShift); cy <= Math.min(mapRows - 1, y1 >> cellShift); cy++) {
            for (int cx = Math.max(0, x0 >> cellShift); cx <= Math.min(mapCols - 1, x1 >> cellShift); cx++) {
                int i = cy * mapCols + cx;
                tileFlags[i] = (byte) (clear ? tileFlags[i] & ~bit : tileFlags[i] | bit);
            }
        }
    }

    // {zone, second zone in a doorway or -1}; the caller's last zone stays first.
    static byte[] zonesAt(int x, int y, int hintA, int hintB) {
        zones[0] = zones[1] = -1;
        for (byte z = 0; z < zoneRects.length; z++) {
            if (inRect(zoneRects[z], x, y)) {
                if (zones[0] < 0)
                    zones[0] = z;
                else if (zones[1] < 0)
                    zones[1] = z;
            }
        }
        // In a doorway the caller's previous zone is moved first: zones 2 and 5 with hintA 5 give
        // {5, 2}.
        if (zones[1] >= 0 && (zones[1] == hintA || zones[1] == hintB) && zones[0] != hintA) {
            byte z = zones[1];
            zones[1] = zones[0];
            zones[0] = z;
        }
        return zones;
    }

    static boolean doorOpen(int d) {
        // Open means unlocked and tile bit 16 clear at the door's point.
        return !doorLocked[d] && probe(doorX[d], doorY[d], true, 16) == 0;
    }

    // The direction to step now: straight in the goal's zone, else toward the first door
    // of the shortest route through open doors; -1 when unreachable.
    static byte findPath(Actor actor, int x, int y, int goalZoneA, int goalZoneB, boolean flag) {
        if (goalZoneA < 0 && goalZoneB < 0)
            return -1;
        int a = actor.zoneA;
        int b = actor.zoneB;
        // An actor outside every zone, or already sharing a zone with the goal, heads straight for
        // the point.
        if (a < 0 || a == goalZoneA || a == goalZoneB || b >= 0 && (b == goalZoneA || b == goalZoneB))
            return directionTo(x - actor.posX, y - actor.posY);
        int n = zoneRects.length;
        byte[] dist = new byte[n];
        byte[] queue = new byte[n];
        for (int i = 0; i < n; i++)
            dist[i] = 127;
        int tail = 0;
        if (goalZoneA >= 0) {
            dist[goalZoneA] = 0;
            queue[tail++] = (byte) goalZoneA;
        }
        if (goalZoneB >= 0 && goalZoneB != goalZoneA) {
            dist[goalZoneB] = 0;
            queue[tail++] = (byte) goalZoneB;
        }
        // Breadth-first from the goal zones over open doors; dist only drops on a zone's first
        // visit, so each zone enters the queue once and n slots suffice.
        for (int head = 0; head < tail; head++) {
            int z = queue[head];
            for (int i = 0; i < zoneDoorCounts[z]; i++) {
                int d = zoneDoors[z][i];
                int other = doorZoneA[d] == z ? doorZoneB[d] : doorZoneA[d];
                if (doorOpen(d) && dist[other] > dist[z] + 1) {
                    dist[other] = (byte) (dist[z] + 1);
                    queue[tail++] = (byte) other;
                }
            }
        }
        int best = 127;
        int door = -1;
        // Picks the open door of the actor's zones whose far side is nearest the goal; ties keep
        // the first door found, and zones never reached (127) cannot win.
        for (int k = 0; k < 2; k++) {
            int z = k == 0 ? a : b;
            for (int i = 0; z >= 0 && i < zoneDoorCounts[z]; i++) {
                int d = zoneDoors[z][i];
                int other = doorZoneA[d] == z ? doorZoneB[d] : doorZoneA[d];
                if (doorOpen(d) && dist[other] < best) {
                    best = dist[other];
                    door = d;
                }
            }
        }
        if (door < 0)
            return -1;
        return directionTo(doorX[door] - actor.posX, doorY[door] - actor.posY);
    }

    // 0 up, 1 up-right, 2 right ... 7 up-left.
    static byte directionTo(int dx, int dy) {
        int ax = dx < 0 ? -dx : dx;
        int ay = dy < 0 ? -dy : dy;
        // Horizontal when ax exceeds twice ay, vertical when ay exceeds twice ax: (10, 3) gives 2,
        // (5, 5) gives 3 and (0, 0) gives 0.
        if (ax > ay << 1)
            return (byte) (dx > 0 ? 2 : 6);
        if (ay > ax << 1 || ax == 0)
            return (byte) (dy > 0 ? 4 : 0);
        if (dx > 0)
            return (byte) (dy > 0 ? 3 : 1);
        return (byte) (dy > 0 ? 5 : 7);
    }

    // Is (dx, dy) on the front side of direction dir?
    static boolean inFront(int dir, int dx, int dy) {
        // A dot product above zero; a point square to the direction counts as not in front.
        return Actor.dirStepX[dir] * dx + Actor.dirStepY[dir] * dy > 0;
    }

    // Walks the line in step-px steps; true at the first blocked point, stored in out.
    static boolean lineBlocked(int x0, int y0, int x1, int y1, int step, int mask, int[] out) {
        int dx = x1 - x0;
        int dy = y1 - y0;
        // Example: dx 40, dy 10, step 8 gives n = 6 samples about 7 px apart; i starts at 1, so
        // the start point is never tested but the end point is.
        int n = Math.max(Math.abs(dx), Math.abs(dy)) / step + 1;
        for (int i = 1; i <= n; i++) {
            int x = x0 + dx * i / n;
            int y = y0 + dy * i / n;
            // 6 and above means a blocking tile value or off the map.
            if (probe(x, y, true, mask) >= 6) {
                out[0] = x;
                out[1] = y;
                return true;
            }
        }
        return false;
    }

    // A radar point: code 0 team, 1 hostage, 2 enemy, 3 alerted enemy; the direction << 8.
    static void trackActor(Actor actor, int code) {
        // Points past the 64th in a tick are dropped.
        if (radarCount < radarPoints.length) {
            int[] p = radarPoints[radarCount++];
            p[0] = actor.posX;
            p[1] = actor.posY;
            p[2] = code;
        }
    }

    static void spawnEffect(int x, int y, int anim) {
        if (effectCount < effectX.length) {
            effectX[effectCount] = (short) x;
            effectY[effectCount] = (short) y;
            effectCount++;
        }
        // Set only on a change, so a running animation is not restarted; flag 14 goes up even when
        // the eight positions are full.
        if (effectActor.animId != anim)
            effectActor.setAnimation((byte) anim);
        viewFlags[14] = 1;
    }

    static boolean inRect(short[] rect, int x, int y) {
        return x >= rect[0] && x <= rect[2] && y >= rect[1] && y <= rect[3];
    }

    static boolean overlaps(short[] a, short[] b) {
        // Edges included, so rectangles that only touch still overlap.
        return a[0] <= b[2] && b[0] <= a[2] && a[1] <= b[3] && b[1] <= a[3];
    }
}
