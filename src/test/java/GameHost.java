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

/**
 * Starts GameMIDlet inside MicroEmulator, headless, as org.microemu.app.Headless does, on the
 * 176x208 screen the game is made for. Keys reach the game as the host delivers them, and the
 * game's own state is read back through its class loader.
 */
public final class GameHost {
    /**
     * Negative codes are the emulator's game keys; hold relies on UP..SOFT2 being -1..-7.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;
    public static final int STAR = '*', POUND = '#';
    /** The key sequences of the main menu: no lives lost, every level unlocked, skip and speed. */
    public static final int[] IMMORTAL = {'7', '2', '6', '4', '7', '2', '6', '4'}, UNLOCK = {'4', '9', '7', '3', '7'}, SKIP = {'3', '2', '7', '9'};
    /**
     * 30 ms per repaint keeps the game at most near 33 frames a second.
     */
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
                        // Sets the interrupt flag again, so the thread that was interrupted still
                        // sees it.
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
                // Loaded through the MIDlet's class, so its loader finds the game's files.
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
        // In-memory record stores, handed on to a later host through records().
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
        // Held for three frames so that the game, which reads keys once a frame, sees the press.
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
        // Ten seconds without enough frames means the game stopped; fails rather than hangs.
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

    /** A class of the game, as the host loaded it. */
    public Class<?> gameClass(String name) throws Exception {
        // The game's statics live in the classes of the MIDlet's loader; the test's classpath
        // could load separate copies with their own statics.
        return midlet.getClass().getClassLoader().loadClass(name);
    }

    /** A field of the game: static when target is null, else of that object. */
    public Object get(String className, Object target, String name) throws Exception {
        Field field = gameClass(className).getDeclaredField(name);
        // Needed for the game's private fields.
        field.setAccessible(true);
        return field.get(target);
    }

