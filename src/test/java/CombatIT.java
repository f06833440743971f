import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** Jobs 11 and 14 of JOBS.md and the enemy rules, in level 0 (see tools/ResGen.java).
 *  Rule tests freeze the game loop and step Game.tick themselves. */
public class CombatIT {
    @After
    public void stop() throws Exception { Emu.stop(); }

    /** Stops or restarts the game loop (MainCanvas.run idles while hidden). */
    static void freeze(boolean on) throws Exception {
        // The 300 ms lets a frame in progress finish before the test touches the state.
        Emu.set("hidden", on);
        Thread.sleep(on ? 300 : 0);
    }

    /**
     * This calls Game.tick alone, without drawing, so postDraw never clears flags such as 3 during
     * these steps.
     */
    static void ticks(int n) throws Throwable { for (int i = 0; i < n; i++) Emu.call("Game", "tick"); }
    static Object o(int i) throws Exception { return LevelIT.object(i); }
    static int g(Object a, String f) throws Exception { return LevelIT.get(a, f); }
    static int num(String f) throws Exception { return Emu.num(f); }
    static short[] attrs(Object a) throws Exception { return (short[]) LevelIT.field(a, "attrs").get(a); }
    /**
     * Objects 18 to 20 are the three members, and 600 is the full team.
     */
    static int teamHealth() throws Exception { return g(o(18), "health") + g(o(19), "health") + g(o(20), "health"); }

    /** Moves an enemy (game frozen) to (x, y) facing dir; grid cell, zone and patrol anchor follow. */
    static void place(Object a, int x, int y, int dir) throws Throwable {
        // The enemy is unlinked before the move and relinked after, so it sits in the grid square
        // of its new position.
        Emu.call(a, "unlinkFromGrid");
        // zonesAt returns Game's shared array, so it is read at once, before any other call.
        byte[] c = (byte[]) Emu.call("Game", "zonesAt", x, y, -1, -1);
        String[] f = {"posX", "posY", "gridRow", "gridCol", "zoneA", "zoneB", "dirIndex", "goalX", "goalY"};
        // Setting goalX and goalY to the spot makes it the patrol anchor.
        int[] v = {x, y, y >> 7, x >> 7, c[0], c[1], dir, x, y};
        for (int i = 0; i < f.length; i++) LevelIT.put(a, f[i], v[i]);
        Emu.call(a, "linkToGrid");
    }

    /** Job 11: an enemy in the team's room spots it and shoots (red view); fire held on it kills it, counted. */
    @Test
    public void job11Combat() throws Throwable {
        LevelIT.play(0);
        Object e = o(23);
        freeze(true);
        place(e, 150, 120, 7);  // the patrol, in the entry room, facing the team
        freeze(false);
        Emu.waitFor("a member hit", () -> LevelIT.flag(3) == 1 && teamHealth() < 600, 10000);
        assertNotEquals(0, g(e, "state"));  // alerted: icon, health bar
        int left = num("Actor.enemiesLeft");
        LevelIT.order(g(e, "posX"), g(e, "posY") - 20);
        DisplayAccess d = MIDletBridge.getMIDletAccess().getDisplayAccess();
        d.keyPressed(Emu.FIRE);  // held
        Emu.waitFor("the kill", () -> g(e, "health") <= 0, 8000);
        d.keyReleased(Emu.FIRE);
        assertEquals(1, LevelIT.stat(2));
        assertEquals(left - 1, num("Actor.enemiesLeft"));
        Emu.waitFor("the body", () -> g(e, "state") == 65, 5000);
    }

    /** Job 14: the alarm runner spots the team, runs with the countdown, raises the alarm; the hidden enemy comes. */
    @Test
    public void job14Alarm() throws Throwable {
        LevelIT.play(0);
        LevelIT.order(184, 80);  // the hall door: menu, fire opens
        Emu.press(Emu.FIRE);
        Emu.waitFor("door open", () -> g(o(7), "timer") == 1, 15000);
        Object r = o(25), h = o(26);
        assertEquals(0, g(h, "flags") & 8);  // hidden: in no list
        LevelIT.order(250, 80);  // into the hall
        Emu.waitFor("the runner off", () -> attrs(r)[15] == -126, 15000);
        int f = num("frameCounter");
        assertEquals(2, g(r, "state"));  // running to the alarm
        assertEquals(1, LevelIT.flag(8));  // countdown icon
        Emu.waitFor("the alarm", () -> attrs(r)[15] == -127, 15000);
        // At least 50 frames must pass between the runner leaving and the alarm, counted with
        // floorMod 10001 as in Emu.press.
        assertTrue(Math.floorMod(num("frameCounter") - f, 10001) >= 50);
        assertEquals(3, g(r, "state"));  // got there, fights on
        assertEquals(1, LevelIT.flag(8));  // "alarm" text
        assertTrue((g(h, "flags") & 8) != 0 && g(h, "state") != 0);  // it came, alerted
    }

