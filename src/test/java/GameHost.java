import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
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
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Starts GameMIDlet inside MicroEmulator, headless, as org.microemu.app.Headless does, on the
 * 176x208 screen the game is made for. Keys reach the game as the host delivers them, and the
 * game's own state is read back through its class loader.
 */
public final class GameHost {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;
    public static final int STAR = '*', POUND = '#';
    private static final int FRAME_MILLIS = 30;

    private final Common emulator;
    private final MIDlet midlet;

    /** Starts the game with empty record stores. */
    public GameHost() throws Exception {
        this(null);
    }

    /** Starts the game on the record stores that an earlier run left, as a restarted phone. */
    public GameHost(RecordStoreManager records) throws Exception {
        EmulatorContext context = new EmulatorContext() {
            // A phone draws some 20 to 40 frames a second; the host alone would draw thousands.
            private final DisplayComponent component = new NoUiDisplayComponent() {
                public void repaintRequest(int x, int y, int width, int height) {
                    super.repaintRequest(x, y, width, height);
                    try {
                        Thread.sleep(FRAME_MILLIS);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            };
            private final InputMethod input = new J2SEInputMethod();
            private final DeviceDisplay display = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return component;
            }

            public InputMethod getDeviceInputMethod() {
                return input;
            }

            public DeviceDisplay getDeviceDisplay() {
                return display;
            }

            public FontManager getDeviceFontManager() {
                return fonts;
            }

            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        emulator = new Common(context);
        if (records != null) {
            emulator.setRecordStoreManager(records);
        }
        List<String> args = new ArrayList<String>();
        args.add("--rms");
        args.add("memory");
        args.add("--resizableDevice");
        args.add("176");
        args.add("208");
        args.add("GameMIDlet");
        emulator.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        if (records != null) {
            emulator.setRecordStoreManager(records);
        }
        emulator.initMIDlet(true);
        midlet = MIDletBridge.getCurrentMIDlet();
        if (midlet == null || !midlet.getClass().getName().equals("GameMIDlet")) {
            throw new IllegalStateException("GameMIDlet did not start: " + midlet);
        }
    }

    /** The screen as the player sees it. */
    public BufferedImage picture() {
        return (BufferedImage) ((J2SEMutableImage) emulator.getDevice().getDeviceDisplay().getDisplayImage()).getImage();
    }

    public RecordStoreManager records() {
        return emulator.getRecordStoreManager();
    }

    /** Whether the game is still the running MIDlet. */
    public boolean running() {
        return MIDletBridge.getCurrentMIDlet() == midlet;
    }

    private DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    public void keyDown(int code) {
        display().keyPressed(code);
    }

    public void keyUp(int code) {
        display().keyReleased(code);
    }

    /** Presses a key and releases it after the game has seen it for a few frames. */
    public void press(int code) throws Exception {
        keyDown(code);
        frames(3);
        keyUp(code);
        frames(3);
    }

    public void type(int... codes) throws Exception {
        for (int code : codes) {
            press(code);
        }
    }

    /** Waits until the game has drawn n more frames. */
    public void frames(int n) throws Exception {
        int target = ((Integer) get("GameCanvas", null, "frameCount")) + n;
        long deadline = System.currentTimeMillis() + 10000;
        while ((Integer) get("GameCanvas", null, "frameCount") < target) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("the game stopped drawing frames");
            }
            Thread.sleep(2);
        }
    }

    public void sleep(long millis) throws Exception {
        Thread.sleep(millis);
    }

    /** A field of the game: static when target is null, else of that object. */
    public Object get(String className, Object target, String name) throws Exception {
        Field field = midlet.getClass().getClassLoader().loadClass(className).getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    public void set(String className, Object target, String name, Object value) throws Exception {
        Field field = midlet.getClass().getClassLoader().loadClass(className).getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /** The current GameScreen, or null between screens. */
    public Object screen() throws Exception {
        return get("GameScreen", null, "instance");
    }

    /** A field of the current GameScreen. */
    public Object screen(String name) throws Exception {
        Object screen = screen();
        return screen == null ? null : get("GameScreen", screen, name);
    }

    public int screenMode() throws Exception {
        Object mode = screen("screenMode");
        return mode == null ? -1 : (Integer) mode;
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Waits up to seconds for the condition, failing with message when it never holds. */
    public void waitFor(String message, double seconds, Condition condition) throws Exception {
        long deadline = System.currentTimeMillis() + (long) (seconds * 1000);
        while (!condition.holds()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out: " + message);
            }
            Thread.sleep(5);
        }
    }

    public void waitForMode(final int mode, double seconds) throws Exception {
        waitFor("screen mode " + mode + " (now " + screenMode() + ")", seconds, new Condition() {
            public boolean holds() throws Exception {
                return screenMode() == mode;
            }
        });
    }

    public void stop() {
        if (running()) {
            midlet.notifyDestroyed();
        }
        Common.dispose();
    }
}
