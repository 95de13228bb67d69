/*
 * Starts jukebox.cMIDlet headlessly with the project's JAD and gives tests a handle on the running
 * MIDlet. Tests can send keys, take a painted snapshot of the current screen and reach static
 * members of the MIDlet's classes. The constructor blocks until the menu is current and the
 * resource queue is empty, so each test starts from the loaded menu. URLs passed to
 * platformRequest are only recorded in requests. waitFor is the polling primitive that every check
 * on the asynchronous MIDlet uses.
 */
package jukebox;

import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Starts jukebox.cMIDlet in MicroEmulator without a window, as org.microemu.app.Headless does, and
 * reaches the running MIDlet's own classes through its class loader.
 */
class Emulator {

    /**
     * A Vector, so the MIDlet's threads can add while a test thread reads, with the list's own
     * synchronization.
     */
    final List<String> requests = new Vector<String>();
    /**
     * The MIDlet current when the emulator came up; ended compares against it.
     */
    final MIDlet midlet;

    Emulator() {
        EmulatorContext context = new EmulatorContext() {
            final DisplayComponent displayComponent = new NoUiDisplayComponent();
            final InputMethod inputMethod = new J2SEInputMethod();
            final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return displayComponent;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            // Resources resolve through the MIDlet's own class, so its class loader finds the
            // packs.
            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                // Recorded in call order; nothing is opened.
                requests.add(url);
                return false;
            }
        };
        Common common = new Common(context);
        // The JAD supplies the app properties that GameController reads, and the last argument
        // names the MIDlet class.
        common.initParams(new ArrayList<String>(Arrays.asList("--propertiesjad", "jukebox.jad", "jukebox.cMIDlet")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        common.initMIDlet(true);
        midlet = MIDletBridge.getCurrentMIDlet();
        // Exceptions while polling, such as a class not yet loadable, count as not ready.
        waitFor("menu after loading", () -> isCurrent("GameController") && (Integer) call("ResourceCache", "getPendingCount") == 0);
    }

    Class<?> type(String name) throws ClassNotFoundException {
        // A jukebox class loaded by the test's own loader would be a distinct class with its own
        // statics, so every lookup goes through the MIDlet's loader.
        return Class.forName("jukebox." + name, true, midlet.getClass().getClassLoader());
    }

    /**
     * Calls a static method of the running MIDlet's class, through a method handle: the accessor
     * class that repeated reflective calls generate can't be defined in the MIDlet's class loader.
     */
    Object call(String type, String method, Object... args) {
        try {
            // Takes the first declared method whose name and argument count match; arguments are
            // boxed, and invokeWithArguments unboxes them.
            for (Method m : type(type).getDeclaredMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return MethodHandles.lookup().unreflect(m).invokeWithArguments(args);
                }
            }
            throw new NoSuchMethodException(method);
        } catch (Throwable e) {
            // Any failure, including no matching method, surfaces as a RuntimeException.
            throw new RuntimeException(e);
        }
    }

    /** Reads a static field of the running MIDlet's class. */
    Object get(String type, String field) {
        try {
            // Only fields declared in that class itself are found; f.get(null) works because the
            // field is static.
            Field f = type(type).getDeclaredField(field);
            f.setAccessible(true);
            return f.get(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    Displayable current() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().getCurrent();
    }

    boolean isCurrent(String simpleName) {
        Displayable current = current();
        // Compared by simple name, because the class object belongs to the MIDlet's loader.
        return current != null && current.getClass().getSimpleName().equals(simpleName);
    }

    /** Delivers the key as the device does; the MIDlet handles it on its event thread. */
    void key(int code) {
        // Returns without waiting for the handler, so callers poll afterwards.
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(code);
    }

    /** What the current screen shows, as the device paints it. */
    Image screen() {
        // Pixel coordinates used by the tests refer to this 176 by 220 image.
        Image image = Image.createImage(176, 220);
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().paint(image.getGraphics());
        return image;
    }

    boolean ended() {
        // True once the bridge no longer reports this MIDlet as current.
        return MIDletBridge.getCurrentMIDlet() != midlet;
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Condition condition) {
        // 100 tries, 50 ms apart, give about five seconds before the AssertionError.
        for (int i = 0; i < 100; i++) {
            try {
                if (condition.holds()) {
                    return;
                }
            } catch (Exception e) {
                // not there yet
            }
            sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
