/*
 * Runs a full-screen game loop on a Nokia canvas. paint is a state machine: it draws a splash
 * image, builds a fixed-point sine table and the first GameScreen, waits out the splash, then
 * renders one frame per call until the screen asks to quit. Each paint ends with
 * display.callSerially(this), and that run call repaints, so frames chain on the event thread.
 * When run starts on the loader thread instead, it loads sprite sheets and publishes loadProgress.
 * Key events become bitmasks shared with the screen, and static helpers read resources, record
 * stores and tone sounds, turning failures into null results.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends FullCanvas implements Runnable  {

    public static boolean hidden = false;

    public static String platform = System.getProperty("microedition.platform");

    /**
     * Keeps the Display that paint uses to chain frames through callSerially. state starts at 0,
     * the splash-drawing state.
     */
    public GameCanvas(final Display targetDisplay)
    {
        // Scale applied to each CORDIC result when paint builds the sine table.
        this.fixedScale = 9949;
        if(debug) {
            System.out.println("Device platform: " + platform);
            System.gc();
            System.out.println("Initial available memory: " + Runtime.getRuntime().freeMemory());
        }

        display = targetDisplay;
    }

    /**
     * Stores the path and length lists for the loader thread and starts it. run tells this thread
     * apart from callSerially calls by comparing against thread, and it passes lengths[i] along
     * with paths[i].
     */
    public final void startLoading(final String[] _paths, final int[] _lengths)
    {
        paths = _paths;
        lengths = _lengths;
        loadProgress = 0;
        loadAborted = false;
        thread = new Thread(this);
        thread.start();
    }

    // Resource layout: one count byte, then per chunk a little-endian 16-bit length and its bytes.
    public static final byte[][] loadChunks(final String filename) {
        byte[][] _result = null;
        try {
            final InputStream _ins = filename.getClass().getResourceAsStream(filename);
            // read returns -1 at end of stream, so an empty resource makes the array size
            // negative. A missing resource gives a null stream. In both cases the catch returns
            // null.
            final int _count = _ins.read();
            _result = new byte[_count][];
            for(int i = 0; i < _count; ++i) {
                _result[i] = readBytes(_ins, (_ins.read() & 0xFF) | ((_ins.read() & 0xFF) << 8));
            }
            _ins.close();
            return _result;
        } catch(Exception e) { }
        // An exception after the array exists returns it partly filled, with the remaining slots
        // null.
        return _result;
    }

    public static final int MASK_FIRE = 0x1;
    public static final int MASK_LEFT = 0x8;
    public static final int MASK_RIGHT = 0x10;
    public static final int MASK_UP = 0x20;
    public static final int MASK_DOWN = 0x40;
    public static final int MASK_SOFTKEY1 = 0x80;
    public static final int MASK_SOFTKEY2 = 0x100;
    public static final int MASK_STAR = 0x200;
    public static final int MASK_POUND = 0x400;
    public static final int MASK_NUM0 = 0x800;
    public static final int MASK_NUM1 = 0x1000;
    public static final int MASK_NUM2 = 0x2000;
    public static final int MASK_NUM3 = 0x4000;
    public static final int MASK_NUM4 = 0x8000;
    public static final int MASK_NUM5 = 0x10000;
    public static final int MASK_NUM6 = 0x20000;
    public static final int MASK_NUM7 = 0x40000;
    public static final int MASK_NUM8 = 0x80000;
    public static final int MASK_NUM9 = 0x100000;

    // Soft keys map to their own bit only; other keys also get their game action bit.
    private int keyToMask(final int keyCode)
    {
        int _keys = 0;
        switch(keyCode) {
            case Canvas.KEY_POUND:
                _keys |= MASK_POUND;
                break;
            case Canvas.KEY_NUM0:
                _keys |= MASK_NUM0;
                break;
            case Canvas.KEY_NUM1:
                _keys |= MASK_NUM1;
                break;
            case Canvas.KEY_NUM2:
                _keys |= MASK_NUM2;
                break;
            case Canvas.KEY_NUM3:
                _keys |= MASK_NUM3;
                break;
            case Canvas.KEY_NUM4:
                _keys |= MASK_NUM4;
                break;
            case Canvas.KEY_NUM5:
                _keys |= MASK_NUM5;
                break;
            case Canvas.KEY_NUM6:
                _keys |= MASK_NUM6;
                break;
            case Canvas.KEY_NUM7:
                _keys |= MASK_NUM7;
                break;
            case Canvas.KEY_NUM8:
                _keys |= MASK_NUM8;
                break;
            case Canvas.KEY_NUM9:
                _keys |= MASK_NUM9;
                break;
            case Canvas.KEY_STAR:
                _keys |= MASK_STAR;
                break;
            case FullCanvas.KEY_SOFTKEY1:
                return _keys | MASK_SOFTKEY1;
            case FullCanvas.KEY_SOFTKEY2:
                return _keys | MASK_SOFTKEY2;
        }
        final int _act = getGameAction(keyCode);
        switch(_act) {
            case Canvas.UP:
                _keys |= MASK_UP;
                break;
            case Canvas.DOWN:
                _keys |= MASK_DOWN;
                break;
            case Canvas.LEFT:
                _keys |= MASK_LEFT;
                break;
            case Canvas.RIGHT:
                _keys |= MASK_RIGHT;
                break;
            case Canvas.FIRE:
                _keys |= MASK_FIRE;
                break;
        }
        return _keys;
    }

    public static final int cos(final int i) {
        // Angles use 256 units per turn, so adding 64 shifts by a quarter turn. The table's 64
        // extra entries keep the index at most 319. Example: cos(0) reads sineTable[64], the peak.
        return sineTable[(i & 255) + 64];
    }

    public final void hideNotify()
    {
        hidden = true;
    }

    protected final void keyPressed(final int keyCode)
    {
        // Bits accumulate in keys until the matching release, and the screen also gets just this
        // key's bits at once.
        final int _m = keyToMask(keyCode);
        keys |= _m;
        if(screen != null) {
            screen.handleKeys(_m);
        }
        // In debug builds the pound key quits the app, but only after the screen has already
        // handled it.
        if(debug && keyCode == KEY_POUND) {
            System.out.println("Exit");
            GameMIDlet.instance.quit();
        }
    }

    protected final void keyReleased(final int keyCode)
    {
        final int _m = keyToMask(keyCode);
        keys &= ~_m;
        if(screen != null) {
            screen.onRelease(_m);
        }
    }

    public static final byte[] readBytes(final InputStream ins, int count) {
        byte[] _result = null;
        try {
            final ByteArrayOutputStream _baos = new ByteArrayOutputStream();
            // Reading stops after count bytes or at end of stream, whichever comes first. A count
            // of 0 or less skips reading and yields an empty array, and an exception yields null.
            for(int _ch = count > 0 ? ins.read() : -1; _ch >= 0; _ch = ins.read()) {
                _baos.write(_ch);
                --count;
                if(count == 0) {
                    break;
                }
            }
            _result = _baos.toByteArray();
            _baos.close();
        } catch(Exception e) {}
        return _result;
    }

    public static final byte[] readAll(final InputStream ins) {
        return readBytes(ins, Integer.MAX_VALUE);
    }

    public static final byte[] readResource(final String path) {
        try {
            // A missing resource gives a null stream, which fails inside readBytes and then at
            // close. The catch here turns that into null.
            final InputStream inputStream = path.getClass().getResourceAsStream(path);
            if(debug && inputStream == null) {
                System.out.println("File not found in jar! (" + path + ")");
            }
            final byte[] _result = readAll(inputStream);
            inputStream.close();
            return _result;
        } catch(Exception e) {}
        return null;
    }

    public static Object currentSound;

    public static final Object createSound(final byte[] data)
    {
        try {
            if(data == null) {
                return null;
            }
            // The data goes both to the constructor and to init in tone format. An exception from
            // either returns null instead of a sound.
            final Sound _sound = new Sound(data, Sound.FORMAT_TONE);
            _sound.init(data, Sound.FORMAT_TONE);
            return _sound;
        } catch(Exception e) {}
        return null;
    }

    // Multiplies two 18.14 fixed-point values.
    public static final int fixedMultiply(final int a, final int b)
    {
        // Example: 16384 (1.0) times 8192 (0.5) gives 134217728, and >> 14 gives 8192 (0.5). The
        // long product keeps large values from overflowing before the shift.
        return (int)((long)a * b >> 14);
    }

    /**
     * Counts only frames that finished a render in the run-game state.
     */
    public static int frameCount = 0;

    /**
     * Each call acts in one state only, so drawing the splash, building the table and the 3-second
     * wait happen in separate calls before gameplay.
     */
    public final void paint(final Graphics g) {
        final int _ts;

        switch(state) {
            case STATE_DRAW_SPLASH:
                screenWidth = getWidth();
                screenHeight = getHeight();
                g.setColor(0xffffff);
                g.fillRect(0, 0, screenWidth, screenHeight);
                final SpriteSheet _logo = new SpriteSheet("/splash.bin", 4, null, null);
                if(_logo != null) {
                    _logo.drawFrame(g, 0, (screenWidth - _logo.sheetWidth) >> 1, (screenHeight - _logo.sheetHeight) >> 1);
                    // startTime marks when the splash appeared, so the 3000 ms wait below includes
                    // the frame that builds the table.
                    startTime = System.currentTimeMillis();
                    state = STATE_SHOULD_LOAD;
                } else {
                    if(debug) {
                        System.out.println("Unable to draw splash screen!");
                    }
                }
                break;
            case STATE_WAIT_SPLASH:
                if(System.currentTimeMillis() - startTime >= 3000L) {
                    // Resets the clock so game timing starts from zero here, with no accumulated
                    // time.
                    startTime = System.currentTimeMillis();
                    elapsed = 0L;
                    delta = 0;
                    state = STATE_RUN_GAME;
                }
                break;
            case STATE_SHOULD_LOAD:
                // Builds the sine table with CORDIC rotations for the first quarter, then mirrors it.
                final int[] _cordicTab = { 524288, 309505, 163534, 83012, 41667, 20853, 10429, 5215, 2607, 1303, 651 };
                sineTable[0] = 0;
                for(int i = 1; i < 65; ++i) {
                    // Target angle for entry i in 18.14 fixed point, at most 64 << 14 = 1048576
                    // for i = 64.
                    final int _target = i << FX_SHIFT;
                    int _x, _y, _t;
                    if(_target > 1048576) {
                        _x = 0;
                        _y = 1 << FX_SHIFT;
                        _t = 64;
                    } else if(_target < -1048576) {
                        _x = 0;
                        _y = -(1 << FX_SHIFT);
                        _t = -1048576;
                    } else {
                        _x = 1 << FX_SHIFT;
                        _y = 0;
                        _t = 0;
                    }
                    // v starts at 1.0 and halves on each pass, so pass d rotates by a factor of
                    // 2^-d. The sign of the remaining angle, _target - _t, picks the direction of
                    // each rotation.
                    int v = 1 << FX_SHIFT;
                    for(int d = 0; d <= 10; ++d) {
                        int _angle = _cordicTab[d];
                        int x1 = _x;
                        if (_target - _t < 0) {
                            _x += fixedMultiply(_y, v);
                            _y -= fixedMultiply(x1, v);
                            _t -= _angle;
                        } else {
                            _x -= fixedMultiply(_y, v);
                            _y += fixedMultiply(x1, v);
                            _t += _angle;
                        }
                        v = (v >> 1);
                    }
                    // The rotated y is scaled by fixedScale and stored as a short, so entry 64
                    // holds the peak.
                    sineTable[i] = (short)fixedMultiply(_y, fixedScale);
                }
                // Entries 65 to 128 mirror 63 down to 0, so index 128 is 0 again.
                for(int i = 0; i < 64; ++i) {
                    sineTable[i + 65] = sineTable[63 - i];
                }
                // The second half-turn is the negated first half.
                for(int i = 0; i < 128; ++i) {
                    sineTable[i + 128] = (short)(-sineTable[i]);
                }
                // Entries 256 to 319 repeat 0 to 63, so cos's +64 offset never runs past the
                // table.
                System.arraycopy(sineTable, 0, sineTable, 256, 64);
                // Screen 0 is built here, during the splash wait and before any game frame.
                screen = new GameScreen(0);
                state = STATE_WAIT_SPLASH;
                break;
            case STATE_RUN_GAME:
                try {
                    // A nonzero code from the last render selects the next screen. Dropping the
                    // reference and calling gc before construction lets the old screen be
                    // reclaimed first.
                    if(pendingScreen != SCREEN_CURRENT) {
                        screen = null;
                        System.gc();
                        screen = new GameScreen(pendingScreen);
                    }

                    // Keeps only bits pressed since the previous frame. Example: prev 0x20 and
                    // keys 0x21 give xor 0x01, and the and gives 0x01.
                    newKeys = keys & (keys ^ prevKeys);
                    prevKeys = keys;
                    // elapsed sums earlier deltas, so delta is the time since the previous frame.
                    // Frames at 30 ms and 70 ms give 30, then 40.
                    elapsed += delta;
                    delta = (int)(System.currentTimeMillis() - startTime - elapsed);
                    // The frame step is in seconds in 14-bit fixed point, capped at 100 ms. 50 ms
                    // gives (50 << 14) / 1000 = 819, and anything over 100 ms uses 1638.
                    if(delta > 100) {
                        _ts = 1638;
                    } else {
                        _ts = (delta << 14) / 1000;
                    }
                    // render returns SCREEN_CURRENT to stay, SCREEN_QUIT to exit, or another
                    // screen number to switch to on the next frame.
                    pendingScreen = screen.render(g, _ts);
                    if(pendingScreen == SCREEN_QUIT) {
                        state = STATE_FINISH_AND_EXIT;
                    }
                    ++frameCount;
                } catch(Exception e) {
                    if(debug) {
                        e.printStackTrace();
                    }
                }
                break;
            case STATE_FINISH_AND_EXIT:
                // Returns before callSerially, so no further frames are scheduled.
                GameCanvas.stopSound();
                GameMIDlet.instance.quit();
                return;
        }
        if(debug) {
            ++fpsCounter;
            if(System.currentTimeMillis() - fpsTime >= 4000L) {
                // Counting frames over four seconds and dividing by 4 (>> 2) gives frames per
                // second.
                fps = fpsCounter >> 2;
                fpsCounter = 0;
                fpsTime = System.currentTimeMillis();
            }
            g.setFont(Font.getDefaultFont());
            if(screenWidth == 176) {
                g.setColor(0x000000);
                g.fillRect(0, 0, 20, 15);
                g.setColor(0xffffff);
                g.drawString("" + fps, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
        }

        // Queues run on the event thread after this paint. run then calls repaint, which keeps the
        // frame loop going.
        display.callSerially(this);

        Thread.yield();
    }

    public static boolean soundEnabled = false;
    public static boolean soundPlaying = false;

    public static final void playSound(final Object s, final int loops, final int param) {
        // Any current sound is stopped first. With sound disabled or a null sound nothing plays,
        // and currentSound stays null.
        stopSound();
        try {
            if(s != null && soundEnabled) {
                final Sound _sound = (Sound)s;
                _sound.play(loops);
                currentSound = s;
                soundPlaying = true;
            }
        } catch(Exception e) {
            if(GameCanvas.debug) {
                System.out.println("Error playing sound: " + e.getMessage());
            }
            currentSound = null;
            soundPlaying = false;
        }
    }
    public static final byte[] loadRecord(final String id) {
        byte[] _result = null;
        try {
            // Opens the store only if it exists (create flag false) and returns its first
            // enumerated record. It returns null when the store is missing, empty or fails.
            final RecordStore _record = RecordStore.openRecordStore(id, false);
            final RecordEnumeration _re = _record.enumerateRecords(null, null, false);
            if(_re.hasNextElement()) {
                _result = _record.getRecord(_re.nextRecordId());
            }
            _record.closeRecordStore();
        } catch(Exception e) {}
        return _result;
    }

    public static final void saveRecord(final String id, final byte[] save) {
        try {
            // Deleting first leaves the store holding only the new record. If the store is
            // missing, the delete throws, and that is ignored.
            RecordStore.deleteRecordStore(id);
        } catch(Exception e) {}

        try {
            final RecordStore _record = RecordStore.openRecordStore(id, true);
            _record.addRecord(save, 0, save.length);
            _record.closeRecordStore();
        } catch(Exception e) {}
    }

    /**
     * Set by startLoading and cleared by the loader thread after every sheet is loaded.
     */
    private static String paths[];
    public static int loadProgress = 0;
    private static int[] lengths;
    public static boolean loadAborted;

    public final void run() {
        // run is called two ways. callSerially from paint calls it to request the next repaint,
        // and it is also the body of the loader thread started by startLoading.
        if(Thread.currentThread() != thread) {
            repaint();
        }
        if(Thread.currentThread() == thread) {
            final int _count = paths.length;
            for(int i = 0; i < _count; ++i) {
                SpriteSheet.load(paths[i], lengths[i], null);
                // Progress is set after loading sheet i but uses i, so with 4 paths it reads 0,
                // 25, 50, 75, and reaches 100 only after the loop.
                loadProgress = (i * 100) / _count;
                Thread.yield();
            }
            loadProgress = 100;
            paths = null;
            lengths = null;
        }
    }

    public static final int sin(final int i)
    {
        // Example: sin(64) and sin(320) both read sineTable[64], the peak, because the mask keeps
        // the index between 0 and 255.
        return sineTable[i & 255];
    }

    public static final void doNothing(final int a, final int b) { }

    public static final void stopSound() {
        try {
            if(currentSound != null) {
                final Sound _sound = (Sound)currentSound;
                _sound.stop();
            }
        } catch(Exception e) { }
        // Cleared even when stop throws. soundPlaying is not changed here.
        currentSound = null;
    }

    /**
     * Bitmask of keys currently held, set on press and cleared on release.
     */
    public int keys;
    public static int newKeys;
    public final int fixedScale;
    /**
     * Four quarter-turns of 64 entries each, plus 64 repeated entries for cos.
     */
    public static short sineTable[] = new short[4 * 64 + 64];

    public static boolean debug = false;
    private static final int FX_SHIFT = 14;
    private int state;
    private int fps;
    private int fpsCounter;
    private long fpsTime;
    public static int prevKeys = 0;
    private static final int STATE_DRAW_SPLASH = 0;
    private static final int STATE_WAIT_SPLASH = 1;
    private static final int STATE_SHOULD_LOAD = 2;
    private static final int STATE_RUN_GAME = 3;
    private static final int STATE_FINISH_AND_EXIT = 4;
    // Values returned by the screen's render step.
    private static final int SCREEN_CURRENT = 0;
    private static final int SCREEN_QUIT = -1;
    /**
     * Screen code from the last render. Nonzero means a new GameScreen is built on the next frame.
     */
    private int pendingScreen;
    public GameScreen screen;
    public static int screenWidth;
    public static int screenHeight;

    private long startTime;
    public static long elapsed;
    private int delta;
    public Thread thread;

    private final Display display;

}
