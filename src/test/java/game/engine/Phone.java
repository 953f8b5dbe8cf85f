/*
 * Boots the game once per JVM in a headless emulator and lets tests read, write and call into it.
 * start launches the emulator and polls for the running MIDlet. type resolves game classes through
 * that MIDlet's class loader, and get, set, getInt and call reach fields and methods by reflection
 * on objects found that way. press sends a device key down and up, and await polls a Condition,
 * optionally pressing a key between checks.
 */
package game.engine;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Enumeration;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;

/**
 * Starts the game once, as the README's start command does, in MicroEmulator's Headless
 * emulator with the game's device profile, and reads and drives it. The game's classes there
 * belong to the emulator's MIDlet class loader, so they are reached through reflection.
 */
final class Phone {
    /**
     * Shared by every test class in the JVM; null until start has seen a MIDlet.
     */
    private static Object midlet;

    static synchronized void start() throws Exception {
        if (midlet != null) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--device", "device/device.xml", "--appclasspath",
                "target/classes", "game.engine.GameMIDlet"});
        // Up to 100 polls of 100 ms, about ten seconds; after that midlet is taken as it stands.
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == null; i++) {
            Thread.sleep(100);
        }
        midlet = MIDletBridge.getCurrentMIDlet();
    }

    static Class<?> type(String name) throws Exception {
        // A class of the same name from the test's own loader would be a different class with its
        // own static fields.
        return midlet.getClass().getClassLoader().loadClass("game.engine." + name);
    }

    static Object screen() throws Exception {
        return get(type("GameScreen"), "instance");
    }

    static Object scene() throws Exception {
        return get(screen(), "scene");
    }

    /** A field of an object, or a static field when target is a Class. */
    static Object get(Object target, String name) throws Exception {
        return field(target, name).get(target instanceof Class ? null : target);
    }

    static int getInt(Object target, String name) throws Exception {
        return ((Number) get(target, name)).intValue();
    }

    static void set(Object target, String name, Object value) throws Exception {
        field(target, name).set(target instanceof Class ? null : target, value);
    }

    private static Field field(Object target, String name) throws Exception {
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        // Walks up the superclasses, so inherited private fields are found; the nearest
        // declaration of the name wins.
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    static Object call(Object target, String name, Object... args) throws Exception {
        for (Method m : target.getClass().getMethods()) {
            // Matches on name and argument count only, taking the first such public method; invoke
            // unboxes the boxed arguments.
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Presses and releases a button of the device profile, by its name there. */
    static void press(String button) throws Exception {
        // An unknown button name leaves code 0, which is then sent as is.
        int code = 0;
        for (Enumeration e = DeviceFactory.getDevice().getButtons().elements(); e.hasMoreElements();) {
            J2SEButton b = (J2SEButton) e.nextElement();
            if (b.getName().equals(button)) {
                code = b.getKeyCode();
            }
        }
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(code);
        // Each press holds the key 250 ms and then waits 150 ms, so a press costs about 400 ms.
        Thread.sleep(250);
        display.keyReleased(code);
        Thread.sleep(150);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    /** Waits up to the given seconds, pressing the button (if any) every step. */
    static boolean await(Condition condition, String button, int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            if (condition.holds()) {
                return true;
            }
            if (button != null) {
                press(button);
            } else {
                Thread.sleep(100);
            }
        }
        // Checked once more at the deadline, so a condition that came true during the last press
        // still counts.
        return condition.holds();
    }

    static Condition state(final int gameState) {
        return new Condition() {
            public boolean holds() throws Exception {
                return getInt(screen(), "gameState") == gameState;
            }
        };
    }
}
