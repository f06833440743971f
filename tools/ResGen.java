// ResGen: writes every game resource into src/main/resources/. Run from the repo root:
//   java tools/ResGen.java
// Formats follow MainCanvas's loaders (loadConfig, loadProto, loadCommonStep, loadLevelStep,
// readSprite). All art is placeholder: one flat colour per image; MIDI files hold a few notes.
//
// Level 0 ("/l0", world 0 level 0): 40x30 cells of 16 px (640x480). Pixels; actors by feet point.
// Object indices in brackets. Zones (inclusive rects; a zone reaches over a wall row/column
// where it has a door, so doorway cells are in both zones):
//   [0] Z0 entry    16,16-191,159   floor 16,16-175,143 (team start)
//   [1] Z1 hall     176,16-447,159  floor 192,16-431,143
//   [2] Z2 office   432,16-623,271  floor 448,16-623,239
//   [3] Z3 store    16,144-175,239  floor 16,160-175,239 (behind the locked door)
//   [4] Z4 barracks 192,144-431,271 floor 192,160-431,239 (covered)
//   [5] Z5 yard     16,240-623,463  floor 16,256-623,463 (outdoor)
// Doors: record [i] then its door actor [i+1]; point = door position = doorway centre;
//   team stands at door + dir*32 (dir 0: 64 px up).
//   [6]/[7]   D0 184,80   Z0-Z1 cells x176-191 y64-95   dir 6 (from Z0)
//   [8]/[9]   D1 440,80   Z1-Z2 cells x432-447 y64-95   dir 6 (from Z1)
//   [10]/[11] D2 80,152   Z0-Z3 cells x64-95 y144-159   dir 0 (from Z0) LOCKED (record -127)
//   [12]/[13] D3 304,152  Z1-Z4 cells x288-319 y144-159 dir 0 (from Z1)
//   [14]/[15] D4 304,248  Z4-Z5 cells x288-319 y240-255 dir 0 (from Z4)
//   [16]/[17] D5 528,248  Z2-Z5 cells x512-543 y240-255 dir 0 (from Z2)
// Team: [18] 64,64  [19] 96,64  [20] 64,96 (Z0); [21] joining member 232,124 (Z1)
// [22] trigger bounds 192,96-271,143 (Z1), brings [21]
// Enemies: [23] patrol 96,320 (Z5) square 96x64: 96,320 192,320 192,384 96,384
//   [24] guard 536,112 (Z2) guards [30], longer range; [25] alarm runner 352,80 (Z1), alarm point
//   416,40, brings [26]; [26] hidden 400,120 (Z1); [27] sniper 592,440 (Z5);
//   [28] armoured 240,192 (Z4) <-> [29] grenadier 384,208 (Z4) alerted together
// [30] hostage "Dr Ellis" 576,64 (Z2) dir 4; [31] hostage 64,432 (Z5) dir 2; [32] bomb 400,440 (Z5) dir 0
// [33] grenade crate 232,40 (Z1); [34] task 352,200 (Z4); [35] cover over Z4 floor 192,160-431,239
// [36] mission: countdown 0, weather 0, goal 2|4|8, pause text worldTitles[5]
// Level 1 ("/l1"): 20x16 outdoor, one zone 16,16-303,239, team 48,208 80,208, hostage "Courier" 256,64 dir 4,
//   rain, goal 2, countdown 300. Level 2 ("/l2", world 1): 20x16 outdoor, one zone, team 64,208
//   96,208, enemy standing at 240,80 facing up, snow, goal 1.
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.*;
import java.util.*;
import java.util.function.IntFunction;
import javax.imageio.ImageIO;

public class ResGen {
    static final String OUT = "src/main/resources/";

    // big-endian byte writer
    static class Out extends ByteArrayOutputStream {
        /**
         * write() keeps only the low 8 bits. So b(-1) and b(255) both give 0xFF, s(-1) gives FF
         * FF, and s(0x12345) gives 23 45.
         */
        Out b(int v) { write(v); return this; }
        Out s(int v) { write(v >> 8); write(v); return this; }
        Out i(int v) { s(v >> 16); s(v); return this; }
        Out a(byte[] x) { write(x, 0, x.length); return this; }
    }

    static void save(String name, byte[] data) throws Exception {
        Files.write(Paths.get(OUT + name), data);
    }

