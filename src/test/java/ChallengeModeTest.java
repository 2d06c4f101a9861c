/*
 * Drives a fresh game from the main menu into challenge mode and checks the first wave. It clears
 * the first wave by fighting each living enemy while holding it in reach, then drops the hero to 1
 * hp and pulls enemies beside it until it falls. At the results state 53 the payout is checked
 * against the kill counters, and after leaving with FIRE the stored record 2 must equal what
 * buildSaveData builds. The game thread keeps changing the static BattleScreen and GameCanvas
 * fields, so each check is made only after a wait for a state.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 5: the challenge battle: waves of enemies until the hero falls, then its results (53) pay out. */
public class ChallengeModeTest {
    /**
     * Key code pressed once in the fight; the battle must still be in state 41 after it.
     */
    private static final int HASH = 35;

    @Test
    public void wavesUntilTheHeroFallsThenResults() throws Exception {
        GameCanvas canvas = GameDriver.startToMenu("challenge", false);
        // FIRE on the second main-menu row leads to state -17, and FIRE on its third row opens the
        // battle that the asserts below identify as challenge mode on map 100.
        GameDriver.press(GameDriver.DOWN, GameDriver.FIRE);
        GameDriver.waitForState(-17);
        GameDriver.press(GameDriver.DOWN, GameDriver.DOWN, GameDriver.FIRE);
        GameDriver.waitFor(() -> GameDriver.battleState() == 41, 15000);
        assertEquals(100, BattleScreen.mapId);
        assertTrue(BattleScreen.challengeMode);
        World world = GameDriver.world();
        Overlay hero = world.units[world.playerIndex];
        assertEquals("the first wave: five of its six", 5, enemies(world));
        GameDriver.press(HASH);
        assertEquals("no map screen in this mode", 41, GameDriver.battleState());

        long end = System.currentTimeMillis() + 60000;
        // Bounded at 60 s: phase stays 0 while the first wave lasts, and each pass fights the
        // first living enemy, then waits up to 5 s for another to appear.
        while (BattleScreen.phase == 0 && System.currentTimeMillis() < end) {
            GameDriver.attackUntilDown(GameDriver.enemy());
            GameDriver.waitFor(() -> GameDriver.enemy() != null, 5000);
        }
        assertEquals("wave 1 cleared", 1, BattleScreen.phase);
        assertTrue("the next wave comes", enemies(world) >= 5);

        // Kills after the first wave, so the check below needs all six of its enemies.
        int kills = BattleScreen.kills;
        // With 1 hp, a single hit ends the hero.
        hero.hp = 1;
        end = System.currentTimeMillis() + 30000;
        while (hero.hp > 0 && System.currentTimeMillis() < end) {
            Overlay enemy = GameDriver.enemy();
            // Only an enemy in state 2 is moved, to 30 px right of the hero at its height.
            if (enemy != null && enemy.state == 2) {
                enemy.x = hero.x + 30;
                enemy.y = hero.y;
                enemy.direction = 3;
            }
            Thread.sleep(20);
        }
        GameDriver.waitFor(() -> GameDriver.battleState() == 53, 10000);
        assertTrue(kills >= 6);
        assertEquals(BattleScreen.kills, GameCanvas.coins);
        assertEquals(BattleScreen.eliteKills, GameCanvas.gems);
        // The loop ended with phase 1, so two waves were reached.
        assertEquals("stars: waves reached", 2, GameCanvas.stars);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(-6);
        assertTrue(!GameCanvas.inGame);
        assertArrayEquals(canvas.buildSaveData(), GameCanvas.recordStore.read(2));
    }

    /**
     * Counts living enemies (kind 6 to 35, state not 0, hp above 0) only in slots unitCount to
     * unitCount + bulletSlots - 1, whereas GameDriver.enemy scans from slot 0.
     */
    private static int enemies(World world) {
        int n = 0;
        for (int i = world.unitCount; i < world.unitCount + DataTables.bulletSlots; i++) {
            Overlay unit = world.units[i];
            n += unit.kind >= 6 && unit.kind <= 35 && unit.state != 0 && unit.hp > 0 ? 1 : 0;
        }
        return n;
    }
}
