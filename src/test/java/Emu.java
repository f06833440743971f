import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDevice;

/** Runs the packaged MIDlet (target/squad.jad) in MicroEmulator without a display, as Headless.main does. */
final class Emu {
    static final int LSOFT = -6, RSOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    private static RecordStoreManager records;

    /** Starts the MIDlet; keepRecords reuses the memory RMS of the last start (a restart on the same phone). */
    static void start(boolean keepRecords) throws Exception {
        // This is the Common instance that Headless builds, reached through its private field.
        Field f = Headless.class.getDeclaredField("emulator");
        f.setAccessible(true);
        Common c = (Common) f.get(new Headless());
        c.initParams(new ArrayList<>(Arrays.asList("--rms", "memory", "target/squad.jad")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        // The kept manager is reused only when an earlier start has set one.
        if (keepRecords && records != null) {
            c.setRecordStoreManager(records);
        }
        records = c.getRecordStoreManager();
        c.initMIDlet(true);
        waitFor("the MIDlet running", () -> running() && canvas() != null, 20000);
    }

    static MIDlet midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    static boolean running() {
        // Only the game's own MIDlet class counts as running.
        return midlet() != null && midlet().getClass().getName().equals("CMIDlet");
    }

    static Object canvas() {
        try {
            return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Ends the MIDlet the way exit does (records saved) and waits until it is gone. */
    static void stop() throws Exception {
        // Only a running game is stopped, so cleanup after a failed start does not wait.
        if (running() && canvas() != null) {
            set("running", false);
            waitFor("the MIDlet ended", () -> !running(), 5000);
        }
    }

    /** A field of the game: "menuIndex" (MainCanvas, static or of the canvas) or "Game.practiceMode". */
    static Object field(String name) throws Exception {
        Field f = find(name);
        return f.get(Modifier.isStatic(f.getModifiers()) ? null : canvas());
    }

    static void set(String name, Object value) throws Exception {
        Field f = find(name);
        f.set(Modifier.isStatic(f.getModifiers()) ? null : canvas(), value);
    }

    private static Field find(String name) throws Exception {
        int dot = name.indexOf('.');
        String cls = dot < 0 ? "MainCanvas" : name.substring(0, dot);
        // The class is loaded through the MIDlet's class loader, so these are the running game's
        // classes and statics.
        Field f = Class.forName(cls, true, midlet().getClass().getClassLoader()).getDeclaredField(name.substring(dot + 1));
        f.setAccessible(true);
        return f;
    }

    /** Calls a game method (static if o names a class), by method handle: reflection's accessors fail in the MIDlet loader. */
    static Object call(Object o, String name, Object... args) throws Exception {
        boolean st = o instanceof String;
        Class<?> c = st ? Class.forName((String) o, true, midlet().getClass().getClassLoader()) : o.getClass();
        // Superclasses are searched for inherited methods; the first method with that name and
        // argument count is used, so overloads with the same count clash.
        for (; c != null; c = c.getSuperclass())
            for (Method m : c.getDeclaredMethods())
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    MethodHandle h = MethodHandles.lookup().unreflect(m);
                    try {
                        return (st ? h : h.bindTo(o)).invokeWithArguments(args);
                    } catch (Exception | Error e) {
                        throw e;
                    } catch (Throwable t) {
                        throw new RuntimeException(t);
                    }
                }
        throw new NoSuchMethodException(name);
    }

    static int num(String name) throws Exception {
        return ((Number) field(name)).intValue();
    }

    static int state() throws Exception {
        return num("screenState");
    }

    /** Presses and releases each key, then waits two frames of the game loop (80 ms a frame) so it has seen it. */
    static boolean press(int... keys) throws Exception {
        for (int k : keys) {
            DisplayAccess d = MIDletBridge.getMIDletAccess().getDisplayAccess();
            d.keyPressed(k);
            Thread.sleep(30);
            d.keyReleased(k);
            Thread.sleep(30);
            int f = num("frameCounter");
            // An ended MIDlet ends the wait at once.
            waitFor("two frames", () -> !running() || Math.floorMod(num("frameCounter") - f, 10001) >= 2, 3000);
        }
        // This always returns true, so it can sit inside a waitFor condition.
        return true;
    }

    static void waitFor(String what, Callable<Boolean> c, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!c.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    static void waitState(int s, long millis) throws Exception {
        waitFor("screenState " + s, () -> state() == s, millis);
    }

    /** Starts the MIDlet and walks it to the main menu (screenState 35) with fire: sound on. */
    static void toMenu(boolean keepRecords) throws Exception {
        start(keepRecords);
        // fire through logo, copyright pages, sound prompt (sound on) and title; the loading bar goes by itself
        waitFor("the main menu", () -> state() == 35 || state() != 33 && press(FIRE) && false, 30000);
    }

    /** The colour (0xRRGGBB) of a pixel of the phone's screen as last painted. */
    static int pixel(int x, int y) throws Exception {
        int[] rgb = new int[1];
        DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage().getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask drops the alpha byte.
        return rgb[0] & 0xFFFFFF;
    }

    static byte[] record(String store, int id) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, false);
        byte[] data = rs.getRecord(id);
        rs.closeRecordStore();
        return data;
    }

    static void putRecord(String store, int id, byte[] data) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, true);
        // A fresh store numbers records from 1, so empty records are added until id exists for
        // setRecord.
        while (rs.getNumRecords() < id) {
            rs.addRecord(null, 0, 0);
        }
        rs.setRecord(id, data, 0, data.length);
        rs.closeRecordStore();
    }
}