    /**
     * TYPE_INT_RGB has no alpha, so every pixel of these images is opaque.
     */
    static byte[] png(int w, int h, int rgb) throws Exception {
        BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int[] px = new int[w * h];
        Arrays.fill(px, rgb);
        im.setRGB(0, 0, w, h, px, 0, w);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ImageIO.write(im, "png", o);
        return o.toByteArray();
    }

    /**
     * Format-0 MIDI with one track at 96 ticks per quarter note. For n = 2: program 14 and five
     * notes 70, 74, 78, 82, 62, each held 48 ticks. Notes stay within 60..83.
     */
    static byte[] midi(int n) {
        Out t = new Out().b(0).b(0xC0).b(n * 7 % 80);
        for (int k = 0; k < 3 + n % 3; k++) {
            int note = 60 + (n * 5 + k * 4) % 24;
            // Each delta is written as one byte, which is a valid variable-length quantity only
            // while it stays below 128.
            t.b(0).b(0x90).b(note).b(100).b(48).b(0x80).b(note).b(0);
        }
        t.b(0).b(0xFF).b(0x2F).b(0);
        return new Out().a("MThd".getBytes()).i(6).s(0).s(1).s(96)
                .a("MTrk".getBytes()).i(t.size()).a(t.toByteArray()).toByteArray();
    }

    // ---- text ----
    static final String[] STR = new String[136];
    /**
     * S fills consecutive slots from at. A later call silently overwrites an earlier one, and an
     * index past 135 throws. Slots never filled (0, 28, 38, 50, 61, 90, 103, 104) stay null and
     * are written as empty strings.
     */
    static void S(int at, String... t) { for (String x : t) STR[at++] = x; }
    static {
        S(1, "Producer", "Lead code", "Code", "Lead art", "Art", "Design", "Lead design", "Sound", "Testing", "Thanks to");
        S(11, "New game", "Practice", "Music", "Help", "High scores", "About", "Exit",
                "Resume", "Restart", "Quit", "Music", "Exit", "Press any key", "On", "Off", "Level", "Loading");
        S(29, "Mission results", "Time", "Kills", "Objectives", "Shot", "Close combat", "Grenade",
                "Bombs defused", "Tasks done");
        S(39, "Help", "Fire or 5: order, select", "2 4 6 8: move the cursor", "Fire on floor: move team",
                "Fire on door: door menu", "Fire on enemy: shoot", "Fire on hostage: rescue",
                "9 or 3: frag grenade", "7 or 1: flash grenade", "0: assault mode", "Star key: sniper scope");
        S(51, "Back", "OK", "", "Are you sure?", "Yes", "No", "", "Mission failed", "Mission complete",
                "Fire: retry  Back: quit");
        // messages: strings[messageStringIds[id]]
        S(62, "Can't do that", "Out of range", "Man down!", "Go!", "Fire!", "Hold position", "", "Moving out",
                "Clear!", "Reloading", "", "Hostage guarded!", "Bomb guarded!", "Spotted!", "", "Hostage rescued",
                "Bomb defused", "Grenades found", "Task complete", "bombs left", "hostages left",
                "Member 2 joins", "Member 3 joins", "Member 4 joins", "", "Frag out!", "Flashbang!", "Door open");
        S(91, "Score", "New high score", "Congratulations!", "Your rank", "Enter initials", "", "Game complete",
                "All missions done#Well done, soldier#", "", "Door locked", "enemies left", "ALARM!");
        // This run ends exactly at 135, the last slot of STR.
        S(105, "bomb left", "hostage left", "Strike Team", "", "A squad tactics game", "for MIDP 2.0 phones",
                "Placeholder art and sound", "", "Right soft key: pause", "Left soft key: back", "",
                "All bombs defused", "All hostages rescued", "", "Version", "", "Options", "More games",
                "Free software", "Strike Team", "", "Practice is locked#Finish the campaign#",
                "Practice unlocked#Pick any level#", "", "Thanks for playing", "Good luck out there",
                "Credits", "Music", "Enable sound?#", "Restart level?", "Quit to menu?");
    }
    /**
     * TITLES are referenced by index. World w uses w as its title and w+2 as its briefing, mission
     * text uses 5 to 7, and hostage attr 10 uses 4 and 8. Inserting an entry shifts them all.
     */
    static final String[] TITLES = {
        "Nightfall", "Whiteout",
        "Terrorists hold a depot#on the edge of the city.#Two hostages are inside,#one of them Dr Ellis.#"
            + "A bomb is set in the yard.#Rescue the hostages,#defuse the bomb and#secure the radio room.#"
            + "Watch for the sniper#and the alarm runner.#A fourth man waits in#the hall to join you.#"
            + "Then free a courier#held out in the rain.#",
        "A weather station in the#mountains went silent.#One guard holds the post.#Snow covers the ground.#"
            + "Move in from the south,#take him out quietly#and secure the station.#Keep the team together.#"
            + "Extraction at dawn.#Good luck.#",
        "Dr Ellis",
        "Rescue both hostages#Defuse the bomb#Secure the radio room#",
        "Rescue the courier#Beat the clock#",
        "Take out the guard#",
        "Courier"
    };

