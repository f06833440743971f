/*
 * These tests call Game's static map, zone, path, direction and explosion routines directly, with
 * no emulator running. Each test starts from the map that the @Before method writes into Game's
 * static arrays. Those arrays are shared state: a test may change them through markArea or
 * doorLocked, and the next setup overwrites them. The helpers at and hostage build actors whose
 * zones come from Game.zonesAt on that same map.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Game's map, zone and path rules on a small map built in place (no resources needed). */
public class GameTest {
    // 12 x 6 cells of 16 px: room A x0-4, wall column x5 with a doorway at y2-3, room B x6-10;
    // zone 0 = A plus the doorway, zone 1 = B plus the doorway, door record 0 at the doorway.
    @Before
    public void map() {
        Game.mapCols = 12;
        Game.mapRows = 6;
        Game.tileFlags = new byte[72];
        for (int y = 0; y < 6; y++) {
            // Every row gets value 7 in columns 5 and 11. probe returns that same 7 for wall cells
            // and for points off the map.
            Game.tileFlags[y * 12 + 5] = 7;
            Game.tileFlags[y * 12 + 11] = 7;
        }
        // Rows 2 and 3 of column 5 are cleared again, which leaves pixels y 32-63 open between the
        // two rooms.
        Game.tileFlags[2 * 12 + 5] = 0;
        Game.tileFlags[3 * 12 + 5] = 0;
        // Each rect is x1, y1, x2, y2 in pixels. Both rects contain x 80-95, so a point in the
        // doorway column lies in two zones.
        Game.zoneRects = new short[][] {{0, 0, 95, 95}, {80, 0, 175, 95}};
        Game.zoneDoorCounts = new byte[] {1, 1};
        Game.zoneDoors = new byte[][] {{0}, {0}};
        Game.doorX = new short[] {88};
        Game.doorY = new short[] {48};
        Game.doorZoneA = new byte[] {0};
        Game.doorZoneB = new byte[] {1};
        Game.doorLocked = new boolean[1];
    }

    static Actor at(int x, int y) {
        Actor a = new Actor();
        a.posX = (short) x;
        a.posY = (short) y;
        // The actor's two zone fields come straight from zonesAt. An actor in the doorway
        // therefore starts in both zones, and one inside a room gets -1 as its second zone.
        byte[] zones = Game.zonesAt(x, y, -1, -1);
        a.zoneA = zones[0];
        a.zoneB = zones[1];
        return a;
    }

    @Test
    public void probeReadsWallsDoorsAndTheMapEdge() {
        // Pixels map to cells by dividing by 16. For example, (85, 10) is cell column 5, which is
        // a wall, and y 96 is row 6, one past the last row.
        assertEquals(0, Game.probe(20, 20, true, 55));
        assertEquals(7, Game.probe(85, 10, true, 55));
        assertEquals(7, Game.probe(-1, 20, true, 55));
        assertEquals(7, Game.probe(20, 96, true, 55));
        Game.markArea(80, 32, 95, 63, 16, false);   // a closed door
        // Mask 55 contains the 16 bit but not the 8 bit, and mask 63 contains both. The door and
        // enemy checks below rely on that.
        assertEquals(16, Game.probe(88, 40, true, 55));
        assertEquals(16, Game.probe(88, 60, true, 16));
        // Passing true to markArea clears what the call with false set, so the doorway reads 0
        // again.
        Game.markArea(80, 32, 95, 63, 16, true);
        assertEquals(0, Game.probe(88, 40, true, 55));
        Game.markArea(20, 20, 20, 20, 8, false);    // an enemy: mask 63 sees it, 55 not
        assertEquals(8, Game.probe(20, 20, true, 63));
        assertEquals(0, Game.probe(20, 20, true, 55));
    }

    @Test
    public void cellAtFindsRoomDoorwayAndOutside() {
        assertArrayEquals(new byte[] {0, -1}, Game.zonesAt(20, 20, -1, -1));
        assertArrayEquals(new byte[] {0, 1}, Game.zonesAt(88, 48, -1, -1));
        // When a preferred zone is passed as the third argument, the doorway's pair comes back
        // with that zone first.
        assertArrayEquals(new byte[] {1, 0}, Game.zonesAt(88, 48, 1, -1));
        // x 180 lies past the right edges of both rects (95 and 175).
        assertArrayEquals(new byte[] {-1, -1}, Game.zonesAt(180, 20, -1, -1));
    }