    public void set(String className, Object target, String name, Object value) throws Exception {
        Field field = gameClass(className).getDeclaredField(name);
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

    public int screenInt(String name) throws Exception {
        return (Integer) screen(name);
    }

    public int staticInt(String name) throws Exception {
        return (Integer) get("GameScreen", null, name);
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

    public int intOf(String className, Object target, String name) throws Exception {
        return (Integer) get(className, target, name);
    }

    /** The objects of a list that starts at head and links through link. */
    public List<Object> list(Object head, String className, String link) throws Exception {
        List<Object> items = new ArrayList<Object>();
        // The 100 cap ends the walk if a link ever loops.
        for (Object cur = head; cur != null && items.size() < 100; cur = get(className, cur, link)) {
            items.add(cur);
        }
        return items;
    }

    /** The live enemies. */
    public List<Object> sprites() throws Exception {
        // Enemies are linked through Sprite.target.
        return list(screen("activeSprites"), "Sprite", "target");
    }

    /** The live bullets, shots, sparks and pick-ups. */
    public List<Object> entities() throws Exception {
        return list(screen("activeBullets"), "GameEntity", "owner");
    }

    /** The kinds of the live entities. */
    public List<Integer> entityKinds() throws Exception {
        List<Integer> kinds = new ArrayList<Integer>();
        for (Object entity : entities()) {
            kinds.add(intOf("GameEntity", entity, "kind"));
        }
        return kinds;
    }

    private int held;

    private void hold(int code, boolean down) {
        // One bit per key, for UP (-1) down to SOFT2 (-7).
        int bit = 1 << -code;
        if (down && (held & bit) == 0) {
            keyDown(code);
            held |= bit;
        } else if (!down && (held & bit) != 0) {
            keyUp(code);
            held &= ~bit;
        }
    }

    /**
     * Plays as a player would until the condition holds: waits on the line of any pick-up, else
     * keeps level with the nearest live enemy ahead, and shoots when fire is set (in pulses for
     * the charge weapon).
     */
    public void pilot(String message, double seconds, boolean fire, Condition until) throws Exception {
        long start = System.currentTimeMillis();
        try {
            while (!until.holds()) {
                if (System.currentTimeMillis() - start > seconds * 1000) {
                    throw new AssertionError("timed out: " + message);
                }
                if (screenMode() != 3) {
                    Thread.sleep(20);
                    continue;
                }
                int px = intOf("GameScreen", screen(), "playerScreenX") + 13;
                int py = intOf("GameScreen", screen(), "playerScreenY") + 8;
                int tx = 30, ty = py;
                boolean found = false;
                for (Object entity : entities()) {
                    if (intOf("GameEntity", entity, "kind") <= 10) {
                        // Pick-ups drift towards the ship: wait for them on their line.
                        tx = Math.min(tx, intOf("GameEntity", entity, "x") >> 14);
                        ty = intOf("GameEntity", entity, "y") >> 14;
                        found = true;
                    }
                }
                int nearest = Integer.MAX_VALUE;
                // While a pick-up is out, enemies are not chased.
                for (Object sprite : found ? new ArrayList<Object>() : sprites()) {
                    Object sheet = get("Sprite", sprite, "frame");
                    int sx = intOf("Sprite", sprite, "screenX");
                    // Only sprites in state 0 that have a frame and are more than 20 pixels ahead
                    // of the ship are chased.
                    if (sheet != null && intOf("Sprite", sprite, "state") == 0 && sx > px + 20 && sx < nearest) {
                        nearest = sx;
                        ty = intOf("Sprite", sprite, "screenY") + intOf("SpriteSheet", sheet, "sheetHeight") / 2;
                    }
                }
                // A 2-pixel dead band keeps the ship from shaking around its target line.
                hold(UP, ty < py - 2);
                hold(DOWN, ty > py + 2);
                hold(LEFT, tx < px - 4);
                hold(RIGHT, tx > px + 4);
                long t = System.currentTimeMillis() - start;
                // In slices of 600 ms, fire is held for two and released in the third, which gives
                // the charge weapon its shots.
                hold(FIRE, fire && (t / 600) % 3 != 2);
                Thread.sleep(20);
            }
        } finally {
            // Runs also on timeout, so no key stays held into the next step.
            for (int code = UP; code >= FIRE; code--) {
                hold(code, false);
            }
        }
    }

    /**
     * From the first start into level 1: types the key sequences on the main menu, starts and
     * skips the story.
     */
    public void play(int[]... sequences) throws Exception {
        toMenu();
        typeSequences(sequences);
        menuTo(0);
        // Mode 11 is the story; 3 is the level.
        waitForMode(11, 3);
        press(FIRE);
        waitForMode(3, 20);
    }

    /** Waits for the main menu after the splash and the intro. */
    public void toMenu() throws Exception {
        waitForMode(5, 15);
        frames(2);
    }

    /** Picks an entry of the menu on screen. */
    public void menuTo(int index) throws Exception {
        while (screenInt("menuIndex") != index) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** Types key sequences on the main menu, each followed by a key that no sequence holds. */
    public void typeSequences(int[]... sequences) throws Exception {
        for (int[] sequence : sequences) {
            type(sequence);
            press('1');
        }
    }

    /** Waits until the ship has flown in and can be hit. */
    public void ready() throws Exception {
        waitFor("the ship is ready", 20, () -> screenMode() == 3 && intOf("GameScreen", screen(), "gameState") == 2);
    }

    /** Ends the level with the third key sequence's # and goes on from its results. */
    public void skipLevel() throws Exception {
        final int level = (Integer) get("GameScreen", null, "currentLevel");
        // stagePhase 2 is the running level, 7 the results.
        waitFor("the level runs", 10, () -> intOf("GameScreen", screen(), "stagePhase") == 2);
        press(POUND);
        waitFor("the results", 30, () -> intOf("GameScreen", screen(), "stagePhase") == 7);
        press(FIRE);
        waitFor("the next level", 20, () -> (Integer) get("GameScreen", null, "currentLevel") == level + 1);
    }

    public void stop() {
        if (running()) {
            midlet.notifyDestroyed();
        }
        // Disposes of the emulator, so the next host starts afresh.
        Common.dispose();
    }
}