    static byte[] block(String[] t) {
        StringBuilder sb = new StringBuilder();
        for (String x : t) {
            x = x == null ? "" : x;
            // The check keeps every string ASCII, so getBytes gives one byte per character
            // whatever the default charset. '~' ends each string, so it is not in the allowed set.
            if (!x.matches("[A-Za-z0-9.,':?!/# -]*")) throw new RuntimeException("bad char: " + x);
            sb.append(x).append('~');
        }
        byte[] b = sb.toString().getBytes();
        // The block length is a 16-bit prefix; s() wraps a block of 65536 bytes or more without
        // error.
        return new Out().s(b.length).a(b).toByteArray();
    }

    static byte[] config() {
        // The 2 is the world count and must match files.length.
        Out o = new Out().s(0).s(2);
        String[][] files = {{"l0", "l1"}, {"l2"}};
        int stage = 0;
        for (int w = 0; w < 2; w++) {
            // For world w, the title is TITLES[w] and the briefing is TITLES[w+2].
            o.s(w).s(w).s(w + 2).s(files[w].length); // id, title, briefing, levels
            for (int j = 0; j < files[w].length; j++) {
                // Per level: the global stage number (0, 1, 2 across worlds), the index within the
                // world, then a length that counts the zero short and the name ("l0" gives 4).
                o.s(stage++).s(j).s(files[w][j].length() + 2).s(0).a(files[w][j].getBytes());
            }
        }
        return o.s(0).a(block(STR)).s(0).a(block(TITLES)).toByteArray();
    }

    // ---- anim sets ----
    static final int S_TEAM = 0, S_LEGS = 1, S_ENEMY = 2, S_DEATH = 3, S_CURSOR = 4, S_HUD = 5, S_MENU = 6,
            S_FX = 7, S_HOST = 8, S_GREN = 9, S_DOOR = 10, S_BOMB = 11, S_CRATE = 12, S_TASK = 13,
            S_ARMOUR = 14, S_NONE = 15;
    // sprite images in /common: team, legs, enemy, ui, effects, hostage, items, door, armour
    static final int[][] IMAGES = {{32, 32, 0x30A030}, {16, 8, 0x205020}, {32, 32, 0xC03030}, {48, 32, 0xFFFFFF},
        {40, 40, 0xFF9020}, {32, 32, 0xE0D040}, {16, 16, 0x3070E0}, {32, 32, 0x8B5A2B}, {8, 8, 0xA0A0A0}};

    static int[] F(int... v) { return v; }
    static int[][] A(int n, IntFunction<int[]> f) {
        int[][] a = new int[n][];
        for (int k = 0; k < n; k++) a[k] = f.apply(k);
        return a;
    }
    // rects {x,y,w,h} of the image; frames: pieces {rect, flip, dx, dy}...; anims: frame lists
    static byte[] set(int img, int[][] rects, int[][] frames, int[][] anims) {
        // Every rect value, flip, offset, count and index is written as one byte, so each must fit
        // in a byte; an offset of -24 goes out as 0xE8. img indexes IMAGES.
        Out o = new Out().s(0).s(img).b(rects.length);
        for (int[] r : rects) for (int v : r) o.b(v);
        o.b(frames.length);
        // A frame holds f.length / 4 pieces. If the length is not a multiple of 4, its tail is
        // written but not counted.
        for (int[] f : frames) { o.b(f.length / 4); for (int v : f) o.b(v); }
        o.b(anims.length);
        for (int[] a : anims) { o.b(a.length); for (int v : a) o.b(v); }
        return o.toByteArray();
    }
    // figures: 0 stand, 1 bob, 2 lying, 3 crouch
    static final int[][] FIG_R = {{0, 0, 12, 24}, {0, 0, 24, 8}, {0, 0, 12, 18}};
    /**
     * Frame 0's 12x24 rect at -6,-24 puts the feet on the sprite point; frame 1 sits one pixel
     * higher for the bob.
     */
    static final int[][] FIG_F = {F(0, 0, -6, -24), F(0, 0, -6, -25), F(1, 0, -12, -8), F(2, 0, -6, -18)};

