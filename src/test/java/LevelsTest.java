/*
 * JUnit tests that drive the game through a GameHost wrapper, which reads and writes game fields
 * by name. Each test builds its own host, steps it through menus and key sequences, then waits on
 * named fields of the screen or statics and asserts on them. The host field is shared by the
 * helpers and the tests, and stop() shuts it down after every test. showing() and sprite() poll
 * the current screen state, so they only give answers once a test has created the host.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Test;

import org.microemu.MIDletBridge;

/**
 * The levels, from the menu to the closing text: loading, scrolling, bosses, results, unlocking,
 * game over, high-score entry and the pause menu.
 */
public class LevelsTest {
    /**
     * Mode numbers compared with the screen mode by waitForMode. The mode a loaded level runs in,
     * 3, is written inline: after "level 2 loads" the tests expect screenMode() == 3.
     */
    private static final int MENU = 5, LEVEL_SELECT = 6, HISCORES = 7, NAME_ENTRY = 8, STORY = 11, CLOSING = 12;
    /**
     * Boss sprite types indexed by pair, 0 to 5, read as BOSSES[pair] once a pair's second level
     * is running.
     */
    private static final int[] BOSSES = {59, 65, 66, 67, 70, 75};
    /**
     * Assigned by each test and stopped in stop(); it is still null if a test throws before
     * creating it.
     */
    private GameHost host;

    @After
    public void stop() {
        // Needed because a test can fail before it assigns host, and stop() would then throw over
        // the real failure.
        if (host != null) {
            host.stop();
        }
    }

    /** Whether an animated text with these words is on screen. */
    private boolean showing(String text) throws Exception {
        // The two arrays are parallel, so slot i counts only while textActive[i] is set. Matching
        // is on the whole array, so "STAGE 1" does not match "STAGE 10".
        char[][] lines = (char[][]) host.screen("textLines");
        boolean[] active = (boolean[]) host.screen("textActive");
        for (int i = 0; i < lines.length; i++) {
            if (active[i] && text.equals(new String(lines[i]))) {
                return true;
            }
        }
        return false;
    }

    /** A live sprite of this type, or null. */
    private Object sprite(int type) throws Exception {
        // Returns the first match in the order host.sprites() lists them. The null result is what
        // the waitFor conditions treat as "not yet".
        for (Object sprite : host.sprites()) {
            if (host.intOf("Sprite", sprite, "type") == type) {
                return sprite;
            }
        }
        return null;
    }

    /**
     * Expects a running, unpaused level. SOFT1 opens the pause menu, DOWN moves from CONTINUE to
     * EXIT, and FIRE confirms, which leads back to MENU.
     */
    private void pauseAndExit() throws Exception {
        host.press(GameHost.SOFT1);
        assertTrue((Boolean) host.screen("paused"));
        host.press(GameHost.DOWN);
        host.press(GameHost.FIRE);
        host.waitForMode(MENU, 5);
    }

    @Test
    public void startShowsTheStoryThenLevelOneScrollsAndSpawns() throws Exception {
        host = new GameHost();
        host.toMenu();
        host.press(GameHost.FIRE);
        host.waitForMode(STORY, 3);
        assertTrue(((String[]) host.screen("menuLines")).length > 3);
        host.press(GameHost.FIRE);
        // The level index is zero-based, so the level shown as "STAGE 1" is currentLevel 0.
        host.waitForMode(3, 20);
        assertEquals(100, host.get("GameCanvas", null, "loadProgress"));
        assertEquals(0, host.staticInt("currentLevel"));
        host.waitFor("STAGE 1", 3, () -> showing("STAGE 1"));
        host.waitFor("GO!", 5, () -> showing("GO!"));
        // Taken once GO! shows and held in a final local, so the lambda can compare each later
        // offset against it.
        final int scrolled = host.screenInt("scrollOffset");
        host.waitFor("the layers scroll", 3, () -> host.screenInt("scrollOffset") > scrolled);
        host.waitFor("enemies come", 5, () -> !host.sprites().isEmpty());
        host.waitFor("an enemy placed by ENEMYXY", 20, () -> {
            for (Object sprite : host.sprites()) {
                int x = host.intOf("Sprite", sprite, "startX");
                // A startX of 0 is treated as a sprite the script did not place.
                if (x != 0) {
                    // The script's x is in 176-wide design pixels, and this screen is 176 wide.
                    assertTrue("x " + x, x == 30 || x == 20);
                    return true;
                }
            }
            return false;
        });

        // Without the third key sequence the pause menu has CONTINUE and EXIT only.
        host.press(GameHost.SOFT2);
        assertTrue((Boolean) host.screen("paused"));
        // With two entries the index wraps: 0 goes to 1 and then back to 0, so FIRE picks CONTINUE
        // and the game unpauses.
        host.press(GameHost.DOWN);
        host.press(GameHost.DOWN);
        assertEquals(0, host.screenInt("pauseIndex"));
        host.press(GameHost.FIRE);
        assertFalse((Boolean) host.screen("paused"));
    }