    /** An enemy sees the team in front, not behind nor through a wall; then it chases and shoots until a member falls. */
    @Test
    public void enemySightChaseAndShots() throws Throwable {
        LevelIT.play(0);
        freeze(true);
        Object e = o(28);  // armoured guard: range 70, shot 100
        place(e, 140, 64, 2);  // in the team's room, back to it
        ticks(20);
        assertEquals(0, g(e, "state"));
        place(e, 230, 64, 6);  // facing it from the hall: wall and closed door between
        ticks(20);
        assertEquals(0, g(e, "state"));
        place(e, 172, 110, 6);  // facing it in its room, 90 px off
        ticks(1);
        assertEquals(1, g(e, "state"));
        for (int i = 0; i < 100 && teamHealth() == 600; i++) ticks(1);
        assertTrue(g(e, "posX") < 172);  // came closer
        assertEquals(500, teamHealth());
        assertEquals(1, LevelIT.flag(3));  // red tint
        for (int i = 0; i < 100 && num("Snake.segmentCount") == 3; i++) ticks(1);
        assertEquals(2, num("Snake.segmentCount"));
        assertEquals(400, teamHealth());
    }

    /** The team's shot: 40, doubled on an unaware enemy, quartered by armour; a frag's 100 ignores armour. */
    @Test
    public void damageWithAndWithoutArmour() throws Throwable {
        LevelIT.play(0);
        freeze(true);
        Object head = LevelIT.head(), e = o(23), a = o(28);
        int left = num("Actor.enemiesLeft");
        Emu.set("frameCounter", 4);  // weapon 1 hits on frames 4k only
        Emu.call(head, "attackTarget", e);
        // 100 less 40 x 2 on an unaware enemy leaves 20, and the second hit of 40 kills it.
        assertEquals(20, g(e, "health"));
        assertEquals(1, g(e, "state"));  // alerted
        assertEquals(1, LevelIT.flag(14));  // hit effect on it
        assertEquals(g(e, "posY") - 16, ((short[]) Emu.field("Game.effectY"))[num("Game.effectCount") - 1]);
        Emu.call(head, "attackTarget", e);
        assertEquals(64, g(e, "state"));  // dying
        assertEquals(1, LevelIT.stat(2));
        assertEquals(left - 1, num("Actor.enemiesLeft"));
        Emu.call(head, "attackTarget", a);
        // Armour quarters the damage: 80 / 4 = 20 comes off the first hit and 40 / 4 = 10 off the
        // second.
        assertEquals(80, g(a, "health"));
        Emu.call(head, "attackTarget", a);
        assertEquals(70, g(a, "health"));
        Emu.set("frameCounter", 5);  // a miss
        Emu.call(head, "attackTarget", a);
        assertEquals(70, g(a, "health"));
        Emu.call(a, "takeHit", head, 356);  // Game.explode's frag hit
        assertEquals(64, g(a, "state"));
        assertEquals(1, LevelIT.stat(4));  // a grenade kill,
        assertEquals(1, LevelIT.stat(7));  // armoured
    }

    /** Job 14: the armoured overlay is drawn; the sniper's aim circles close in before it shoots; the grenadier's grenade. */
    @Test
    public void specialEnemies() throws Throwable {
        LevelIT.play(0);
        Object a = o(28), s = o(27), gr = o(29), fx = Emu.field("Game.armourOverlay");
        freeze(true);
        place(a, 150, 40, 2);  // in view, back to the team
        freeze(false);
        Emu.waitFor("the overlay", () -> g(fx, "posX") == 150 && g(fx, "posY") == 40, 3000);
        freeze(true);
        place(s, 172, 140, 7);
        int last = 31, closing = 0;
        for (int i = 0; i < 150 && teamHealth() == 600; i++) {
            ticks(1);
            if (num("CircuitEnemy.aimCount") > 0) {
                int t = ((short[]) Emu.field("CircuitEnemy.aimRadii"))[0];
                // The aim radius never grows and must shrink on more than 10 ticks; 31 is the
                // starting bound.
                assertTrue(t <= last);
                closing += t < last ? 1 : 0;
                last = t;
            }
        }
        assertTrue(closing > 10);
        assertEquals(500, teamHealth());  // the sniper's shot: 100
        place(gr, 130, 40, 6);
        for (int i = 0; i < 60 && g(gr, "health") > 0; i++) ticks(1);
        // Bit 256 of attrs[14] is clear once the grenade is thrown.
        assertEquals(0, attrs(gr)[14] & 256);  // thrown, at its feet:
        assertTrue(g(gr, "health") <= 0);  // it and who stands by fall
        assertTrue(teamHealth() < 500);
    }
}