    /**
     * Array position is the set number, so the order must match the S_ constants the proto rows
     * use. Every rect starts at 0,0 and must fit its image: the grenade's 36x36 fits the 40x40
     * effects image.
     */
    static byte[][] sets() {
        // In the lambdas && binds before ||, so team anims 24-31 get walk's two frames. Cursor
        // anim 6 alone does not blink, and the cursor row starts on it. The grenade row starts on
        // anim 1 (flight), and vertical doors start on anim 2. The door-menu pieces form a 40x24
        // box spanning -20..19 by -12..11. The armour set's 48 anims must match the enemy set's
        // 48.
        return new byte[][] {
            // team 56: 0 walk, 8 stand, 16 fire, 24 throw, 32 hold, 40 hit, 48 dying, 52 dead (+dir);
            // fire has 3 frames: a held fire key shoots every 5th frame, so weapon 1's hit frames
            // (Snake.attackTarget: frameCounter & 3 == 0) come round; with 2 frames it shoots every
            // 4th frame and a held key hits with every shot or with none
            set(0, FIG_R, FIG_F, A(56, a -> a < 8 || a >= 24 && a < 32 ? F(0, 1) : a < 16 ? F(0) : a < 24 ? F(3, 3, 0)
                    : a < 40 ? F(3) : a < 48 ? F(1, 0, 1) : a < 52 ? F(1, 3, 2) : F(2))),
            // legs 32: 0 stand, 8 walk, 16 spare, 24 hit
            set(1, new int[][] {{0, 0, 10, 6}, {0, 0, 12, 6}}, new int[][] {F(0, 0, -5, -6), F(1, 0, -6, -6)},
                A(32, a -> a >= 8 && a < 16 ? F(0, 1) : a >= 24 ? F(1, 0) : F(0))),
            // enemy 48: 0 walk, 8 stand, 16 fire, 28 run, 40 hit
            set(2, FIG_R, FIG_F, A(48, a -> a < 8 || a >= 28 && a < 36 ? F(0, 1) : a >= 16 && a < 24 ? F(3, 0)
                    : a >= 40 ? F(1, 0, 1) : F(0))),
            // enemy death 20: 0 dead, 4..19 dying
            set(2, FIG_R, FIG_F, A(20, a -> a < 4 ? F(2) : F(1, 3, 2))),
            // cursor 16: a cross, blinking while it points at something
            set(3, new int[][] {{0, 0, 11, 1}, {0, 0, 1, 11}, {0, 0, 15, 1}, {0, 0, 1, 15}},
                new int[][] {F(0, 0, -5, 0, 1, 0, 0, -5), F(2, 0, -7, 0, 3, 0, 0, -7)},
                A(16, a -> a == 6 ? F(0) : F(0, 1))),
            // enemy status icons 13
            set(4, new int[][] {{0, 0, 6, 6}}, new int[][] {F(0, 0, -3, -6), F(0, 0, -3, -7)}, A(13, a -> F(0, 1))),
            // door menu 10: a box at the view centre
            set(3, new int[][] {{0, 0, 40, 2}, {0, 0, 2, 24}},
                new int[][] {F(0, 0, -20, -12, 0, 0, -20, 10, 1, 0, -20, -12, 1, 0, 18, -12)}, A(10, a -> F(0))),
            // effects 7: a shrinking puff
            set(4, new int[][] {{0, 0, 8, 8}, {0, 0, 6, 6}, {0, 0, 4, 4}},
                new int[][] {F(0, 0, -4, -4), F(1, 0, -3, -3), F(2, 0, -2, -2)}, A(7, a -> F(0, 1, 2))),
            // hostage 12: 0 stand, 4 rescued, 8 dead
            set(5, FIG_R, FIG_F, A(12, a -> a < 4 ? F(0) : a < 8 ? F(0, 1) : F(2))),
            // grenade: 0 explode, 1 flight
            set(4, new int[][] {{0, 0, 4, 4}, {0, 0, 12, 12}, {0, 0, 24, 24}, {0, 0, 36, 36}},
                new int[][] {F(0, 0, -2, -2), F(1, 0, -6, -6), F(2, 0, -12, -12), F(3, 0, -18, -18)},
                new int[][] {F(1, 2, 3, 3, 2, 1), F(0)}),
            // door: 0 closed / 1 open in a horizontal wall, 2 closed / 3 open in a vertical wall
            set(7, new int[][] {{0, 0, 32, 16}, {0, 0, 16, 32}, {0, 0, 4, 16}, {0, 0, 16, 4}},
                new int[][] {F(0, 0, -16, -8), F(2, 0, -16, -8, 2, 0, 12, -8), F(1, 0, -8, -16),
                    F(3, 0, -8, -16, 3, 0, -8, 12)}, new int[][] {F(0), F(1), F(2), F(3)}),
            // bomb: 0 armed, 1 done
            set(6, new int[][] {{0, 0, 10, 8}, {0, 0, 6, 4}}, new int[][] {F(0, 0, -5, -8), F(1, 0, -3, -4)},
                new int[][] {F(0), F(1)}),
            set(6, new int[][] {{0, 0, 14, 10}}, new int[][] {F(0, 0, -7, -10)}, new int[][] {F(0), F(0)}), // crate
            set(6, new int[][] {{0, 0, 8, 16}}, new int[][] {F(0, 0, -4, -16)}, new int[][] {F(0), F(0)}), // task
            // armour overlay: 48 anims, one per enemy pose
            set(8, new int[][] {{0, 0, 8, 8}}, new int[][] {F(0, 0, -4, -20)}, A(48, a -> F(0))),
            set(3, new int[0][], new int[][] {F()}, new int[][] {F(0)}), // not drawn
        };
    }

