import java.awt.image.BufferedImage;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/** Runs CMIDlet in MicroEmulator, as its Headless start does, and plays it with key presses. */
public class Phone {
    /**
     * The arrows and soft keys are negative device codes; FIRE is 53, the code of key 5.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = 53, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    private static Common emulator;
    private static ClassLoader loader;

    /** Starts the MIDlet again, with fresh classes; the record stores stay. */
    public static void start() {
        // Stopping first ends a running game loop before a new MIDlet is set up.
        stop();
        if (emulator == null) {
            // The first call boots the emulator; later calls only start the MIDlet again inside
            // it.
            Headless.main(new String[] { "--quiet", "CMIDlet" });
            emulator = (Common) MIDletBridge.getMicroEmulator();
        } else {
            emulator.initMIDlet(true);
        }
        // Classes are looked up through the new MIDlet's loader, so each start sees fresh static
        // fields.
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
    }

    /** Ends the running MIDlet's game loop. */
    public static void stop() {
        // Nothing needs stopping before the first start or once the state is -2; the sleep gives
        // the loop time to see the change.
        if (loader != null && state() != -2) {
            set("GameCanvas", "state", -2);
            sleep(300);
        }
    }

    public static Class<?> game(String name) {
        try {
            return Class.forName(name, true, loader);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    public static Object get(String className, String field) {
        try {
            // Only public fields can be read; a null target reads a static one.
            return game(className).getField(field).get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static Object get(Object target, String field) {
        try {
            return target.getClass().getField(field).get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static void set(String className, String field, Object value) {
        try {
            game(className).getField(field).set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static int state() {
        return (Integer) get("GameCanvas", "state");
    }

    public static Object hero() {
        return get("ActorManager", "hero");
    }

    /** A whole-number field of an actor. */
    public static int value(Object actor, String field) {
        return ((Number) get(actor, field)).intValue();
    }

    public static int heroInt(String field) {
        return value(hero(), field);
    }

    public static int heroX() {
        return heroInt("posX") >> 8;
    }

    public static int heroY() {
        return heroInt("posY") >> 8;
    }

    /** The active actors of a class, as ActorManager links them. */
    public static java.util.List<Object> actors(int classId) {
        java.util.List<Object> found = new java.util.ArrayList<>();
        Object[] all = (Object[]) get("ActorManager", "actors");
        int[] next = (int[]) get("ActorManager", "nextLinks");
        // The active list runs from activeHead through nextLinks and ends at any negative index.
        for (int i = (Integer) get("ActorManager", "activeHead"); i >= 0; i = next[i]) {
            if (value(all[i], "classId") == classId) {
                found.add(all[i]);
            }
        }
        return found;
    }

    /** Waits until the condition holds; fails after the timeout. */
    public static void until(String what, java.util.function.BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        // The condition is checked before the deadline, so one already true passes even with a
        // zero timeout; a wait can overrun the limit by one poll.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(10);
        }
    }

    /** Holds a direction until the hero passes x. */
    public static void walkTo(int keyCode, int x) {
        press(keyCode);
        until("x " + x, () -> keyCode == RIGHT ? heroX() >= x : heroX() <= x, 20000);
        release(keyCode);
        sleep(200);
    }

    /** Waits until the game's state is the given one; fails after the timeout. */
    public static void waitState(int wanted, long millis) {
        until("state " + wanted, () -> state() == wanted, millis);
    }

    /** From the start to the main menu, its title slid in. */
    public static void toMenu() {
        waitState(1, 5000);
        sleep(1500);
        tap(FIRE);
        waitState(3, 2000);
        // Fixed waits: 1500 ms for the title and 3800 ms for the menu to slide in.
        sleep(3800);
    }

    /** Saves the given level in the game's record store as the game does, starts the MIDlet and continues it. */
    public static void playLevel(int level) {
        start();
        try {
            javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("c1s1", true);
            // The level as a big-endian int, which PlayTest reads back with readInt; record 1 is
            // overwritten once the store holds any record.
            byte[] record = { 0, 0, 0, (byte) level };
            if (store.getNumRecords() > 0) {
                store.setRecord(1, record, 0, 4);
            } else {
                store.addRecord(record, 0, 4);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        toMenu();
        // DOWN moves to the second item, Continue, which loads the saved level; state 6 is play.
        tap(DOWN);
        tap(FIRE);
        waitState(6, 5000);
        sleep(300);
    }

    public static void press(int keyCode) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
    }

    public static void release(int keyCode) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
    }

    /** A short press: down for one frame of the game. */
    public static void tap(int keyCode) {
        press(keyCode);
        sleep(80);
        release(keyCode);
        sleep(160);
    }

    /** The colour a player sees at (x, y) of the screen. */
    public static int pixel(int x, int y) {
        J2SEMutableImage screen = (J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        // The mask drops the alpha byte, leaving 0xRRGGBB.
        return ((BufferedImage) screen.getImage()).getRGB(x, y) & 0xFFFFFF;
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
