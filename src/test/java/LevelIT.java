/*
 * These integration tests start the MIDlet in MicroEmulator through the Emu helper, press keys,
 * and read or write game fields by reflection to check level behaviour. play brings a fresh run
 * into a chosen level, optionally after replacing the saved FLAG record. order then moves the
 * cursor in small steps and presses fire, and waitNear or Emu.waitFor poll until the effect shows.
 * field, get and put give typed access to private fields of any game object, while message, flag
 * and stat read the canvas and Game arrays that the asserts compare.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import org.junit.After;
import org.junit.Test;

/** Jobs 6-19 of JOBS.md (campaign and levels), played with keys on the MIDlet in MicroEmulator. */
public class LevelIT {
    /**
     * This runs after every test, including one whose assert failed.
     */
    @After
    public void stop() throws Exception {
        Emu.stop();
    }

    /**
     * The loop walks from the object's own class up through its superclasses, because
     * getDeclaredField only sees fields declared on that one class. NoSuchFieldException is
     * rethrown only after the root class has been searched as well.
     */
    static Field field(Object o, String name) throws Exception {
        for (Class<?> c = o.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) throw e;
            }
        }
    }

    static int get(Object o, String name) throws Exception {
        // This works for any numeric field (byte, short or int) by going through Number.
        return ((Number) field(o, name).get(o)).intValue();
    }

    static void put(Object o, String name, int v) throws Exception {
        Field f = field(o, name);
        // Reflection will not narrow an Integer into a byte or short field, so the value is cast
        // to the field's own type first. For an int field, the boxed int goes in unchanged.
        f.set(o, f.getType() == short.class ? (Object) (short) v : f.getType() == byte.class ? (Object) (byte) v : v);
    }

    static Object object(int index) throws Exception {
        // The array is fetched again on every call, so a reloaded level's new objects are seen.
        return ((Object[]) Emu.field("Game.objects"))[index];
    }

    /** From a fresh start (optionally with progress in the FLAG record) into level `sub` of world 0. */
    static void play(int sub, byte... flag) throws Exception {
        if (flag.length > 0) {
            // When progress bytes are given, they replace record 1 of FLAG before the real start,
            // and toMenu is told to keep the existing records.
            Emu.start(false);
            Emu.stop();                             // the game saves FLAG as it ends
            Emu.putRecord("FLAG", 1, flag);
        }
        Emu.toMenu(flag.length > 0);
        Emu.press(Emu.FIRE, Emu.FIRE);              // new game, world 0
        // Each RIGHT on the briefing moves one level on, so sub picks the level. Only levels that
        // FLAG marks as reached can be picked, as job6NewGame shows.
        for (int i = 0; i < sub; i++) Emu.press(Emu.RIGHT);
        Emu.press(Emu.FIRE);
        // Every level test waits for state 17 as the sign that the level is running.
        Emu.waitState(17, 20000);
    }

    /** Moves the cursor to (x, y), 40 px a step so that the view follows, and presses fire. */
    static void order(int x, int y) throws Exception {
        Object cursor = Emu.field("Snake.cursor");
        Emu.waitFor("the cursor on " + x + "," + y, () -> {
            int cx = get(cursor, "posX");
            int cy = get(cursor, "posY");
            // Each poll moves the cursor at most 40 px per axis toward the target and then sleeps
            // 250 ms. For example, going from x 20 to 150 the cursor visits 60, 100, 140 and 150.
            // The loop ends only when both coordinates equal the target, so a point the game
            // clamps away makes waitFor time out after 10 s.
            put(cursor, "posX", cx + Math.max(-40, Math.min(40, x - cx)));
            put(cursor, "posY", cy + Math.max(-40, Math.min(40, y - cy)));
            Thread.sleep(250);
            return get(cursor, "posX") == x && get(cursor, "posY") == y;
        }, 10000);
        Emu.press(Emu.FIRE);
    }

    static Object head() throws Exception {
        return Emu.field("Snake.head");
    }

    static void waitNear(Object a, int x, int y, int r) throws Exception {
        // This polls until both axes are within r px of the point (a square, not a circle), and
        // fails after 20 s.
        Emu.waitFor("actor near " + x + "," + y, () -> Math.abs(get(a, "posX") - x) <= r && Math.abs(get(a, "posY") - y) <= r, 20000);
    }

    /** The message or sound id showing in a slot of MainCanvas, -1 for none. */
    static int message(int slot) throws Exception {
        // A slot counts as showing only while its timer is above zero; only then is the id taken
        // from messageIds.
        return ((byte[]) Emu.field("messageTimers"))[slot] > 0 ? ((short[]) Emu.field("messageIds"))[slot] : -1;
    }

    static int flag(int i) throws Exception {
        // viewFlags and stats are read afresh on each call, so polling lambdas see current values.
        return ((int[]) Emu.field("Game.viewFlags"))[i];
    }

    static int stat(int i) throws Exception {
        return ((int[]) Emu.field("Game.stats"))[i];
    }

    @Test
    public void job6NewGame() throws Exception {
        Emu.toMenu(false);
        Emu.press(Emu.FIRE);                        // world select: only world 0 reached
        // State 0 is the world select screen.
        assertEquals(0, Emu.state());
        Emu.press(Emu.RIGHT);
        // RIGHT does not move to a world that has not been reached.
        assertEquals(0, Emu.num("worldIndex"));
        Emu.press(Emu.FIRE);                        // briefing of world 0
        assertEquals(15, Emu.state());
        assertTrue(((String[]) Emu.field("menuLines")).length >= 9);
        Emu.press(Emu.RIGHT);                       // level 2 not reached yet
        assertEquals(0, Emu.num("stageIndex"));
        String[] titles = (String[]) Emu.field("worldTitles");
        // The briefing text of world 0 is replaced in the live worldTitles array before fire
        // starts loading. The pixel check below depends on the layout of this short text.
        titles[((short[]) Emu.field("worldBriefingIds"))[0]] = "A short#briefing#";
        Emu.press(Emu.FIRE);
        // This waits for a fixed colour at one point of the screen, with a 5 s limit.
        Emu.waitFor("the loading bar", () -> Emu.pixel(43, 200) == 0x67819A, 5000);  // under a briefing of two lines
        Emu.waitState(17, 20000);
        // A new game starts with three team segments.
        assertEquals(3, Emu.num("Snake.segmentCount"));
        assertNotNull(Emu.field("Game.mission"));
    }

    @Test
    public void job7CursorAndView() throws Exception {
        play(0);
        Object cursor = Emu.field("Snake.cursor");
        int x = get(cursor, "posX");
        for (int i = 0; i < 30; i++) Emu.press(Emu.RIGHT);
        // Thirty presses must move the cursor more than 100 px to the right.
        assertTrue(get(cursor, "posX") > x + 100);
        assertTrue(Emu.num("Game.scrollX") > 0);   // the camera followed
        short[] view = (short[]) Emu.field("Game.viewRect");
        assertTrue(get(cursor, "posX") <= view[2]);
        assertEquals(1, flag(7));
        assertEquals(1, flag(11));
        assertTrue(Emu.num("Game.radarCount") > 0);
        assertEquals(1, Emu.num("Game.occluderCount"));   // the barracks unseen
        Emu.call(object(35), "handleEvent", 2, 35, 35);     // an event takes its cover away
        Emu.waitFor("the barracks shown", () -> Emu.num("Game.occluderCount") == 0, 2000);
    }

    @Test
    public void job8MoveOrder() throws Exception {
        play(0);
        order(100, 180);                            // the room behind the locked door
        assertEquals(0, message(1));                // error message, no move
        assertEquals(0, get(head(), "mode"));
        order(150, 120);
        waitNear(head(), 150, 120, 8);
        // The second team member is reached through the head's next link. The test polls until its
        // mode is 3, then expects it within 40 px of the target x.
        Object second = field(head(), "next").get(head());
        Emu.waitFor("the team gathered", () -> get(second, "mode") == 3, 10000);
        assertTrue(Math.abs(get(second, "posX") - 150) < 40);
    }

    @Test
    public void job9Doors() throws Exception {
        play(0);
        order(80, 152);                             // the locked door
        assertEquals(24, message(1));
        order(184, 80);                             // door menu: fire opens
        // Game.state is 1 and viewFlags[12] is 1 while the door menu is up; the fire press below
        // starts opening the door.
        assertEquals(1, Emu.num("Game.state"));
        assertEquals(1, flag(12));
        Emu.press(Emu.FIRE);
        Object door = object(7);
        // viewFlags[10] rising above zero is taken as the progress bar, and the door's timer
        // reaching 1 as open. probe with mask 16 then finds no closed-door bit at the door cell.
        Emu.waitFor("progress bar", () -> flag(10) > 0, 10000);
        Emu.waitFor("door open", () -> get(door, "timer") == 1, 10000);
        assertEquals(0, probe(184, 80, 16));
    }

    static int probe(int x, int y, int mask) throws Exception {
        // Game is loaded through the MIDlet's own class loader, so the static method runs on the
        // class the emulator is running. setAccessible lets the call through whatever access probe
        // has.
        java.lang.reflect.Method m = Class.forName("Game", true, Emu.midlet().getClass().getClassLoader())
                .getDeclaredMethod("probe", int.class, int.class, boolean.class, int.class);
        m.setAccessible(true);
        return (Integer) m.invoke(null, x, y, true, mask);
    }

    @Test
    public void job10CrateAndTask() throws Exception {
        play(0);
        // die(true) is called directly on the two door objects, so the route to the crate opens
        // without using the door menu.
        Emu.call(object(7), "die", true);           // doors D0 and D3 open
        Emu.call(object(13), "die", true);
        int frags = Emu.num("Snake.fragCount");
        order(232, 40);                             // the grenade crate
        // Picking up the crate adds exactly two frags.
        Emu.waitFor("frags added", () -> Emu.num("Snake.fragCount") == frags + 2, 20000);
        assertEquals(14, message(4));
        order(352, 200);                            // the task, in the covered room
        Emu.waitFor("task done", () -> Emu.num("Game.tasksLeft") == 0, 30000);
        // stats[10] becomes 1 once the task is done.
        assertEquals(1, ((int[]) Emu.field("Game.stats"))[10]);
        assertEquals(0, Emu.num("Game.occluderCount"));
    }

    @Test
    public void job12Grenades() throws Exception {
        play(0);
        int frags = Emu.num("Snake.fragCount");
        int flashes = Emu.num("Snake.flashCount");
        order(140, 100);
        // Key 9 throws a frag at once: the count drops before any wait, and the newest entry of
        // mainList is the grenade, kind 15.
        Emu.press('9');
        assertEquals(frags - 1, Emu.num("Snake.fragCount"));
        java.util.Vector<?> list = (java.util.Vector<?>) Emu.field("Game.mainList");
        Object grenade = list.lastElement();
        assertEquals(15, get(grenade, "kind"));
        // The grenade is removed from mainList after it explodes.
        Emu.waitFor("the frag exploded and left the lists", () -> !list.contains(grenade), 10000);
        Emu.press('7');
        assertEquals(flashes - 1, Emu.num("Snake.flashCount"));
        Emu.waitFor("white flash", () -> flag(2) > 0, 5000);
        // The value is passed as a byte, matching the byte-sized count field.
        Emu.set("Snake.fragCount", (byte) 0);
        int size = list.size();
        Emu.press('3');                             // none left: nothing thrown
        assertEquals(0, Emu.num("Snake.fragCount"));
        assertEquals(size, list.size());
    }

    @Test
    public void job13Modes() throws Exception {
        play(0);
        Emu.press('0');
        assertEquals(1, Emu.num("Snake.state"));   // assault mode
        Emu.press('0');
        assertEquals(0, Emu.num("Snake.state"));
        Emu.press('*');                             // sniper scope
        assertEquals(2, Emu.num("Snake.state"));
        assertEquals(1, flag(6));
        Object cursor = Emu.field("Snake.cursor");
        for (int i = 0; i < 6; i++) Emu.press(Emu.RIGHT);
        // In sniper scope the camera follows the cursor, so scrollX stays 88 px left of the
        // cursor's x.
        assertEquals(get(cursor, "posX") - 88, Emu.num("Game.scrollX"));  // the camera on the cursor
        Emu.press('*');
        assertEquals(0, Emu.num("Snake.state"));
        assertEquals(0, flag(6));
        // Leaving the scope puts the cursor back on the head's x.
        assertEquals(get(head(), "posX"), get(cursor, "posX"));
    }

    @Test
    public void job15TriggerBringsAMember() throws Exception {
        play(0);
        Emu.call(object(7), "die", true);           // door D0 open
        order(232, 120);                            // into the marked area
        Emu.waitFor("member joins", () -> Emu.num("Snake.segmentCount") == 4, 20000);
        assertEquals(20, message(4));               // "member 4 joins"
        assertEquals(0, ((java.util.Vector<?>) Emu.field("Game.sideList")).size());  // fires once
    }

    @Test
    public void job19Weather() throws Exception {
        // In these FLAG bytes, byte 3 is the music setting that MenuJobsIT checks, and byte 0 at 1
        // makes level 1 of world 0 selectable.
        play(1, (byte) 1, (byte) 0, (byte) 0, (byte) 1);
        assertEquals(2, flag(13));                  // rain
        // probe with mask 55 at the head's own position returns 1 on this level.
        assertEquals(1, probe(get(head(), "posX"), get(head(), "posY"), 55));  // over outdoor floor
    }

    @Test
    public void doorMenuChoices() throws Exception {
        play(0);
        int frags = Emu.num("Snake.fragCount");
        order(184, 80);
        Emu.press(Emu.LSOFT);                       // back closes the menu
        assertEquals(0, Emu.num("Game.state"));
        assertEquals(0, flag(12));
        // Closing the menu gives the head no order, so its mode stays 0.
        assertEquals(0, get(head(), "mode"));
        order(184, 80);
        Emu.press('9');                             // open with a frag
        // Choosing the frag sets commandFlags to 75, which is 67 with the 8 bit added.
        assertEquals(67 | 8, get(head(), "commandFlags"));
        // The frag leaves the count only when the team throws it, so this wait can take a while.
        Emu.waitFor("the frag thrown", () -> Emu.num("Snake.fragCount") == frags - 1, 20000);
        Emu.waitFor("door open", () -> get(object(7), "timer") == 1, 5000);
    }
}