    // ---- proto rows: flags, anim set, pose, bounds x4, attrs (default -1; kv pairs override) ----
    static final int P_TEAM = 0, P_JOIN = 1, P_ENEMY = 2, P_HIDDEN = 3, P_HOST = 4, P_BOMB = 5, P_CRATE = 6,
            P_TASK = 7, P_DOOR = 8, P_LOCKED = 9, P_TRIG = 10, P_MISSION = 11, P_COVER = 12, P_FX = 13,
            P_GREN = 14, P_CURSOR = 15, P_LEGS = 16, P_HUD = 17, P_MENU = 18, P_ARMOUR = 19, P_DEATH = 20;
    /**
     * r[7] is attr 0 (the kind), so kv index k lands in r[7+k]. n is the attr count, and kv
     * indices must stay below it. For the hostage row (n = 11), attrs 7 = 4 and 8 = 100 land in
     * r[14] and r[15], giving 18 values.
     */
    static int[] row(int fl, int set, int pose, int[] b, int kind, int n, int... kv) {
        int[] r = new int[7 + n];
        Arrays.fill(r, -1);
        r[0] = fl; r[1] = set; r[2] = pose;
        System.arraycopy(b, 0, r, 3, 4);
        r[7] = kind;
        for (int k = 0; k < kv.length; k += 2) r[7 + kv[k]] = kv[k + 1];
        return r;
    }
    static final int[] B0 = {0, 0, 0, 0}, FIG = {-6, -24, 6, 0}, ITEM = {-8, -12, 8, 0};
    /**
     * EN sets enemy attrs 6, 7 and 10 to 15 to 0. The others keep -1 unless a sprite overrides
     * them.
     */
    static final int[] EN = {6, 0, 7, 0, 10, 0, 11, 0, 12, 0, 13, 0, 14, 0, 15, 0};
    /**
     * Array position is the row number used by the P_ constants and by sprite records.
     */
    static final int[][] PROTO = {
        row(0x1638, S_TEAM, 8, FIG, 0, 11),             // team member: Snake, list, grid, ready, rel. bounds
        row(0x1430, S_TEAM, 8, FIG, 0, 11),             // member joining by trigger
        row(0x0738, S_ENEMY, 8, new int[] {-10, -40, 10, 0}, 1, 16, EN),
        row(0x0530, S_ENEMY, 8, new int[] {-10, -40, 10, 0}, 1, 16, EN), // hidden until the alarm
        row(0x0638, S_HOST, 0, new int[] {-8, -30, 8, 0}, 3, 11, 7, 4, 8, 100),
        row(0x0638, S_BOMB, 0, ITEM, 5, 11, 7, 0, 8, 1),
        row(0x0638, S_CRATE, 0, ITEM, 22, 11, 7, 4),
        row(0x0638, S_TASK, 0, new int[] {-6, -18, 6, 0}, 24, 11, 7, 0),
        row(0x0218, S_DOOR, 0, B0, 7, 11, 7, 0),         // door: list, grid, can be opened; absolute bounds
        row(0x0208, S_DOOR, 0, B0, 7, 11, 7, 0),         // locked door
        row(8, S_NONE, 0, B0, 2, 11),                    // trigger
        row(0, S_NONE, 0, B0, 4, 11, 1, 0, 2, 0, 3, 0, 10, 5), // mission: countdown, weather, goal, [10] text
        row(8, S_NONE, 0, B0, 10, 11),                   // cover
        row(0, S_FX, 0, B0, 14, 11),
        row(0, S_GREN, 1, new int[] {-4, -4, 4, 4}, 15, 11, 1, 0, 2, 0, 3, 0, 6, 0),
        row(0, S_CURSOR, 6, new int[] {-4, -4, 4, 4}, 16, 11),
        row(0, S_LEGS, 0, B0, 17, 11),
        row(0, S_HUD, 0, B0, 18, 11),
        row(0, S_MENU, 0, B0, 19, 11),
        row(0, S_ARMOUR, 8, B0, 20, 11),
        row(0, S_DEATH, 0, B0, 21, 11),
    };

