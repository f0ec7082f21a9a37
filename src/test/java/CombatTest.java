/*
 * Drives a level started from the menu through GameHost and checks combat: each of the four weapon
 * types kills and scores, lightning picks the two sprites with the lowest depth scores, each
 * weapon level puts the expected shot kinds on screen, enemy shots cost energy before they cost a
 * life, and pick-ups are dropped, collected and caught again after a death. Each test builds its
 * own host, and stop shuts it down after every test. Game state is read and written by reflection,
 * so the field names used here must match the game's.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Test;

/**
 * Bullets, shots and pick-ups in a level started from the menu.
 */
public class CombatTest {
    private GameHost host;

    @After
    public void stop() {
        if (host != null) {
            host.stop();
        }
    }

    /**
     * Passes once every wanted kind is live at the same moment, within 3 seconds; repeated kinds
     * collapse in the set.
     */
    private void waitForKinds(String what, Integer... kinds) throws Exception {
        final Set<Integer> wanted = new HashSet<Integer>(Arrays.asList(kinds));
        host.waitFor(what + " fires " + wanted, 3, () -> new HashSet<Integer>(host.entityKinds()).containsAll(wanted));
    }

    @Test
    public void everyWeaponFiresItsShotsAndTheyKill() throws Exception {
        host = new GameHost();
        // IMMORTAL keeps the lives and SKIP enables the # key that skipLevel presses.
        host.play(GameHost.IMMORTAL, GameHost.SKIP);
        // Level 2 ends only with its boss, so it leaves time for every weapon.
        host.skipLevel();
        host.ready();
        // Kills and score are read before each pilot, so every type must make a new kill and raise
        // the score itself.
        for (int type = 0; type < 4; type++) {
            host.set("GameScreen", null, "weaponType", type);
            host.set("GameScreen", null, "weaponLevel", 1);
            final int kills = host.screenInt("killCount");
            final int score = host.staticInt("score");
            host.pilot("weapon " + type + " kills", 40, true, () -> host.screenInt("killCount") > kills);
            assertTrue(host.staticInt("score") > score);
        }
        // Integer division: the ratio is above 0 only when killCount * 100 >= spawnCount, so 4
        // kills of 300 spawns give 1 and pass.
        assertTrue("KILLS % rises", host.screenInt("killCount") * 100 / host.screenInt("spawnCount") > 0);

        // Lightning seeks the two sprites with the lowest depth score, the product of their
        // distances from the ship on each axis.
        for (int sample = 0; sample < 6; sample++) {
            host.waitFor("three enemies", 20, () -> host.sprites().size() >= 3);
            host.press(GameHost.SOFT1);
            int px = host.screenInt("playerX") >> 14, py = host.screenInt("playerY") >> 14;
            List<Integer> scores = new ArrayList<Integer>();
            for (Object sprite : host.sprites()) {
                int key = host.intOf("Sprite", sprite, "depthScore");
                // Sprites in state 2 skip the formula check but their scores still join the sort;
                // a sprite at (100, 50) with the ship at (20, 40) must score 80 * 10 = 800.
                if (host.intOf("Sprite", sprite, "state") != 2) {
                    assertEquals(Math.abs(host.intOf("Sprite", sprite, "screenX") - px) * Math.abs(host.intOf("Sprite", sprite, "screenY") - py), key);
                }
                scores.add(key);
            }
            Collections.sort(scores);
            // Equal scores compare equal here, so a tie between two sprites passes either way.
            assertEquals(scores.get(0), host.get("Sprite", host.screen("nearestSprite"), "depthScore"));
            assertEquals(scores.get(1), host.get("Sprite", host.screen("secondNearest"), "depthScore"));
            host.press(GameHost.FIRE);
            host.sleep(700);
        }

        // Row n lists the shot kinds that must all be live at spread level n; from level 3 on,
        // kinds 11 and 12 join the rising 30-series kinds.
        Integer[][] spread = {{27}, {28}, {29}, {11, 12, 30}, {11, 12, 30, 31}, {11, 12, 30, 31, 32}, {11, 12, 30, 31, 32, 33}};
        for (int level = 0; level <= 6; level++) {
            host.set("GameScreen", null, "weaponLevel", level);
            host.set("GameScreen", null, "weaponType", 0);
            // A laser at level n fires kind 34 + n, so level 6 fires kind 40.
            waitForKinds("laser " + level, 34 + level);
            host.set("GameScreen", null, "weaponType", 1);
            waitForKinds("spread " + level, spread[level]);
            host.set("GameScreen", null, "weaponType", 2);
            waitForKinds("lightning " + level, 41);
            host.set("GameScreen", null, "weaponType", 3);
            host.keyDown(GameHost.FIRE);
            // FIRE is held until fireCharge reaches 13107; a full charge at level n then fires
            // kind 49 + n.
            host.waitFor("a full charge", 3, () -> host.screenInt("fireCharge") >= 13107);
            host.keyUp(GameHost.FIRE);
            waitForKinds("charge " + level, 49 + level);
        }
        // A press lasts only six frames, too short for a full charge, so the weaker kind 48 is
        // expected.
        host.press(GameHost.FIRE);
        waitForKinds("a short charge", 48);
    }