    @Test
    public void finishedLevelsShowTheirResultsAndUnlockTheNextPair() throws Exception {
        host = new GameHost();
        host.play(GameHost.SKIP);
        host.waitFor("the level runs", 10, () -> host.screenInt("stagePhase") == 2);
        // Lives start at 3, so a score of 800 crosses the 750 threshold once and raises lives to
        // 4.
        host.set("GameScreen", null, "score", 800);
        host.waitFor("EXTRA LIFE at 750", 3, () -> showing("EXTRA LIFE"));
        assertEquals(4, host.staticInt("lives"));
        // With the SKIP sequence typed, # ends the running level and the results follow.
        host.press(GameHost.POUND);
        host.waitFor("STAGE COMPLETE!", 30, () -> showing("STAGE COMPLETE!"));
        // Phase 7 with transitionPos 4 is the point at which all four result banners have
        // appeared.
        host.waitFor("all four banners", 20, () -> host.screenInt("stagePhase") == 7 && host.screenInt("transitionPos") == 4);
        assertTrue(((String) host.screen("bannerText")).startsWith("KILLS: "));
        host.press(GameHost.FIRE);
        host.waitFor("level 2 loads", 20, () -> host.screenMode() == 3 && host.staticInt("currentLevel") == 1);
        // unlockedLevel counts finished pairs. It stays 0 while level index 1 loads and becomes 1
        // once that level is skipped.
        assertEquals("one level does not finish the pair", 0, host.staticInt("unlockedLevel"));
        host.ready();
        assertEquals("the score carried over earns no second extra life", 4, host.staticInt("lives"));
        host.skipLevel();
        assertEquals("the second pair is unlocked", 1, host.staticInt("unlockedLevel"));
        host.waitForMode(3, 20);
        pauseAndExit();
        host.press(GameHost.FIRE);
        host.waitForMode(LEVEL_SELECT, 3);
        assertEquals(2, ((String[]) host.screen("menuOptions")).length);
        // Option n starts level 2n. Option 1 therefore starts level 2, the first level of the
        // second pair.
        host.menuTo(1);
        host.waitForMode(3, 20);
        assertEquals("LEVEL 2 starts at the second pair", 2, host.staticInt("currentLevel"));
    }

    @Test
    public void eachPairsSecondLevelEndsWithItsBoss() throws Exception {
        host = new GameHost();
        host.toMenu();
        host.typeSequences(GameHost.IMMORTAL, GameHost.UNLOCK, GameHost.SKIP);
        // Looked up by reflection so the test can spawn a boss directly, outside the level script.
        Method spawnEnemy = host.gameClass("GameScreen").getMethod("spawnEnemy", int.class, int.class, int.class, int.class, boolean.class);
        // For each pair, the level-select option equal to pair starts the pair's first level.
        // skipLevel then moves on to the second level, 2 * pair + 1. Only pair 0 shows the story
        // first.
        for (int pair = 0; pair < 6; pair++) {
            host.menuTo(0);
            host.waitForMode(LEVEL_SELECT, 3);
            host.menuTo(pair);
            if (pair == 0) {
                host.waitForMode(STORY, 3);
                host.press(GameHost.FIRE);
            }
            host.waitForMode(3, 20);
            host.skipLevel();
            host.waitForMode(3, 20);
            if (pair == 4) {
                // The dropper's y (50 %) is a share of the band between the lines.
                host.waitFor("the dropper", 20, () -> sprite(57) != null);
                Object dropper = sprite(57);
                // yFixed holds 14 fraction bits, so >> 14 gives pixels; for example 81920 >> 14 is
                // 5. Half the sheet height is then added to reach the sprite's centre.
                int y = (host.intOf("Sprite", dropper, "yFixed") >> 14) + host.intOf("SpriteSheet", host.get("Sprite", dropper, "frame"), "sheetHeight") / 2;
                int middle = (host.staticInt("topLine") + host.staticInt("bottomLine")) / 2;
                assertTrue(y + " for " + middle, Math.abs(y - middle) < 20);
            }
            final int boss = BOSSES[pair];
            // Holding * speeds the game up, so the boss arrives within the wait.
            host.keyDown(GameHost.STAR);
            host.waitFor("boss " + boss, 20, () -> sprite(boss) != null);
            host.keyUp(GameHost.STAR);
            // Every frame of the level runs to its end, enemies, layers and all.
            host.frames(10);
            // With one sprite left in the pool the boss still spawns, without its parts.
            host.press(GameHost.SOFT1);
            // The pool is fetched from the screen and its target cleared before the direct spawn,
            // and the spawn must still return a sprite.
            host.set("Sprite", host.screen("spritePool"), "target", null);
            assertNotNull(spawnEnemy.invoke(host.screen(), boss, 0, 0, 0, false));
            pauseAndExit();
        }
    }