    @Test
    public void findPathGoesStraightThroughDoorsAndNotThroughClosedOnes() {
        Actor a = at(40, 48);
        // Both reachable targets return 2. A target outside every zone, a closed door (bit 16
        // marked) and a locked door record each give -1.
        assertEquals(2, Game.findPath(a, 70, 48, 0, -1, true));       // same zone: straight
        assertEquals(2, Game.findPath(a, 150, 20, 1, -1, true));      // toward the door
        assertEquals(-1, Game.findPath(a, 180, 20, -1, -1, true));    // outside every zone
        Game.markArea(80, 32, 95, 63, 16, false);
        assertEquals(-1, Game.findPath(a, 150, 20, 1, -1, true));
        Game.markArea(80, 32, 95, 63, 16, true);
        Game.doorLocked[0] = true;
        assertEquals(-1, Game.findPath(a, 150, 20, 1, -1, true));
    }

    @Test
    public void directionsAndViewCone() {
        // Index i is expected for a vector turned i steps of 45 degrees clockwise from straight up
        // (negative y). So 2 is +x and 6 is -x.
        int[][] d = {{0, -9}, {9, -9}, {9, 0}, {9, 9}, {0, 9}, {-9, 9}, {-9, 0}, {-9, -9}};
        for (int i = 0; i < 8; i++) {
            assertEquals(i, Game.directionTo(d[i][0], d[i][1]));
        }
        // The first two arguments are the same in both calls; flipping the sign of the third flips
        // the answer.
        assertTrue(Game.inFront(0, 3, -20));
        assertFalse(Game.inFront(0, 3, 20));
    }

    @Test
    public void lineBlockedStopsAtTheWall() {
        int[] out = new int[2];
        // Both ends lie in room A (x below 80), so the line crosses no wall cell.
        assertFalse(Game.lineBlocked(20, 20, 70, 70, 6, 55, out));
        assertTrue(Game.lineBlocked(20, 10, 150, 10, 6, 55, out));
        // Clearing the low four bits rounds the hit x down to its cell's left edge: 80 is 5 × 16,
        // the wall column.
        assertEquals(80, out[0] & ~15);
        // y 40 falls in row 2, one of the two cleared rows.
        assertFalse(Game.lineBlocked(20, 40, 150, 40, 6, 55, out));   // through the doorway
    }

    static Actor hostage(int x, int y) {
        Actor a = at(x, y);
        a.kind = 3;
        a.attrs = new short[11];
        // attrs[8] is the value the explosion test expects to drop to zero or below; it starts at
        // 100.
        a.attrs[8] = 100;
        a.attrs[10] = -1;
        // gridCol is x divided by 128, which matches colStarts {0, 128}: x 40 lands in column 0
        // and x 150 in column 1.
        a.gridCol = (byte) (x >> 7);
        a.linkToGrid();
        return a;
    }

    @Test
    public void explosionHitsOnlyInsideItsRadius() {
        // explode needs the grid, Actor.frameTable and Game.effectActor in place. One grid row of
        // two 128 px columns covers both hostages.
        Game.grid = new Actor[1][2];
        Game.rowStarts = new int[] {0};
        Game.colStarts = new int[] {0, 128};
        Actor.frameTable = new byte[1][12][1];
        Game.effectActor = new Actor();
        // The near hostage is 20 px from the grenade and the far one is 130 px away.
        Actor near = hostage(40, 40);
        Actor far = hostage(150, 40);
        Actor grenade = at(20, 40);
        grenade.kind = 15;
        grenade.attrs = new short[] {0, 2, 0, 0, 0, 0, 0};
        Game.explodingActor = grenade;
        Game.explode();
        assertTrue(near.attrs[8] <= 0);
        assertEquals(100, far.attrs[8]);
        // explode clears explodingActor once it is done.
        assertNull(Game.explodingActor);
    }
}
