/*
 * Starts GameMIDlet through GameHost and checks the front end: the splash and intro timing, menu
 * wrap-around, the sound choice kept across a restart, scrolling text screens, the default
 * high-score table, reading of chunk and sheet files, exit, and the key sequences typed on the
 * menu. A restart is modelled by stopping one host and building a new one on the first host's
 * records(), so record-store data carries over. The tests wait on screenMode values named by the
 * constants below.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;

import org.junit.After;
import org.junit.Test;
import org.microemu.app.classloader.MIDletClassLoader;

/**
 * The front end, played through MicroEmulator: start, main menu, texts, sound, high scores, exit
 * and the key sequences typed on the menu.
 */
public class FrontEndTest {
    /**
     * These are the screenMode values this test waits for; GameHost also uses 3 for a running
     * level and 11 for the story.
     */
    private static final int MENU = 5, LEVEL_SELECT = 6, HISCORES = 7, INSTRUCTIONS = 9, ABOUT = 10;
    private GameHost host;

    @After
    public void stop() {
        if (host != null) {
            host.stop();
        }
    }

    /**
     * host is set before the wait, so stop still shuts the game down if the menu never appears.
     */
    private void toMenu(GameHost started) throws Exception {
        host = started;
        host.toMenu();
    }

    @Test
    public void startsWithSplashThenIntroThenMenu() throws Exception {
        host = new GameHost();
        Object canvas = host.get("GameMIDlet", host.get("GameMIDlet", null, "instance"), "canvas");
        host.waitFor("splash", 5, () -> (Integer) host.get("GameCanvas", canvas, "state") == 1);
        long splash = System.currentTimeMillis();
        // Each wait polls every 5 ms, so the measured gaps fall slightly short of the real times;
        // the 2000 ms bound leaves room below the 3 s that the messages name.
        host.waitFor("intro", 6, () -> (Integer) host.get("GameCanvas", canvas, "state") == 3 && host.screenMode() == 1);
        long intro = System.currentTimeMillis();
        assertTrue("the splash shows for about 3 s", intro - splash > 2000);
        host.waitForMode(MENU, 6);
        assertTrue("the intro shows for about 3 s", System.currentTimeMillis() - intro > 2000);
    }

    @Test
    public void menuCyclesBothWaysAndFirePicks() throws Exception {
        toMenu(new GameHost());
        assertEquals(0, host.screenInt("menuIndex"));
        // The menu has six entries, 0 to 5: UP from 0 wraps to 5, six DOWNs come round to 5 again,
        // and one more DOWN gives 0.
        host.press(GameHost.UP);
        assertEquals("UP from START wraps to EXIT", 5, host.screenInt("menuIndex"));
        for (int i = 0; i < 6; i++) {
            host.press(GameHost.DOWN);
        }
        assertEquals("six DOWNs come round again", 5, host.screenInt("menuIndex"));
        host.press(GameHost.DOWN);
        assertEquals(0, host.screenInt("menuIndex"));
        // menuTo presses DOWN until the index matches and then presses FIRE.
        host.menuTo(1);
        host.waitForMode(HISCORES, 2);
    }

    @Test
    public void soundChoiceSurvivesARestart() throws Exception {
        toMenu(new GameHost());
        boolean before = (Boolean) host.get("GameCanvas", null, "soundEnabled");
        host.menuTo(4);
        // Two frames give the game time to act on the choice before the flag is read.
        host.frames(2);
        assertNotEquals(before, host.get("GameCanvas", null, "soundEnabled"));
        GameHost first = host;
        first.stop();
        // The new host runs on the first host's record stores, so only what the game stored there
        // survives.
        toMenu(new GameHost(first.records()));
        assertNotEquals("SETTINGS keeps the choice", before, host.get("GameCanvas", null, "soundEnabled"));
    }

    /**
     * entry is the menu index, mode the screen expected and back the key that leaves it.
     */
    private void textScreen(int entry, int mode, int back) throws Exception {
        host.menuTo(entry);
        host.waitForMode(mode, 2);
        String[] lines = (String[]) host.screen("menuLines");
        assertTrue("the text is there, wrapped", lines.length > 2);
        host.frames(2);
        int top = (Integer) host.screen("scrollY");
        host.keyDown(GameHost.DOWN);
        host.sleep(300);
        host.keyUp(GameHost.DOWN);
        host.frames(2);
        int down = (Integer) host.screen("scrollY");
        // scrollY falls while DOWN is held, since the text moves up.
        assertTrue("DOWN scrolls", down < top);
        host.keyDown(GameHost.UP);
        host.sleep(150);
        host.keyUp(GameHost.UP);
        host.frames(2);
        // UP is held for half as long as DOWN, so the check is only that scrollY rose above its
        // value after DOWN.
        assertTrue("UP scrolls back", (Integer) host.screen("scrollY") > down);
        host.press(back);
        host.waitForMode(MENU, 2);
    }

