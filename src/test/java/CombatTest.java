import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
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

    private int screenInt(String name) throws Exception {
        return (Integer) host.screen(name);
    }

    private int staticInt(String name) throws Exception {
        return (Integer) host.get("GameScreen", null, name);
    }

    private void waitForKinds(String what, Integer... kinds) throws Exception {
        final Set<Integer> wanted = new HashSet<Integer>(Arrays.asList(kinds));
        host.waitFor(what + " fires " + wanted, 3, () -> new HashSet<Integer>(host.entityKinds()).containsAll(wanted));
    }

    @Test
    public void everyWeaponFiresItsShotsAndTheyKill() throws Exception {
        host = new GameHost();
        host.play(GameHost.IMMORTAL, GameHost.SKIP);
        // Level 2 ends only with its boss, so it leaves time for every weapon.
        host.skipLevel();
        host.ready();
        for (int type = 0; type < 4; type++) {
            host.set("GameScreen", null, "weaponType", type);
            host.set("GameScreen", null, "weaponLevel", 1);
            final int kills = screenInt("killCount");
            final int score = staticInt("score");
            host.pilot("weapon " + type + " kills", 40, true, () -> screenInt("killCount") > kills);
            assertTrue(staticInt("score") > score);
        }
        assertTrue("KILLS % rises", screenInt("killCount") * 100 / screenInt("spawnCount") > 0);

        Integer[][] spread = {{27}, {28}, {29}, {11, 12, 30}, {11, 12, 30, 31}, {11, 12, 30, 31, 32}, {11, 12, 30, 31, 32, 33}};
        for (int level = 0; level <= 6; level++) {
            host.set("GameScreen", null, "weaponLevel", level);
            host.set("GameScreen", null, "weaponType", 0);
            waitForKinds("laser " + level, 34 + level);
            host.set("GameScreen", null, "weaponType", 1);
            waitForKinds("spread " + level, spread[level]);
            host.set("GameScreen", null, "weaponType", 2);
            waitForKinds("lightning " + level, 41);
            host.set("GameScreen", null, "weaponType", 3);
            host.keyDown(GameHost.FIRE);
            host.sleep(900);
            host.keyUp(GameHost.FIRE);
            waitForKinds("charge " + level, 49 + level);
        }
        host.press(GameHost.FIRE);
        waitForKinds("a short charge", 48);
    }

    @Test
    public void enemyShotsHurtThePlayer() throws Exception {
        host = new GameHost();
        host.play();
        host.ready();
        host.press('0');
        host.waitFor("a shot hits", 40, () -> screenInt("timeLeft") < 1000);
        assertEquals(3, staticInt("lives"));
        host.pilot("a life is lost", 60, false, () -> staticInt("lives") < 3);
    }

    @Test
    public void pickUpsDropFromGroupsAndFromTheDyingPlayer() throws Exception {
        host = new GameHost();
        host.play();
        host.pilot("the first group drops its laser", 30, true, () -> host.entityKinds().contains(8));
        host.pilot("the laser is collected", 15, true, () -> staticInt("weaponLevel") == 1);
        assertEquals(0, staticInt("weaponType"));
        host.pilot("the spread weapon is collected", 40, true, () -> staticInt("weaponType") == 1);
        host.pilot("the ship dies", 60, false, () -> screenInt("gameState") == 3);
        assertEquals("dying drops the weapon", 0, staticInt("weaponType"));
        host.waitFor("the spread weapon is dropped back", 2, () -> {
            for (Object entity : host.entities()) {
                if (host.intOf("GameEntity", entity, "kind") == 10 && host.intOf("GameEntity", entity, "sub") == 1) {
                    return true;
                }
            }
            return false;
        });
        host.pilot("it is caught again", 15, false, () -> staticInt("weaponType") == 1);
    }
}
