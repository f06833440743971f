import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Jobs 16-18 of JOBS.md (pause menu, mission complete, mission failed) and the mission's rules. */
public class MissionIT {
    static final int FIRE = Emu.FIRE, LSOFT = Emu.LSOFT, RSOFT = Emu.RSOFT, LEFT = Emu.LEFT, RIGHT = Emu.RIGHT;
    /**
     * Byte 0 is the level reached and byte 3 is music on.
     */
    static final byte[] L1 = {1, 0, 0, 1};  // FLAG record: level 1 of world 0 reached

    @After
    public void stop() throws Exception {
        Emu.stop();
    }

    /** Calls a game method between two frames (the loop idles while the canvas is hidden). */
    static Object call(Object on, String name, Object... args) throws Exception {
        // Freezing around the call keeps a frame from running midway. The finally block unfreezes
        // even when the call throws.
        CombatIT.freeze(true);
        try {
            return Emu.call(on, name, args);
        } finally {
            CombatIT.freeze(false);
        }
    }

    static void hit(int index, int damage) throws Exception {
        call(LevelIT.object(index), "takeHit", null, damage);
    }

    static int lost() throws Exception {  // the mission object's attrs[6]
        Object p = Emu.field("Game.mission");
        // The value is -1 while nothing is lost. Otherwise it is the index of the object whose
        // loss failed the mission: 3 for the courier, 32 for the bomb.
        return ((short[]) LevelIT.field(p, "attrs").get(p))[6];
    }

    static void is(int screen, int gameState) throws Exception {
        assertEquals(screen, Emu.state());
        if (gameState >= 0) assertEquals(gameState, Emu.num("Game.state"));
    }

    /** A move order (the cursor reaches only so far from the team). */
    static void goTo(int x, int y) throws Exception {
        LevelIT.order(x, y);
        LevelIT.waitNear(LevelIT.head(), x, y, 12);
    }

    /** Waits for the mission's end message: 1 won (Game.state 2), 2 lost (3). */
    static void ended(int message) throws Exception {
        Emu.waitFor("end message " + message, () -> LevelIT.flag(15) == message, 30000);
        // Game.state is message + 1, so 2 for won and 3 for lost.
        is(17, message + 1);
    }

    /** Fire after the failure message: the level reloads (screenState 16, 17), all afresh but the clock. */
    static void retry(int index, int team) throws Exception {
        Object before = LevelIT.object(index);
        int time = LevelIT.stat(1);
        // Fire counts only once the message timer has run out and the question shows.
        Emu.waitFor("the question", () -> Emu.num("Game.messageTimer") <= 0, 5000);
        Emu.press(FIRE);
        is(16, -1);
        Emu.waitState(17, 20000);
        assertNotSame(before, LevelIT.object(index));
        // State, end message and stats 8-10 are checked as one sum that must be 0.
        assertEquals(0, Emu.num("Game.state") + LevelIT.flag(15) + LevelIT.stat(8) + LevelIT.stat(9) + LevelIT.stat(10));
        assertEquals(-1, lost());
        assertEquals(team, Emu.num("Snake.segmentCount"));
        // The clock is not reset: stat 1 is at least what it was.
        assertTrue(LevelIT.stat(1) >= time);
    }

    @Test
    public void job16PauseMenu() throws Exception {
        LevelIT.play(0);
        Emu.press(RSOFT);  // pause: the mission's text
        assertEquals("Rescue both hostages", ((String[]) Emu.field("menuLines"))[0]);
        Emu.press(FIRE);  // resume
        is(17, 0);
        Emu.press(RSOFT, RIGHT, FIRE);  // restart asks
        is(37, -1);
        Emu.press(LSOFT, RIGHT, RIGHT, FIRE);  // back; music off, saved
        assertEquals(false, Emu.field("musicOn"));
        assertEquals(0, Emu.record("FLAG", 1)[3]);
        Emu.press(RIGHT, FIRE);  // exit asks; fire goes back
        assertEquals(true, Emu.field("showingDialog"));
        Emu.press(FIRE);
        assertEquals(false, Emu.field("showingDialog"));
        Object member = LevelIT.object(18);
        Emu.press(LEFT, LEFT, LEFT, FIRE, FIRE);  // restart, confirmed: the level reloads
        is(16, -1);
        Emu.waitState(17, 20000);
        assertNotSame(member, LevelIT.object(18));
        Emu.press(RSOFT, RIGHT, RIGHT, FIRE, LSOFT);  // quit asks; back
        is(20, -1);
        Emu.press(FIRE, FIRE);  // quit: the main menu
        is(35, -1);
        Emu.press(FIRE, FIRE, FIRE);
        Emu.waitState(17, 20000);
        Emu.press(RSOFT, LEFT, FIRE, LSOFT);  // exit, confirmed: the MIDlet ends
        Emu.waitFor("the MIDlet ended", () -> !Emu.running(), 5000);
    }