    @Test
    public void instructionsAndAboutShowTheirTextAndReturn() throws Exception {
        toMenu(new GameHost());
        textScreen(2, INSTRUCTIONS, GameHost.FIRE);
        textScreen(3, ABOUT, GameHost.SOFT1);
    }

    @Test
    public void hiscoresShowTheDefaultOrTheStoredTable() throws Exception {
        toMenu(new GameHost());
        host.menuTo(1);
        host.waitForMode(HISCORES, 2);
        String[] rows = (String[]) host.screen("menuLines");
        assertEquals(10, rows.length);
        // Rank and score are right-aligned; the default table runs from 10000 for first place down
        // to 100 for tenth.
        assertEquals(" 1.AAAAA    10000", rows[0]);
        assertEquals("10.AAAAA      100", rows[9]);
        host.keyDown(GameHost.DOWN);
        host.sleep(400);
        host.keyUp(GameHost.DOWN);
        host.frames(2);
        assertTrue("the list scrolls", (Integer) host.screen("scrollY") < 0);
        host.press(GameHost.SOFT1);
        host.waitForMode(MENU, 2);
    }

    @Test
    public void chunkAndSheetFilesReadWhole() throws Exception {
        host = new GameHost();
        // The test's own files join the game's on the MIDlet's classpath.
        ((MIDletClassLoader) host.gameClass("GameCanvas").getClassLoader()).addClassURL(getClass().getName());
        // An empty chunk takes no bytes from the chunks after it.
        byte[][] chunks = (byte[][]) host.gameClass("GameCanvas").getMethod("loadChunks", String.class).invoke(null, "/chunks.bin");
        assertEquals("ab", new String(chunks[0]));
        assertEquals(0, chunks[1].length);
        assertEquals("c", new String(chunks[2]));
        // A palette from the caller skips a stored palette of 256 entries (count byte 0) whole.
        Constructor<?> sheet = host.gameClass("SpriteSheet").getConstructor(String.class, int.class, byte[].class, byte[].class);
        // The three bytes are the caller's palette, so the stored palette is skipped.
        Object loaded = sheet.newInstance("/palette256.bin", 0, new byte[] {0, 0, 0}, null);
        assertEquals(7, host.intOf("SpriteSheet", loaded, "sheetWidth"));
        assertEquals(9, host.intOf("SpriteSheet", loaded, "sheetHeight"));
        // A missing file gives an empty sheet, also when it asks for the white copy of frame 0.
        assertEquals(0, host.intOf("SpriteSheet", sheet.newInstance("/missing.bin", 64, null, null), "frameCount"));
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        toMenu(new GameHost());
        // UP from START selects EXIT, and FIRE is pressed without ever being released.
        host.press(GameHost.UP);
        host.keyDown(GameHost.FIRE);
        host.waitFor("the MIDlet ends", 3, () -> !host.running());
    }

    @Test
    public void keySequencesOnTheMenu() throws Exception {
        toMenu(new GameHost());
        // A wrong key starts a sequence over.
        host.type('4', '9', '7', '1');
        assertEquals(0, host.get("GameScreen", null, "unlockedLevel"));
        // This is GameHost.UNLOCK; it sets entry 1 of cheatEnabled and leaves entry 0 unset.
        host.type('4', '9', '7', '3', '7');
        boolean[] done = (boolean[]) host.get("GameScreen", null, "cheatEnabled");
        assertTrue("the second sequence is complete", done[1]);
        assertFalse(done[0]);
        assertEquals("every level is unlocked", 5, host.get("GameScreen", null, "unlockedLevel"));
        GameHost first = host;
        first.stop();
        toMenu(new GameHost(first.records()));
        host.menuTo(0);
        host.waitForMode(LEVEL_SELECT, 2);
        // After the restart the level select lists entries 0 to 5, so the unlock was stored in the
        // records.
        assertEquals("the level select lists all six pairs", 6, ((String[]) host.screen("menuOptions")).length);
        host.menuTo(5);
        host.waitFor("the level loads", 5, () -> host.screenMode() == 3);
        // Entry 5 starts currentLevel 10, that is two levels for each entry: 5 * 2 = 10.
        assertEquals("LEVEL 6 starts the last pair", 10, host.get("GameScreen", null, "currentLevel"));
    }
}
