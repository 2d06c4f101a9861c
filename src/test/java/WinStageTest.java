import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 3: winning a stage gives the results, the rank, coins, gems and progress, saved; the fourth
 * stage of a chapter leads to the next chapter and the last one ends the game.
 */
public class WinStageTest {

    @Test
    public void winFirstStageThenLast() throws Exception {
        GameCanvas canvas = GameDriver.startFirstStage("winstage");
        winFight();
        assertTrue("rank written", GameCanvas.slots[0] >= 0 && GameCanvas.slots[0] <= 5);
        assertTrue(BattleScreen.deltaZ >= 2);
        assertEquals("coins: one per kill", BattleScreen.deltaZ, GameCanvas.coins);
        assertEquals("gems: one per counted kill", BattleScreen.deaths, GameCanvas.gems);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(51, GameDriver.battleState());
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(-13);
        assertEquals(1, canvas.progress);
        assertEquals("the stage menu on stage 2", 1, canvas.stageIndex);
        assertArrayEquals(canvas.buildSaveData(), GameCanvas.recordStore.read(2));
        assertArrayEquals(GameCanvas.slots, GameCanvas.recordStore.read(3));

        // the fourth stage of a chapter leads to the next chapter
        canvas.progress = 3;
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitForState(-14);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(-13);
        assertEquals(3, canvas.stageIndex);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(() -> GameDriver.battleState() >= 41, 15000);
        winFight();
        GameDriver.press(GameDriver.FIRE, GameDriver.FIRE);
        GameDriver.waitForState(-14);
        assertEquals("the next chapter", 1, canvas.chapterIndex);
        assertEquals(4, canvas.progress);

        // the last stage (chapter 5 stage 4), as if the ones between had been won
        canvas.progress = 19;
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(-13);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitForState(-14);
        assertEquals("the chapter picker opens on chapter 5", 4, canvas.chapterIndex);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(-13);
        assertEquals(3, canvas.stageIndex);
        // the strongest summon, as the summon list (row 1 of this menu) leaves it once unlocked
        BattleScreen.mode = 4;
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(() -> GameDriver.battleState() == 45, 15000);
        for (int i = 0; i < 30 && GameDriver.battleState() != 41; i++) {
            GameDriver.press(GameDriver.FIRE);
        }
        // with the summon the meter holds 200: a hit taken adds to it past 100
        assertEquals(200, BattleScreen.maxHealth);
        BattleScreen.delay = 150;
        World world = GameDriver.world();
        Overlay hero = world.units[world.playerIndex];
        int hp = hero.hp;
        Overlay enemy = GameDriver.enemy();
        long end = System.currentTimeMillis() + 20000;
        while (hero.hp == hp && System.currentTimeMillis() < end) {
            if (enemy.state == 2) {
                enemy.x = hero.x + 30;
                enemy.y = hero.y;
                enemy.direction = 3;
            }
            Thread.sleep(20);
        }
        assertTrue("meter " + BattleScreen.delay, hero.hp < hp && BattleScreen.delay > 150);
        winFight();
        assertTrue(GameCanvas.slots[19] >= 0);
        GameDriver.press(GameDriver.FIRE, GameDriver.FIRE);
        assertEquals("the ending", 43, GameDriver.battleState());
        assertEquals(20, canvas.progress);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(-6);
        assertTrue(!GameCanvas.inGame);
    }

    /**
     * Plays the fight to its results (50): through talks, one enemy at a time, the others kept at
     * the far side of the map, the one fought kept in reach.
     */
    private static void winFight() throws Exception {
        World world = GameDriver.world();
        Overlay hero = world.units[world.playerIndex];
        int far = world.mapWidth << world.widthShift;
        long end = System.currentTimeMillis() + 90000;
        while (GameDriver.battleState() != 50 && System.currentTimeMillis() < end) {
            int state = GameDriver.battleState();
            Overlay enemy = state == 41 ? GameDriver.enemy() : null;
            if (state == 45 || state == 47) {
                GameDriver.press(GameDriver.FIRE);
            } else if (enemy != null) {
                for (int i = 0; i < world.unitCount; i++) {
                    if (world.units[i] != enemy && world.units[i] != hero && world.units[i].hp > 0) {
                        world.units[i].x = hero.x < far / 2 ? far - 24 : 24;
                    }
                }
                if (enemy.state == 2 || enemy.state == 3) {
                    enemy.x = hero.x + (hero.getSide() == 0 ? 30 : -30);
                    enemy.y = hero.y;
                }
                GameDriver.press(GameDriver.FIRE);
            } else {
                Thread.sleep(50);
            }
        }
        assertEquals("results", 50, GameDriver.battleState());
    }
}