    @Test
    public void theLastLevelEndsWithTheClosingTextThenTheHighScoreEntry() throws Exception {
        host = new GameHost();
        host.toMenu();
        host.typeSequences(GameHost.IMMORTAL, GameHost.UNLOCK, GameHost.SKIP);
        host.menuTo(0);
        host.waitForMode(LEVEL_SELECT, 3);
        host.menuTo(5);
        host.waitForMode(3, 20);
        // A score above 100 beats the table's last row, which later sends the game to the name
        // entry rather than the list.
        host.pilot("a score for the table", 60, true, () -> host.staticInt("score") > 100);
        host.skipLevel();
        host.waitForMode(3, 20);
        host.waitFor("the level runs", 10, () -> host.screenInt("stagePhase") == 2);
        host.press(GameHost.POUND);
        host.waitFor("the results", 30, () -> host.screenInt("stagePhase") == 7);
        host.press(GameHost.FIRE);
        host.waitForMode(CLOSING, 5);
        assertTrue(((String[]) host.screen("menuLines")).length > 1);
        host.press(GameHost.FIRE);
        host.waitForMode(NAME_ENTRY, 5);

        // Multi-tap: 2 2 2 is C, 3 moves on to D, DELETE takes the cursor back.
        host.type('2', '2', '2', '3');
        host.press(GameHost.SOFT2);
        host.type('4', '4');
        host.sleep(1200);
        host.type('6', '6', '6');
        host.press(GameHost.SOFT1);
        host.waitForMode(HISCORES, 3);
        int row = host.screenInt("selectedScoreRow");
        assertTrue(row >= 0);
        String line = ((String[]) host.screen("menuLines"))[row];
        // The selected row holds the entered name, padded with spaces, followed by the final score
        // at the end of the line.
        assertTrue(line, line.contains(".HO    ") && line.endsWith(" " + host.staticInt("score")));

        GameHost first = host;
        first.stop();
        // The second host starts from the first host's records, so the high-score table survives a
        // restart. The first host is stopped before those records are reused.
        host = new GameHost(first.records());
        host.toMenu();
        host.menuTo(1);
        host.waitForMode(HISCORES, 3);
        assertEquals("HISCORES keeps the name", line, ((String[]) host.screen("menuLines"))[row]);
    }

    @Test
    public void losingTheLastLifeIsGameOver() throws Exception {
        host = new GameHost();
        host.play(GameHost.SKIP);
        // Level 2 lasts until its boss is beaten.
        host.skipLevel();
        host.waitForMode(3, 20);
        // * is held so that enemies reach the ship quickly enough for every life to be lost within
        // the pilot's limit.
        host.keyDown(GameHost.STAR);
        host.pilot("every life is lost", 120, false, () -> showing("GAME OVER"));
        host.keyUp(GameHost.STAR);
        // Game over comes once lives drop below zero, not at zero.
        assertTrue(host.staticInt("lives") < 0);
        // A score above the table's last row goes to the name entry, any other to the list.
        final int next = host.staticInt("score") > 100 ? NAME_ENTRY : HISCORES;
        host.waitForMode(next, 15);
    }

    @Test
    public void pauseMenuAndTheKeySequencesInTheGame() throws Exception {
        host = new GameHost();
        host.play(GameHost.IMMORTAL, GameHost.SKIP);
        host.ready();

        // Hiding the application pauses the game.
        MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).pauseApp();
        host.frames(3);
        assertTrue((Boolean) host.screen("paused"));
        host.press(GameHost.FIRE);
        assertFalse((Boolean) host.screen("paused"));

        // * runs the game eight times faster.
        int before = host.screenInt("scriptTime");
        host.sleep(1000);
        int normal = host.screenInt("scriptTime") - before;
        host.keyDown(GameHost.STAR);
        before = host.screenInt("scriptTime");
        host.sleep(1000);
        int fast = host.screenInt("scriptTime") - before;
        host.keyUp(GameHost.STAR);
        // The bound is 4 times rather than 8 to allow for timing noise. With normal at 1000, fast
        // must exceed 4000.
        assertTrue(normal + " then " + fast, fast > normal * 4);

        // The first sequence keeps lives from being lost. 0 stops the automatic fire, so that
        // the ship meets an enemy.
        host.press('0');
        // gameState 3 is the ship's death. lives must still read 3 afterwards because the first
        // sequence is active.
        host.pilot("the ship dies", 60, false, () -> host.screenInt("gameState") == 3);
        assertEquals(3, host.staticInt("lives"));

        // With the third sequence the pause menu offers SKIP, which ends the level.
        host.ready();
        host.press(GameHost.SOFT2);
        // UP from index 0 wraps to the last entry. In this three-entry menu that is index 2, SKIP.
        host.press(GameHost.UP);
        assertEquals(2, host.screenInt("pauseIndex"));
        host.press(GameHost.FIRE);
        host.waitFor("the level ends", 40, () -> host.screenInt("stagePhase") == 7);
    }
}