    static byte[] proto() {
        Out o = new Out().b(PROTO.length);
        // Each value is a short, so -1 goes out as FFFF. The row count and row length are single
        // bytes.
        for (int[] r : PROTO) { o.b(r.length); for (int v : r) o.s(v); }
        return o.toByteArray();
    }

    // sprite record: size, proto row, s (0x80 flags, 0x40 pose, 0x20 bounds), ..., x, y, overrides
    static byte[] spr(int row, int x, int y, int flags, int pose, int[] bnd, int... kv) {
        // A flags or pose of -1, or null bounds, leaves that field out so the proto row's value is
        // kept; the mask bits say which fields follow.
        Out o = new Out().b(row).b((flags >= 0 ? 0x80 : 0) | (pose >= 0 ? 0x40 : 0) | (bnd != null ? 0x20 : 0));
        if (flags >= 0) o.s(flags);
        if (pose >= 0) o.b(pose);
        if (bnd != null) for (int v : bnd) o.s(v);
        o.s(x).s(y);
        // override: bits 11-14 attr index, bits 0-10 value, bit 15 negates
        for (int k = 0; k < kv.length; k += 2) o.s(kv[k] << 11 | Math.abs(kv[k + 1]) | (kv[k + 1] < 0 ? 0x8000 : 0));
        // Overrides: (12, 416) gives 0x61A0 and (7, -3) gives 0xB803. An index above 15 or a value
        // beyond 2047 either way spills into other bits without any check. The size limit keeps
        // the one-byte length prefix below 128.
        if (o.size() > 127) throw new RuntimeException("sprite too big");
        return new Out().b(o.size()).a(o.toByteArray()).toByteArray();
    }
    static byte[] common() throws Exception {
        byte[][] pieces = {spr(P_FX, 0, 0, -1, -1, null),
            spr(P_GREN, 0, 0, -1, -1, null, 1, 0, 2, 40, 3, 1),   // slot 0: team shot power, weapon type
            spr(P_GREN, 0, 0, -1, -1, null, 1, 1), spr(P_GREN, 0, 0, -1, -1, null, 1, 2), // slots 1, 2: frag
            spr(P_GREN, 0, 0, -1, -1, null, 1, 3),                // slot 3: flash
            spr(P_CURSOR, 0, 0, -1, -1, null), spr(P_LEGS, 0, 0, -1, -1, null), spr(P_HUD, 0, 0, -1, -1, null),
            spr(P_MENU, 0, 0, -1, -1, null), spr(P_ARMOUR, 0, 0, -1, -1, null), spr(P_DEATH, 0, 0, -1, -1, null)};
        Out o = new Out().s(pieces.length);
        for (byte[] p : pieces) o.a(p);
        byte[][] sets = sets();
        o.s(sets.length);
        for (byte[] s : sets) o.a(s);
        o.s(IMAGES.length);
        // Each PNG is preceded by its 4-byte length.
        for (int[] im : IMAGES) { byte[] p = png(im[0], im[1], im[2]); o.i(p.length).a(p); }
        return o.toByteArray();
    }

