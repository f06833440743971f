/*
 * These tests cover the start-up, main menu, help, about, high score and practice screens, driven
 * by key presses on the MIDlet in MicroEmulator with fields read through Emu. Emu.state() gives
 * the screen number, which is checked after each key. The saved FLAG and SCORE records are read
 * back after the emulator stops, to check what the game stored.
 */
import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.After;
import org.junit.Test;

/** Jobs 1-5 of JOBS.md (outside a level), played with keys on the MIDlet in MicroEmulator. */
public class MenuJobsIT {
    /**
     * This stops the emulator after every test, including one whose assert failed.
     */
    @After
    public void stop() throws Exception {
        Emu.stop();
    }

    /**
     * The key is pressed once per expected index, and menuIndex is checked after each press. This
     * pins down both which items are reachable and the order in which they are visited.
     */
    private static void walk(int key, int... indices) throws Exception {
        for (int i : indices) {
            Emu.press(key);
            assertEquals(i, Emu.num("menuIndex"));
        }
    }

    @Test
    public void job1Start() throws Exception {
        Emu.start(false);
        assertEquals(30, Emu.state());              // logo, passes by itself
        Emu.waitState(31, 5000);
        Emu.press(Emu.FIRE);                        // fire skips the copyright pages
        assertEquals(32, Emu.state());
        Emu.press(Emu.FIRE);
        assertEquals(36, Emu.state());              // sound prompt
        // musicOn is forced to false first, so the next fire is shown to turn music on rather than
        // leaving a default in place.
        Emu.set("musicOn", false);
        Emu.press(Emu.FIRE);
        assertEquals(true, Emu.field("musicOn"));
        Emu.waitState(34, 20000);                   // loading bar, then the title
        Emu.press('0');
        assertEquals(35, Emu.state());
        // Key 0 leaves the title screen and opens the main menu at item 0.
        assertEquals(0, Emu.num("menuIndex"));
    }

    @Test
    public void job2MainMenu() throws Exception {
        Emu.toMenu(false);
        // Items 5 and 6 are skipped as well as item 1.
        walk(Emu.RIGHT, 2, 3, 4, 7, 8, 0);          // practice (1) hidden, wraps past the end
        walk(Emu.LEFT, 8, 7, 4, 3, 2, 0);
        // DOWN moves the same way as RIGHT, from item 0 to item 2.
        walk(Emu.DOWN, 2);
        assertEquals(true, Emu.field("musicOn"));
        Emu.press(Emu.FIRE);                        // music item: off, saved in FLAG byte 3
        assertEquals(false, Emu.field("musicOn"));
        // FLAG byte 3 goes 0, then 1, then 0 over the three fires, and that last value must
        // survive the start(true) below.
        assertEquals(0, Emu.record("FLAG", 1)[3]);
        Emu.press(Emu.FIRE);
        assertEquals(1, Emu.record("FLAG", 1)[3]);
        Emu.press(Emu.FIRE);
        Emu.stop();
        Emu.start(true);                            // restart on the same records
        assertEquals(0, Emu.record("FLAG", 1)[3]);
        Emu.stop();
        Emu.toMenu(true);
        // LEFT from item 0 wraps to item 8, the exit item.
        walk(Emu.LEFT, 8);
        Emu.press(Emu.FIRE);                        // exit asks to confirm
        assertEquals(true, Emu.field("showingDialog"));
        Emu.press(Emu.FIRE);                        // fire goes back
        assertEquals(false, Emu.field("showingDialog"));
        assertEquals(35, Emu.state());
        Emu.press(Emu.FIRE, Emu.LSOFT);             // left soft ends the MIDlet
        Emu.waitFor("the MIDlet ended", () -> !Emu.running(), 5000);
        // Both records exist after the MIDlet has ended.
        assertNotNull(Emu.record("FLAG", 1));
        assertNotNull(Emu.record("SCORE", 1));
    }