    @Test
    public void job17MissionComplete() throws Exception {
        LevelIT.play(1, L1);
        goTo(180, 120);
        LevelIT.order(254, 50);  // fire on the hostage: the team rescues it
        ended(1);
        Emu.waitState(18, 10000);  // results; the score: base, a rescue, time bonus
        assertEquals(1, LevelIT.stat(8));
        // The score is a base of 1000, plus 300 per rescue, plus a time bonus of 600 less the
        // elapsed stat 1. At 45 elapsed this gives 1855.
        assertEquals(1000 + 300 + 600 - LevelIT.stat(1), LevelIT.stat(0));
        Emu.press(FIRE);  // the table is 10 x 1000: initials
        is(19, -1);
        // Down once turns the first letter A into B, right moves on, down twice turns the second
        // into C, and the third stays A.
        Emu.press(Emu.DOWN, RIGHT, Emu.DOWN, Emu.DOWN, FIRE);
        is(4, -1);  // the table of world 0 level 1: rows 10-19
        assertEquals(LevelIT.stat(0), ((int[]) Emu.field("scores"))[10]);
        assertEquals("BCA", new String(((byte[][]) Emu.field("scoreNames"))[10]));
        Emu.press(FIRE);  // next: world 1, reached and saved
        is(15, -1);
        assertEquals(1, Emu.num("worldIndex"));
        assertEquals(1, Emu.record("FLAG", 1)[1]);
        Emu.press(FIRE);
        Emu.waitState(17, 20000);
        goTo(160, 160);
        LevelIT.order(240, 64);  // the last level: fire held on its one enemy
        org.microemu.DisplayAccess d = org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess();
        // Fire is pressed without release so it stays held. It is released in finally so later
        // keys are not affected.
        d.keyPressed(FIRE);
        try {
            ended(1);
        } finally {
            d.keyReleased(FIRE);
        }
        Emu.waitState(21, 10000);  // game complete
        assertEquals(1, LevelIT.stat(2));
        Emu.press(FIRE, FIRE, FIRE, FIRE);  // results, initials, table, main menu
        is(35, -1);
        Emu.stop();
        Emu.toMenu(true);  // progress kept after a restart
        Emu.press(FIRE, RIGHT);
        assertEquals(1, Emu.num("worldIndex"));
    }

    @Test
    public void job18MissionFailed() throws Exception {
        LevelIT.play(1, L1);
        assertEquals(1, LevelIT.flag(17));
        Emu.set("Game.countdown", 1);  // time runs out
        ended(2);
        retry(3, 2);
        // Unlike the clock, the countdown starts again near 300 on a retry.
        assertTrue(Emu.num("Game.countdown") >= 298);
        hit(3, 255);  // the courier (named) killed
        ended(2);
        assertEquals(3, lost());
        Emu.waitFor("the question", () -> Emu.num("Game.messageTimer") <= 0, 5000);
        Emu.press(LSOFT);  // quit: the level list
        is(15, -1);
    }

    @Test
    public void wonWithEverythingDoneAndNotBefore() throws Exception {
        LevelIT.play(0);
        hit(20, 1000);  // a member lost
        for (int i : new int[] {30, 31, 32, 34}) {  // Dr Ellis, hostage, bomb, task (goal 2|4|8)
            Thread.sleep(200);
            is(17, 0);
            call(LevelIT.object(i), "die", true);
        }
        ended(1);
        Emu.waitState(18, 10000);
        assertArrayEquals(new int[] {2, 1, 1}, new int[] {LevelIT.stat(8), LevelIT.stat(9), LevelIT.stat(10)});
        // Four goals give 300 each, and 200 comes off for the lost member.
        assertEquals(1000 + 300 * 4 - 200 + 600 - LevelIT.stat(1), LevelIT.stat(0));
        Emu.press(FIRE, FIRE, FIRE);  // initials, table, next: level 1 reached and saved
        is(15, -1);
        assertEquals(1, Emu.record("FLAG", 1)[0]);
    }

    @Test
    public void eachWayOfLosing() throws Exception {
        LevelIT.play(0);
        call(LevelIT.object(30), "die", true);  // Dr Ellis rescued: counted until a retry
        hit(32, 1);  // the bomb explodes
        ended(2);
        assertEquals(32, lost());
        // This also checks that object 18 is a new one and that the team is back to 3.
        retry(18, 3);
        hit(31, 255);  // a hostage without a name: the mission goes on
        Thread.sleep(500);
        is(17, 0);
        hit(30, 255);  // Dr Ellis killed
        ended(2);
        retry(18, 3);
        hit(18, 1000);
        hit(19, 1000);
        Thread.sleep(300);
        is(17, 0);
        hit(20, 1000);  // the team is gone
        ended(2);
        retry(18, 3);
    }

    @Test
    public void highScoreInsert() throws Exception {
        Emu.toMenu(false);
        int[] scores = (int[]) Emu.field("scores");
        for (int i = 0; i < 10; i++) scores[i] = 1900 - 100 * i;
        Object c = Emu.canvas();
        // insertScore(score, world, level) returns the row taken, or -1 when there is none.
        assertEquals((byte) 0, call(c, "insertScore", 5000, 0, 0));  // at the top
        // After 5000 goes in, the rows read 5000, 1900 … 1200, 1100. 1500 is at row 5, so 1450
        // takes row 6 and 1100 falls off.
        assertEquals((byte) 6, call(c, "insertScore", 1450, 0, 0));  // in the middle
        assertEquals((byte) -1, call(c, "insertScore", 500, 0, 0));  // below the table
        assertArrayEquals(new int[] {5000, 1900, 1800, 1700, 1600, 1500, 1450, 1400, 1300, 1200},
                java.util.Arrays.copyOf(scores, 10));
        // World 0 has two levels in rows 0-19, so world 1 level 0 starts at row 20. The old 1000
        // there moves down a row.
        assertEquals((byte) 0, call(c, "insertScore", 1001, 1, 0));  // world 1 level 0: rows 20-29
        assertArrayEquals(new int[] {1001, 1000}, java.util.Arrays.copyOfRange(scores, 20, 22));
    }
}