    // ---- levels ----
    // floors: {col0,row0,col1,row1,tile} (inclusive cells; 0 indoor, 1 outdoor; the rest is wall -1)
    // zones: pixel rects; doors: {x,y,zoneA,zoneB,locked,dir,vertical}; then sprite records
    static byte[] level(int cols, int rows, int[][] floors, int[][] zones, int[][] doors, List<byte[]> sprites)
            throws Exception {
        byte[] map = new byte[cols * rows];
        // Cells left at -1 are wall.
        Arrays.fill(map, (byte) -1);
        for (int[] f : floors)
            for (int r = f[1]; r <= f[3]; r++) for (int c = f[0]; c <= f[2]; c++) map[r * cols + c] = (byte) f[4];
        for (int[] d : doors) // doorway cells: 2 cells across the wall
            for (int k = -1; k <= 0; k++) {
                // For D0 (184,80, vertical) this carves cells (11,4) and (11,5), covering x176-191
                // y64-95. A door point must sit on the line between its two cells and mid-way
                // across the wall cell. Doorway cells get tile 0 even where they open outdoors.
                int c = d[0] >> 4, r = d[1] >> 4;
                if (d[6] == 1) r = (d[1] + 8 * (2 * k + 1)) >> 4; else c = (d[0] + 8 * (2 * k + 1)) >> 4;
                map[r * cols + c] = 0;
            }
        // 32x16 holds two 16 px tiles, one for each tile id.
        byte[] sheet = png(32, 16, 0x607050);
        Out o = new Out().b(1).i(sheet.length).a(sheet).s(cols).s(rows).s(0).s(0).a(map);
        o.b(1).s(2).b(0).b(1); // tile flags by tile id: 0 indoor, 1 outdoor
        // Each door counts twice, once for its record and once for its door actor. Objects run
        // zones, then door pairs, then sprites, so in level 0 the first sprite is 6 + 2*6 = 18.
        // Overrides that name an object (21, 26, 28, 29, 30) break if this order changes.
        int n = zones.length + 2 * doors.length + sprites.size();
        o.s(n).s(zones.length).s(doors.length).s(0).s(n);
        for (int z = 0; z < zones.length; z++) {
            int cnt = 0;
            // A door counts toward both zones it joins.
            for (int[] d : doors) if (d[2] == z || d[3] == z) cnt++;
            // -128, -127 and -126 are written as 0x80, 0x81 and 0x82, marking zone, locked-door
            // and door records.
            o.b(-128).b(cnt);
            for (int v : zones[z]) o.s(v);
        }
        for (int[] d : doors) {
            o.b(d[4] == 1 ? -127 : -126).s(d[0]).s(d[1]).b(d[2]).b(d[3]);
            // The bounds cover both doorway cells; vertical D0 spans 176-191 by 64-95. Vertical
            // doors start on pose 2, the closed door in a vertical wall. Attr 7 carries dir.
            int[] bnd = d[6] == 1 ? new int[] {-8, -16, 7, 15} : new int[] {-16, -8, 15, 7};
            o.a(spr(d[4] == 1 ? P_LOCKED : P_DOOR, d[0], d[1], -1, d[6] == 1 ? 2 : -1, bnd, 7, d[5]));
        }
        for (byte[] s : sprites) o.a(s);
        return o.s(0).toByteArray(); // no level texts
    }
    static byte[] member(int x, int y) { return spr(P_TEAM, x, y, -1, -1, null); }
    // enemy: facing dir, move type, flags [14], extra attr overrides
    static byte[] enemy(int row, int x, int y, int dir, int move, int fl, int... kv) {
        // Pose 8 + dir picks the enemy stand anim for that direction, so dir must be 0..7. Attr 7
        // is the move type and attr 14 the flags.
        int[] all = Arrays.copyOf(new int[] {7, move, 14, fl}, 4 + kv.length);
        System.arraycopy(kv, 0, all, 4, kv.length);
        return spr(row, x, y, -1, 8 + dir, null, all);
    }
    static byte[] mission(int secs, int weather, int goal, int text) {
        // A countdown above 2047 seconds does not fit the override encoding.
        return spr(P_MISSION, 32, 32, -1, -1, null, 1, secs, 2, weather, 3, goal, 10, text);
    }
    static byte[] area(int row, int x0, int y0, int x1, int y1, int... kv) { // absolute rect: pos = centre
        // The centre rounds up. The trigger 192..271 by 96..143 gives centre 232,120 and bounds
        // -40,-24,39,23, with both ends inclusive.
        int cx = (x0 + x1 + 1) / 2, cy = (y0 + y1 + 1) / 2;
        return spr(row, cx, cy, -1, -1, new int[] {x0 - cx, y0 - cy, x1 - cx, y1 - cy}, kv);
    }