    @Test
    public void job3HelpAndAbout() throws Exception {
        Emu.toMenu(false);
        walk(Emu.RIGHT, 2, 3);
        Emu.press(Emu.FIRE);
        assertEquals(3, Emu.state());               // help page
        Emu.press(Emu.LSOFT);
        assertEquals(35, Emu.state());
        walk(Emu.RIGHT, 4, 7);
        Emu.press(Emu.FIRE);
        assertEquals(7, Emu.state());               // about
        // The about page starts at offset -5 and scrolls only as far as 4, ten positions in all.
        // Presses past either end leave the offset unchanged.
        assertEquals(-5, Emu.num("scrollOffset"));
        Emu.press(Emu.UP);
        assertEquals(-5, Emu.num("scrollOffset"));      // stops at the top
        for (int i = -4; i <= 4; i++) {
            Emu.press(Emu.DOWN);
            assertEquals(i, Emu.num("scrollOffset"));
        }
        Emu.press(Emu.DOWN);
        assertEquals(4, Emu.num("scrollOffset"));       // stops at the end
        Emu.press(Emu.UP);
        assertEquals(3, Emu.num("scrollOffset"));
        String jad = new String(Files.readAllBytes(Paths.get("target/squad.jad")), "UTF-8");
        // The regex keeps only the text after "MIDlet-Version:" up to the line end. The built
        // jad's value must contain no "$" and must equal what the running MIDlet reports for the
        // same property.
        String version = jad.replaceAll("(?s).*MIDlet-Version: *([^\\r\\n]*).*", "$1");
        assertFalse(version.contains("$"));
        assertEquals(version, Emu.midlet().getAppProperty("MIDlet-Version"));
        Emu.press(Emu.LSOFT);
        assertEquals(35, Emu.state());
    }

    @Test
    public void job4HighScores() throws Exception {
        Emu.toMenu(false);
        walk(Emu.RIGHT, 2, 3, 4);
        Emu.press(Emu.FIRE);
        assertEquals(4, Emu.state());
        int[] scores = (int[]) Emu.field("scores");
        byte[][] names = (byte[][]) Emu.field("scoreNames");
        int levels = Emu.num("totalLevels");
        assertTrue(levels > 0);
        // The table has ten rows per level, and each row is preset to 1000 and "AAA" on a fresh
        // start.
        assertEquals(10 * levels, scores.length);
        for (int i = 0; i < scores.length; i++) {
            assertEquals(1000, scores[i]);
            assertEquals("AAA", new String(names[i], "US-ASCII"));
        }
        short[][] stages = (short[][]) Emu.field("stageIds");
        int last = stages.length - 1;
        // LEFT from world 0 level 0 wraps to the last level of the last world, and RIGHT wraps
        // back.
        Emu.press(Emu.LEFT);                        // wraps to the last level of the last world
        assertEquals(last, Emu.num("worldIndex"));
        assertEquals(stages[last].length - 1, Emu.num("stageIndex"));
        Emu.press(Emu.RIGHT);
        assertEquals(0, Emu.num("worldIndex"));
        assertEquals(0, Emu.num("stageIndex"));
        Emu.press(Emu.RIGHT);
        // The next RIGHT stays in world 0 when it has a second level. Otherwise it moves to world
        // 1, or back to world 0 when there is only one world.
        assertEquals(stages[0].length > 1 ? 0 : 1 % stages.length, Emu.num("worldIndex"));
        Emu.press(Emu.LSOFT);
        assertEquals(35, Emu.state());
        Emu.stop();                                 // records are saved on the way out
        byte[] s = Emu.record("SCORE", 1);
        byte[] n = Emu.record("SCORE", 2);
        // SCORE record 1 holds 4 bytes per score and record 2 holds 3 bytes per name, ten of each
        // per level. Bytes 36-39 are the tenth score, little-endian 0xE8 + 3 × 256 = 1000, and
        // bytes 27-29 are the tenth name.
        assertEquals(40 * levels, s.length);
        assertEquals(30 * levels, n.length);
        assertArrayEquals(new byte[] {(byte) 0xE8, 3, 0, 0, 'A', 'A', 'A'},
                new byte[] {s[36], s[37], s[38], s[39], n[27], n[28], n[29]});
    }

    @Test
    public void job5Practice() throws Exception {
        Emu.toMenu(false);
        assertEquals(false, Emu.field("fullGame"));
        walk(Emu.RIGHT, 2);                         // the practice item stays hidden
        // Forcing screenState to 1 reaches the practice screen without the menu item. While
        // fullGame is false, fire must leave the game on that screen.
        Emu.set("screenState", (byte) 1);           // and its screen refuses
        Emu.press(Emu.FIRE);
        assertEquals(1, Emu.state());
        Emu.press(Emu.LSOFT);
        assertEquals(35, Emu.state());
        Emu.stop();
        // FLAG byte 2 at 1 makes fullGame true on the next start, while byte 3 keeps music on.
        Emu.putRecord("FLAG", 1, new byte[] {0, 0, 1, 1});  // fullGame set by the test
        Emu.toMenu(true);
        assertEquals(true, Emu.field("fullGame"));
        // With fullGame set, the practice item at index 1 is the first step to the right.
        walk(Emu.RIGHT, 1);
        Emu.press(Emu.FIRE);
        assertEquals(1, Emu.state());
        Emu.press(Emu.FIRE);
        // Fire on the practice screen now moves on to state 0 with Game.practiceMode set.
        assertEquals(0, Emu.state());
        assertEquals(true, Emu.field("Game.practiceMode"));
    }
}