    @Test
    public void enemyShotsHurtThePlayer() throws Exception {
        host = new GameHost();
        host.play();
        // Shots aim by the direction towards the origin: 0 is down, 8 right, 16 up, 24 left.
        java.lang.reflect.Method octant = host.gameClass("GameEntity").getMethod("octant", int.class, int.class);
        // Traced: for (0, 10) the dot is -10 * cos, largest at half a circle, step 16; for (10,
        // 10) sin and cos are both negative at five eighths of a circle, step 20.
        assertEquals(16, octant.invoke(null, 0, 10));
        assertEquals(0, octant.invoke(null, 0, -10));
        assertEquals(24, octant.invoke(null, 10, 0));
        assertEquals(8, octant.invoke(null, -10, 0));
        assertEquals(20, octant.invoke(null, 10, 10));
        host.ready();
        host.press('0');
        // The ship is not steered during this wait; lives stay at 3 after the first hit, so a hit
        // drains energy before it costs a life.
        host.waitFor("a shot hits", 40, () -> host.screenInt("energy") < 1000);
        assertEquals(3, host.staticInt("lives"));
        host.pilot("a life is lost", 60, false, () -> host.staticInt("lives") < 3);
    }

    @Test
    public void pickUpsDropFromGroupsAndFromTheDyingPlayer() throws Exception {
        host = new GameHost();
        host.play(GameHost.IMMORTAL);
        // Kind 0 is a pick-up, since kinds 0 to 10 are the pick-ups.
        host.pilot("the first group drops an option", 30, true, () -> host.entityKinds().contains(0));
        host.pilot("the option is collected", 15, true, () -> host.staticInt("optionCount") == 1);
        int[] orbitY = (int[]) host.screen("orbitY");
        // orbitY is in 18.14 fixed point, so the shift gives pixels before it is compared with the
        // ship's screen line.
        assertTrue("the option comes in at the ship's height", Math.abs((orbitY[0] >> 14) - host.screenInt("playerScreenY")) < 30);
        host.pilot("a weapon is collected", 60, true, () -> host.staticInt("weaponType") != 0);
        final int type = host.staticInt("weaponType");
        // The kind of pick-up that the ship drops for each weapon type: 0 gives 8, 1 gives 10, 2
        // gives 7 and 3 gives 9.
        final int drop = new int[] {8, 10, 7, 9}[type];
        host.press('0');
        host.pilot("the ship dies", 60, false, () -> host.screenInt("gameState") == 3);
        assertEquals("dying drops the weapon", 0, host.staticInt("weaponType"));
        final Object[] pickUp = new Object[1];
        host.waitFor("the weapon is dropped back", 2, () -> {
            for (Object entity : host.entities()) {
                // Sub 1 marks a pick-up thrown by the dying ship, which GameEntity sends forward
                // at a random slant.
                if (host.intOf("GameEntity", entity, "kind") == drop && host.intOf("GameEntity", entity, "sub") == 1) {
                    pickUp[0] = entity;
                    return true;
                }
            }
            return false;
        });
        // The throw's random slant is taken out: the pick-up keeps to the line that the ship flies
        // in on, so that the catch does not hang on chance.
        int line = ((Integer) host.get("GameCanvas", null, "screenHeight") - host.intOf("SpriteSheet", host.screen("playerSprite"), "sheetHeight")) / 2 + 9;
        host.set("GameEntity", pickUp[0], "velocityY", 0);
        // Positions are 18.14 fixed point, hence the shift by 14.
        host.set("GameEntity", pickUp[0], "y", line << 14);
        // Without fire, pilot waits on the line of any live pick-up, so the ship sits on this
        // line.
        host.pilot("it is caught again", 15, false, () -> host.staticInt("weaponType") == type);
    }
}