    static byte[] level0() throws Exception {
        // Cells are 16 px, so {1,1,10,8} covers x16-175 y16-143. Columns 11 and 27 and rows 9 and
        // 15 stay wall between rooms.
        int[][] floors = {{1, 1, 10, 8, 0}, {12, 1, 26, 8, 0}, {28, 1, 38, 14, 0}, {1, 10, 10, 14, 0},
            {12, 10, 26, 14, 0}, {1, 16, 38, 28, 1}};
        int[][] zones = {{16, 16, 191, 159}, {176, 16, 447, 159}, {432, 16, 623, 271}, {16, 144, 175, 239},
            {192, 144, 431, 271}, {16, 240, 623, 463}};
        int[][] doors = {{184, 80, 0, 1, 0, 6, 1}, {440, 80, 1, 2, 0, 6, 1}, {80, 152, 0, 3, 1, 0, 0},
            {304, 152, 1, 4, 0, 0, 0}, {304, 248, 4, 5, 0, 0, 0}, {528, 248, 2, 5, 0, 0, 0}};
        List<byte[]> s = List.of(
            member(64, 64), member(96, 64), member(64, 96),                         // 18-20
            spr(P_JOIN, 232, 124, -1, -1, null),                                    // 21
            area(P_TRIG, 192, 96, 271, 143, 1, 21),                                 // 22
            enemy(P_ENEMY, 96, 320, 2, 2 | 3 << 4, 0, 10, 96, 11, 64),              // 23 patrol (square)
            enemy(P_ENEMY, 536, 112, 6, 0, 32, 8, 30),                              // 24 guard of 30
            enemy(P_ENEMY, 352, 80, 6, 3 | 1 << 4, 0, 5, 26, 12, 416, 13, 40, 15, 51), // 25 alarm runner
            enemy(P_HIDDEN, 400, 120, 6, 0, 0),                                     // 26 brought by alarm
            enemy(P_ENEMY, 592, 440, 7, 0, 2),                                      // 27 sniper
            enemy(P_ENEMY, 240, 192, 2, 0, 16, 9, 29),                              // 28 armoured
            enemy(P_ENEMY, 384, 208, 6, 0, 256, 9, 28),                             // 29 grenadier
            spr(P_HOST, 576, 64, -1, -1, null, 7, 4, 10, 4),                        // 30 Dr Ellis
            spr(P_HOST, 64, 432, -1, -1, null, 7, 2),                               // 31
            spr(P_BOMB, 400, 440, -1, -1, null, 7, 0),                              // 32
            spr(P_CRATE, 232, 40, -1, -1, null, 7, 4),                              // 33
            spr(P_TASK, 352, 200, -1, -1, null, 7, 0),                              // 34
            area(P_COVER, 192, 160, 431, 239),                                      // 35
            mission(0, 0, 2 | 4 | 8, 5));                                           // 36
        return level(40, 30, floors, zones, doors, s);
    }
    static byte[] small(byte[]... objs) throws Exception {
        // One outdoor floor covering x16-303 y16-239, the same as the single zone. With no doors,
        // the first sprite is object 1.
        return level(20, 16, new int[][] {{1, 1, 18, 14, 1}}, new int[][] {{16, 16, 303, 239}}, new int[0][],
            List.of(objs));
    }

    public static void main(String[] a) throws Exception {
        // OUT is a relative path, so this must run from the repo root.
        Files.createDirectories(Paths.get(OUT));
        save("config", config());
        save("proto", proto());
        save("common", common());
        save("l0", level0());
        save("l1", small(member(48, 208), member(80, 208), spr(P_HOST, 256, 64, -1, -1, null, 7, 4, 10, 8),
            mission(300, 2, 2, 6)));
        save("l2", small(member(64, 208), member(96, 208), enemy(P_ENEMY, 240, 80, 0, 0, 0), mission(0, 1, 1, 7)));
        save("logo.png", png(176, 220, 0x203048));
        save("splash.png", png(176, 220, 0x402020));
        save("zts.png", png(273, 21, 0xF0F0F0));
        save("ztl.png", png(395, 30, 0xF0F0F0));
        save("interface.png", png(176, 70, 0x373449));
        // Writes m0 through m10.
        for (int i = 0; i <= 10; i++) save("m" + i, midi(i));
    }
}
